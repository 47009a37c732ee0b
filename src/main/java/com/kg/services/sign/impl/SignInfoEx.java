/*
 * Pairs a SignInfo with a separate oriPwd string; both are fixed at construction and only read
 * afterwards.
 */
package com.kg.services.sign.impl;

/**
 * 密钥文件中的印章及其原始密码
 */
public class SignInfoEx {
	private final SignInfo signInfo;
	private final String oriPwd;

	public SignInfoEx(SignInfo signInfo, String oriPwd) {
		this.signInfo = signInfo;
		this.oriPwd = oriPwd;
	}

	public SignInfo getSignInfo() {
		return signInfo;
	}

	public String getOriPwd() {
		return oriPwd;
	}
}
