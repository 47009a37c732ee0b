/*
 * Adds the key-file and certificate directories to the shared properties, then prints a version
 * banner. The superclass static block runs first, so properties is already loaded. Each directory
 * is taken from the configured value, or from a default under KG_WEB_INF, then normalized. The
 * path helpers join those stored directories with a file name.
 */
package com.kg.commons;

import com.kg.commons.utils.StringUtils;
import com.kg.lang.KgStringUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class KgXmlProperties extends KgProperties{
	public static final String KEYFILE_PATH="keyfile.path";
	public static final String CERTFILE_PATH="certfile.path";
	static{
		//keyfile.path
		{
			// getKeyDir reads the raw configured value before this put replaces it with the
			// normalized directory, so later getProperty calls see the result.
			properties.put(KEYFILE_PATH, getKeyDir());
		}
		//certfile.path
		{
			properties.put(CERTFILE_PATH, getCertDir());
		}
		//print version
		setVersion(KgXmlProperties.class, 20);
		print();
	}
	
	public static String getCertDir(){
		String path=properties.getProperty(CERTFILE_PATH);
		// A blank setting falls back to KG_WEB_INF plus "/cert".
		if (KgStringUtils.isBlank(path)){
			return System.getProperty(KG_WEB_INF)+"/cert";
		}else{
			try {
				path = URLDecoder.decode(path, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				throw new KgException(e, KgCommonsError.SYSTEM_ERROR);
			}
			path=StringUtils.cleanPath(path);
			// The trailing slash is dropped so that getCertPath's "/" separator is not doubled.
			if (path.endsWith("/")){
				path=path.substring(0,path.length()-1);
			}
			return path;
		}
	}
	
	public static String getKeyDir(){
		String path=properties.getProperty(KEYFILE_PATH);
		if (KgStringUtils.isBlank(path)){
			return System.getProperty(KG_WEB_INF)+"/key";
		}else{
			try {
				path = URLDecoder.decode(path,"UTF-8");
			} catch (UnsupportedEncodingException e1) {
				throw new KgException(e1, KgCommonsError.SYSTEM_ERROR);
			}
			path=StringUtils.cleanPath(path);
			if (path.endsWith("/")){
				path=path.substring(0,path.length()-1);
			}
			return path;
		}
	}
	
	public static String getCertPath(String c_path){
		return getProperty(CERTFILE_PATH)+"/"+c_path;
	}
	
	
	/**
	 * getKeyPath("abc") gives "<key directory>/abc.key". The name is given without its extension.
	 */
	public static String getKeyPath(String k_path){
		return getProperty(KEYFILE_PATH)+"/"+k_path+".key";
	}
}
