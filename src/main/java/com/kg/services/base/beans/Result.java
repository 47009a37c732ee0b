/*
 * Result of an operation: an error flag, an optional code and message, and an insertion-ordered
 * map of extra values keyed by KgReusltName. put and get take their value type from the key's type
 * parameter, so callers read values back without casting.
 */
package com.kg.services.base.beans;

import com.kg.commons.KgCommonsError;
import com.kg.commons.KgObject;

import java.util.LinkedHashMap;

public class Result extends KgObject{

	private static final long serialVersionUID = 642541289728079942L;
	
	private boolean error = false;
	private String errMsg = null; 
	
	private String errCode = null; 
	
	private LinkedHashMap<KgReusltName<?>, Object> praram = new LinkedHashMap<>();

	public Result(){
	}
	
	public Result(boolean error){
		this.error = error;
	}

	/**
	 * Marks the result as failed and copies code and message from the error. errCode has no
	 * setter, so this constructor is the only place it is set.
	 */
	public Result(KgCommonsError error){
		this.error = true;
		this.errCode = error.getCode();
		this.errMsg = error.getMsg();
	}
	
	public String getErrCode() {
		return errCode;
	}
	public LinkedHashMap<KgReusltName<?>, Object> getPraram() {
		return praram;
	}
	
	public <T> void put(KgReusltName<T> reusltName, T obj){
		praram.put(reusltName, obj);
	}
	
	@SuppressWarnings("unchecked")
	public <T> T get(KgReusltName<T> reusltName){
		// The cast is unchecked at runtime. A value of the wrong type fails with
		// ClassCastException at the caller's assignment, and an absent key returns null.
		T t = (T) praram.get(reusltName);
		return t;
	}

	public boolean isError() {
		return error;
	}

	public void setError(boolean error) {
		this.error = error;
	}
	
	public String getErrMsg() {
		return errMsg;
	}
	public void setErrMsg(String errMsg) {
		this.errMsg = errMsg;
	}

	@Override
	public String toString() {
		return "Result [error=" + error + ", errMsg=" + errMsg + ", errCode=" + errCode + ", praram=" + praram + "]";
	}
}
