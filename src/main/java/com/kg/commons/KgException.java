/*
 * Unchecked exception that carries one or more KgCommonsError values in insertion order, plus
 * optional call parameters and an underlying cause. When it wraps another exception it inherits
 * that exception's errors instead of adding its own. getMsg reports the message of the first error
 * only.
 */
package com.kg.commons;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class KgException extends RuntimeException {
	private static final long serialVersionUID = -6551713350275552394L;
	/**
	 * LinkedHashSet keeps first-added order and collapses duplicates. getMsg relies on that order.
	 */
	protected Set<KgCommonsError> errors=new LinkedHashSet<KgCommonsError>();
	private List<Object> invokeParam=new ArrayList<Object>();
	private Throwable oriThrow=null;
	
	public KgException(KgCommonsError type){
		this.putType(type); 
	}
	
	/**
	 * The parameters are kept only for toString, and their order is kept.
	 */
	public KgException(KgCommonsError type,Object...param) {
		for (Object object : param) {
			invokeParam.add(object);
		}
		this.putType(type);
	}
	
	
	public KgException(Throwable e, KgCommonsError type,Object...param) {
		super(e);
		// Runs before the parameters are stored, and may replace the errors set entirely.
		this.setPropt(e, type);
		for (Object object : param) {
			invokeParam.add(object);
		}
	}

	private void setPropt(Throwable e, KgCommonsError type) {
		if (e instanceof KgException){
			// Shares the wrapped exception's set object rather than copying it, and ignores type.
			// Errors added to either exception later show up in both.
			this.errors = ((KgException) e).errors;
		}else if (e instanceof KgValidException){
			KgValidException multiException=(KgValidException)e;
			// If the wrapped exception holds no exceptions, no error is added and getMsg returns
			// null. Each entry that is not a KgException adds type, but the set keeps only one
			// copy.
			for (Exception exception:multiException.throwables){
				if (exception instanceof KgException){
					this.errors.addAll(((KgException) exception).errors);
				}else{
					this.putType(type);
				}
			}
		}else{
			// Only this branch keeps the cause for toString.
			this.oriThrow=e;
			this.putType(type);
		}
	}

	protected void putType(KgCommonsError type){
		// A null type is recorded as SYSTEM_ERROR, so isUnanticipate reports it.
		if (type == null){
			this.errors.add(KgCommonsError.SYSTEM_ERROR);
		}else{
			this.errors.add(type);
		}
	}
	
	public String getErrorsByString(){
		return this.errors.toString();
	}
	public Set<KgCommonsError> getErrors() {
		return errors;
	}
	
	public String getMsg() {
		// Returns on the first pass, so only the earliest-added error's message is used. An empty
		// set yields null.
		for (KgCommonsError err:this.errors){
			return err.getMsg();
		}
		return null;
	}

	@Override
	public String toString() {
		// Shows the call parameters when any were given. Otherwise it shows the stored cause's
		// message, if there is one.
		return KgException.class.getCanonicalName()+" [err=" + getErrorsByString() + "]"
				+((invokeParam.size()>0)?"\r\n invoke param:"+invokeParam:
					(oriThrow!=null?"\r\n"+oriThrow.getMessage():""));
	}
	
	public boolean isUnanticipate(){
		return this.errors.contains(KgCommonsError.SYSTEM_ERROR);
	}
}
