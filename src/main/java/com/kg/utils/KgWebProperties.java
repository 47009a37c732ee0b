/*
 * Holds web-client settings from the inherited properties store and derives two values once, at
 * class initialisation: the seal type and a shared KgTextInfoEx holding font, color, position and
 * date settings. Callers read these through the static getters, and any other key through get.
 */
package com.kg.utils;

import com.kg.commons.KgXmlProperties;
import com.kg.core.beans.KgTextInfoEx;
import com.kg.services.base.beans.enums.TextInfoPosType;
import com.kg.services.sign.ISignManager;

import java.awt.Font;

import org.apache.log4j.Logger;

/**
 * 
 * Web客户端配置文件读取
 * 
 */
public class KgWebProperties extends KgXmlProperties{
	private static final Logger logger = Logger.getLogger(KgWebProperties.class);
	
	/**
	 * Starts as SERVER; the static block may replace it from the SignType setting.
	 */
	protected static ISignManager.SealType SEALTYPE = ISignManager.SealType.SERVER;
	public static final String SERVERURL = "iSignatureServer.url";
	public static final String SERVERTYPE="ServerType";
	public static final String SINGATURE_IMPLEMENT="singature.implement";
	
	public static final String CERTIFICATE_IMPLEMENT="certificate.implement";

	public static final String TEXTINFO_DATE_ENABLE="textinfo.date.enable";
	public static final String TEXTINFO_DATEFORMAT="textinfo.dateFormat";
	public static final String TEXTINFO_POSITION="textinfo.position";
	public static final String TEXTINFO_ISBOLD="textinfo.isBold";
	public static final String TEXTINFO_FONTNAME="textinfo.fontName";
	public static final String TEXTINFO_FONTSIZE="textinfo.fontSize";
	public static final String TEXTINFO_FONTCOLOR="textinfo.fontColor";

	/**
	 * One instance is shared by every caller of getKgTextInfoEx, so a change made through it is
	 * seen by all.
	 */
	protected static KgTextInfoEx textinfo = new KgTextInfoEx(null);
	static {
		// SignType "0" selects KEY and "2" selects GASERVER; any other value, or none, keeps
		// SERVER.
		if ("0".equals(properties.get("SignType"))) {
			SEALTYPE = ISignManager.SealType.KEY;
		} 
		if ("2".equals(properties.get("SignType"))) {
			SEALTYPE = ISignManager.SealType.GASERVER;
		} 
		
		if (SEALTYPE.equals(ISignManager.SealType.SERVER)) {
		}
		setKgTextInfoEx();
	}
   
	private static void setKgTextInfoEx(){
		boolean isBold =Boolean.valueOf(KgWebProperties.properties.getProperty(KgWebProperties.TEXTINFO_ISBOLD));
		// The color is read as hexadecimal, e.g. "FF0000" gives 16711680; a missing or non-numeric
		// value here or in the later Integer.valueOf calls throws NumberFormatException during
		// class initialisation.
		int color = Integer.valueOf(KgWebProperties.properties.getProperty(KgWebProperties.TEXTINFO_FONTCOLOR),16);
		KgWebProperties.textinfo.setFontColor(color);
		KgWebProperties.textinfo.setFontName(KgWebProperties.properties.getProperty(KgWebProperties.TEXTINFO_FONTNAME));
		KgWebProperties.textinfo.setFontSize(Integer.valueOf(KgWebProperties.properties.getProperty(KgWebProperties.TEXTINFO_FONTSIZE)));
		// Missing boolean settings read as false, so the font falls back to plain and the date
		// stays hidden.
		KgWebProperties.textinfo.setFontStyle(isBold?Font.BOLD:Font.PLAIN);
		KgWebProperties.textinfo.setPosType(TextInfoPosType.valueByPos(Integer.valueOf(KgWebProperties.properties.getProperty(KgWebProperties.TEXTINFO_POSITION))));
		KgWebProperties.textinfo.setShowTime(Boolean.valueOf(KgWebProperties.properties.getProperty(KgWebProperties.TEXTINFO_DATE_ENABLE)));
		KgWebProperties.textinfo.setTimeFormat(Integer.valueOf(KgWebProperties.properties.getProperty(KgWebProperties.TEXTINFO_DATEFORMAT)));
		
	   
   }
	/**    
	 * @description   获取签章类型
	 * @return  
	 */
	public static ISignManager.SealType getSealType() {
		return SEALTYPE;
	}
	
	/**   
	 * @description   读取配置信息，注意文件的编码
	 * @param key
	 * @return  
	 */
	public static String get(String key) {
		return properties.getProperty(key);
	}
	
	public static KgTextInfoEx getKgTextInfoEx(){
		return textinfo;
	}
}
