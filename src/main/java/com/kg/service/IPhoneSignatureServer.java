/*
 * Contract for a server-side signature store. It fetches the certificate signer, saves and updates
 * HtmlSignature records, lists and removes them by document ID and signature ID, and loads a
 * KgCertificate from a key. Every method except isOnlyPdf receives the current servlet request and
 * response, so an implementation can read request or session data on each call.
 */
package com.kg.service;

import com.kg.services.cert.ICertSignature;
import com.kg.services.cert.beans.KgCertificate;

import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public interface IPhoneSignatureServer {
	
	/**
	 * 是否永远都只有一个pdf
	 */
	public boolean isOnlyPdf();
	
	/**
	 * 获取证书对象
	 */
	public ICertSignature getCertSignature(HttpServletRequest request, HttpServletResponse response) throws Exception;
	
	/**
	 * The single and list forms of save both report success as a boolean.
	 */
	public boolean save(HtmlSignature htmlSignature, HttpServletRequest request, HttpServletResponse response)
			throws Exception;

	public boolean save(List<HtmlSignature> htmlSignatures, HttpServletRequest request, HttpServletResponse response) throws Exception;

	public boolean update(HtmlSignature htmlSignature, HttpServletRequest request, HttpServletResponse response)
			throws Exception;

	public List<HtmlSignature> getSignatures(String documentId, HttpServletRequest request,
			HttpServletResponse response) throws Exception;

	/**
	 * Narrows one document's signatures to the given signature IDs.
	 */
	public List<HtmlSignature> getSignatures(String documentId, String[] signatureIds, HttpServletRequest request,
			HttpServletResponse response) throws Exception;

	public HtmlSignature getSignature(String documentId, String signatureId, HttpServletRequest request,
			HttpServletResponse response) throws Exception;

	/**
	 * Three removal scopes are offered: one signature, a set of IDs, or every signature of a
	 * document.
	 */
	public boolean removeSignatureBySignatureId(String documentId, String signatureId, HttpServletRequest request,
			HttpServletResponse response) throws Exception;

	public boolean removeSignatures(String documentId, String[] signatureIds, HttpServletRequest request,
			HttpServletResponse response) throws Exception;

	public boolean removeAllSignatureByDocumentId(String documentId, HttpServletRequest request,
			HttpServletResponse response) throws Exception;
	
	/**
	 * 获取证书对象
	 */
	public KgCertificate getCertificate(String keyUrl, String keySn, String password,String signName,HttpServletRequest request, HttpServletResponse response) throws Exception;
	
}
