/*
 * Carries the parameters for fetching a seal, either from a local key file or from a server. Each
 * setBy or setWith method fills the fields for one source and returns this for chaining. The
 * server variants choose GASERVER when the URL contains "?ga=true" and SERVER otherwise; the key
 * variants choose KEY. getKeySn depends on that choice: for KEY it derives the serial from the
 * file name in keyUrl and ignores the stored keySn.
 */
package com.kg.services.base.beans;

import com.kg.commons.KgObject;
import com.kg.commons.utils.StringUtils;
import com.kg.services.base.beans.enums.ServerType;
import com.kg.services.base.beans.enums.SignMethod;
import com.kg.services.sign.ISignManager;

/**  
 * 签章参数
 */
public class KgSignParam extends KgObject {

	private static final long serialVersionUID = 2903693191010174865L;
	
	private String keyUrl;
	private ServerType serverType;
	private String keySn;
	private SignMethod signMethod;
	private String signVal = "0";
	private String signPwd;
	private String documentName;
	private String documentId;
	private String appName;

	private ISignManager.SealType getSignType = ISignManager.SealType.KEY;
	
	/**
	 * Leaves signMethod, signVal and signPwd as they were. A null url throws NullPointerException
	 * at the marker check.
	 */
	public KgSignParam setByServer(String url, ServerType serverType, String keysn, String documentId, String documentName) {
		this.setServerType(serverType);
		this.setKeyUrl(url);
		this.setKeySn(keysn);
		if(url.lastIndexOf("?ga=true") != -1){
			this.setGetSignType(ISignManager.SealType.GASERVER);
		} else {
			this.setGetSignType(ISignManager.SealType.SERVER);
		}
		this.setDocumentId(documentId);
		this.setDocumentName(documentName);
		return this;
	}

	/**
	 * Switches to lookup by name without touching signVal, so the default "0" or any earlier value
	 * stays.
	 */
	public KgSignParam setByKey(String keyPath) {
		this.setKeyUrl(keyPath);
		this.setSignMethod(SignMethod.GETSIGN_BY_NAME);
		this.setGetSignType(ISignManager.SealType.KEY);
		return this;
	}
	
	/**
	 * The index is stored as text, so signIndex 2 becomes signVal "2".
	 */
	public KgSignParam setWithIndexByServer(String url, ServerType serverType, String keysn, String pwd, int signIndex, String documentId,
			String documentName) {
		this.setServerType(serverType);
		this.setKeyUrl(url);
		this.setKeySn(keysn);
		this.setSignPwd(pwd);
		this.setSignMethod(SignMethod.GETSIGN_BY_INDEX);
		this.setSignVal(String.valueOf(signIndex));
		if(url.lastIndexOf("?ga=true") != -1){
			this.setGetSignType(ISignManager.SealType.GASERVER);
		} else {
			this.setGetSignType(ISignManager.SealType.SERVER);
		}
		this.setDocumentId(documentId);
		this.setDocumentName(documentName);
		return this;
	}
	
	public KgSignParam setWithNameByServer(String url, ServerType serverType, String keysn, String pwd, String signName,
			String documentId, String documentName) {
		this.setServerType(serverType);
		this.setKeyUrl(url);
		this.setKeySn(keysn);
		this.setSignPwd(pwd);
		this.setSignMethod(SignMethod.GETSIGN_BY_NAME);
		this.setSignVal(signName);
		if(url.lastIndexOf("?ga=true") != -1){
			this.setGetSignType(ISignManager.SealType.GASERVER);
		} else {
			this.setGetSignType(ISignManager.SealType.SERVER);
		}
		this.setDocumentId(documentId);
		this.setDocumentName(documentName);
		return this;
	}
	
	public KgSignParam setWithNameByKey(String keyPath, String pwd, String signName) {
		this.setKeyUrl(keyPath);
		this.setSignPwd(pwd);
		this.setSignMethod(SignMethod.GETSIGN_BY_NAME);
		this.setSignVal(signName);
		this.setGetSignType(ISignManager.SealType.KEY);
		return this;
	}

	public KgSignParam setWithIndexByKey(String keyPath, String pwd, int signIndex) {
		this.setKeyUrl(keyPath);
		this.setSignPwd(pwd);
		this.setSignMethod(SignMethod.GETSIGN_BY_INDEX);
		this.setSignVal(String.valueOf(signIndex));
		this.setGetSignType(ISignManager.SealType.KEY);
		return this;
	}

	public String getKeyUrl() {
		return keyUrl;
	}

	public void setKeyUrl(String keyUrl) {
		this.keyUrl = keyUrl;
	}

	public String getKeySn() {
		String keySn = null;
		// For KEY the serial is the file name between the last slash and the last dot. For
		// example, "/keys/ABC123.key" gives "ABC123". A path with no slash starts at index 0, and
		// a name with no dot makes substring throw StringIndexOutOfBoundsException.
		if(keyUrl != null && getSignType.equals(ISignManager.SealType.KEY)){
			// This getter also replaces the stored keyUrl with the cleaned path.
			keyUrl = StringUtils.cleanPath(keyUrl);
			int index = keyUrl.lastIndexOf("/");
			int pfxinx = keyUrl.lastIndexOf(".");
			keySn = keyUrl.substring(index + 1, pfxinx);
		} else {
			keySn = this.keySn;
		}
		return keySn;
	}

	public void setKeySn(String keysn) {
		this.keySn = keysn;
	}

	public ServerType getServerType() {
		return serverType;
	}

	public void setServerType(ServerType serverType) {
		this.serverType = serverType;
	}

	public SignMethod getSignMethod() {
		return signMethod;
	}

	public void setSignMethod(SignMethod signMethod) {
		this.signMethod = signMethod;
	}

	public String getSignVal() {
		return signVal;
	}

	public void setSignVal(String signVal) {
		this.signVal = signVal;
	}

	public String getSignPwd() {
		return signPwd;
	}

	public void setSignPwd(String signPwd) {
		this.signPwd = signPwd;
	}

	public String getDocumentName() {
		return documentName;
	}

	public void setDocumentName(String documentName) {
		this.documentName = documentName;
	}

	public String getDocumentId() {
		return documentId;
	}

	public void setDocumentId(String documentId) {
		this.documentId = documentId;
	}

	public String getAppName() {
		return appName;
	}

	public void setAppName(String appName) {
		this.appName = appName;
	}

	public ISignManager.SealType getGetSignType() {
		return getSignType;
	}

	public void setGetSignType(ISignManager.SealType getSignType) {
		this.getSignType = getSignType;
	}

	@Override
	public String toString() {
		// Prints the stored keySn field, not the value getKeySn derives.
		return "KgSignParam [keyUrl=" + keyUrl + ", serverType=" + serverType + ", keySn=" + keySn + ", signMethod="
				+ signMethod + ", signVal=" + signVal + ", signPwd=" + signPwd + ", documentName=" + documentName
				+ ", documentId=" + documentId + ", appName=" + appName + ", getSignType=" + getSignType + "]";
	}
}
