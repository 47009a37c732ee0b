/*
 * Wraps the request/response pair handed to one action and reads parameters, with optional
 * defaults.
 */
package com.kg.web;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 一次动作请求的请求与应答
 */
public class RequestContext {
	private final HttpServletRequest request;
	private final HttpServletResponse response;

	public RequestContext(HttpServletRequest request, HttpServletResponse response) {
		this.request = request;
		this.response = response;
	}

	public HttpServletRequest request() {
		return request;
	}

	public HttpServletResponse response() {
		return response;
	}

	public String getParameter(String name) {
		return request.getParameter(name);
	}

	/**
	 * Only a missing parameter gets the default; an empty string is returned as it is.
	 */
	public String getParameter(String name, String defaultValue) {
		String value = request.getParameter(name);
		return value == null ? defaultValue : value;
	}

	/**
	 * Surrounding spaces are trimmed, so " 7 " gives 7, while a missing value, an empty one, or
	 * text such as "x" gives the default.
	 */
	public int getParameter(String name, int defaultValue) {
		String value = request.getParameter(name);
		try {
			return value == null ? defaultValue : Integer.parseInt(value.trim());
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}

	public String ip() {
		return request.getRemoteAddr();
	}
}
