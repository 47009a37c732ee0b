/*
 * Exposes a web-service operation that, given a document id, fetches that document's stored
 * signatures and returns one seal-info object per signature, each tagged with its signature id and
 * document id.
 */
package com.kg.web.ws.impl;

import com.kg.core.KgSignatureSpi;
import com.kg.core.beans.KgSealInfo;
import com.kg.service.HtmlSignature;
import com.kg.web.action.BaseAction;
import com.kg.web.ws.IDocumentSignatureServer;

import java.util.ArrayList;
import java.util.List;

import javax.jws.WebService;

@WebService(name = "documentSignatureServer")
public class DocumentSignatureServerImpl implements IDocumentSignatureServer {

	@Override
	public List<KgSealInfo> getSignatures(String documentId) {
		
		/*
		 * 实现自定义接口：根据服务器中的某个ID标识，返回这个文档的签署信息(与页面动作使用同一签章存储)
		 */
		List<KgSealInfo> sealInfos = new ArrayList<>();
		try {
			for (HtmlSignature hs : BaseAction.getServer(null).getSignatures(documentId, null, null)) {
				KgSealInfo sealInfo = KgSignatureSpi.create(hs.getSignature()).getKgSealInfo();
				sealInfo.setSignatureId(hs.getSignatureId());
				sealInfo.setDocumentId(hs.getDocumentId());
				sealInfos.add(sealInfo);
			}
		} catch (Exception e) {
			// Any failure is rethrown unchecked, so callers either get the full list or an
			// exception, never a partial list.
			throw new RuntimeException(e);
		}
		return sealInfos;
	}

}
