/*
 * Base for IPhoneSignatureServer implementations that supplies defaults for some of the contract.
 * The lifecycle hooks before, after, error, exception, put, init and putCheckResult do nothing.
 * get and getCertSignature return null, and the list form of save returns false. The class stays
 * abstract because the single save, update, the lookups, the removals and getCertificate are left
 * to subclasses.
 */
package com.kg.service;

import com.kg.services.base.beans.Result;
import com.kg.services.cert.ICertSignature;
import com.kg.utils.KgWebProperties;

import java.util.List;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public abstract class APhoneSignatureServer implements IPhoneSignatureServer {

	public boolean isOnlyPdf() {
		return false;
	}

	public ICertSignature getCertSignature(HttpServletRequest request, HttpServletResponse response) throws Exception{
		return null;
	}

	public boolean save(List<HtmlSignature> htmlSignatures, HttpServletRequest request, HttpServletResponse response)
			throws Exception {
		return false;
	}

	public void before(HttpServletRequest request, HttpServletResponse response)
	{
		
	}
	
	public boolean isNoVerify(HttpServletRequest request, HttpServletResponse response)
	{
		// Boolean.valueOf returns true only for "true" in any letter case. An absent or other
		// value therefore keeps verification on.
		return Boolean.valueOf(KgWebProperties.getProperty("singature.noVerify"));
	}
	
	public void after(HttpServletRequest request, HttpServletResponse response)
	{
		
	}
	
	public void error(Exception e,HttpServletRequest request, HttpServletResponse response)
	{
		
	}
	
	public void exception(Exception e,HttpServletRequest request, HttpServletResponse response)
	{
		
	}
	
	public <T> T get(String key, HttpServletRequest request) {
		return null;
	}

	public void put(String key, Object object) {
	}

	public void init(ServletContext request) {
	}
	
	public String getPassword(HttpServletRequest request, HttpServletResponse response)
	{
	  // The key password is the one the page sent with the request, as the actions read it.
	  return request.getParameter("keyPassword");
	}
	
	public String getCurrentKeySn(HttpServletRequest request, HttpServletResponse response)
	{
		// The same fixed serial is returned whatever the request holds.
		return "lyj";
	}
	
	public void putCheckResult(Result result, HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		
	}
}
