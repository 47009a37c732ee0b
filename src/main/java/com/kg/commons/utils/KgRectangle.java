package com.kg.commons.utils;

import com.kg.services.base.beans.KgTextInfo;

import java.util.List;
import java.util.Map;

/**
 * 放大后的画布边界，以及图外文字已拆好的各行
 */
class KgRectangle {

	/**
	 * width, height, x, y（原图在画布中的偏移）
	 */
	int[] rectangle;

	/**
	 * 图外文字及其各行
	 */
	Map<KgTextInfo, List<KgFontMetrics>> maps;
}
