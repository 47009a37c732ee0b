/*
 * Serializable record of one stored signature: its id, the document it belongs to, and the
 * signature string. JdbcPhoneSignatureServer stores each field in its own column.
 */
package com.kg.service;

import com.kg.commons.KgObject;

/**
 * 保存在服务端的签章数据
 */
public class HtmlSignature extends KgObject {
	private static final long serialVersionUID = 1L;

	private String signatureId;
	private String documentId;
	private String signature;

	public String getSignatureId() {
		return signatureId;
	}

	public void setSignatureId(String signatureId) {
		this.signatureId = signatureId;
	}

	public String getDocumentId() {
		return documentId;
	}

	public void setDocumentId(String documentId) {
		this.documentId = documentId;
	}

	public String getSignature() {
		return signature;
	}

	public void setSignature(String signature) {
		this.signature = signature;
	}
}
