/*
 * Reads seals from an AES-encrypted key file named by the key URL, checks their passwords, and
 * rewrites the file when one password changes. _getSignMap decrypts and parses the file into a map
 * where each seal sits under two keys, its index and its name. _getSignInfos returns that map and
 * keeps it per key URL in fileMap when caching is on; loadSignInfo, getSignInfos and changePwd
 * read seals only through it. Passwords parsed from the file are held as MD5 hashes in GBK, and
 * callers' passwords are hashed the same way before comparison.
 */
package com.kg.services.sign.impl;

import com.kg.commons.AES;
import com.kg.commons.KgCommonsError;
import com.kg.commons.KgException;
import com.kg.commons.utils.Base64Util;
import com.kg.commons.utils.KgConstants;
import com.kg.commons.utils.MD5Util;
import com.kg.lang.KgFileUtils;
import com.kg.services.base.beans.KgSignParam;
import com.kg.services.base.beans.enums.SignMethod;
import com.kg.services.sign.ISignManager;
import com.kg.services.sign.beans.LogInfo;

import java.io.BufferedReader;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.security.Security;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class KeySignManager implements ISignManager {

	/**
	 * Charset used to turn decrypted bytes into text, to decode the Base64 fields and to hash
	 * passwords.
	 */
	private String keyCharset = "GBK";
	private boolean enableCache = KgConstants.KEYFILE_ENABLE_CACHE;

	/**
	 * Cache from key URL to parsed seal map, used only when enableCache is true and guarded by
	 * synchronizing on the map itself.
	 */
	private Map<String, Map<String, SignInfoEx>> fileMap = new HashMap<String, Map<String, SignInfoEx>>();

	public SignInfo loadSignInfo(KgSignParam signParam) {
		// The lookup key is built the same way as in _getSignMap: the method's ordinal, then "!",
		// then the sign value, so an index lookup for "0" finds the first seal in the file.
		SignInfoEx si = _getSignInfos(signParam)
				.get(signParam.getSignMethod().ordinal() + "!" + signParam.getSignVal());
		if (si == null) {
			throw new KgException(KgCommonsError.SYSTEM_NOSIGN_ERROR, signParam);
		}
		// The supplied password is hashed before comparison because the parsed map stores MD5
		// hashes, not the decoded passwords.
		if (!si.getSignInfo().getSignPwd()
				.equals(MD5Util.stringToMD5(signParam.getSignPwd(), keyCharset))) {
			throw new KgException(KgCommonsError.SYSTEM_PWD_ERROR, signParam);
		}
		return si.getSignInfo();
	}

	@Override
	public boolean validatePwd(KgSignParam signParam) {
		// loadSignInfo already throws for an unknown seal or a wrong password, so reaching the
		// return means both checks passed.
		SignInfo si = this.loadSignInfo(signParam);
		if (si == null)
			throw new KgException(KgCommonsError.SYSTEM_NOSIGN_ERROR, signParam);
		return true;
	}

	protected Map<String, SignInfoEx> _getSignMap(KgSignParam signParam) {
		Map<String, SignInfoEx> signMap = new LinkedHashMap<String, SignInfoEx>();
		byte[] file = KgFileUtils.readFileToByteArray(signParam.getKeyUrl());
		Security.addProvider(new BouncyCastleProvider());
		BufferedReader bufferedReader = null;
		if (file == null) {
			throw new KgException(KgCommonsError.KEYFILE_NOFOUND_ERROR, signParam);
		}
		try {
			// A failure to decrypt is reported as KEYFILE_FORMART_ERROR with AES.PATTERN attached;
			// an unsupported charset gives SYSTEM_ERROR instead.
			byte[] buf = AES.decrypt(file, AES.PATTERN);
			bufferedReader = new BufferedReader(new StringReader(new String(buf, keyCharset)));
		} catch (UnsupportedEncodingException e) {
			throw new KgException(e, KgCommonsError.SYSTEM_ERROR, signParam);
		} catch (Exception e) {
			throw new KgException(e, KgCommonsError.KEYFILE_FORMART_ERROR, signParam, AES.PATTERN);
		}
		try {
			
			// The first line holds the unit name: after "=", its first 65 characters are the
			// decoding alphabet for the rest of that line.
			String _userInfo = bufferedReader.readLine();
			_userInfo = _userInfo.substring(_userInfo.indexOf("=") + 1);
			String signBase64 = _userInfo.substring(0, 65);
			_userInfo = _userInfo.substring(65);
			String unitName = new String(Base64Util.decode(_userInfo, keyCharset, signBase64), keyCharset);
			String _sign_str = null;
			int signIndex = 0;
			while ((_sign_str = bufferedReader.readLine()) != null) {
				SignInfo signinfo = new SignInfo();
				// Each later line is one seal: the text after the first "=" is split at the last
				// ";", with the part before it holding ";"-separated fields and the part after it
				// the image data.
				int pos = _sign_str.indexOf("=");
				_sign_str = _sign_str.substring(pos + 1);
				pos = _sign_str.lastIndexOf(";");
				String sign_message = _sign_str.substring(0, pos + 1);
				String[] sign_messages = sign_message.split(";");
				// Field 1 is this seal's own decoding alphabet, used for fields 2 to 7 (user, seal
				// name, password, extension, width, height) and for the image, and it is also
				// stored as the seal serial.
				signBase64 = sign_messages[1];
				String oriPwd = new String(Base64Util.decode(sign_messages[4], keyCharset, signBase64), keyCharset);
				signinfo.setUnitName(unitName);
				signinfo.setKeySn(signParam.getKeySn());
				signinfo.setUserName(new String(Base64Util.decode(sign_messages[2], keyCharset, signBase64), keyCharset));
				signinfo.setSignName(new String(Base64Util.decode(sign_messages[3], keyCharset, signBase64), keyCharset));
				signinfo.setKeyPwd(MD5Util.stringToMD5(oriPwd, keyCharset));
				signinfo.setSignExt(new String(Base64Util.decode(sign_messages[5], keyCharset, signBase64), keyCharset));
				signinfo.setSignWidth(
						new String(Base64Util.decode(sign_messages[6], keyCharset, signBase64), keyCharset));
				signinfo.setSignHeight(
						new String(Base64Util.decode(sign_messages[7], keyCharset, signBase64), keyCharset));
				signinfo.setSignIndex(signIndex);
				signinfo.setSealType(SealType.KEY);
				signinfo.setSignPwd(signinfo.getKeyPwd());
				signinfo.setSignSn(signBase64); 
				signinfo.setKeyUrl(signParam.getKeyUrl());
				sign_message = _sign_str.substring(pos + 1);
				signinfo.setSignData(Base64Util.decode(sign_message, keyCharset, signBase64));
				SignInfoEx ex = new SignInfoEx(signinfo, oriPwd);
				// Both keys point at the same SignInfoEx; a later seal with a repeated name
				// replaces an earlier one under the name key only.
				signMap.put(SignMethod.GETSIGN_BY_INDEX.ordinal() + "!" + signinfo.getSignIndex(), ex);
				signMap.put(SignMethod.GETSIGN_BY_NAME.ordinal() + "!" + signinfo.getSignName(), ex);
				signIndex++;
			}
			return signMap;
		} catch (Exception e) {
			// Any parse error, such as a line with too few fields, is wrapped as
			// KEYFILE_FORMART_ERROR.
			throw new KgException(e, KgCommonsError.KEYFILE_FORMART_ERROR, signParam);
		}
	}

	protected Map<String, SignInfoEx> _getSignInfos(KgSignParam signParam) {
		String name = signParam.getKeyUrl();

		Map<String, SignInfoEx> _signMap = null;

		if (enableCache) {
			// The lock covers both the check and the parse, so two threads asking for the same
			// file parse it only once.
			synchronized (fileMap) {
				_signMap = fileMap.get(name);
				if (_signMap == null) {
					_signMap = _getSignMap(signParam);
					fileMap.put(name, _signMap);
				}
			}
		} else {
			_signMap = _getSignMap(signParam);
		}

		return _signMap;
	}

	public List<SignInfo> getSignInfos(KgSignParam signParam) {
		Map<String, SignInfoEx> _signMap = _getSignInfos(signParam);
		Set<Map.Entry<String, SignInfoEx>> sets = _signMap.entrySet();
		List<SignInfo> signinfoList = new ArrayList<SignInfo>();
		// The LinkedHashMap keeps file order and holds each seal under two keys, so the contains
		// check drops the repeat and the list follows index order.
		for (Map.Entry<String, SignInfoEx> obj : sets) {
			SignInfo _si = obj.getValue().getSignInfo();
			if (!signinfoList.contains(_si)) {
				signinfoList.add(_si);
			}
		}
		return signinfoList;
	}

	@Override
	public void saveLog(LogInfo loginfo) {
	}

	@Override
	public void changePwd(KgSignParam signParam, String pwd) {
		// The seal is located with the same ordinal-"!"-value key as in loadSignInfo; an unknown
		// seal is reported as KEYFILE_NOFOUND_ERROR and a wrong old password as SYSTEM_PWD_ERROR.
		Map<String, SignInfoEx> signinfoMap = _getSignInfos(signParam);
		SignInfoEx si = signinfoMap.get(signParam.getSignMethod().ordinal() + "!" + signParam.getSignVal());
		if (si != null) {
			String md5_old_pwd = MD5Util.stringToMD5(signParam.getSignPwd(), keyCharset);
			if (si.getSignInfo().getSignPwd().equals(md5_old_pwd)) {
				if (enableCache) {
					synchronized (fileMap) {
						// The matched seal gets the new password and every other seal its decoded
						// original password; each seal is listed once before saveSignInfos writes
						// the list out in GBK.
						Set<Map.Entry<String, SignInfoEx>> sets = signinfoMap.entrySet();
						List<SignInfo> signinfoList = new ArrayList<SignInfo>();
						for (Map.Entry<String, SignInfoEx> obj : sets) {
							SignInfoEx _ex = obj.getValue();
							SignInfo _si = obj.getValue().getSignInfo();
							if (_ex.equals(si)) {
								_si.setSignPwd(pwd);
								_si.setKeyPwd(pwd);
							} else {
								_si.setSignPwd(_ex.getOriPwd());
								_si.setKeyPwd(_ex.getOriPwd());
							}
							if (!signinfoList.contains(_si)) {
								signinfoList.add(_si);
							}
						}
						KgFileUtils.saveSignInfos(signinfoList, keyCharset);

						si.getSignInfo().setKeyPwd(MD5Util.stringToMD5(si.getOriPwd(), keyCharset));
						si.getSignInfo().setSignPwd(MD5Util.stringToMD5(si.getOriPwd(), keyCharset));
					}
				} else {
					// Same rewrite as the cached branch, run without the lock because this map was
					// parsed for this call alone.
					Set<Map.Entry<String, SignInfoEx>> sets = signinfoMap.entrySet();
					List<SignInfo> signinfoList = new ArrayList<SignInfo>();
					for (Map.Entry<String, SignInfoEx> obj : sets) {
						SignInfoEx _ex = obj.getValue();
						SignInfo _si = obj.getValue().getSignInfo();
						if (_ex.equals(si)) {
							_si.setSignPwd(pwd);
							_si.setKeyPwd(pwd);
						} else {
							_si.setSignPwd(_ex.getOriPwd());
							_si.setKeyPwd(_ex.getOriPwd());
						}
						if (!signinfoList.contains(_si)) {
							signinfoList.add(_si);
						}
					}
					KgFileUtils.saveSignInfos(signinfoList, keyCharset);
				}
			} else {
				throw new KgException(KgCommonsError.SYSTEM_PWD_ERROR, signParam);
			}
		} else {
			throw new KgException(KgCommonsError.KEYFILE_NOFOUND_ERROR, signParam);
		}

	}

}
