/*
 * Delegates certificate checks and signing to a remote signature server through
 * SignatureServerHttpClient, and verifies signatures locally in the same way KeyCertSignature
 * does. Each remote call builds a request map holding an OPTION, the KEYSN and the server URL from
 * extParam, plus a reply map preseeded with the keys it expects. sendMsg fills the reply, and an
 * "error" key in it becomes a KgException. Certificate text coming in or going out uses the SIGNSN
 * encoding, while text exchanged with the server is encoded with a null third argument.
 */
package com.kg.services.cert.impl;

import com.kg.commons.KgCommonsError;
import com.kg.commons.KgException;
import com.kg.commons.utils.Base64Util;
import com.kg.commons.utils.SignatureServerHttpClient;
import com.kg.commons.utils.SystemParamter;
import com.kg.services.base.beans.Result;
import com.kg.services.cert.beans.KgCertError;
import com.kg.services.cert.beans.KgCertificate;
import com.kg.services.cert.beans.KgServerCertificate;

import java.io.UnsupportedEncodingException;
import java.security.Signature;
import java.util.HashMap;
import java.util.Map;

/**
 * 服务器证书签名实现类
 */
public class ServerCertSignature extends ACertSignature {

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

	/**
	 * 通过服务器验证证书
	 */
	public Result verifyCert(String certContext, Map<String, String> extParam) {
		// The incoming certificate text is decoded with SIGNSN and re-encoded without it, so the
		// server receives the certificate in the null-argument form.
		byte[] s = Base64Util.decode(certContext, SystemParamter.CHARSET, extParam.get("SIGNSN"));
		Map<String, Object> returnMap = new HashMap<String, Object>();
		returnMap.put("ERRORROOTINFO", null);
		returnMap.put("ERRORCRLINFO", null);
		Map<String, String> paraMap = new HashMap<String, String>();
		paraMap.put("CERTCONTEXT", Base64Util.encode(s, "UTF-8", null));
		paraMap.put("OPTION", "VERIFYCERT");
		paraMap.put("KEYSN", extParam.get("KEYSN"));
		paraMap.put("iSignatureServerURL", extParam.get("URL"));
		Result mark = new Result(false);
		SignatureServerHttpClient.sendMsg(paraMap, returnMap);
		if (returnMap.containsKey("error")) {
			throw new KgException(new KgCommonsError(returnMap.get("error").toString(), KgCommonsError.iSSERVER_ERROR.getCode()), extParam);
		} else {
			String rootInfo = (String) returnMap.get("ERRORROOTINFO");
			// The root check is mapped first. "0" keeps the passing Result, "3" gives a time-limit
			// error, and any other value, including null when the server did not fill the key,
			// gives a time-invalid error.
			if ("0".equals(rootInfo)) {
				mark.setError(false);
			} else if ("3".equals(rootInfo)) {
				mark = new Result(KgCertError.VERIFYCERT_TIME_LIMIT_ERROR);
			} else {
				mark = new Result(KgCertError.VERIFYCERT_TIME_INVALID_ERROR);
			}
			String crlInfo = (String) returnMap.get("ERRORCRLINFO");
			if ("0".equals(crlInfo)) {
				mark.setError(false);
			} else if ("1".equals(crlInfo)) {
				mark = new Result(KgCertError.VERIFYCERT_TIME_WITHDRAW_ERROR);
			}
		}
		return mark;
	}

	/**
	 * 通过服务器对“证书签名原文”签名
	 * 
	 * @param src
	 *            证书签名原文
	 * @param extParam
	 *            额外数据(KEYSN、SIGNSN、URL)
	 * @return 签名后的数据
	 * @see com.kg.services.cert.ICertSignature#sign(java.lang.String,
	 *      java.util.Map)
	 */
	public KgServerCertificate sign(String src, Map<String, String> extParam) {
		Map<String, Object> returnMap = new HashMap<String, Object>();
		returnMap.put("SIGNRESULT", null);
		returnMap.put("CERTCONTEXT", null);
		Map<String, String> paraMap = new HashMap<String, String>();
		paraMap.put("OPTION", "SIGNCONTEXT");
		paraMap.put("KEYSN", extParam.get("KEYSN"));
		paraMap.put("SIGNSN", extParam.get("SIGNSN"));
		paraMap.put("iSignatureServerURL", extParam.get("URL"));
		try {
			// The source text is sent as UTF-8 bytes encoded with a null third argument, whatever
			// SystemParamter.CHARSET holds.
			paraMap.put("CERTTEXT", Base64Util.encode(src.getBytes("UTF-8"), "UTF-8", null));
		} catch (UnsupportedEncodingException e) {
			throw new KgException(e, KgCommonsError.iSSERVER_ERROR);
		}
		SignatureServerHttpClient.sendMsg(paraMap, returnMap);
		if (returnMap.containsKey("error")) {
			throw new KgException(new KgCommonsError(returnMap.get("error").toString(), KgCommonsError.iSSERVER_ERROR.getCode()), extParam);
		} else {
			KgServerCertificate cert = new KgServerCertificate();
			String signresult = (String) returnMap.get("SIGNRESULT");
			String certContext = (String) returnMap.get("CERTCONTEXT");
			byte[] byteContext = null;
			try {
				// The returned certificate is decoded to bytes and re-encoded with SIGNSN, so
				// callers get the form that verifyCert and verifySign decode. A reply without
				// CERTCONTEXT leaves it null, and getBytes then throws NullPointerException.
				byteContext = Base64Util.decodeByte(certContext.getBytes(SystemParamter.CHARSET));
			} catch (UnsupportedEncodingException e) {
				throw new KgException(e, KgCommonsError.iSSERVER_ERROR);
			}
			cert.setCertContext(Base64Util.encode(byteContext, SystemParamter.CHARSET, extParam.get("SIGNSN")));
			// SIGNRESULT is stored exactly as the server sent it, and its character count becomes
			// signedLength.
			cert.setSignedData(signresult);
			return cert;
		}
	}
}
