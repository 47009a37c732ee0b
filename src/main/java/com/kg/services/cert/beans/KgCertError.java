/*
 * Error codes in the 410000 range for certificate handling. Each code gets its message in the
 * inherited map when this class first loads.
 */
package com.kg.services.cert.beans;

import com.kg.commons.KgCommonsError;

/**
 * 证书相关的错误码
 */
public class KgCertError extends KgCommonsError {
	public static final KgCertError SYSTEM_ERROR = new KgCertError("410000");
	public static final KgCertError CERT_FILE_ERROR = new KgCertError("410001");
	public static final KgCertError CERT_PWD_ERROR = new KgCertError("410002");
	/**
	 * The three VERIFYCERT codes cover, in order, an expired certificate, an untrusted one and a
	 * revoked one.
	 */
	public static final KgCertError VERIFYCERT_TIME_LIMIT_ERROR = new KgCertError("410003");
	public static final KgCertError VERIFYCERT_TIME_INVALID_ERROR = new KgCertError("410004");
	public static final KgCertError VERIFYCERT_TIME_WITHDRAW_ERROR = new KgCertError("410005");
	static {
		map.put(SYSTEM_ERROR, "证书处理异常");
		map.put(CERT_FILE_ERROR, "证书文件不存在");
		map.put(CERT_PWD_ERROR, "证书文件错误或者密码错误");
		map.put(VERIFYCERT_TIME_LIMIT_ERROR, "证书已过有效期");
		map.put(VERIFYCERT_TIME_INVALID_ERROR, "证书不是可信证书");
		map.put(VERIFYCERT_TIME_WITHDRAW_ERROR, "证书已被吊销");
	}

	/**
	 * Protected, so codes come from this class, its subclasses or the package.
	 */
	protected KgCertError(String code) {
		super(code);
	}
}
