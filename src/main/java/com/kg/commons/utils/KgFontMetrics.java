/*
 * Holds one line of text with its width, line height and descent taken from a FontMetrics, or a
 * bare width and height. Both setters return this so calls can be chained.
 */
package com.kg.commons.utils;

import java.awt.FontMetrics;

/**
 * 一行文字及其度量：宽度、行高和边距（字体的下降高度）
 */
class KgFontMetrics {

	/**
	 * Starts as an empty string, so getString returns "" rather than null before any setter runs.
	 */
	private String string = "";

	private int width;

	private int height;

	private int padding;

	/**
	 * 按字体度量记录一行文字
	 */
	public KgFontMetrics setFontMetrics(String string, FontMetrics fm) {
		this.string = string;
		this.width = fm.stringWidth(string);
		this.height = fm.getHeight();
		this.padding = fm.getDescent();
		return this;
	}

	/**
	 * 直接给出宽高，没有文字和边距
	 */
	public KgFontMetrics setFontMetrics(int width, int height) {
		// Clears the text and padding so nothing from an earlier line remains.
		this.string = "";
		this.width = width;
		this.height = height;
		this.padding = 0;
		return this;
	}

	public String getString() {
		return string;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	public int getPadding() {
		return padding;
	}
}
