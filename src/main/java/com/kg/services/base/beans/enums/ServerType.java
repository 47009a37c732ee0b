/*
 * Server driver kinds, with numeric codes 0 and 1.
 */
package com.kg.services.base.beans.enums;

/**
 * 签章服务器的驱动类型
 */
public enum ServerType {
	SOFT(0), HARD(1);

	private final int serverType;

	private ServerType(int serverType) {
		this.serverType = serverType;
	}

	public int getServerType() {
		return serverType;
	}

	/**
	 * 按名称或编号取类型，无法识别时为SOFT
	 */
	public static ServerType getType(String type) {
		for (ServerType t : values()) {
			// Matches the name ignoring case, or the code as text, so "hard" and "1" both give
			// HARD. Null or any other value falls back to SOFT.
			if (t.name().equalsIgnoreCase(type) || String.valueOf(t.serverType).equals(type)) {
				return t;
			}
		}
		return SOFT;
	}
}
