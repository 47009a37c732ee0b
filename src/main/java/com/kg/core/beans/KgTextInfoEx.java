/*
 * Extends the signature text settings with whether to show a time and which format number to use.
 */
package com.kg.core.beans;

import com.kg.services.base.beans.KgTextInfo;

/**
 * 签章文字信息，带时间显示设置
 */
public class KgTextInfoEx extends KgTextInfo {
	/**
	 * timeFormat defaults to 0 and showTime to false.
	 */
	private int timeFormat;
	private boolean showTime;

	public KgTextInfoEx() {
	}

	public KgTextInfoEx(String signText) {
		super(signText);
	}

	public int getTimeFormat() {
		return timeFormat;
	}

	public void setTimeFormat(int timeFormat) {
		this.timeFormat = timeFormat;
	}

	public boolean isShowTime() {
		return showTime;
	}

	public void setShowTime(boolean showTime) {
		this.showTime = showTime;
	}
}
