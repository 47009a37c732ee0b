/*
 * Defines error codes as shared constants and turns each into a display message. getMsg resolves a
 * message once and keeps it: first any text passed to the constructor, then the static table, and
 * finally the bare code. The placeholder ${keysn} is stripped from whichever message was found.
 * KgException collects these objects and uses getMsg for its own message.
 */
package com.kg.commons;

import java.util.HashMap;
import java.util.Map;

public class KgCommonsError {
	public static final KgCommonsError INTEFACE_INVOKE_ERROR=new KgCommonsError("90000");
	public static final KgCommonsError SYSTEM_ERROR=new KgCommonsError("100000");
	public static final KgCommonsError SYSTEM_NOSIGN_ERROR=new KgCommonsError("100001");
	public static final KgCommonsError SYSTEM_PWD_ERROR=new KgCommonsError("100002");
	public static final KgCommonsError SYSTEM_TIME_LIMIT_ERROR=new KgCommonsError("100003");
	public static final KgCommonsError SYSTEM_USURPATION_ERROR=new KgCommonsError("100004");
	public static final KgCommonsError SYSTEM_PICTURE_ERROR=new KgCommonsError("100005");
	public static final KgCommonsError SYSTEM_FONTOVERSIZE_ERROR=new KgCommonsError("100006");
	
	public static final KgCommonsError iSSERVER_ERROR=new KgCommonsError("200000");
	public static final KgCommonsError iSSERVER_URL_ERROR=new KgCommonsError("200001");
	public static final KgCommonsError iSSERVER_NOSIGN_ERROR=new KgCommonsError("200002");
	public static final KgCommonsError iSSERVER_INDEXOUTOFBOUNDS_ERROR=new KgCommonsError("200003");
	public static final KgCommonsError iSSERVER_KEYSN_INVALID_ERROR=new KgCommonsError("200005");
	public static final KgCommonsError iSSERVER_CHANGEPWD_ERROR=new KgCommonsError("200006");
	public static final KgCommonsError iSSERVER_SIGNNOFIND_ERROR=new KgCommonsError("200007");
	public static final KgCommonsError iSSERVER_SEALPIC_ERROR=new KgCommonsError("200008");
	
	public static final KgCommonsError KEYFILE_FORMART_ERROR=new KgCommonsError("300000");
	public static final KgCommonsError KEYFILE_NOFOUND_ERROR=new KgCommonsError("300001");
	public static final KgCommonsError KEYFILE_UPDATE_ERROR=new KgCommonsError("300003");
	
	public static final KgCommonsError CERT_PWD_ERROR=new KgCommonsError("400001");
	public static final KgCommonsError CERT_DATA_ERROR=new KgCommonsError("400002");

	/**
	 * Filled once by the static block below. The class defines no equals or hashCode, so lookups
	 * match by identity and only the constant instances above find an entry.
	 */
	protected static Map<KgCommonsError,String> map=new HashMap<KgCommonsError,String>();
	static {
		map.put(INTEFACE_INVOKE_ERROR, "接口调用错误");
		map.put(SYSTEM_ERROR, "系统异常");
		map.put(SYSTEM_NOSIGN_ERROR, "印章不存在");
		map.put(SYSTEM_PWD_ERROR, "密码错误");
		map.put(SYSTEM_TIME_LIMIT_ERROR, "试用期已过");
		map.put(SYSTEM_USURPATION_ERROR, "非法授权使用API");
		map.put(SYSTEM_PICTURE_ERROR, "图片错误");
		map.put(SYSTEM_FONTOVERSIZE_ERROR, "字体尺寸超出图片大小");
		map.put(iSSERVER_ERROR, "签章服务器异常");
		map.put(iSSERVER_URL_ERROR, "签章服务器地址错误");
		map.put(iSSERVER_NOSIGN_ERROR, "密钥盘${keysn}中无印章");
		map.put(iSSERVER_SIGNNOFIND_ERROR, "${keysn}没有找到印章");
		map.put(iSSERVER_SEALPIC_ERROR, "${keysn}不支持服务器签章图片格式");
		map.put(iSSERVER_CHANGEPWD_ERROR, "修改印章密码失败");
		map.put(iSSERVER_INDEXOUTOFBOUNDS_ERROR, "签章序号超过范围");
		map.put(iSSERVER_KEYSN_INVALID_ERROR, "当前密钥${keysn}已停用或注销");
		
		map.put(KEYFILE_NOFOUND_ERROR, "KEY地址错误");
		map.put(KEYFILE_FORMART_ERROR, "${keysn}不是合法的.key文件");
		map.put(KEYFILE_UPDATE_ERROR, "保存印章文件失败");
		
		map.put(CERT_PWD_ERROR, "证书文件错误或者密码错误");
		map.put(CERT_DATA_ERROR, "证书数据错误");
	}
	
	/**
	 * The code is fixed at construction, while msg starts null and is filled lazily by getMsg.
	 */
	protected final String code;
	protected String msg=null;
	/**
	 * Protected so that outside callers build codes through valueOf or the two-argument
	 * constructor.
	 */
	protected KgCommonsError(String code) {
		this.code=code;
	}

	public KgCommonsError(String msg, String code) {
		super();
		this.code = code;
		// A null or empty message leaves msg null, so getMsg falls back to the table and then to
		// the code.
		if (msg!=null && !"".equals(msg)){
			this.msg=msg;
		}
	}

	public String getCode() {
		return code;
	}
	public String getMsg() {
		// Checked before the lookup so that a message given to the constructor takes priority over
		// the table.
		if (this.msg==null){
			this.msg=map.get(this);
		}
		// With no message, the code itself becomes the message: valueOf("999").getMsg() returns
		// "999", because that new instance has no table entry.
		if (this.msg==null){
			this.msg=this.code;
		}else{
			// Removes the placeholder with nothing in its place, so "${keysn}没有找到印章" becomes
			// "没有找到印章". The result is stored, so later calls skip both lookups.
			this.msg=this.msg.replace("${keysn}", "");
		}
		return this.msg;
	}
	
	/**
	 * Always builds a new instance, so the result never matches a constant in the table and its
	 * message is its code.
	 */
	public static KgCommonsError valueOf(String code){
		return new KgCommonsError(code);
	}
	

	@Override
	public String toString() {
		// Calls getMsg, so printing an error also resolves and stores its message.
		return "KgCommonsError [code=" + code + ",msg="+getMsg()+"]";
	}
	
	public static void main(String[] args) {
		// Prints one table message with the placeholder removed, the same replacement that getMsg
		// applies.
		System.out.println("${keysn}不是合法的.key文件".replace("${keysn}", ""));
	}
}
