/*
 * Sets up settings shared by the whole process unless the Android View class is on the classpath.
 * It computes a version string from the file the code was loaded from. It derives a web directory
 * from the classpath root and publishes it as the system property KG_WEB_INF. It loads
 * JavaSign.properties into a static Properties object that the getters read, with null or false
 * results when nothing was loaded.
 */
package com.kg.commons;

import com.kg.commons.utils.StringUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLDecoder;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Properties;

public class KgProperties {
	public static final String KG_WEB_INF="KG_WEB_INF";
	protected static String VERSION=null;
	/**
	 * Separate bits, so the two flags can be combined with OR, giving 3 for both.
	 */
	public static final int IS_VALID=1;//0000 0001
	public static final int IS_DECRYPT=1<<1;//0000 0010
	protected static Properties properties=null;

	static{
		try {
			// A successful load means Android, so init is skipped and properties stays null.
			Class.forName("android.view.View");
		} catch (ClassNotFoundException e) {
			init();
		}
	}
	
	public static void init(){
		//set version
		setVersion(KgProperties.class, 21);
		//KG_WEB_INF
		{			
			String path=null;
			try {
				// Inside a packaged jar there is no directory root, and the jar's folder stands in.
				URL root = KgProperties.class.getResource("/");
				path = URLDecoder.decode(root != null ? root.getPath() : new File(KgProperties.class.getProtectionDomain().getCodeSource().getLocation().getPath()).getParent(),"UTF-8");
			} catch (UnsupportedEncodingException e) {
				throw new KgException(e, KgCommonsError.SYSTEM_ERROR);
			}
			String classes="classes";
			// Matches both "…/classes" and "…/classes/". The classpath root /app/WEB-INF/classes/
			// gives /app/WEB-INF, and any other root is used as it is.
			if (path.endsWith("/")){
				classes=classes+"/";
			}
			String WEB_DIR=null;
			if (path.endsWith(classes)){
				WEB_DIR=new File(path).getParentFile().getAbsolutePath();
			}else{
				WEB_DIR=new File(path).getAbsolutePath();
			}
			try {
				WEB_DIR = URLDecoder.decode(WEB_DIR, "UTF-8");
			} catch (UnsupportedEncodingException e1) {
				throw new KgException(e1, KgCommonsError.SYSTEM_ERROR);
			}
			try {
				WEB_DIR = URLDecoder.decode(StringUtils.cleanPath(WEB_DIR), "UTF-8");
			} catch (UnsupportedEncodingException e) {
				throw new KgException(e, KgCommonsError.SYSTEM_ERROR);
			}
			// Published as a system property so other code, including KgXmlProperties, can build
			// paths from it.
			System.setProperty(KG_WEB_INF, WEB_DIR);
		}
		//初始化Properties
		try {
			properties=new Properties();
			InputStream is=KgProperties.class.getClassLoader().getResourceAsStream("JavaSign.properties");
			// A missing resource leaves an empty but non-null Properties object, so the getters
			// return null or false.
			if (is!=null){
				properties.load(is);
			}
		} catch (IOException e2) {
			throw new KgException(e2, KgCommonsError.SYSTEM_ERROR);
		}
	}

	/**
	 * pos is the index in the file name where the version text starts. The text runs up to the
	 * last ".jar".
	 */
	protected static void setVersion(Class clazz, int pos){
		File file=null;
		try {
			file = new File(URLDecoder.decode(clazz.getProtectionDomain().getCodeSource().getLocation().getFile(),"UTF-8"));
		} catch (UnsupportedEncodingException e) {
			throw new KgException(e, KgCommonsError.SYSTEM_ERROR);
		}
		String filename=file.getName();
		if (filename.startsWith("iSolutions")){
			VERSION=filename.substring(pos, filename.lastIndexOf(".jar"));
		}else{
			// Names that do not start with the prefix fall back to the file's last-modified date,
			// formatted as yyyy-MM-dd.
			VERSION=new SimpleDateFormat("yyyy-MM-dd").format(new Timestamp(file.lastModified()));
		}
	}
	public static String getProperty(String key) {
		if (properties!=null){
			return properties.getProperty(key);
		}
		return null;
	}
	
	public static boolean isV2Before(){
		if (properties!=null){
			// Boolean.valueOf is true only for "true" in any case. A missing key gives false.
			return Boolean.valueOf(properties.getProperty("signature.v2before")).booleanValue();
		}
		return false;
	}
	
	protected static void print(){
		String blank="--------------------";
		// 40 dashes plus the version length, so a 10-character version gives rules of 50 dashes
		// around the middle line.
		int length=VERSION.length()+2*blank.length();
		for (int i=0;i<length;i++){
			System.out.print("-");
		}
		System.out.println();
		System.out.println(blank+VERSION+blank);
		for (int i=0;i<length;i++){
			System.out.print("-");
		}
		System.out.println();
	}
	
	public static boolean isUTF8(){
		if (properties!=null){
			String value=properties.getProperty("signature.UTF8");
			// Unlike isV2Before, the value is trimmed first, so "true " still counts as true.
			return value!=null && Boolean.valueOf(value.trim()).booleanValue();
		}
		return false;
	}
	
	public static void main(String[] args) {
		
	}
	
	
	public static String getVersion() {
		return VERSION;
	}
}
