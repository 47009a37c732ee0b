/*
 * Serializable bean for one signature: the element id it belongs to, its left and top position,
 * and its text settings.
 */
package com.kg.core.beans;

import com.kg.commons.KgObject;

/**
 * 签章位置与文字信息
 */
public class KgSignatureInfo extends KgObject {
	private static final long serialVersionUID = 1L;

	private String elemId;
	/**
	 * left and top are 0 until set, and textinfo may stay null.
	 */
	private int left;
	private int top;
	private KgTextInfoEx textinfo;

	public String getElemId() {
		return elemId;
	}

	public void setElemId(String elemId) {
		this.elemId = elemId;
	}

	public int getLeft() {
		return left;
	}

	public void setLeft(int left) {
		this.left = left;
	}

	public int getTop() {
		return top;
	}

	public void setTop(int top) {
		this.top = top;
	}

	public KgTextInfoEx getTextinfo() {
		return textinfo;
	}

	public void setTextinfo(KgTextInfoEx textinfo) {
		this.textinfo = textinfo;
	}
}
