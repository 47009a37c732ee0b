/*
 * SOAP web service contract that lists the seal records stored for one document id.
 */
package com.kg.web.ws;

import com.kg.core.beans.KgSealInfo;

import java.util.List;

import javax.jws.WebService;

/**
 * 文档签章信息服务
 */
@WebService(name = "documentSignatureServer")
public interface IDocumentSignatureServer {

	List<KgSealInfo> getSignatures(String documentId);
}
