/*
 * Two ways to pick a seal: by its index or by its name.
 */
package com.kg.services.base.beans.enums;

/**
 * 取印章方式：按序号或按名称
 */
public enum SignMethod {
	GETSIGN_BY_INDEX, GETSIGN_BY_NAME
}
