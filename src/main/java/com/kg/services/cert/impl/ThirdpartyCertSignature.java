/*
 * Wraps a certificate and a signature produced outside this program, each held as hex text, and
 * presents them in the encoded forms the other implementations use. sign does no signing: it
 * returns a certificate object whose getters convert the stored hex on each call. verifySign
 * expects CMS signed data rather than a raw signature and passes it to the base class check
 * against the summary.
 */
package com.kg.services.cert.impl;

import com.kg.commons.KgException;
import com.kg.commons.utils.Base64Util;
import com.kg.commons.utils.SystemParamter;
import com.kg.services.base.beans.Result;
import com.kg.services.cert.beans.KgCertError;
import com.kg.services.cert.beans.KgCertificate;

import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Map;

import org.bouncycastle.util.encoders.Hex;

/**
 * 第三方证书签名
 */
public class ThirdpartyCertSignature extends ACertSignature {

	/**
	 * Hex text. The getters of the object returned by sign fail when this field and signdata are
	 * left null by the no-argument constructor.
	 */
	private String cert;// 证书信息

	private String signdata; // 签名信息

	public ThirdpartyCertSignature() {

	}

	public ThirdpartyCertSignature(String cert, String signdata, String  signsn) {
		this.cert = cert;
		this.signdata = signdata;
	}

	/**
	 * 将签名数据base64解码后hex
	 * 
	 * @param signdata
	 * @return
	 */
	public static final String getSignData(String signdata) {
		try {
			// Returns null when the charset is not supported, instead of throwing.
			return new String(Hex.encode(Base64Util.decodeByte(signdata, SystemParamter.CHARSET)));
		} catch (UnsupportedEncodingException e) {
		}
		return null;

	}

	/**
	 * 将证书数据base64解码后Hex
	 * 
	 * @param certData
	 * @param signsn
	 * @return
	 */
	@SuppressWarnings("deprecation")
	public static final String getCert(String certData, String signsn) {
		return new String(Hex.encode(Base64Util.decode(certData, SystemParamter.CHARSET, signsn)));
	}

	public KgCertificate sign(final String summary, final Map<String, String> extParam) {
		final String signsn = extParam.get("SIGNSN");
		KgCertificate certificate = new KgCertificate() {
			@Override
			public String getSignedData() {
				// The hex is decoded to bytes and re-encoded with a null third argument, the form
				// in which the verifySign methods decode signature text.
				return Base64Util.encode(Hex.decode(signdata), SystemParamter.CHARSET, null);
			}

			@Override
			public String getCertContext() {
				try {
					CertificateFactory factory = CertificateFactory.getInstance("X.509");
					// Parsing before re-encoding rejects hex that is not an X.509 certificate. The
					// checked exception surfaces as a RuntimeException, and only when this getter
					// is called.
					X509Certificate x509Certificate = (X509Certificate) factory.generateCertificate(new ByteArrayInputStream(Hex.decode(cert)));
					return Base64Util.encode(x509Certificate.getEncoded(), SystemParamter.CHARSET, signsn);
				} catch (CertificateException e) {
					throw new RuntimeException(e);
				}
			}
		};
		return certificate;
	}

	public boolean verifySign(KgCertificate kgCertificate, String summary, Map<String, String> extParam) {
		String signData = kgCertificate.getSignedData();
		byte b[] = Base64Util.decode(signData, SystemParamter.CHARSET, null);
		// The certificate text and extParam are not used here; the signer certificate comes from
		// inside the signed data itself.
		return super.verifySign(b, summary);
	}

	/**
	 * 仅校验证书能否解析为X509证书
	 */
	public Result verifyCert(String certContext, Map<String, String> extParam) {
		try {
			String signsn = extParam.get("SIGNSN");
			byte[] certBytes = Base64Util.decode(certContext, SystemParamter.CHARSET, signsn);
			CertificateFactory certificatefactory = CertificateFactory.getInstance("X.509");
			ByteArrayInputStream bis = new ByteArrayInputStream(certBytes);
			@SuppressWarnings("unused")
			X509Certificate certificate = (X509Certificate) certificatefactory.generateCertificate(bis);
		} catch (CertificateException e) {
			throw new KgException(e, KgCertError.SYSTEM_ERROR, certContext, extParam);
		} catch (Exception e) {
			throw new KgException(e, KgCertError.SYSTEM_ERROR, certContext, extParam);
		}
		return new Result(false);
	}

}
