/*
 * Groups four field-level marker annotations for database mapping: NO_INSERT, AUTO_INCREMENT,
 * PRIMARYKEY and BLOB. They have no attributes and are kept at runtime, so only their presence on
 * a field can be read through reflection.
 */
package com.kg.service;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 和数据库脚本相关的注解
 */
public class DBAnnotation {
	
	@Retention(RetentionPolicy.RUNTIME)
	@Target(ElementType.FIELD)
	public @interface NO_INSERT {
	}
	
	@Retention(RetentionPolicy.RUNTIME)
	@Target(ElementType.FIELD)
	public @interface AUTO_INCREMENT {
	}

	@Retention(RetentionPolicy.RUNTIME)
	@Target(ElementType.FIELD)
	public @interface PRIMARYKEY {
	}
	
	@Retention(RetentionPolicy.RUNTIME)
	@Target(ElementType.FIELD)
	public @interface BLOB {
	}
}
