/*
 * Base model that marks subclasses as Serializable with a fixed serialVersionUID.
 */
package com.kg.commons;

import java.io.Serializable;

/**
 * 可序列化的基础模型
 */
public class KgObject implements Serializable {
	private static final long serialVersionUID = 1L;
}
