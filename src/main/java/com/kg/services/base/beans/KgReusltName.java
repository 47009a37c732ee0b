/*
 * Typed key for Result's value map. The type parameter ties each key to the value type that
 * Result.put accepts and Result.get returns, and toString yields the key text.
 */
package com.kg.services.base.beans;

import com.kg.commons.KgObject;

import java.util.List;

public class KgReusltName<E> extends KgObject{

	private static final long serialVersionUID = 2020600806698363927L;
	
	private String key;
	public KgReusltName(){
	}
	
	/**
	 * Shared key under which a list of validation error messages is stored.
	 */
	public static final KgReusltName<List<String>> RESULT_VALID_DATA_ERRORMSG = new KgReusltName<List<String>>("VALIDDATAERRORMSG"); 
	
	public KgReusltName(String key){
		this.key=key;
	}

	@Override
	public String toString() {
		return key;
	}
}
