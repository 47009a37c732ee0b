/*
 * Pairs a padded image with its KgRectangle layout; both fields are set directly within the
 * package.
 */
package com.kg.commons.utils;

import java.awt.image.BufferedImage;

/**
 * 填充后的图片及其边界
 */
class KgBufferedImage {

	BufferedImage bi;

	KgRectangle kgRectangle;
}
