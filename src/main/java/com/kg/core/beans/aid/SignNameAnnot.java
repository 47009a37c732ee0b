/*
 * Runtime field annotation, readable by reflection, that carries one encoding rule for each
 * signature kind; both rules default to NONE.
 */
package com.kg.core.beans.aid;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 印章字段的编码规则：type用于UTF-8签章，ansi用于其他签章
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface SignNameAnnot {
	Utf8Type type() default Utf8Type.NONE;

	EncodeType ansi() default EncodeType.NONE;
}
