/*
 * Contract for a certificate signer: sign data into a KgCertificate, check a signature over a
 * summary, and check certificate content. extParam carries settings specific to each
 * implementation, such as KEYSN or CERTPATH.
 */
package com.kg.services.cert;

import com.kg.services.base.beans.Result;
import com.kg.services.cert.beans.KgCertificate;

import java.util.Map;

/**
 * 证书签名接口
 */
public interface ICertSignature {

	KgCertificate sign(String src, Map<String, String> extParam);

	boolean verifySign(KgCertificate kgCertificate, String summary, Map<String, String> extParam);

	Result verifyCert(String certContext, Map<String, String> extParam);
}
