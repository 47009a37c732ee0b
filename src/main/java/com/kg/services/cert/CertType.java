/*
 * Certificate signer kinds. NoProxyKgFactory turns each name into an implementation class name,
 * for example KEY into KeyCertSignature.
 */
package com.kg.services.cert;

/**
 * 证书签名方式
 */
public enum CertType {
	KEY, SERVER, THIRDPARTY, CLIENT
}
