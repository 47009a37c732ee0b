/*
 * SOAP web service contract for reading a key's seals, signing protected data into a signature
 * string, certifying and checking such strings, drawing their picture, and changing a seal
 * password.
 */
package com.kg.web.ws;

import com.kg.core.beans.KgProtectedData;
import com.kg.core.beans.KgSignatureInfo;
import com.kg.services.base.beans.KgSignParam;
import com.kg.services.base.beans.Result;
import com.kg.services.sign.impl.SignInfo;

import java.util.List;
import java.util.Properties;

import javax.jws.WebService;

/**
 * 签章服务接口
 */
@WebService(name = "signatureService")
public interface ISignatureService {

	List<SignInfo> GetSignatureByKey(String keySN);

	String runSignatureByTag(KgSignParam kgSignParam, String propString, List<KgProtectedData> kgProtectedDatas,
			Properties prop);

	/**
	 * SignatureRulesTest calls this with a null Properties and parses the returned string with
	 * KgSignatureSpi.create.
	 */
	String runSignature(KgSignParam kgSignParam, List<KgProtectedData> kgProtectedDatas,
			KgSignatureInfo kgSignatureInfo, Properties prop);

	String runCert(String signature);

	List<String> checkSignature(String signature, List<KgProtectedData> kgProtectedDatas);

	boolean verifySign(String signature, List<KgProtectedData> kgProtectedDatas);

	byte[] getSignImg(String signature, int imgType);

	Result verifyCert(String signature);

	void changPwd(KgSignParam kgSignParam, String newPwd);

	String getKey(String signature, String key);

	String getDivId(String signature);
}
