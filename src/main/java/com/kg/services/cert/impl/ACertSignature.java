/*
 * Shared base for the signature implementations: it turns encoded certificate bytes or text into
 * X.509 certificates and verifies CMS signed data whose embedded content must equal a given text.
 * verifySign checks the content first, then checks every signer's signature against certificates
 * carried inside the same signed data, and turns any failure into false. getCertificate decodes
 * certificate text with the SIGNSN entry of extParam, the same decoding the subclasses use for
 * certificate text.
 */
package com.kg.services.cert.impl;

import com.kg.commons.KgException;
import com.kg.commons.utils.Base64Util;
import com.kg.commons.utils.SystemParamter;
import com.kg.services.cert.ICertSignature;
import com.kg.services.cert.beans.KgCertError;

import java.io.ByteArrayInputStream;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Map;

import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.util.Store;

/**
 * 抽象证书签名实现类
 */
public abstract class ACertSignature implements ICertSignature {

	/**
	 * 将证书由byte[]格式转为Certificate格式 <br>
	 * (公用方法)
	 */
	public static Certificate byte2Certificate(byte[] cert) throws CertificateException {
		// Registers the BouncyCastle provider on every call. Security.addProvider returns -1 and
		// changes nothing when a provider with that name is already installed, so repeat calls do
		// not stack.
		Security.addProvider(new BouncyCastleProvider());
		ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(cert);
		// Create an X.509 certificate factory
		CertificateFactory certificatefactory = CertificateFactory.getInstance("X.509");
		Certificate certificate = certificatefactory.generateCertificate(byteArrayInputStream);
		return certificate;
	}
	
	/**
	 * 验证签名数据
	 * @param signData 签名数据
	 * @param summary 原文
	 * @return true验证成功 false验证失败
	 */
	public boolean verifySign(byte[] signData, String summary) {
		Security.addProvider(new BouncyCastleProvider());
		try {
			CMSSignedData s = new CMSSignedData(signData);
			// A detached signature has no signed content, so the null here throws and the catch
			// below returns false.
			String signatureValue = new String((byte[]) s.getSignedContent().getContent(), "UTF-8");
			// Compared as exact, case-sensitive text. For example, content "abc" against summary
			// "abc " fails before any signer is checked.
			if (!summary.equals(signatureValue))
				return false;
			if (!verifySigners(s))
				return false;
		} catch (Exception e) {
			return false;
		}
		return true;
	}

	/**
	 * 使用签名数据中携带的证书校验每个签名者的签名值
	 */
	@SuppressWarnings("rawtypes")
	private static boolean verifySigners(CMSSignedData signedData) throws Exception {
		Store certStore = signedData.getCertificates();
		Collection<?> signers = signedData.getSignerInfos().getSigners();
		if (signers == null || signers.isEmpty())
			return false;
		for (Object o : signers) {
			SignerInformation signer = (SignerInformation) o;
			// Only the first certificate whose issuer and serial number, or key identifier, match
			// the signer is tried. A signer with no matching carried certificate fails the whole
			// check.
			Collection<?> matches = certStore.getMatches(signer.getSID());
			if (matches == null || matches.isEmpty())
				return false;
			X509CertificateHolder holder = (X509CertificateHolder) matches.iterator().next();
			if (!signer.verify(new JcaSimpleSignerInfoVerifierBuilder().setProvider(BouncyCastleProvider.PROVIDER_NAME).build(holder)))
				return false;
		}
		return true;
	}

	/**
	 * 根据证书信息生成X509证书
	 * 
	 * @param certContext
	 * @param extParam
	 * @return
	 */
	public X509Certificate getCertificate(String certContext, Map<String, String> extParam) {
		String signsn = extParam.get("SIGNSN");
		byte[] certBytes = Base64Util.decode(certContext, SystemParamter.CHARSET, signsn);
		CertificateFactory certificatefactory;
		try {
			certificatefactory = CertificateFactory.getInstance("X.509");
		} catch (CertificateException e1) {
			throw new KgException(e1, KgCertError.SYSTEM_ERROR, certContext, extParam);
		}
		ByteArrayInputStream bis = new ByteArrayInputStream(certBytes);
		X509Certificate certificate = null;
		try {
			certificate = (X509Certificate) certificatefactory.generateCertificate(bis);
		} catch (CertificateException e1) {
			throw new KgException(e1, KgCertError.SYSTEM_ERROR, certContext, extParam);
		}
		return certificate;
	}

}
