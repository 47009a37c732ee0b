/*
 * Holds one seal's data as a plain bean: where it comes from (seal type, key serial and key path),
 * who it belongs to, its passwords, its position and name within a key, and its picture bytes with
 * extension and size. KgObject is its base, and the serial version is fixed at 1. The fields
 * marked @NoJson are the ones NoJsonPropertiesFilter drops when the bean is turned into JSON
 * through that filter, so passwords and picture bytes stay out of such answers.
 */
package com.kg.services.sign.impl;

import com.kg.commons.KgObject;
import com.kg.commons.annotations.NoJson;
import com.kg.services.sign.ISignManager;

/**
 * 印章信息
 */
public class SignInfo extends KgObject {
	private static final long serialVersionUID = 1L;

	private ISignManager.SealType sealType;
	private String keySn;
	private String keyUrl;
	private String unitName;
	private String userName;
	@NoJson
	private String keyPwd;
	@NoJson
	private String signPwd;
	/**
	 * Position of the seal among those in one key; an unset bean holds 0, the same value
	 * BaseAction.getSignParam uses when signindex is absent.
	 */
	private int signIndex;
	private String fileName;
	private String signSn;
	private String signName;
	private String signExt;
	@NoJson
	private byte[] signData;
	/**
	 * Width and height are kept as text; the tests fill both with "4.0".
	 */
	private String signWidth;
	private String signHeight;

	public ISignManager.SealType getSealType() {
		return sealType;
	}

	public void setSealType(ISignManager.SealType sealType) {
		this.sealType = sealType;
	}

	public String getKeySn() {
		return keySn;
	}

	public void setKeySn(String keySn) {
		this.keySn = keySn;
	}

	public String getKeyUrl() {
		return keyUrl;
	}

	public void setKeyUrl(String keyUrl) {
		this.keyUrl = keyUrl;
	}

	public String getUnitName() {
		return unitName;
	}

	public void setUnitName(String unitName) {
		this.unitName = unitName;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getKeyPwd() {
		return keyPwd;
	}

	public void setKeyPwd(String keyPwd) {
		this.keyPwd = keyPwd;
	}

	public String getSignPwd() {
		return signPwd;
	}

	public void setSignPwd(String signPwd) {
		this.signPwd = signPwd;
	}

	public int getSignIndex() {
		return signIndex;
	}

	public void setSignIndex(int signIndex) {
		this.signIndex = signIndex;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getSignSn() {
		return signSn;
	}

	public void setSignSn(String signSn) {
		this.signSn = signSn;
	}

	public String getSignName() {
		return signName;
	}

	public void setSignName(String signName) {
		this.signName = signName;
	}

	public String getSignExt() {
		return signExt;
	}

	public void setSignExt(String signExt) {
		this.signExt = signExt;
	}

	public byte[] getSignData() {
		return signData;
	}

	public void setSignData(byte[] signData) {
		this.signData = signData;
	}

	public String getSignWidth() {
		return signWidth;
	}

	public void setSignWidth(String signWidth) {
		this.signWidth = signWidth;
	}

	public String getSignHeight() {
		return signHeight;
	}

	public void setSignHeight(String signHeight) {
		this.signHeight = signHeight;
	}
}
