/*
 * Declares error codes for signature data in the 500000 range. Each code gets its message in the
 * inherited map when this class is first loaded.
 */
package com.kg.commons;

/**
 * 签章数据相关的错误码
 */
public class KgSignatureError extends KgCommonsError {
	public static final KgSignatureError SYSTEM_ERROR = new KgSignatureError("500000");
	public static final KgSignatureError SIGNATURE_SIGNATUREDATA_ERROR = new KgSignatureError("500001");
	public static final KgSignatureError SIGNATURE_SIGNATURERESOLVE_ERROR = new KgSignatureError("500002");
	public static final KgSignatureError SIGNATURE_XMLPROTECTED_ERROR = new KgSignatureError("500003");
	static {
		map.put(SYSTEM_ERROR, "系统异常");
		map.put(SIGNATURE_SIGNATUREDATA_ERROR, "签章数据为空");
		map.put(SIGNATURE_SIGNATURERESOLVE_ERROR, "签章数据解析错误");
		map.put(SIGNATURE_XMLPROTECTED_ERROR, "保护数据XML解析错误");
	}

	/**
	 * Protected, so new codes come from this class, its subclasses or the package.
	 */
	protected KgSignatureError(String code) {
		super(code);
	}
}
