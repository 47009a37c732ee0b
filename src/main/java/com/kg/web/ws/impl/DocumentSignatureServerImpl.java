package com.kg.web.ws.impl;

import com.kg.core.beans.KgSealInfo;
import com.kg.web.ws.IDocumentSignatureServer;

import java.util.ArrayList;
import java.util.List;

import javax.jws.WebService;

@WebService(name = "documentSignatureServer")
public class DocumentSignatureServerImpl implements IDocumentSignatureServer {

	@Override
	public List<KgSealInfo> getSignatures(String documentId) {
		
		/*
		 * 实现自定义接口：根据服务器中的某个ID标识，返回这个文档的签署信息。 本处仅为演示接口使用，返回了一个空列表
		 */
		List<KgSealInfo> sealinfs = new ArrayList<>();
		return sealinfs;
	}

}
