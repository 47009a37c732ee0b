/*
 * Converts between Color and an int with red in the low byte and blue in bits 16 to 23. For
 * example, red 0x12, green 0x34 and blue 0x56 give 0x563412; alpha is dropped.
 */
package com.kg.commons;

import java.awt.Color;

/**
 * Delphi颜色整数(0x00BBGGRR)与Color之间的转换
 */
public class ColorTools {

	public static int toDelphiDecimal(Color color) {
		return (color.getBlue() << 16) | (color.getGreen() << 8) | color.getRed();
	}

	public static Color getDelphiRGB(int delphi) {
		return new Color(delphi & 0xFF, (delphi >> 8) & 0xFF, (delphi >> 16) & 0xFF);
	}
}
