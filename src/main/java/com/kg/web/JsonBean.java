/*
 * Shape of an action's JSON answer: an error flag, its message, and a map of results.
 * BaseAction.error fills the first two, and the tests read properties.
 */
package com.kg.web;

import java.util.Map;

/**
 * 动作的JSON应答
 */
public class JsonBean {
	private boolean error;
	private String errorMsg;
	private Map<?, ?> properties;

	public boolean isError() {
		return error;
	}

	public void setError(boolean error) {
		this.error = error;
	}

	public String getErrorMsg() {
		return errorMsg;
	}

	public void setErrorMsg(String errorMsg) {
		this.errorMsg = errorMsg;
	}

	public Map<?, ?> getProperties() {
		return properties;
	}

	public void setProperties(Map<?, ?> properties) {
		this.properties = properties;
	}
}
