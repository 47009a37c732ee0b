/*
 * Serializable bean for one signature log entry. It holds a memo, the document id and name, the
 * server URL, the key and seal serials, the client IP, and a type and a sort value, all as plain
 * strings with getters and setters.
 */
package com.kg.services.sign.beans;

import com.kg.commons.KgObject;

/**
 * 签章日志
 */
public class LogInfo extends KgObject {
	private static final long serialVersionUID = 1L;

	/**
	 * Every field starts as null, and no setter checks or trims its value.
	 */
	private String logMemo;
	private String documentId;
	private String documentName;
	private String serverUrl;
	private String keySN;
	private String signSN;
	private String logIP;
	private String logType;
	private String logSort;

	public String getLogMemo() {
		return logMemo;
	}

	public void setLogMemo(String logMemo) {
		this.logMemo = logMemo;
	}

	public String getDocumentId() {
		return documentId;
	}

	public void setDocumentId(String documentId) {
		this.documentId = documentId;
	}

	public String getDocumentName() {
		return documentName;
	}

	public void setDocumentName(String documentName) {
		this.documentName = documentName;
	}

	public String getServerUrl() {
		return serverUrl;
	}

	public void setServerUrl(String serverUrl) {
		this.serverUrl = serverUrl;
	}

	public String getKeySN() {
		return keySN;
	}

	public void setKeySN(String keySN) {
		this.keySN = keySN;
	}

	public String getSignSN() {
		return signSN;
	}

	public void setSignSN(String signSN) {
		this.signSN = signSN;
	}

	public String getLogIP() {
		return logIP;
	}

	public void setLogIP(String logIP) {
		this.logIP = logIP;
	}

	public String getLogType() {
		return logType;
	}

	public void setLogType(String logType) {
		this.logType = logType;
	}

	public String getLogSort() {
		return logSort;
	}

	public void setLogSort(String logSort) {
		this.logSort = logSort;
	}
}
