/*
 * Abstract result of a certificate signature; subclasses supply the signed data and the
 * certificate content as strings.
 */
package com.kg.services.cert.beans;

import com.kg.commons.KgObject;

/**
 * 证书签名结果：签名数据与证书信息
 */
public abstract class KgCertificate extends KgObject {
	private static final long serialVersionUID = 1L;

	public abstract String getSignedData();

	public abstract String getCertContext();
}
