/*
 * Holds the result of a signing call: the encoded certificate text, the encoded signature text and
 * the length of that signature text. The length is set only inside setSignedData, so it stays in
 * step with signedData as long as signedData is set only through that method.
 */
package com.kg.services.cert.beans;

/**
 * 服务器证书
 */
public class KgServerCertificate extends KgCertificate {

	private static final long serialVersionUID = -410811583259743683L;
	/** 签名数据 */
	private String signedData;
	/** 签名数据长度 */
	private int signedLength;

	private String certContext;// 证书信息

	@Override
	public String getSignedData() {
		return this.signedData;
	}

	/**
	 * 设置签名数据
	 * 
	 * @param signedData
	 */
	public void setSignedData(String signedData) {
		this.signedData = signedData;
		// Counts characters of the encoded text, not signature bytes. A null argument throws
		// NullPointerException here, after signedData has already been assigned.
		this.signedLength = signedData.length();
	}

	public int getSignedLength() {
		return signedLength;
	}

	@Override
	public String getCertContext() {
		return certContext;
	}

	/**
	 * 设置证书信息
	 * 
	 * @param certContext
	 */
	public void setCertContext(String certContext) {
		this.certContext = certContext;
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("KgServerCertificate [signedData=");
		builder.append(signedData);
		builder.append(", signedLength=");
		builder.append(signedLength);
		builder.append(", certContext=");
		builder.append(certContext);
		builder.append("]");
		return builder.toString();
	}

}
