/*
 * Collects exceptions so that several failures can be thrown as one. KgException reads the list
 * when wrapping this exception and merges the errors from any KgException entries.
 */
package com.kg.commons;

import java.util.ArrayList;
import java.util.List;

public class KgValidException extends RuntimeException{
	
	private static final long serialVersionUID = -6551713350275552394L;
	
	/**
	 * Exceptions are kept in the order they were added. Duplicates are allowed.
	 */
	protected List<Exception> throwables=new ArrayList<Exception>();

	public void add(Exception e){
		this.throwables.add(e);
	}
	
	public boolean isNotEmpty(){
		return this.throwables.size()!=0;
	}
	
	/**
	 * Treats null as empty, so callers can test an exception that may never have been created.
	 */
	public static boolean isNotEmpty(KgValidException multiException){
		if (multiException!=null){
			return multiException.isNotEmpty();
		}
		return false;
	}

	@Override
	public String toString() {
		return "KgMultiException [throwables=" + throwables + "]";
	}
	
}
