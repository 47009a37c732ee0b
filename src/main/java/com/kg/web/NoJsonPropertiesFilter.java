/*
 * Tells json-lib to leave out a property when a field carries @NoJson and is named either like the
 * property or "is" plus the capitalised name, anywhere from the object's class up to just below
 * Object. A true answer means skip; for example, property keyPwd of SignInfo matches the field
 * keyPwd and is dropped.
 */
package com.kg.web;

import com.kg.commons.annotations.NoJson;

import java.lang.reflect.Field;

import net.sf.json.util.PropertyFilter;

/**
 * 跳过标注了@NoJson的字段
 */
public class NoJsonPropertiesFilter implements PropertyFilter {

	@Override
	public boolean apply(Object source, String name, Object value) {
		if (source == null || name == null || name.length() == 0) {
			return false;
		}
		String isName = "is" + Character.toUpperCase(name.charAt(0)) + name.substring(1);
		for (Class<?> c = source.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
			for (Field field : c.getDeclaredFields()) {
				if ((field.getName().equals(name) || field.getName().equals(isName))
						&& field.isAnnotationPresent(NoJson.class)) {
					return true;
				}
			}
		}
		return false;
	}
}
