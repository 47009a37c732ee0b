/*
 * Holds one signature as a map of named properties and converts it to and from a Base64-wrapped
 * block of CRLF-separated name=value lines. resolve() fills the map from an incoming block, put()
 * and get() encode and decode each value by its key's encoding type and the UTF8CODE flag, and
 * complete() writes the map back out. Around that store it builds certificate signing and
 * verification parameters, renders the seal image with its caption and time text, and turns
 * protected-field lists in XML or delimited form into KgProtectedData. Keys encoded with the
 * certificate serial read CERTIFICATE from the same map, so it must be stored before them.
 */
package com.kg.core;

import static com.kg.core.beans.KgSignName.*;

import com.kg.commons.ColorTools;
import com.kg.commons.HMACMD5;
import com.kg.commons.KgCommonsError;
import com.kg.commons.KgException;
import com.kg.commons.KgProperties;
import com.kg.commons.KgSignatureError;
import com.kg.commons.KgXmlProperties;
import com.kg.commons.ResolveIntUtil;
import com.kg.commons.factory.NoProxyKgFactory;
import com.kg.commons.utils.Base64Util;
import com.kg.commons.utils.ImageUtils;
import com.kg.commons.utils.MD5;
import com.kg.commons.utils.SystemParamter;
import com.kg.core.beans.KgProtectedData;
import com.kg.core.beans.KgSealInfo;
import com.kg.core.beans.KgSignName;
import com.kg.core.beans.aid.EncodeType;
import com.kg.core.beans.aid.Utf8Type;
import com.kg.lang.KgStringUtils;
import com.kg.services.base.beans.KgTextInfo;
import com.kg.services.base.beans.Result;
import com.kg.services.base.beans.enums.TextInfoPosType;
import com.kg.services.cert.CertType;
import com.kg.services.cert.ICertSignature;
import com.kg.services.cert.beans.KgCertificate;
import com.kg.services.cert.beans.KgServerCertificate;
import com.kg.services.cert.impl.KeyCertSignature;
import com.kg.services.cert.impl.ServerCertSignature;
import com.kg.services.sign.ISignManager;
import com.kg.services.sign.beans.LogInfo;
import com.kg.services.sign.impl.SignInfo;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

/**
 * Declared abstract, so it is only used through subclasses, which reach the shared pros map and
 * the helpers below through protected members.
 */
public abstract class AKgSignature {

	/**
	 * 是否获得印章图片 ，默认是
	 */
	protected boolean generatePic = true;
	/**
	 * 单位换算系数
	 */
	protected static final Float PIXELS_PER_CM = 37.795277F;

	/**
	 * When false, getImageByNoEnhance skips resizing and text drawing, and returns the image after
	 * only the invalidation and decrypt steps.
	 */
	public boolean isGeneratePic() {
		return generatePic;
	}

	public void setGeneratePic(boolean generatePic) {
		this.generatePic = generatePic;
	}
	/**
	 * 证书操作接口
	 */
	private ICertSignature certSignature = null;

	/**
	 * 解脱Signature串用的属性集合
	 */
	protected Map<KgSignName, String> pros = new HashMap<KgSignName, String>();
	private static final Logger log = Logger.getLogger(AKgSignature.class);

	/**
	 * 解析Signature
	 * 
	 * @param signature
	 *            解析Signature
	 */
	protected void resolve(String signature) {
		// A blank block is rejected before anything is stored, so ORI_DATA only ever holds
		// non-blank input.
		if (KgStringUtils.isBlank(signature))
			throw new KgException(KgSignatureError.SIGNATURE_SIGNATUREDATA_ERROR);
		pros.put(KgSignName.ORI_DATA, signature);
		// The outer block is Base64-decoded as ISO-8859-1 with no serial, so each byte becomes one
		// char and the stored values stay byte-exact; each later get() applies that key's own
		// decoding on top.
		String signResult = decode(signature, "ISO-8859-1", "ISO-8859-1", null);
		try {
			// Only the first '=' splits a line, so "A=b=c" gives key "A" and value "b=c"; keys are
			// trimmed, values are not. A line without '=' makes indexOf return -1, and substring
			// then throws, which is reported together with that line.
			String[] string = signResult.split("\r\n");
			for (int i = 0; i < string.length; i++) {
				try {
					int index = string[i].indexOf("=");

					String key = string[i].substring(0, index).trim();

					String value = string[i].substring(index + 1, string[i].length());
					// Values go straight into pros rather than through put(), because they are
					// already in stored form; a repeated key keeps its last value.
					pros.put(KgSignName.create(key), value);
				} catch (NullPointerException e) {
					throw new KgException(e, KgSignatureError.SIGNATURE_SIGNATURERESOLVE_ERROR, signature, string[i]);
				} catch (IndexOutOfBoundsException e) {
					throw new KgException(e, KgSignatureError.SIGNATURE_SIGNATURERESOLVE_ERROR, signature, string[i]);
				}
			}
		} catch (Exception e) {
			throw new KgException(e, KgSignatureError.SIGNATURE_SIGNATURERESOLVE_ERROR, signature);
		}

	}

	/**
	 * 校验证书
	 * 
	 * @param iCertSignature
	 * @param url
	 * @return
	 */
	protected Result verifyCert(ICertSignature iCertSignature, String url) {
		// The extra parameters carry the decoded key serial and certificate serial. A URL is added
		// only for a server certificate implementation, and the decoded certificate context is
		// what gets checked.
		Map<String, String> extParam = new HashMap<String, String>();
		extParam.put("KEYSN", get(KgSignName.KEYSN));
		extParam.put("SIGNSN", get(KgSignName.CERTIFICATE));
		if (iCertSignature instanceof ServerCertSignature)
			extParam.put("URL", url);
		return iCertSignature.verifyCert(get(KgSignName.CERTCONTEXT), extParam);
	}

	/**
	 * 校验签章
	 * 
	 * @param iCertSignature
	 * @param url
	 * @return
	 */
	protected boolean verifySign(String src, ICertSignature iCertSignature, String url) {
		// Uses the same parameters as verifyCert, then wraps the stored certificate context and
		// signed data so the implementation can check the signed data against src.
		Map<String, String> extParam = new HashMap<String, String>();
		extParam.put("KEYSN", get(KgSignName.KEYSN));
		extParam.put("SIGNSN", get(KgSignName.CERTIFICATE));
		if (iCertSignature instanceof ServerCertSignature)
			extParam.put("URL", url);
		KgServerCertificate kgCertificate = new KgServerCertificate();
		kgCertificate.setCertContext(get(KgSignName.CERTCONTEXT));
		kgCertificate.setSignedData(get(KgSignName.SIGNEDDATA));
		return iCertSignature.verifySign(kgCertificate, src, extParam);
	}

	/**
	 * 加签
	 * 
	 * @param src
	 */
	protected void runCert(String src, ICertSignature certSignature, SignInfo signinfo) {
		// Parameters depend on the implementation type. The key type gets a .pfx path and
		// password, the server type gets key serial and URL, and any other type gets key serial
		// plus the three EXTPARAM values from this map. signType is set in every branch.
		String signType = get(KgSignName.SIGNTYPE);
		Map<String, String> extParam = new HashMap<String, String>();
		
		extParam.put("SIGNSN", signinfo.getSignSn());
		KgCertificate cert;
		if (certSignature instanceof KeyCertSignature) {
			// For example, a certificate path of "/c/K1" becomes "/c/K1.pfx"; String.valueOf turns
			// a null path into "null".
			String pfxpath = new StringBuilder(String.valueOf(KgXmlProperties.getCertPath(signinfo.getKeySn())))
					.append(".pfx").toString();
			extParam.put("CERTPATH", pfxpath);
			extParam.put("CERTPWD", "<CERT_PASSWORD>");
			signType = CertType.KEY.name();
		} else if (certSignature instanceof ServerCertSignature) {
			extParam.put("KEYSN", signinfo.getKeySn());
			extParam.put("URL", signinfo.getKeyUrl());
			signType = CertType.SERVER.name();
		} else {
			extParam.put("KEYSN", signinfo.getKeySn());
			extParam.put(EXTPARAM.toString(),get(EXTPARAM));
			extParam.put(EXTPARAM1.toString(),get(EXTPARAM1));
			extParam.put(EXTPARAM2.toString(),get(EXTPARAM2));
			signType = CertType.THIRDPARTY.name();
		}

		cert = certSignature.sign(src, extParam);
		// Results go through put(), so each is encoded for its own key. SIGNEDLENGTH is the
		// character count of the signed data as returned, and SIGNED and JAVASIGN are set to "1".
		put(SIGNTYPE, signType).put(SIGNEDDATA, cert.getSignedData()).put(SIGNED, "1")
				.put(SIGNEDLENGTH, String.valueOf(cert.getSignedData().length())).put(CERTCONTEXT, cert.getCertContext())
				.put(JAVASIGN,"1");
	}

	/**
	 * 保存签章日志
	 * @param signInfo
	 * @param msg
	 * @param type
	 * @param sort
	 */
	protected void saveLog(SignInfo signInfo,String msg,String type,String sort) {
		// The manager is picked by seal type. Document id, name and IP come decoded from this map,
		// while the URL and serials come from signInfo.
		ISignManager signManager = NoProxyKgFactory.getManager(ISignManager.class, signInfo.getSealType());
		LogInfo loginfo = new LogInfo();
		loginfo.setLogMemo(msg);
		loginfo.setDocumentId(get(DOCUMENTID));
		loginfo.setDocumentName(get(DOCUMENTNAME));
		loginfo.setServerUrl(signInfo.getKeyUrl());
		if(signInfo!=null){
			loginfo.setKeySN(signInfo.getKeySn());
			loginfo.setSignSN(signInfo.getSignSn());
		}
		loginfo.setLogIP(get(SIGNATUREIP));
		loginfo.setLogType(type);
		loginfo.setLogSort(sort);
		signManager.saveLog(loginfo);
	}
	
	/**
	 * 把正常的字符串转换成ANSI(ISO-8859-1)形式的字符串
	 * 
	 * @param src
	 * @return
	 */
	protected String toANSI(String src) {
		// Encodes the text to SystemParamter.CHARSET bytes and reads each byte back as one
		// ISO-8859-1 char, so a two-byte character becomes two chars below 256. fromANSI reverses
		// this. Blank input gives "".
		if (KgStringUtils.isBlank(src))
			return "";
		String result = null;
		try {
			result = new String(src.getBytes(SystemParamter.CHARSET), "ISO-8859-1");
		} catch (UnsupportedEncodingException e) {
		}
		return result;
	}

	/**
	 * 把ANSI(ISO-8859-1)形式的字符串转换成正常的字符串
	 * 
	 * @param src
	 *            ANSI形式的字符串
	 * @return 正常的字符串
	 */
	protected String fromANSI(String src) {
		// Inverse of toANSI: the ISO-8859-1 chars go back to bytes and are decoded with
		// SystemParamter.CHARSET.
		if (KgStringUtils.isBlank(src))
			return "";
		String result = null;
		try {
			result = new String(src.getBytes("ISO-8859-1"), SystemParamter.CHARSET);
		} catch (UnsupportedEncodingException e) {
		}
		return result;
	}

	/**
	 * Reads the raw map value instead of get(), so no decoding is involved, and only the exact
	 * string "1" counts as set.
	 */
	protected boolean isUTF8() {
		if ("1".equals(pros.get(UTF8CODE)))
			return true;
		return false;
	}

	/**
	 * 转码
	 * 
	 * @param byteCode
	 *            字符编码
	 * @param strCode
	 *            转换后字符串指定编码
	 * @return 字符串
	 */
	protected String encode(String val, String byteCode, String strCode, String signsn) {
		// val must be non-null; put() turns null into "" before calling. A null signsn encodes
		// without the serial, and an unknown byteCode gives null.
		try {
			return Base64Util.encode(val.getBytes(byteCode), strCode, signsn);
		} catch (UnsupportedEncodingException e) {
			return null;
		}
	}

	/**
	 * Mirror of encode: val's bytes in byteCode are Base64-decoded into a string in strCode, keyed
	 * by signsn when it is given.
	 */
	protected String decode(String val, String byteCode, String strCode, String signsn) {
		try {
			return Base64Util.decode(val.getBytes(byteCode), strCode, signsn);
		} catch (UnsupportedEncodingException e) {
			return null;
		}
	}

	protected String getWebDocValue() {
		String docValue = get(WEBDOCVALUE);
		if (docValue != null)
			docValue = docValue.replaceAll("\r\n", "@_@");
		return docValue;
	}

	/**
	 * Each CRLF line is split at its first '='. A missing DOCVALUE gives an empty map, but a line
	 * without '=' makes substring throw.
	 */
	protected Map<String, String> getDocValue() {
		Map<String, String> map = new HashMap<String, String>();
		String docValue = get(DOCVALUE);
		if (docValue == null)
			return map;
		String[] _docValue = docValue.split("\r\n");
		for (int i = 0; i < _docValue.length; i++) {
			int ix = _docValue[i].indexOf("=");
			map.put(_docValue[i].substring(0, ix), _docValue[i].substring(ix + 1));
		}
		return map;
	}

	/**
	 * 计算摘要
	 * 
	 * @return
	 */
	public static String getSummary(String signsn, String encryptData, String code) {

		// Builds "MD5%HMAC" over the text. The text is made to end in "@_@", and every "@_@" then
		// becomes CRLF. An MD5 string and HMAC-MD5 bytes are taken over its bytes in the given
		// charset, and each is Base64-encoded with the serial before joining with '%'. null comes
		// back only for an unsupported charset.
		try {
			String signatureValue = null;
			String signatureValue_MD5 = null;
			String signatureValue_HMACMD5 = null;
			MD5 md5 = new MD5();

			String webDocValue = encryptData;

			// Padding makes "A=1" and "A=1@_@" both hash as "A=1\r\nB..."-style text ending in
			// CRLF, e.g. "A=1\r\n".
			if (KgStringUtils.isNotBlank(webDocValue))
				if (!webDocValue.endsWith("@_@"))
					webDocValue += "@_@";
			webDocValue = webDocValue.replaceAll("@_@", "\r\n");
			
			signatureValue_MD5 = md5.md5Str(webDocValue.getBytes(code));
			String key = "<HMAC_KEY>";
			byte[] signatureValue_HMACMD5_byte;
			try {
				signatureValue_HMACMD5_byte = HMACMD5.getHmacMd5Bytes(key.getBytes(), webDocValue.getBytes(code));
			} catch (NoSuchAlgorithmException e) {
				throw new KgException(e, KgCommonsError.SYSTEM_ERROR);
			}
			// Going bytes to ISO-8859-1 string and back yields the same bytes, so the HMAC digest
			// reaches the encoder unchanged.
			signatureValue_HMACMD5 = new String(signatureValue_HMACMD5_byte, "ISO-8859-1");
			signatureValue_HMACMD5 = Base64Util.encode(signatureValue_HMACMD5.getBytes("ISO-8859-1"), "ISO-8859-1",
					signsn);
			signatureValue_MD5 = Base64Util.encode(signatureValue_MD5.getBytes("ISO-8859-1"), "ISO-8859-1", signsn);
			signatureValue = signatureValue_MD5 + "%" + signatureValue_HMACMD5;
			return signatureValue;
		} catch (UnsupportedEncodingException e) {
		}
		return null;
	}

	/**
	 * 增加
	 * 
	 * @param key
	 * @param value
	 * @return AKgSignature
	 */
	protected AKgSignature put(KgSignName key, Object value) {
		// null becomes "", and only keys with an annotation are transformed. The scheme follows
		// UTF8CODE at call time, so store that flag first, and serial-keyed cases read CERTIFICATE
		// now. MD5 stores a one-way summary, which get() returns as stored.
		String val = value == null ? "" : value.toString();
		if (key.getAnnot() != null) {
			if (isUTF8()) {
				Utf8Type utf8Type = key.getType();
				switch (utf8Type) {
				case UTF8_SIGNSN:
					val = encode(val, "UTF-8", "ISO-8859-1", get(CERTIFICATE));
					break;
				case UTF8:
					val = encode(val, "UTF-8", "ISO-8859-1", null);
					break;
				case ISO_8859_1_SIGN:
					val = encode(val, "ISO-8859-1", "ISO-8859-1", get(CERTIFICATE));
					break;
				case ANSI:
					val = toANSI(val);
					break;
				case MD5:
					// Inside this branch isUTF8() is true, so the summary always uses UTF-8 bytes.
					val = getSummary(get(CERTIFICATE), val, isUTF8() ? "UTF-8" : "GBK");
					break;

				}
			} else {
				EncodeType etype = key.getEncodeType();
				switch (etype) {
				case BASE64_GBK_SIGNSN:
					val = encode(val, SystemParamter.CHARSET, "ISO-8859-1", get(CERTIFICATE));
					break;
				case ANSI:
					val = toANSI(val);
					break;
				case BASE64_GBK:
					val = encode(val, SystemParamter.CHARSET, "ISO-8859-1", null);
					break;
				case BASE64_UTF_8:
					val = encode(val, "UTF-8", "ISO-8859-1", null);
					break;
				case BASE64_UTF_8_SIGN:
					val = encode(val, "UTF-8", "ISO-8859-1", get(CERTIFICATE));
					break;
				case MD5:
					// Here isUTF8() is false, so the summary always uses GBK bytes.
					val = getSummary(get(CERTIFICATE), val, isUTF8() ? "UTF-8" : "GBK");
					break;
				}
			}
		}
		pros.put(key, val);
		return this;
	}

	/**
	 * 获取值
	 * 
	 * @param key
	 * @return
	 */
	public String get(KgSignName key) {
		// A missing key and an empty value both return null. Decoding mirrors put() case for case,
		// and keys with no annotation come back raw.
		String val = pros.get(key);
		if (val == null || "".equals(val)) {
			return null;
		}
		if (key.getAnnot() != null) {
			if (isUTF8() && KgStringUtils.isNotBlank(val)) {
				Utf8Type annot = key.getType();
				switch (annot) {
				case UTF8_SIGNSN:
					val = decode(val, "ISO-8859-1", "UTF-8", get(CERTIFICATE));
					break;
				case UTF8:
					val = decode(val, "ISO-8859-1", "UTF-8", null);
					break;
				case ISO_8859_1_SIGN:
					val = decode(val, "ISO-8859-1", "ISO-8859-1", get(CERTIFICATE));
					break;
				case ANSI:
					val = fromANSI(val);
					break;
				}
			} else {
				EncodeType etype = key.getEncodeType();
				switch (etype) {
				case BASE64_GBK_SIGNSN:
					val = decode(val, "ISO-8859-1", SystemParamter.CHARSET, get(CERTIFICATE));
					break;
				case ANSI:
					val = fromANSI(val);
					break;
				case BASE64_GBK:
					val = decode(val, "ISO-8859-1", SystemParamter.CHARSET, null);
					break;
				case BASE64_UTF_8:
					val = decode(val, "ISO-8859-1", "UTF-8", null);
					break;
				case BASE64_UTF_8_SIGN:
					val = decode(val, "ISO-8859-1", "UTF-8", get(CERTIFICATE));
					break;
				}

			}
		}
		return val;
	}

	/**
	 * 删除
	 * 
	 * @param key
	 * @return
	 */
	protected String remove(KgSignName key) {
		// Returns the raw stored, still-encoded value, not the decoded one.
		return pros.remove(key);
	}

	public ICertSignature getCertSignature() {
		return certSignature;
	}

	/**
	 * Returns the live map, so changes made by the caller act on this signature directly.
	 */
	public Map<KgSignName, String> getProp() {
		return pros;
	}

	public AKgSignature setCertSignature(ICertSignature certSignature) {
		this.certSignature = certSignature;
		return this;
	}

	/**
	 * 将delphi boolean转换成java boolean
	 * 
	 * @param val
	 * @return
	 */
	protected boolean delphiBoolean(String val) {
		// null, "0" and "false" in any case mean false; anything else, e.g. "2" or "yes", means
		// true.
		if (val == null || "0".equals(val) || "false".equals(val.toLowerCase())) {
			return false;
		}
		return true;
	}

	/**
	 * Reads the raw value; a blank or absent ENHANCE selects the plain image path in getImage.
	 */
	protected boolean isNotEnhance() {
		return KgStringUtils.isBlank(pros.get(ENHANCE));
	}

	/**
	 * 不带增强的文本处理
	 * 
	 * @param textinfo
	 * @param showtime
	 * @param nowTime
	 * @param timeformat
	 * @return
	 */
	protected KgTextInfo getTextinfoByNoEnhance(KgTextInfo textinfo, boolean showtime, String nowTime,
			String timeformat) {
		// Requires IMGWIDTH to be an integer string. With SOUTH_RIGHT, the caption plus time is
		// measured in the chosen font on a 1x1 scratch image. If it measures 130 pixels against a
		// width of 100, the time goes onto a second line, otherwise it stays on the same line.
		int width = Integer.valueOf(get(IMGWIDTH));
		String signText = textinfo.getSignText();
		if (TextInfoPosType.SOUTH_RIGHT.equals(textinfo.getPosType())) {
			BufferedImage _tempbi = new BufferedImage(1, 1, BufferedImage.TYPE_4BYTE_ABGR_PRE);
			Graphics2D g = _tempbi.createGraphics();
			FontMetrics fm = g.getFontMetrics(
					new Font(textinfo.getFontName(), textinfo.getFontStyle(), textinfo.getFontSize()));
			int stringWidth = fm.stringWidth(
					textinfo.getSignText() + (showtime ? " " + nowTime : ""));
			if (stringWidth > width) {
				signText += "\r\n" + (showtime ? " " + nowTime : "");
			} else {
				signText += (showtime ? " " + nowTime : "");
			}
			// Word breaking is turned off only for this position type.
			textinfo.setBreakWord(false);
		} else if (TextInfoPosType.CENTER_MIDDLE.equals(textinfo.getPosType())) {
			String _nowTime = nowTime;
			if (showtime) {
				BufferedImage _tempbi = new BufferedImage(1, 1, BufferedImage.TYPE_4BYTE_ABGR_PRE);
				Graphics2D g = _tempbi.createGraphics();
				FontMetrics fm = g.getFontMetrics(
						new Font(textinfo.getFontName(), textinfo.getFontStyle(), textinfo.getFontSize()));
				int stringWidth = fm.stringWidth(_nowTime);
				// The time is split only when it alone is wider than the image and the format is
				// "15". It becomes the first 10 chars, CRLF, then everything after index 11, so
				// the char at index 10 is dropped.
				if (stringWidth > width && "15".equals(timeformat)) {
					_nowTime = nowTime.substring(0, 10) + "\r\n" + nowTime.substring(11);
				}
				g.dispose();
				if (KgStringUtils.isEmpty(signText))
					signText = _nowTime;
				else
					signText += "\r\n" + _nowTime;
			}
		} else {
			// Any other position is forced to SOUTH_RIGHT. Here the time is split at index 10
			// whenever the format is blank or "15", regardless of width, so nowTime must then be
			// at least 11 chars.
			textinfo.setPosType(TextInfoPosType.SOUTH_RIGHT);
			if (showtime && (KgStringUtils.isBlank(timeformat) || "15".equals(timeformat))) {
				nowTime = nowTime.substring(0, 10) + "\r\n" + nowTime.substring(11);
			}
			if (KgStringUtils.isEmpty(signText)) {
				signText = showtime ? nowTime : "";
			} else {
				signText += (showtime ? ("\r\n" + nowTime) : "");
			}
			
		}
		textinfo.setSignText(signText);
		return textinfo;
	}

	/**
	 * 通用图片处理
	 * 
	 * @param _bi
	 * @param rInt
	 * @return
	 */
	protected BufferedImage getImageByNoEnhance(BufferedImage _bi, int rInt) {
		// rInt is a flag set tested by ResolveIntUtil: invalidation runs first, then decryption.
		// If DRAWTEXTORDER is false, only alpha is applied and no text or resize follows, whatever
		// generatePic says.
		BufferedImage bi = _bi;
		// 处理是否需要粉碎印章
		if (ResolveIntUtil.resolve(rInt, KgProperties.IS_VALID)) {
			bi = ImageUtils.invalidImg(bi, 1.0, 1.0);
		}
		if (ResolveIntUtil.resolve(rInt, KgProperties.IS_DECRYPT)) {
			bi = ImageUtils.decrypt(bi);
		}
		// 处理是否需要显示文字
		if (!delphiBoolean(get(DRAWTEXTORDER))) {
			bi = ImageUtils.alpha(bi);
		} else {
			// 是否需要重绘图片
			if (isGeneratePic()) {
				List<KgTextInfo> textinfos = new ArrayList<KgTextInfo>();
				// 显示签章文字描述
				String signText = get(SIGNTEXT);
				if (signText != null || get(NOWTIME) != null) {
					// The literal string "null" is treated as an empty caption; a caption is built
					// whenever SIGNTEXT or NOWTIME is present.
					KgTextInfo textinfo = new KgTextInfo((signText != null) && !"null".equals(signText) ? signText : "");
					// Colour and size are read raw from pros and must be integer strings, or
					// Integer.valueOf throws; the drawn size is the stored size plus 3.
					textinfo.setFontColor(ColorTools.getDelphiRGB(Integer.valueOf(pros.get(SIGNATURECOLOR))).getRGB());// 字体颜色
					textinfo.setFontName(get(SIGNATUREFONT));
					textinfo.setFontSize(Integer.valueOf(pros.get(SIGNATURESIZE)) + 3);
					// A blank IDEAPOSTION or "999" falls back to position 0.
					textinfo.setPosType(TextInfoPosType
							.valueByPos(Integer.valueOf((!KgStringUtils.isBlank(get(IDEAPOSTION))
									&& !"999".equals(get(IDEAPOSTION))) ? get(IDEAPOSTION) : "0")));
					textinfo.setFontStyle(delphiBoolean(get(BOLD)) ? Font.BOLD : Font.PLAIN);
					textinfo = getTextinfoByNoEnhance(textinfo, delphiBoolean(get(SHOWTIME)), get(NOWTIME),
							get(TIMEFORMAT));
					textinfos.add(textinfo);
				}
				Float x = Float.valueOf(get(IMGWIDTH));
				Float y = Float.valueOf(get(IMGHEIGHT));
				// 大小调整
				int _w = bi.getWidth(null), _h = bi.getHeight(null);
				BufferedImage _newbi = bi;
				// Resizing happens only when a dimension differs, scaling by target over current;
				// for example, 400x200 shrunk to 200x100 uses factors 0.5 and 0.5.
				if (x.intValue() != _w || y.intValue() != _h) {
					_newbi = ImageUtils.resize(bi, x.floatValue() / bi.getWidth(null),
							y.floatValue() / bi.getHeight(null));
				}
				return getSignatureImage(_newbi, textinfos, rInt);
			}
		}
		return bi;
	}

	/**
	 * 增强图片处理
	 * 
	 * @param bi
	 * @param rInt
	 * @return
	 */
	protected BufferedImage getImageByEnhance(BufferedImage bi, int rInt) {
		String _textinfo = get(TEXTINFO);
		if (KgStringUtils.isNotBlank(_textinfo)) {

		}
		return bi;
	}

	/**
	 * 获取图片信息
	 * 
	 * @return
	 */
	protected BufferedImage getImage(int rInt) {
		// The image text is Base64-decoded with the certificate serial; a read failure is thrown
		// along with the value and the bytes.
		String imgValue = get(IMGVALUE);
		String signSn = get(CERTIFICATE);
		byte[] image = Base64Util.decode(imgValue, "ISO-8859-1", signSn);
		BufferedImage bi = null;
		try {

			bi = ImageIO.read(new ByteArrayInputStream(image));
		} catch (IOException e) {
			throw new KgException(e, KgCommonsError.SYSTEM_PICTURE_ERROR, imgValue, image);
		}
		// 表示是没有启用增强机制的
		if (isNotEnhance()) {
			// 通用的不带增强机制的取图片方法
			return this.getImageByNoEnhance(bi, rInt);
		} else {
			// 增强机制图片加密
			return this.getImageByEnhance(bi, rInt);
		}
	}

	/**
	 * 获取签章后的图片BufferedImage
	 * 
	 * @param bi
	 * @param textinfos
	 * @param rInt
	 * @return 返回BufferedImage
	 */
	protected BufferedImage getSignatureImage(BufferedImage bi, List<KgTextInfo> textinfos, int rInt) {
		// Alpha is applied before the text is drawn, so the text goes onto the processed image.
		bi = ImageUtils.alpha(bi);
		return ImageUtils.addText(bi, textinfos);
	}

	/**
	 * 判断是否为Java签章
	 * 
	 * @return
	 */
	public boolean isMy() {
		// Only the exact value "java" counts.
		return "java".equals(get(SIGNATURE_TYPE));
	}

	/**
	 * 校验证书操作接口
	 * 
	 * @return 公共证书操作接口
	 */
	protected ICertSignature getWorkCertSignature() {
		// A certSignature set through setCertSignature wins. Otherwise "java" signatures pick by
		// SIGNTYPE name, where a missing or unknown name makes valueOf throw. Other signatures
		// with JAVASIGN "1" use SERVER, then KEY if SEALTYPE says so, else CLIENT. The chosen
		// value is not stored back.
		ICertSignature certSignature = this.certSignature;
		if (certSignature == null) {
			String signature_type = get(SIGNATURE_TYPE);
			if ("java".equals(signature_type)) {
				String signtype = get(SIGNTYPE);
				certSignature = NoProxyKgFactory.getManager(ICertSignature.class, CertType.valueOf(signtype));
			} else {
				//简单判断
				if("1".equals(get(JAVASIGN))){
					certSignature = NoProxyKgFactory.getManager(ICertSignature.class, CertType.SERVER);
					return certSignature;
				}
				String sealtype = get(SEALTYPE);
				if (CertType.KEY.name().equals(sealtype)) {
					certSignature = NoProxyKgFactory.getManager(ICertSignature.class, CertType.KEY);
				} else
					certSignature = NoProxyKgFactory.getManager(ICertSignature.class, CertType.CLIENT);

			}
		}
		return certSignature;
	}

	/**
	 * 设置属性的值
	 * 
	 * @param name
	 * @param value
	 * @return
	 */
	public AKgSignature SetProp(KgSignName name, String value) {
		// Public route into put(), so the value is encoded like any other.
		return put(name, value);
	}

	public AKgSignature removeProp(KgSignName name) {
		remove(name);
		return this;
	}

	/**
	 * 清尾用，
	 * 
	 * @return
	 * @throws UnsupportedEncodingException
	 */
	public String complete() throws UnsupportedEncodingException {
		// ORI_DATA is dropped so the original block is not nested in the new one. Lines follow
		// HashMap iteration order with no trailing CRLF, and the block is Base64-wrapped without a
		// serial, matching what resolve() decodes.
		pros.remove(KgSignName.ORI_DATA);
		// One name=value line a property; a value may itself hold ", ".
		StringBuilder lines = new StringBuilder();
		for (Map.Entry<KgSignName, String> entry : pros.entrySet()) {
			lines.append(lines.length() == 0 ? "" : "\r\n").append(entry.getKey()).append('=').append(entry.getValue());
		}
		String signResult = lines.toString();
		signResult = Base64Util.encode(signResult.getBytes("ISO-8859-1"), "ISO-8859-1", null);
		return signResult;
	}

	/**
	 * KgProtectedData列表转Field，因为是用于客户端则需要一致的换行值："\r\n"，
	 */
	public static String[] toField(List<KgProtectedData> list) {
		// Returns parallel strings: [0] name=description joined by ';', [1] name=value joined by
		// "@_@" with CRLF inside values turned into ';', and [2] name=1 per CRLF line. For fields
		// A and B, [2] is "A=1\r\nB=1". A null list gives three empty strings.
		String[] strings = new String[3];
		StringBuffer val = new StringBuffer("");
		StringBuffer key = new StringBuffer("");
		StringBuffer control = new StringBuffer("");
		if (list != null) {
			int size = list.size();
			for (int i = 0; i < size; i++) {
				if (i != 0) {
					val.append("@_@");
					key.append(";");
					control.append("\r\n");
				}
				KgProtectedData data = list.get(i);
				val.append(data.getFieldName() + "=" + data.getFieldValue().replaceAll("\r\n", ";"));
				key.append(data.getFieldName() + "=" + data.getFieldDesc());
				control.append(data.getFieldName() + "=1");
			}
		}
		strings[0] = key.toString();
		strings[1] = val.toString();
		strings[2] = control.toString();
		return strings;
	}

	/**
	 * KgProtectedData列表转Map
	 */
	protected Map<String, KgProtectedData> toMap(List<KgProtectedData> list) {
		// A repeated field name keeps the last entry; list must be non-null.
		Map<String, KgProtectedData> map = new HashMap<String, KgProtectedData>();
		int size = list.size();
		for (int i = 0; i < size; i++) {
			KgProtectedData data = list.get(i);
			map.put(data.getFieldName(), data);
		}
		return map;
	}

	/**
	 * 转字段
	 * 
	 * @param fields
	 * @return
	 */
	private Map<String, String> toMap(String[] fields) {
		// Unlike getDocValue, blank entries and entries without '=' are skipped here instead of
		// throwing.
		Map<String, String> map = new HashMap<String, String>();
		if (fields != null) {
			for (int i = 0; i < fields.length; i++) {
				String field = fields[i];
				if (KgStringUtils.isNotBlank(field)) {
					int index = field.indexOf("=");
					if (index > -1) {
						String field1 = field.substring(0, index);
						String field2 = field.substring(index + 1);
						map.put(field1, field2);
					}
				}
			}
		}
		return map;
	}

	/**
	 * 字符串转字段
	 * 
	 * @param fields
	 * @param fieldKey
	 * @return
	 */
	protected Map<String, KgProtectedData> toMap(String fields, String fieldKey) {
		// Values are CRLF-separated and descriptions ';'-separated. Only names found among the
		// values produce entries, and a name with no description gets null. fields must be
		// non-null.
		Map<String, KgProtectedData> map = new HashMap<String, KgProtectedData>();
		String[] _fields = fields.split("\r\n");
		String[] _fieldkeys = null;
		if (fieldKey != null)
			_fieldkeys = fieldKey.split(";");
		Map<String, String> keyMap = toMap(_fieldkeys);
		Map<String, String> valueMap = toMap(_fields);
		for (String dataKey : valueMap.keySet()) {
			map.put(dataKey, new KgProtectedData(dataKey, keyMap.get(dataKey), valueMap.get(dataKey)));
		}
		return map;
	}

	/**
	 * External general and parameter entities and external DTD loading are switched off before
	 * parsing. Only Element results of the XPath are kept, and any failure is rethrown with the
	 * XML text.
	 */
	private List<Element> getNodes(String xmlString, String xpath) {
		ArrayList<Element> tmpList = null;
		try {
			SAXReader saxReader = new SAXReader();
			// 禁止解析外部实体
			saxReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			saxReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			saxReader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			Reader xml_sr = new StringReader(xmlString);
			saxReader.setEncoding("UTF-8");
			Document document = saxReader.read(xml_sr);
			if (document.getRootElement() == null)
				throw new KgException(
						new KgCommonsError("XmlParser Object hasn't RootElement.", KgCommonsError.SYSTEM_ERROR.getCode()));
			@SuppressWarnings("deprecation")
			List<?> contexts = document.selectNodes(xpath);
			tmpList = new ArrayList<Element>();
			for (int i = 0; i < contexts.size(); i++) {
				if (contexts.get(i) instanceof Element)
					tmpList.add((Element) contexts.get(i));
			}
		} catch (Exception e) {
			throw new KgException(e, KgSignatureError.SIGNATURE_XMLPROTECTED_ERROR, xmlString);
		}
		return tmpList;

	}

	/**
	 * Children of each /Signature/Field are keyed by their Index attribute; a child lacking it
	 * throws and the whole XML is reported. Only fields whose ProtectItem is "true" in any case
	 * are kept, with Caption, ID and VALUE giving description, name and value, in document order.
	 */
	@SuppressWarnings("unchecked")
	public List<KgProtectedData> xmlToList(String protectedXml) throws KgException {
		List<KgProtectedData> protectedDatas = new ArrayList<KgProtectedData>();
		try {
			List<Element> s = getNodes(protectedXml, "/Signature/Field");
			for (int i = 0; i < s.size(); i++) {
				Element e = s.get(i);
				String fieldName = null, fieldDesc = null;
				String fieldValue = null;
				Map<String, String> s_m = new HashMap<String, String>();
				Iterator<Element> iter = e.elementIterator();
				while (iter.hasNext()) {
					Element object = iter.next();
					s_m.put(object.attribute("Index").getText(), object.getText());

				}
				if ("true".equalsIgnoreCase(s_m.get("ProtectItem"))) {
					fieldDesc = s_m.get("Caption");
					fieldName = s_m.get("ID");
					fieldValue = s_m.get("VALUE");
					KgProtectedData kgProtectedData = new KgProtectedData(fieldName, fieldDesc, fieldValue);
					protectedDatas.add(kgProtectedData);
				}
			}
			return protectedDatas;
		} catch (Exception e) {
			throw new KgException(e, KgSignatureError.SIGNATURE_XMLPROTECTED_ERROR, protectedXml);
		}
	}

	/**
	 * 获取保护字段
	 * 
	 * @param field
	 * @param fieldVal
	 * @return
	 * @throws KgException
	 */
	protected List<KgProtectedData> toKgProtectedDatas(String field, String fieldVal) throws KgException {
		// A blank fieldVal gives an empty list. Linked maps keep the value order, which sets the
		// result order; for example, "A=1@_@B=2" with "A=Name" gives (A, Name, 1) and (B, null,
		// 2). An entry without '=' throws.
		List<KgProtectedData> data = new ArrayList<KgProtectedData>();
		if (KgStringUtils.isNotBlank(fieldVal)) {
			String[] _fieldval = fieldVal.split("@_@");
			String[] _field = null;
			if (field != null)
				_field = field.split(";");
			Map<String, String> mapsval = new LinkedHashMap<String, String>();
			for (String string : _fieldval) {
				int x = string.indexOf("=");
				mapsval.put(string.substring(0, x), string.substring(x + 1));
			}
			Map<String, String> maps = new LinkedHashMap<String, String>();
			if (_field != null)
				for (String string : _field) {
					int x = string.indexOf("=");
					maps.put(string.substring(0, x), string.substring(x + 1));
				}
			Set<String> set = mapsval.keySet();
			for (String string : set) {
				data.add(new KgProtectedData(string, maps.get(string), mapsval.get(string)));
			}
			return data;
		}
		return data;
	}

	/**
	 * MODE defaults to "0", and a blank KEYSN falls back to UserName from DOCVALUE. FIELDXML is
	 * preferred over FIELDSLIST with WEBDOCVALUE. Any failure is rethrown with ORI_DATA, which is
	 * null once complete() has run.
	 */
	public KgSealInfo getKgSealInfo() {
		try {
			KgSealInfo sealInfo = new KgSealInfo();
			sealInfo.setMode(get(MODE) == null ? "0" : get(MODE));
			sealInfo.setKeySn(get(KEYSN));
			sealInfo.setSignatureIp(get(SIGNATUREIP));
			Map<String, String> map = getDocValue();
			if (KgStringUtils.isBlank(get(KEYSN))) {
				sealInfo.setKeySn(map.get("UserName"));
			}
			sealInfo.setAppName(map.get("Application"));
			sealInfo.setUnitName(map.get("UnitName"));
			sealInfo.setUserName(map.get("UserName"));
			sealInfo.setDatetime(map.get("Datetime"));
			sealInfo.setSignName(get(SIGNATURENAME));
			sealInfo.setSignSn(get(CERTIFICATE));
			sealInfo.setExtParam(get(EXTPARAM));
			sealInfo.setExtParam1(get(EXTPARAM1));
			sealInfo.setExtParam2(get(EXTPARAM2));
			sealInfo.setElemId(get(DIVID));
			sealInfo.setStyleLeft(get(STYLELEFT));
			sealInfo.setStyleTop(get(STYLETOP));
			sealInfo.setImgHeight(get(IMGHEIGHT));
			sealInfo.setImgWidth(get(IMGWIDTH));
			sealInfo.setSignatureOrder(get(SIGNATUREORDER));
			sealInfo.setEnableMove(delphiBoolean(get(ENABLEMOVE)));
			sealInfo.setSignText(get(SIGNTEXT));
			sealInfo.setSigned(delphiBoolean(get(SIGNED)));
			String xmlProtected = get(FIELDXML);
			List<KgProtectedData> data = null;
			if(KgStringUtils.isNotEmpty(xmlProtected)){
				data = xmlToList(xmlProtected);
			}else{
				data = toKgProtectedDatas(get(FIELDSLIST), getWebDocValue());
			}
			sealInfo.setProtectedData(data);
			return sealInfo;
		} catch (Exception e) {
			throw new KgException(e, KgCommonsError.SYSTEM_ERROR, get(ORI_DATA), e);
		}

	}

}
