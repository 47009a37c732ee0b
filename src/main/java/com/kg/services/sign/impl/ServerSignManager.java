/*
 * Fetches a key's seals from a remote signature server over HTTP and turns the reply into SignInfo
 * objects; it also sends password-change and log requests to that server. getSignInfos builds the
 * request map, splits the user record and the seal list, and passes each seal record to the
 * analyze methods, which decode its image bytes. loadSignInfo picks one seal from that list by
 * index or by name. validatePwd compares that seal's stored password with an MD5 digest of the
 * supplied one, and changePwd runs this check before asking the server for the change.
 */
package com.kg.services.sign.impl;

import com.kg.commons.KgCommonsError;
import com.kg.commons.KgException;
import com.kg.commons.utils.Base64Util;
import com.kg.commons.utils.MD5Util;
import com.kg.commons.utils.SignatureServerHttpClient;
import com.kg.commons.utils.SystemParamter;
import com.kg.lang.KgStringUtils;
import com.kg.services.base.beans.KgSignParam;
import com.kg.services.base.beans.enums.ServerType;
import com.kg.services.base.beans.enums.SignMethod;
import com.kg.services.sign.ISignManager;
import com.kg.services.sign.beans.LogInfo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.Inflater;

import org.apache.log4j.Logger;

public class ServerSignManager implements ISignManager{
	private static final Logger log=Logger.getLogger(ServerSignManager.class);
	
	@Override
	public SignInfo loadSignInfo(KgSignParam signParam){
		// Each call asks the server afresh for the full seal list; nothing is cached between
		// calls.
		List<SignInfo> sis =getSignInfos(signParam);
		SignInfo si =null;
		if(sis.size() == 0){
			throw new KgException(KgCommonsError.iSSERVER_SIGNNOFIND_ERROR);
		}
		// By index, signVal is parsed as a zero-based position, e.g. "1" picks the second seal,
		// and a non-numeric or out-of-range value throws; by name, the first seal whose name
		// equals signVal wins, and null is returned when none matches.
		if (!signParam.getSignMethod().equals(SignMethod.GETSIGN_BY_INDEX)) {
			for(SignInfo signInfo : sis){	
				if (signInfo.getSignName().equals(signParam.getSignVal())){
					si = signInfo;
					break;
				}
			}
		}else {	
			si = sis.get(Integer.valueOf(signParam.getSignVal()));
		}
		return si;
	}
	
	/* 
	 * @description   获取签章列表
	 * @param signParam
	 * @return
	 * @see com.kg.services.sign.ISignManager#getSignInfos(com.kg.services.base.beans.KgSignParam)  
	 */ 
	@Override
	public List<SignInfo> getSignInfos(KgSignParam signParam){
		List<SignInfo> sis = new ArrayList<SignInfo>();
		
		// Reply keys are preset to null here, and the results are read back from this same map
		// after sendMsg.
		Map<String, Object> returnMap = new HashMap<String, Object>();
		returnMap.put("NETFILESIGNATURES", null);
		returnMap.put("USERINFO", null);
		Map<String, String> paraMap = new HashMap<String, String>();
		paraMap.put("OPTION", "GETNETFILESIGNATURES");
		paraMap.put("VIRTUALKEYNUMBER", signParam.getKeySn());
		paraMap.put("iSignatureServerURL", signParam.getKeyUrl());
		paraMap.put("SIGNATURENAME", "");
		ServerType serverType = signParam.getServerType();
		// When no server type is set, String.valueOf receives a null object and sends the text
		// "null".
		paraMap.put("haveKey", String.valueOf(serverType==null ? null : serverType.getServerType()));//驱动类型
		SignatureServerHttpClient.sendMsg(paraMap, returnMap);
		// Any server failure arrives as an "error" key in the reply map and is rethrown as a
		// KgException carrying that message.
		if (returnMap.containsKey("error")) {
			throw new KgException(new KgCommonsError(returnMap.get("error").toString(),KgCommonsError.iSSERVER_ERROR.getCode()),signParam);
		}
		String userInfo= (String) returnMap.get("USERINFO");
		String haveKey = (String) returnMap.get("haveKey");
		
		// A blank USERINFO yields an empty list, which loadSignInfo turns into a not-found error.
		if (KgStringUtils.isNotBlank(userInfo)) {
			// USERINFO fields by position are 0 key serial, 1 user name, 2 unit name and 3
			// password, which is stored as both the key and the seal password; fewer than four
			// fields throws ArrayIndexOutOfBoundsException.
			String[] userInfoParts=userInfo.split(",");
			String signsText=(String) returnMap.get("NETFILESIGNATURES");
			if(KgStringUtils.isBlank(signsText)){
				throw new KgException(KgCommonsError.iSSERVER_NOSIGN_ERROR,signParam);				
			}
			String signDatas[] =signsText.split(";");
			// signIndex numbers seals in reply order, matching the positions that GETSIGN_BY_INDEX
			// uses in loadSignInfo.
			int signIndex=0;
			for (String signData : signDatas) {
				SignInfo si=new SignInfo();
				si.setSealType(SealType.SERVER);
				si.setKeyUrl(signParam.getKeyUrl());
				si.setUnitName(userInfoParts[2]);
				si.setKeySn(userInfoParts[0]);
				si.setKeyPwd(userInfoParts[3]);
				si.setSignPwd(userInfoParts[3]);
				si.setUserName(userInfoParts[1]);
				si.setSignIndex(signIndex++);
				analyze(signData,haveKey,si,(boolean)returnMap.get("isV8"));
				sis.add(si);
			}
			return sis;
		}else {
			return sis;
		}
	}
	
	/* 
	 * @description   修改密码
	 * @see com.kg.services.sign.ISignManager#changePwd(com.kg.services.base.beans.KgSignParam, java.lang.String)  
	 */ 
	@Override
	public void changePwd(KgSignParam signParam, String pwd) {
		// validatePwd fetches the whole seal list first, so a password change costs two server
		// round trips.
		boolean result = validatePwd(signParam);
		if (result) {
			Map<String, Object> returnMap = new HashMap<String, Object>();
			returnMap.put("RESULT", null);
			Map<String, String> paraMap = new HashMap<String, String>();
			paraMap.put("OPTION", "MODIFYVIRTUALPASSWORD");
			paraMap.put("iSignatureServerURL", signParam.getKeyUrl());
			paraMap.put("VIRTUALKEYNUMBER", signParam.getKeySn());
			// The new password is sent as an MD5 digest, the same form that validatePwd compares
			// against.
			paraMap.put("NEWPASSWORD", MD5Util.stringToMD5(pwd, SystemParamter.CHARSET));
			SignatureServerHttpClient.sendMsg(paraMap, returnMap);
			if (returnMap.containsKey("error")) {
				throw new KgException(new KgCommonsError(returnMap.get("error").toString(),KgCommonsError.iSSERVER_CHANGEPWD_ERROR.getCode()),signParam);
			}
			// Success requires RESULT to be exactly "TRUE"; a missing value or any other value
			// fails.
			if(!"TRUE".equals(returnMap.get("RESULT"))){
				throw new KgException(KgCommonsError.iSSERVER_CHANGEPWD_ERROR,signParam);
			}
		} else {
			throw new KgException(KgCommonsError.SYSTEM_PWD_ERROR, signParam);
		}
	}
	
	public boolean _validatePwd(KgSignParam signParam) {
		Map<String, Object> returnMap = new HashMap<String, Object>();
		returnMap.put("KEYSTATUS", null);
		returnMap.put("RESULT", null);
		Map<String, String> paraMap = new HashMap<String, String>();
		paraMap.put("OPTION", "COMPAREPASSWORD");
		paraMap.put("iSignatureServerURL", signParam.getKeyUrl());
		paraMap.put("KEYSN", signParam.getKeySn());
		paraMap.put("PASSWORD", signParam.getSignPwd());
		SignatureServerHttpClient.sendMsg(paraMap, returnMap);
		if (returnMap.containsKey("error")) 
			throw new KgException(new KgCommonsError(returnMap.get("error").toString(), KgCommonsError.SYSTEM_PWD_ERROR.getCode()), signParam);
		// Only a KEYSTATUS of "01" returns true; any other status throws, so this method never
		// returns false.
		String keystatus = (String) returnMap.get("KEYSTATUS");
		if("01".equals(keystatus))
			return true;
		else
			throw new KgException(KgCommonsError.iSSERVER_KEYSN_INVALID_ERROR,signParam);				
	}
	
	/**   
	 * @description   解析签章原始数据
	 * @param signData
	 * @param haveKey
	 * @param signinfo  
	 */
	protected void analyze(String signData,String haveKey,SignInfo signinfo,boolean isV8) {
		String tmp[] = null;
		if(KgStringUtils.isNotBlank(signData)){
			// A seal record is comma-separated as serial, name, extension, width, height and image
			// data, e.g. "S1,seal,.gif,100,80,..." gives fileName "seal.gif"; a blank record
			// leaves these fields unset, yet getSignInfos still adds it.
			tmp = signData.split(",");
			signinfo.setFileName(tmp[1]+tmp[2]);
			signinfo.setSignSn(tmp[0]);
			signinfo.setSignName(tmp[1]);
			signinfo.setSignExt(tmp[2]);
			signinfo.setSignWidth(tmp[3]);
			signinfo.setSignHeight(tmp[4]);
			analyze(tmp[5],tmp[2],signinfo);
		}
	} 
	
	/**
	 * Decodes with the given table, and for ".bmp" in any letter case inflates raw deflate data
	 * (nowrap, so no zlib header) in 102-byte chunks; end() in finally frees the native inflater
	 * on every path.
	 */
	protected byte[] getImage(String ext,String imageData,String base64Table) {
		byte[]  data = Base64Util.decode(imageData, SystemParamter.CHARSET, base64Table);
		if(ext.equalsIgnoreCase(".bmp")){
			Inflater decompresser = new Inflater(true);
			decompresser.setInput(data);
			ByteArrayOutputStream os = new ByteArrayOutputStream();
			byte [] result =new byte[102];
			try {
				while (!decompresser.finished()) {
					int count = decompresser.inflate(result);
					os.write(result,0,count);
				}
				return os.toByteArray();
			} catch (Exception  e) {
				throw new KgException(e,KgCommonsError.iSSERVER_SEALPIC_ERROR,ext,imageData,base64Table);
			} finally {
				decompresser.end();
			}
		}
		return data;
	}
	
	protected void analyze(String sealData,String ext,SignInfo signinfo) {
		byte[]  data = null;
		String signsn = signinfo.getSignSn();
		// The payload is located by the seal serial: decoding starts 65 characters after the
		// serial's first occurrence, and the serial also serves as Base64Util's table argument.
		int x = sealData.indexOf(signsn);
		if(x==-1) throw new KgException(KgCommonsError.iSSERVER_SEALPIC_ERROR);
		
		// Only an exact lowercase ".bmp" is decompressed; other extensions keep the decoded bytes
		// as they are.
		if(".bmp".equals(ext)){
			data = Base64Util.decode(sealData.substring(x+65), SystemParamter.CHARSET, signsn);
			// skip the 4-byte header before the zlib stream
			byte[] zlibData = new byte[data.length - 4];
			for (int i = 4; i < data.length; i=i+1) {
				zlibData[i-4] = data[i];
			}	
			try {
				data = ZlibCompression.decompress(zlibData);
			} catch (IOException e) {
				throw new KgException(KgCommonsError.iSSERVER_SEALPIC_ERROR);				
			}
			signinfo.setSignData(data);
			return;
		}
		signinfo.setSignData(Base64Util.decode(sealData.substring(x+65), SystemParamter.CHARSET, signsn));
		
	}
	
	/* 
	 * @description   保存日志
	 * @see com.kg.services.sign.ISignManager#saveLog(com.kg.services.sign.beans.LogInfo)  
	 */ 
	@Override
	public void saveLog(LogInfo loginfo) {
		// The reply map is never examined, so the server's answer to the log request is ignored
		// here.
		Map<String, Object> returnMap = new HashMap<String, Object>();
		returnMap.put("NETFILESIGNATURES", null);
		returnMap.put("USERINFO", null);
		Map<String, String> paraMap = new HashMap<String, String>();
		paraMap.put("OPTION",      "SAVELOG");
		paraMap.put("KEYSN",          loginfo.getKeySN());
		paraMap.put("LOGIP",          loginfo.getLogIP());
		paraMap.put("SIGNSN",         loginfo.getSignSN());
		paraMap.put("LOGSORT",        loginfo.getLogSort());
		paraMap.put("LOGTYPE",        loginfo.getLogType());
		paraMap.put("LOGMEMO",        loginfo.getLogMemo());
		paraMap.put("DOCUMENTID",     loginfo.getDocumentId());
		paraMap.put("DOCUMENTNAME",   loginfo.getDocumentName());
		paraMap.put("EXTPARAM1",      "");
		paraMap.put("EXTPARAM2",      "");
		paraMap.put("iSignatureServerURL",loginfo.getServerUrl());
		SignatureServerHttpClient.sendMsg(paraMap, returnMap);
	}

	@Override
	public boolean validatePwd(KgSignParam signParam) throws KgException {
		SignInfo signinfo = loadSignInfo(signParam);

		if (signinfo == null) {
			throw new KgException(KgCommonsError.iSSERVER_NOSIGN_ERROR,signParam);
		}
		// The supplied password is hashed as GBK bytes before comparison with the password taken
		// from USERINFO.
		if (!signinfo.getSignPwd().equals(MD5Util.stringToMD5(signParam.getSignPwd(), "GBK"))) {
			return false;
		}
		return true;
	}

}
