/*
 * Signs text with the private key in a PKCS12 key store file and verifies raw SHA1withRSA
 * signatures against a certificate given as encoded text. sign reads the store path and password
 * from extParam and uses the first alias. It returns the certificate encoded with the SIGNSN entry
 * and the signature encoded with a null third argument. verifySign decodes the two texts with
 * those same arguments before checking.
 */
package com.kg.services.cert.impl;

import com.kg.commons.KgException;
import com.kg.commons.utils.Base64Util;
import com.kg.commons.utils.SystemParamter;
import com.kg.lang.KgFileUtils;
import com.kg.lang.KgStringUtils;
import com.kg.services.base.beans.Result;
import com.kg.services.cert.beans.KgCertError;
import com.kg.services.cert.beans.KgCertificate;
import com.kg.services.cert.beans.KgServerCertificate;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Security;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Map;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * 密钥签名实现类
 */
public class KeyCertSignature extends ACertSignature {

	public boolean verifySign(KgCertificate kgCertificate, String summary, Map<String, String> extParam) {
		String cert = kgCertificate.getCertContext();
		String signdata = kgCertificate.getSignedData();

		byte[] certb = Base64Util.decode(cert, SystemParamter.CHARSET, extParam.get("SIGNSN"));
		byte[] signdatab = Base64Util.decode(signdata, SystemParamter.CHARSET, null);

		String m = "SHA1withRSA";
		Signature signature;
		try {
			signature = Signature.getInstance(m);
			signature.initVerify(byte2Certificate(certb));
			signature.update(summary.getBytes(SystemParamter.CHARSET));
			return signature.verify(signdatab);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	public Result verifyCert(String certContext, Map<String, String> extParam) {
		try {
			String signsn = extParam.get("SIGNSN");
			byte[] certBytes = Base64Util.decode(certContext, SystemParamter.CHARSET, signsn);
			// Only checks that the text parses as an X.509 certificate; validity dates, chain and
			// revocation are not examined. A parse failure becomes a SYSTEM_ERROR exception rather
			// than a Result.
			CertificateFactory certificatefactory = CertificateFactory.getInstance("X.509");
			ByteArrayInputStream bis = new ByteArrayInputStream(certBytes);
			@SuppressWarnings("unused")
			X509Certificate certificate = (X509Certificate) certificatefactory.generateCertificate(bis);
		} catch (CertificateException e) {
			throw new KgException(e, KgCertError.SYSTEM_ERROR, certContext, extParam);
		} catch (Exception e) {
			throw new KgException(e, KgCertError.SYSTEM_ERROR, certContext, extParam);
		}
		// Result(false) is the same value ServerCertSignature starts from and keeps when its
		// server reports both checks as "0".
		return new Result(false);
	}

	/**
	 * 密钥签名
	 */
	public KgCertificate sign(String src, Map<String, String> extParam) {
		String certType = "PKCS12";
		String certPath = extParam.get("CERTPATH");
		String certPwd = extParam.get("CERTPWD");

		KgServerCertificate kgCertificate = new KgServerCertificate();

		Security.addProvider(new BouncyCastleProvider());
		ByteArrayInputStream byteArrayInputStream = null;
		KeyStore ks;
		try {
			byteArrayInputStream = new ByteArrayInputStream(KgFileUtils.readFileToByteArray(new File(certPath)));
		} catch (IOException e) {
			throw new KgException(e, KgCertError.CERT_FILE_ERROR, extParam);
		}
		try {
			ks = KeyStore.getInstance(certType);
		} catch (KeyStoreException e) {
			throw new KgException(e, KgCertError.SYSTEM_ERROR, extParam);
		}
		char[] nPassword = null;
		// A blank or missing password becomes null, and that same null is later used to recover
		// the private key.
		if (KgStringUtils.isBlank(certPwd)) {
			nPassword = null;
		} else {
			nPassword = certPwd.toCharArray();
		}
		try {
			// Every load failure, including a corrupt or unreadable store, is reported as
			// CERT_PWD_ERROR, not only a wrong password.
			ks.load(byteArrayInputStream, nPassword);
		} catch (NoSuchAlgorithmException e1) {
			throw new KgException(e1, KgCertError.CERT_PWD_ERROR, extParam);
		} catch (CertificateException e1) {
			throw new KgException(e1, KgCertError.CERT_PWD_ERROR, extParam);
		} catch (IOException e1) {
			throw new KgException(e1, KgCertError.CERT_PWD_ERROR, extParam);
		}

		try {
			// Only the first alias is used. An empty store throws NoSuchElementException, which
			// the catch below turns into SYSTEM_ERROR.
			String keyAliase = ks.aliases().nextElement().toString();
			Certificate cert = ks.getCertificate(keyAliase);

			kgCertificate.setCertContext(Base64Util.encode(cert.getEncoded(), SystemParamter.CHARSET, extParam.get("SIGNSN")));

			PrivateKey privKey = (PrivateKey) ks.getKey(keyAliase, nPassword);

			// Passes a new BouncyCastle provider instance directly, so signing does not depend on
			// which providers are registered.
			Signature signature = Signature.getInstance("SHA1withRSA", new BouncyCastleProvider());
			signature.initSign(privKey);
			signature.update(src.getBytes());
			byte[] data = signature.sign();

			kgCertificate.setSignedData(Base64Util.encode(data, SystemParamter.CHARSET, null));

			return kgCertificate;
		} catch (Exception e) {
			throw new KgException(e, KgCertError.SYSTEM_ERROR, extParam);
		}
	}

}
