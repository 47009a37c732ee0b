/*
 * Fetches the seals held on a remote signature server for a key serial number and picks one out by
 * list position or by name. getSignInfos sends one GETKEYSIGNINFO request, splits the returned
 * SIGNPOWER text into SignInfo entries marked as SERVER seals, and decodes each seal image.
 * loadSignInfo calls it on every lookup, so nothing is cached between calls. Saving logs and
 * changing passwords throw a KgException.
 */
package com.kg.services.sign.impl;

import com.kg.commons.KgCommonsError;
import com.kg.commons.KgException;
import com.kg.commons.utils.Base64Util;
import com.kg.commons.utils.SignatureServerHttpClient;
import com.kg.services.base.beans.KgSignParam;
import com.kg.services.base.beans.enums.SignMethod;
import com.kg.services.sign.ISignManager;
import com.kg.services.sign.beans.LogInfo;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GaserverSignManager implements ISignManager{

	@Override
	public SignInfo loadSignInfo(KgSignParam signParam) {
		SignInfo si = null;
		List<SignInfo> sis = this.getSignInfos(signParam);
		// An empty server reply ends the lookup here with iSSERVER_SIGNNOFIND_ERROR, before either
		// selection branch runs.
		if(sis.size() == 0)
			throw new KgException(KgCommonsError.iSSERVER_SIGNNOFIND_ERROR);
		// With GETSIGN_BY_INDEX the sign value is parsed as a zero-based position in the server's
		// list, so "2" picks the third seal; any other method compares the value with each decoded
		// seal name and keeps the first match.
		if (!signParam.getSignMethod().equals(SignMethod.GETSIGN_BY_INDEX)) {
			for (SignInfo signInfo : sis) {
				if (signInfo.getSignName().equals(signParam.getSignVal())) {
					si = signInfo;
					break;
				}
			}
		} else {
			si = sis.get(Integer.valueOf(signParam.getSignVal()));
		}
		return si;
	}

	@Override
	public List<SignInfo> getSignInfos(KgSignParam signParam) {
		List<SignInfo> list = new ArrayList<>();
		Map<String, String> paraMap = new HashMap<String, String>();
		paraMap.put("OPTION", "CHECKSIGNBYALL");
		paraMap.put("SIGNPRIORPUB", "8");
		paraMap.put("COMMAND", "GETKEYSIGNINFO");
		paraMap.put("iSignatureServerURL", signParam.getKeyUrl());
		paraMap.put("KEYSN", signParam.getKeySn());
		Map<String, Object> returnMap = new HashMap<String, Object>();
		returnMap.put("SIGNPOWER", null);
		
		SignatureServerHttpClient.sendMsg(paraMap,returnMap);
		// The reply is read back from returnMap; an "error" key there becomes a KgException
		// carrying the server's text with the iSSERVER_ERROR code.
		if(returnMap.containsKey("error")) {
			throw new KgException(new KgCommonsError(returnMap.get("error").toString(), KgCommonsError.iSSERVER_ERROR.getCode()), signParam);
		}
		String signsString = (String) returnMap.get("SIGNPOWER");
		// A missing SIGNPOWER entry yields an empty list rather than an error.
		if(signsString==null)
			return list;

		// Seals are separated by ";" and their fields by ","; field 0 is the serial, 4 the
		// extension, 5 and 6 the width and height, 9 the image data, and fields 2, 10 and 12 are
		// Base64 text decoded as GBK.
		String[] signs = signsString.split(";");
		SignInfo sealInformation = null;
		String signImageData = null;
		for (int i = 0; i < signs.length; i++) {
			sealInformation = new SignInfo();
			String[] sign = signs[i].split(",");
			sealInformation.setKeySn(signParam.getKeySn());
			sealInformation.setKeyUrl(signParam.getKeyUrl());
			sealInformation.setSignSn(sign[0]);
			try {
				sealInformation.setSignName(Base64Util.decodeString(sign[2], "GBK",
						"ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/="));
				sealInformation.setUnitName(Base64Util.decodeString(sign[10], "GBK",
						"ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/="));
				sealInformation.setUserName(Base64Util.decodeString(sign[12], "GBK",
						"ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/="));
				sealInformation.setSignExt(sign[4]);
				sealInformation.setSealType(SealType.SERVER);
				sealInformation.setSignWidth(sign[5]);
				sealInformation.setSignHeight(sign[6]);
				signImageData = sign[9];
				parserSignData4GA(signImageData, sealInformation);
				list.add(sealInformation);
			} catch (UnsupportedEncodingException e) {
			}
		}
		return list;
	}
	
	private void parserSignData4GA(String signData, SignInfo sealInformation) {
		String base64Table = "=ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
		// The first 65 characters of the image field are dropped, and only the rest is decoded
		// with the alphabet in base64Table.
		String imageData = signData.substring(65);
		parserImageData(imageData, base64Table, sealInformation);
	}
	
	private void parserImageData(String imageData, String base64Table, SignInfo sealInformation) {
		sealInformation.setSignData(Base64Util.decode(imageData, "gbk", base64Table));
	}

	@Override
	public void saveLog(LogInfo loginfo) throws KgException {
		throw new KgException(new KgCommonsError("不支持操作！", null));
	}

	@Override
	public boolean validatePwd(KgSignParam signParam) throws KgException {
		return true;
	}


	@Override
	public void changePwd(KgSignParam signParam, String pwd) {
		throw new KgException(new KgCommonsError("不支持操作！", null));
	}

}
