package com.kg.services.sign;

import com.kg.commons.KgException;
import com.kg.services.base.beans.KgSignParam;
import com.kg.services.sign.beans.LogInfo;
import com.kg.services.sign.impl.SignInfo;

import java.util.List;

public interface ISignManager {

	enum SealType {
		SERVER, KEY, GASERVER;
	}

	/**
	 * 获取印章
	 * 
	 * @param signParam
	 * @return
	 * @throws KgException
	 */
	SignInfo loadSignInfo(KgSignParam signParam) throws KgException;

	/**
	 * 获取印章列表
	 * 
	 * @param signParam
	 * @return
	 * @throws KgException
	 */
	List<SignInfo> getSignInfos(KgSignParam signParam) throws KgException;

	/**
	 * 登录验证
	 * 
	 * @param signParam
	 * @return
	 * @throws KgException
	 */
	boolean validatePwd(KgSignParam signParam) throws KgException;

	void changePwd(KgSignParam signParam, String pwd) throws KgException;

	/**
	 * 记录日志
	 * 
	 * @param loginfo
	 * @throws KgException
	 */
	void saveLog(LogInfo loginfo) throws KgException;

}
