/*
 * Builds a signature record for the Java signing path in the inherited property map pros. create()
 * fills defaults plus document and seal data. runSignature then adds the certificate serial, the
 * encoded seal image, protected field data, time, position and image settings, and finishes
 * through the inherited complete(), returning its string. Callers chain the fluent setters between
 * create and runSignature, then read getImage and getSignatureId. The inherited isNotEnhance
 * decides whether enhance draws text onto the image or noEnhance records text settings for the
 * client and draws only when isGeneratePic allows.
 */
package com.kg.core;

import com.kg.commons.ColorTools;
import com.kg.commons.CompatibleTimeUtils;
import com.kg.commons.KgCommonsError;
import com.kg.commons.KgException;
import com.kg.commons.KgSignatureError;
import com.kg.commons.KgXmlProperties;
import com.kg.commons.utils.Base64Util;
import com.kg.commons.utils.ImageUtils;
import com.kg.core.beans.KgProtectedData;
import com.kg.core.beans.KgSignName;
import com.kg.core.beans.KgSignatureInfo;
import com.kg.core.beans.KgTextInfoEx;
import com.kg.lang.KgStringUtils;
import com.kg.lang.KgUtils;
import com.kg.services.base.beans.KgTextInfo;
import com.kg.services.sign.impl.SignInfo;

import java.awt.Color;
import java.awt.Font;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

/**
 * @类功能说明：签章基本操作类 <br>
 *            KgSignatureExec sign = KgSignatureExec.create(signInfo, documentId, documentName); <br>
 *            sign.runSignature(info, protectedDatas); <br>
 *            sign.getImage() 获取签章图片
 */
public class KgSignatureExec extends AKgSignature {
	
	/**
	 * Image from the last runSignature; it stays null before that call and when noEnhance draws
	 * nothing.
	 */
	private BufferedImage bi = null;
	/**
	 * Fresh uuid assigned on each runSignature call.
	 */
	private String signatureId = null;
	private SignInfo signInfo = null;
	protected boolean saveLog = true;
	
	/**
	 * Writes default values into pros. create calls it before setting UTF8CODE and the
	 * document and seal values, so those later puts replace defaults such as IMGEXT.
	 */
	protected void init() {
		// ENHANCE is added only when KgXmlProperties.isV2Before() is false.
		if(!KgXmlProperties.isV2Before()) {
			put(KgSignName.ENHANCE, "java");
		}
		put(KgSignName.SIGNATURE_TYPE, "java");//java类型签章
		put(KgSignName.JAVASIGN, "1");// 为java签章
		put(KgSignName.SIGNSERVER, "1");// 服务器
		put(KgSignName.IMGEXT, ".gif");// 默认的文件类型
		put(KgSignName.SIGNATURE, "-1");
		put(KgSignName.SIGNATURETYPE, "SIGN");
		put(KgSignName.VERSION, "V8.0");// 默认版本
		put(KgSignName.PRINTCOUNT, "0");// 默认不打印
		put(KgSignName.CHECK, "-1");
		put(KgSignName.PERCENT, "1");
		put(KgSignName.SIGNED, "0");
		put(KgSignName.SIGNEDLENGTH, "0");
		put(KgSignName.WINSTYLELEFT, "0");
		put(KgSignName.WINSTYLETOP, "0");
		put(KgSignName.SAVEHISTORY, "0");
		put(KgSignName.IEVERSION, "JAVA");
		put(KgSignName.PERMISSIONNOTPASS, "-1");
		put(KgSignName.MUSTSIGNATURE, "0");
		put(KgSignName.SETPRINTED, "0");
		put(KgSignName.WWFONTCOLOR, "0");
		put(KgSignName.WWFONTSIZE, "0");
		put(KgSignName.IDEAPOSTION, "999");
		put(KgSignName.SIGNATUREFONT, "宋体");
		put(KgSignName.SIGNATURESIZE, "12");
		put(KgSignName.SIGNATURECOLOR, "0");
		put(KgSignName.SHOWTIME, "0");
		put(KgSignName.UTF8CODE, "0");// 不使用UTF-8编码
		put(KgSignName.IMAGEDATATYPE, "1");// 文件类型
		put(KgSignName.DELAYDRAWOTHERINFO, "1");
		put(KgSignName.DRAWTEXTORDER, "1");// 绘图顺序, 默认为1
		put(KgSignName.DOCPROTECT, "0");
		put(KgSignName.SIGNATUREIP, "127.0.0.1");// 默认为本地IP
	}
	
	/**
	 * Same as the four-argument create with utf8 false.
	 */
	public static KgSignatureExec create(SignInfo signInfo,
			String documentId, String documentName) {
		return create(signInfo, documentId, documentName, false);
	}
	
	/**
	 * Any exception while building, for example from a null seal type, is wrapped in a KgException
	 * with SYSTEM_ERROR and the signInfo.
	 */
	public static KgSignatureExec create(SignInfo signInfo,
			String documentId, String documentName, boolean utf8) {
		try {
			KgSignatureExec sign = new KgSignatureExec(signInfo);
			sign.init();
			sign.put(KgSignName.UTF8CODE, utf8 ? "1" : "0");
			sign.put(KgSignName.DOCUMENTID, documentId);	
			sign.put(KgSignName.DOCUMENTNAME, documentName);
			sign.put(KgSignName.SEALTYPE, signInfo.getSealType().name());// 签章类型
			sign.put(KgSignName.SIGNTYPE, signInfo.getSealType().name());// 签名类型
			sign.put(KgSignName.IMGEXT, signInfo.getSignExt());// 图像类型
			return sign;
		} catch (Exception e) {
			throw new KgException(e, KgSignatureError.SYSTEM_ERROR, signInfo);
		}
	}
	
	/**
	 * Only the map is created here; defaults come from init, which create calls.
	 */
	protected KgSignatureExec(SignInfo signInfo) {
		this.signInfo = signInfo;
		pros = new HashMap<KgSignName, String>();

	}
	
	/**
	 * Parses the XML with the inherited xmlToList and keeps the raw XML under FIELDXML before
	 * delegating to the list overload.
	 */
	public String runSignature(KgSignatureInfo info, String protectedXml) {
		List<KgProtectedData> data = xmlToList(protectedXml);
		put(KgSignName.FIELDXML, protectedXml);
		return runSignature(info, data);
	}
	
	/**
	 * The seal image from signInfo is normalised by ImageUtils.arrange, gets the single text entry
	 * from info when present, and is then passed through ImageUtils.alpha. The stored width and
	 * height are the seal's sizes in centimetres times the inherited PIXELS_PER_CM: a width of "4"
	 * gives 151. A non-numeric size makes Float.valueOf throw.
	 */
	protected BufferedImage enhance(KgSignatureInfo info) {
		List<KgTextInfo> textinfos = new ArrayList<KgTextInfo>();
		if(info != null && info.getTextinfo() != null) {
			textinfos.add(info.getTextinfo());
		} 
		BufferedImage bi = null;
		try {
			bi = ImageUtils.arrange(signInfo.getSignData());
		} catch (IOException e) {
			// A failure while reading the image is reported as SYSTEM_PICTURE_ERROR rather than
			// the general error.
			throw new KgException(e, KgCommonsError.SYSTEM_PICTURE_ERROR, info, signInfo);
		}
		BufferedImage _new = ImageUtils.addText(bi, textinfos);
		int imgWidth = (int) (Float.valueOf(signInfo.getSignWidth()) * PIXELS_PER_CM); 
		int imgHeight = (int) (Float.valueOf(signInfo.getSignHeight()) * PIXELS_PER_CM);
		put(KgSignName.IMGWIDTH, imgWidth);
		put(KgSignName.IMGHEIGHT, imgHeight);
		
		return ImageUtils.alpha(_new);
	}
	
	
	/**
	 * Stores text settings as properties instead of drawing them. The colour is converted with
	 * ColorTools.toDelphiDecimal, bold is set when the font style is 1, and NOWTIME is rewritten
	 * in the text's time format. An image is produced by getImage(0) only when isGeneratePic() is
	 * true; otherwise null is returned.
	 */
	private BufferedImage noEnhance(KgSignatureInfo info) {
		KgTextInfoEx textInfo = info == null ? null : info.getTextinfo();
		if(textInfo != null) {
			put(KgSignName.SIGNTEXT, textInfo.getSignText());
			put(KgSignName.SIGNATUREFONT, textInfo.getFontName());
			put(KgSignName.IDEAPOSTION, String.valueOf(textInfo.getPosType().getPos()));
			put(KgSignName.SIGNATURESIZE, String.valueOf(textInfo.getFontSize()));
			put(KgSignName.SIGNATURECOLOR, String.valueOf(ColorTools.toDelphiDecimal(new Color(textInfo.getFontColor()))));
			put(KgSignName.TIMEFORMAT, String.valueOf(textInfo.getTimeFormat()));
			put(KgSignName.SHOWTIME, textInfo.isShowTime() ? "1" : "0");
			put(KgSignName.NOWTIME, CompatibleTimeUtils.getFormart(textInfo.getTimeFormat()));
			put(KgSignName.BOLD, textInfo.getFontStyle() == Font.BOLD ? "1" : "0");
		}
		
		int imgWidth = (int) (Float.valueOf(signInfo.getSignWidth()) * PIXELS_PER_CM); 
		int imgHeight = (int) (Float.valueOf(signInfo.getSignHeight()) * PIXELS_PER_CM);
		put(KgSignName.IMGWIDTH, imgWidth);
		put(KgSignName.IMGHEIGHT, imgHeight);
		if(isGeneratePic()) {
			return getImage(0);
		}
		return null;
	}
	
	
	/**
	 * Demo that builds two protected entries, prints the field-value string from toField, and
	 * prints a summary computed from it.
	 */
	public static void main(String [] args) {
		List<KgProtectedData> protectedDatas = new ArrayList<KgProtectedData>();
		KgProtectedData data = new KgProtectedData("test", "测试项", "111111111");
		protectedDatas.add(data);
		KgProtectedData data2 = new KgProtectedData("test2", "测试项1111", "婚纱店烦死了带回家爱丽丝海吉拉斯净化大师");
		protectedDatas.add(data2);
		String[] strings = KgSignatureExec.toField(protectedDatas);
		
		String fieldVal = strings[1];
		
		System.out.println(fieldVal);
		
		System.out.println(getSummary("COft3Hwz5cIYg=/2dPXa0TMZo7JhbLpnqvEVyurG+RSKx69UNmseBDlj1iW48QFkA", fieldVal, "GBK"));

	}
	
	/**
	 * @函数功能说明：运行签章
	 * 参数：@param info 参数：@param protectedDatas 参数：@return
	 */
	public String runSignature(KgSignatureInfo info, List<KgProtectedData> protectedDatas) throws KgException {
		// The certificate serial is passed to Base64Util.encode as its third argument for both the
		// image and the control tail. toField returns three parts: the field key list, the field
		// values and the control tail. Any failure is wrapped as SYSTEM_ERROR together with info
		// and the data.
		try {
			// JAVA用证书序列号
			String signSN = signInfo.getSignSn();
			put(KgSignName.CERTIFICATE, signSN);// 证书序列号
			String keySn = signInfo.getKeySn();
			put(KgSignName.KEYSN, keySn);// 用户序列号
			String imgValue = Base64Util.encode(signInfo.getSignData(), "ISO-8859-1", signSN);
			put(KgSignName.IMGVALUE, imgValue);
			put(KgSignName.SIGNATURENAME, signInfo.getSignName());// 签章名称
			// 字段
			String[] strings = KgSignatureExec.toField(protectedDatas);
			String fieldKey = strings[0];
			String fieldVal = strings[1];
			// 尾
			String fieldcontrol = strings[2];
			put(KgSignName.DOCCONTROL,
					Base64Util.encode(fieldcontrol.getBytes("UTF-8"), "ISO-8859-1", signInfo.getSignSn()));
			put(KgSignName.FIELDSLIST, fieldKey);

			// Each "@_@" in the field values becomes CRLF, so "a@_@b" turns into two lines.
			String webDocValue = fieldVal.replaceAll("@_@", "\r\n");
			put(KgSignName.WEBDOCVALUE, webDocValue);
			put(KgSignName.SIGNATUREVALUE, fieldVal);
			// Certificate signing runs only when setSigned(true) was called before this; init
			// leaves SIGNED as "0".
			if ("1".equals(get(KgSignName.SIGNED))) {
				runCert(get(KgSignName.SIGNATUREVALUE), getWorkCertSignature(), signInfo);
			}

			// 去掉文档名称 文档id
			remove(KgSignName.DOCUMENTID);
			remove(KgSignName.DOCUMENTNAME);

			// One timestamp feeds NOWTIME and SIGNATURETIME. noEnhance, which runs later, may
			// replace NOWTIME, and the Datetime line below reads NOWTIME after that.
			Calendar cal = Calendar.getInstance();
			SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			String mDateTime = df.format(cal.getTime());
			put(KgSignName.NOWTIME, mDateTime);

			// 数字签名时间设置为已有时间
			put(KgSignName.SIGNATURETIME, mDateTime);

			// DIVID, STYLELEFT and STYLETOP are set only when info is given; DIVID also needs a
			// non-blank element id.
			if (info != null) {
				// ie控件容器ID
				if (KgStringUtils.isNotBlank(info.getElemId())) {
					put(KgSignName.DIVID, info.getElemId());
				}
				// 样式左边
				put(KgSignName.STYLELEFT, info.getLeft());
				// 样式上边
				put(KgSignName.STYLETOP, info.getTop());
			}

			if (isNotEnhance()) {
				bi = noEnhance(info);
			} else {
				bi = enhance(info);
			}
			
			signatureId = KgUtils.uuid();
			
			// 处理文件消息摘要的请求参数
			StringBuffer docValue = new StringBuffer();
			docValue.append("Application=" + get(KgSignName.IEVERSION) + "\r\n");
			docValue.append("UnitName=" + signInfo.getUnitName() + "\r\n");// 单位名称
			docValue.append("UserName=" + signInfo.getUserName() + "\r\n");
			docValue.append("SignatureSN=" + signInfo.getSignSn() + "\r\n");
			docValue.append("Signature=" + signInfo.getSignName() + "\r\n");
			docValue.append("Datetime=" + get(KgSignName.NOWTIME));
			put(KgSignName.DOCVALUE, docValue.toString());
			// The completed string is also kept in the map under ORI_DATA.
			String signature = complete(signInfo);
			pros.put(KgSignName.ORI_DATA, signature);
			return signature;
		} catch (Exception e) {
			throw new KgException(e, KgCommonsError.SYSTEM_ERROR, info, protectedDatas);
		}

	}
	
	public String getSignatureId() {
		return signatureId;
	}

	public BufferedImage getImage() {
		return bi;
	}
	
	public KgSignatureExec setSigned(boolean signed) {
		put(KgSignName.SIGNED, signed ? "1" : "0");
		return this;
	}
	
	public KgSignatureExec setAppName(String appName) {
		// A null or empty name falls back to "java", giving e.g. "java (" + version + ")".
		String ieversion = (KgStringUtils.isNotEmpty(appName) ? appName : "java")
				+ " (" + KgXmlProperties.getVersion() + ")";
		put(KgSignName.IEVERSION, ieversion);
		return this;
	}
	
	/**
	 * Enabled is stored as "-1" and disabled as "0", matching the -1 convention of other flags set
	 * in init.
	 */
	public KgSignatureExec setEnableMove(boolean enableMove) {
		if(enableMove) {
			put(KgSignName.ENABLEMOVE, "-1");
		} else {
			put(KgSignName.ENABLEMOVE, "0");
		}
		return this;
	}
	
	public KgSignatureExec setSignatureOrder(int signatureOrder) {
		put(KgSignName.SIGNATUREORDER, String.valueOf(signatureOrder));
		return this;
	}
	
	public KgSignatureExec setSignatureIp(String signatureIp) {
		put(KgSignName.SIGNATUREIP, signatureIp);
		return this;
	}
	
	public void setSaveLog(boolean saveLog) {
		this.saveLog = saveLog;
	}
	
	/**
	 * Blank arguments are skipped, leaving any earlier value for that key in place.
	 */
	public KgSignatureExec setExtParam(String extParam, String extParam1, String extParam2) {
		if(KgStringUtils.isNotBlank(extParam)) {
			put(KgSignName.EXTPARAM, extParam);
		}
		if(KgStringUtils.isNotBlank(extParam1)) {
			put(KgSignName.EXTPARAM1, extParam1);
		}
		if(KgStringUtils.isNotBlank(extParam2)) {
			put(KgSignName.EXTPARAM2, extParam2);
		}
		return this;
	}
	
	/**
	 * Logs a success entry with fixed codes only when saveLog is true, and only after the
	 * inherited complete() has returned.
	 */
	private String complete(SignInfo signInfo) throws UnsupportedEncodingException {
		String result = super.complete();
		if(saveLog) {//日志写入
			saveLog(signInfo, "iSP盖章成功", "00", "13");
		}
		return result;
	}

}
