/*
 * Checks how ImageUtils.addText sizes a picture when one caption is added. Inside captions keep
 * the size even on very narrow pictures, outside captions grow the picture by their band, and an
 * empty caption changes nothing.
 */
package com.kg.commons.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.kg.services.base.beans.KgTextInfo;
import com.kg.services.base.beans.enums.TextInfoPosType;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.image.BufferedImage;
import java.util.Arrays;

import org.junit.Test;

/**
 * Captions drawn on seal pictures.
 */
public class ImageUtilsTest {
	/**
	 * The graphics of a 1×1 picture serve only to measure the 12-point SansSerif font that the
	 * expected sizes are based on.
	 */
	static final FontMetrics METRICS = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB).createGraphics()
			.getFontMetrics(new Font("SansSerif", Font.PLAIN, 12));

	/**
	 * Every picture is 100 pixels high; only the width varies.
	 */
	static BufferedImage draw(int width, String text, TextInfoPosType pos) {
		KgTextInfo caption = new KgTextInfo(text);
		caption.setFontName("SansSerif");
		caption.setPosType(pos);
		return ImageUtils.addText(new BufferedImage(width, 100, BufferedImage.TYPE_INT_ARGB), Arrays.asList(caption));
	}

	@Test
	public void captionsWrapOnPicturesNarrowerThanTwoCharacters() {
		assertEquals(1, draw(1, "WWW", TextInfoPosType.SOUTH_LEFT).getWidth());
		int oneCharacter = METRICS.stringWidth("W");
		assertEquals(oneCharacter, draw(oneCharacter, "WWW", TextInfoPosType.SOUTH_LEFT).getWidth());
	}

	@Test
	public void outsideCaptionsReserveTheirBand() {
		BufferedImage north = draw(100, "abc", TextInfoPosType.OUT_NORTH_CENTER);
		assertEquals(100, north.getWidth());
		assertEquals(100 + METRICS.getHeight(), north.getHeight());
		String longer = "abcdefgh";
		BufferedImage east = draw(100, longer + "\r\nab", TextInfoPosType.OUT_EAST_MIDDLE);
		// The band must be at least as wide as the widest line, "abcdefgh", not the shorter "ab"
		// after the line break.
		assertTrue(east.getWidth() >= 100 + METRICS.stringWidth(longer));
		BufferedImage blank = draw(100, "", TextInfoPosType.OUT_SOUTH_LEFT);
		assertEquals(100, blank.getWidth());
		assertEquals(100, blank.getHeight());
	}
}
