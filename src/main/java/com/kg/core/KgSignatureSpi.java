/*
 * Wraps an existing signature. create either parses a signature string through the inherited
 * resolve or copies the properties of a KgSignatureExec. The other methods read fields by
 * KgSignName keys through the inherited pros and get. The class decodes the embedded X.509
 * certificate and adds a certificate signature over the stored digest, returning the rebuilt
 * signature string. It also checks submitted protected fields against what was signed, both as a
 * whole digest and field by field.
 */
package com.kg.core;

import static com.kg.core.beans.KgSignName.*;

import com.kg.commons.KgCommonsError;
import com.kg.commons.KgException;
import com.kg.commons.utils.Base64Util;
import com.kg.commons.utils.SystemParamter;
import com.kg.core.beans.KgProtectedData;
import com.kg.services.base.beans.KgReusltName;
import com.kg.services.base.beans.Result;
import com.kg.services.sign.impl.SignInfo;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 已有签章数据的读取、校验与证书加签
 */
public class KgSignatureSpi extends AKgSignature {

	public static KgSignatureSpi create(String signature) {
		KgSignatureSpi spi = new KgSignatureSpi();
		spi.resolve(signature);
		return spi;
	}

	public static KgSignatureSpi create(KgSignatureExec exec) {
		KgSignatureSpi spi = new KgSignatureSpi();
		// Entries are copied into this object's own map.
		spi.pros.putAll(exec.getProp());
		return spi;
	}

	/**
	 * 签章携带的证书，未做数字签名时为null
	 */
	public X509Certificate getCertificate() {
		String certContext = get(CERTCONTEXT);
		// Both a true SIGNED flag and certificate text are needed; otherwise null is returned, not
		// an error.
		if (!delphiBoolean(get(SIGNED)) || certContext == null) {
			return null;
		}
		// The CERTIFICATE value is used as the custom Base64 table; when it is empty, the standard
		// table applies.
		byte[] cert = Base64Util.decode(certContext, SystemParamter.CHARSET, get(CERTIFICATE));
		try {
			return (X509Certificate) CertificateFactory.getInstance("X.509")
					.generateCertificate(new ByteArrayInputStream(cert));
		} catch (CertificateException e) {
			// A malformed certificate becomes a KgException that carries the encoded text.
			throw new KgException(e, KgCommonsError.CERT_DATA_ERROR, certContext);
		}
	}

	public BufferedImage getSignatureImage(int rInt) {
		return getImage(rInt);
	}

	/**
	 * 对签章的摘要做证书签名，返回新的签章数据
	 */
	public String runCert(String url) throws UnsupportedEncodingException {
		SignInfo signInfo = new SignInfo();
		// The CERTIFICATE value becomes the sign serial and KEYSN the key serial for the signer.
		signInfo.setSignSn(get(CERTIFICATE));
		signInfo.setKeySn(get(KEYSN));
		signInfo.setKeyUrl(url);
		// Signs the stored SIGNATUREVALUE digest; complete then builds the signature string that
		// is returned.
		runCert(pros.get(SIGNATUREVALUE), getWorkCertSignature(), signInfo);
		return complete();
	}

	public Result verifyCert(String url) {
		// Without certificate data there is nothing to check, so CERT_DATA_ERROR is returned at
		// once.
		if (get(CERTCONTEXT) == null) {
			return new Result(KgCommonsError.CERT_DATA_ERROR);
		}
		return verifyCert(getWorkCertSignature(), url);
	}

	/**
	 * 保护数据的摘要与签章一致，且已做数字签名时签名也有效
	 */
	public boolean verifySign(List<KgProtectedData> list, String url) {
		// Recomputes the digest of the submitted fields, keyed by the CERTIFICATE value. The
		// charset follows isUTF8 so the digest can match how the signature was made.
		String summary = getSummary(get(CERTIFICATE), toField(list)[1], isUTF8() ? "UTF-8" : "GBK");
		// A null digest, or any difference from SIGNATUREVALUE, fails before the certificate is
		// consulted.
		if (summary == null || !summary.equals(pros.get(SIGNATUREVALUE))) {
			return false;
		}
		if (delphiBoolean(get(SIGNED)) && get(CERTCONTEXT) != null) {
			return verifySign(summary, getWorkCertSignature(), url);
		}
		// A signature without a certificate passes on the digest match alone.
		return true;
	}

	/**
	 * 逐项比对保护数据，不一致的字段记入RESULT_VALID_DATA_ERRORMSG
	 */
	public Result verifySignature(List<KgProtectedData> list) {
		String xmlProtected = get(FIELDXML);
		// Signed values come from FIELDXML when it is present, and otherwise from FIELDSLIST
		// together with the web document value.
		List<KgProtectedData> signed = xmlProtected != null ? xmlToList(xmlProtected)
				: toKgProtectedDatas(get(FIELDSLIST), getWebDocValue());
		// A null list counts as empty, so every signed field is then reported as tampered.
		Map<String, KgProtectedData> given = toMap(list == null ? new ArrayList<KgProtectedData>() : list);
		List<String> errors = new ArrayList<String>();
		for (KgProtectedData data : signed) {
			// remove rather than get, so the entries left in given afterwards are exactly the
			// submitted fields that were not signed.
			KgProtectedData now = given.remove(data.getFieldName());
			// CRLF in a submitted value becomes ';' before comparing. A field that was not
			// submitted compares as null and so differs.
			String value = now == null ? null : now.getFieldValue().replaceAll("\r\n", ";");
			if (!data.getFieldValue().equals(value)) {
				errors.add("[" + data.getFieldName() + "]" + data.getFieldDesc() + "数据被篡改");
			}
		}
		for (String name : given.keySet()) {
			errors.add("[" + name + "]不是签章保护的数据");
		}
		// The Result flag is true exactly when an error was found. The first message becomes
		// errMsg, and the full list goes under RESULT_VALID_DATA_ERRORMSG.
		Result result = new Result(!errors.isEmpty());
		if (!errors.isEmpty()) {
			result.setErrMsg(errors.get(0));
			result.put(KgReusltName.RESULT_VALID_DATA_ERRORMSG, errors);
		}
		return result;
	}
}
