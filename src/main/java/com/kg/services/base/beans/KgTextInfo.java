/*
 * Holds the text drawn on a seal and its font settings. The defaults are font name "宋体", size 12,
 * plain style, black, anchored bottom-right, with line wrapping on. Each setPosBy method sets the
 * anchor and the wrap flag together. setPosType ignores null, so posType cannot become null
 * through the setters.
 */
package com.kg.services.base.beans;

import com.kg.services.base.beans.enums.TextInfoPosType;

import java.awt.Color;
import java.awt.Font;

/**  
 * 签章文字信息
 */
public class KgTextInfo {
	
	/**
	 * 签章文字
	 */
	private String signText = null;
	/**
	 * 字体名称
	 */
	private String fontName = "宋体";
	/**
	 * 字体颜色 整型
	 */
	private int fontColor = Color.BLACK.getRGB();
	/**
	 * 字号
	 */
	private int fontSize = 12;
	/**
	 * 字体样式
	 */
	private int fontStyle = Font.PLAIN;
	/**
	 * 底部对齐方式 默认居右
	 */
	private TextInfoPosType posType = TextInfoPosType.SOUTH_RIGHT;
	
	/**
	 * 自动换行
	 */
	private boolean breakWord = true;
	
	
	public KgTextInfo(){
		
	}
	
	public KgTextInfo(String signText){
		this.signText=signText;
	}
	
	
	/**
	 * A null font keeps the default name, size and style. Color stays black either way.
	 */
	public KgTextInfo(String signText,Font font){
		this.signText = signText;
		if(font != null){
			this.fontName = font.getFontName();
			this.fontSize = font.getSize();
			this.fontStyle = font.getStyle();
		}
	}
	
	
	/**
	 * 签章的文本信息
	 * @param signText
	 */
	public void  setSignText(String signText){
		this.signText = signText;
	}
	
	/**
	 * 设置 左上 并且设置是否可以换行
	 * @param breakWord 可以自动换行
	 */
	public void setPosByTop_Left(boolean breakWord){
		this.posType =TextInfoPosType.NORTH_LEFT;
		this.breakWord = breakWord;
	}
	
	/**
	 * 设置居中
	 * @param breakWord
	 */
	public void setPosByMiddle_Center(boolean breakWord){
		this.posType = TextInfoPosType.CENTER_MIDDLE;
		this.breakWord = breakWord;
	}
	
	/**
	 * 设置居底 居中
	 * @param breakWord
	 */
	public void setPosByButtom_Center(boolean breakWord){
		this.posType = TextInfoPosType.SOUTH_CENTER;
		this.breakWord = breakWord;
	}
	
	/**
	 * 设置居底 居左
	 * @param breakWord
	 */
	public void setPosByButtom_Left(boolean breakWord){
		this.posType = TextInfoPosType.SOUTH_LEFT;
		this.breakWord = breakWord;
	}
	
	/**
	 * 设置居底 居右
	 * @param breakWord
	 */
	public void setPosByButtom_Right(boolean breakWord){
		this.posType = TextInfoPosType.SOUTH_RIGHT;
		this.breakWord = breakWord;
	}
	
	/**
	 * Uses java.awt.Font style bits: 0 is PLAIN, 1 BOLD, 2 ITALIC and 3 bold italic.
	 */
	public void setFontStyle(int fontStyle){
		this.fontStyle = fontStyle;
	}
	
	public void setFontName(String fontName){
		this.fontName = fontName;
	}
	
	/**
	 * Expects a packed ARGB int as from Color.getRGB. For example, the default Color.BLACK gives
	 * 0xFF000000, which is -16777216.
	 */
	public void setFontColor(int fontColor){
		this.fontColor = fontColor;
	}
	
	
	public void setFontSize(int fontSize){
		this.fontSize = fontSize;
	}
	
	/**
	 * A null argument keeps the current position.
	 */
	public void setPosType(TextInfoPosType floatType){
		if(floatType != null){
			this.posType = floatType;
		}
	}
	
	
	public void setBreakWord(boolean breakWord){
		this.breakWord = breakWord;
	}

	public int getFontStyle() {
		return fontStyle;
	}

	public String getSignText() {
		return signText;
	}

	public String getFontName() {
		return fontName;
	}

	public int getFontColor() {
		return fontColor;
	}

	public int getFontSize() {
		return fontSize;
	}

	public TextInfoPosType getPosType() {
		return posType;
	}

	public boolean isBreakWord() {
		return breakWord;
	}
	
	@Override
	public String toString() {
		return "KgTextInfo [signText=" + signText + ", fontName=" + fontName + ", fontColor=" + fontColor
				+ ", fontSize=" + fontSize + ", fontStyle=" + fontStyle + ", posType=" + posType + ", breakWord="
				+ breakWord + "]";
	}
}
