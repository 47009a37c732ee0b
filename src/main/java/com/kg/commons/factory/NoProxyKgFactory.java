/*
 * Returns one cached instance per implementation class. The class name is derived from an
 * interface and an enum constant by naming convention, and the instance is created by reflection
 * with a no-arg constructor. The whole lookup is synchronized on the factory class.
 */
package com.kg.commons.factory;

import com.kg.commons.KgCommonsError;
import com.kg.commons.KgException;

import java.util.HashMap;
import java.util.Map;

/**
 * 按接口与类型枚举取实现类实例(每组一个)：&lt;接口包&gt;.impl.&lt;枚举名首字母大写&gt;&lt;去掉I的接口名&gt;
 */
public class NoProxyKgFactory {
	private static final Map<String, Object> managers = new HashMap<String, Object>();

	@SuppressWarnings("unchecked")
	public static synchronized <T> T getManager(Class<T> clazz, Enum<?> type) {
		String name = type.name();
		// For example, com.kg.services.cert.ICertSignature with CertType.KEY gives
		// com.kg.services.cert.impl.KeyCertSignature; substring(1) drops the first letter of the
		// interface name.
		String className = clazz.getPackage().getName() + ".impl." + name.charAt(0)
				+ name.substring(1).toLowerCase() + clazz.getSimpleName().substring(1);
		Object manager = managers.get(className);
		if (manager == null) {
			try {
				manager = Class.forName(className).newInstance();
			} catch (Exception e) {
				// Any reflection failure, such as an absent class or no usable constructor,
				// becomes a KgException that carries the class name.
				throw new KgException(e, KgCommonsError.SYSTEM_ERROR, className);
			}
			managers.put(className, manager);
		}
		return (T) manager;
	}
}
