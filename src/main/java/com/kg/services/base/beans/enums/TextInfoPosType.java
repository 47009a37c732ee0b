package com.kg.services.base.beans.enums;

/**
 * 签章文字的位置。pos 为签章串中保存的位置编号，seq 为绘制排序（小的先画）。
 * OUT_ 开头的位置画在原图之外，画布会相应放大。
 */
public enum TextInfoPosType {
	/** 右下（默认） */
	SOUTH_RIGHT(0, 9),
	/** 左下 */
	SOUTH_LEFT(1, 7),
	/** 中下 */
	SOUTH_CENTER(2, 8),
	/** 正中 */
	CENTER_MIDDLE(3, 5),
	/** 左上 */
	NORTH_LEFT(4, 1),
	/** 中上 */
	NORTH_CENTER(5, 2),
	/** 右上 */
	NORTH_RIGHT(6, 3),
	/** 左中 */
	WEST_MIDDLE(7, 4),
	/** 右中 */
	EAST_MIDDLE(8, 6),
	/** 图外 左上角 */
	OUT_NORTH_WEST(10, 10),
	/** 图外 上方居左 */
	OUT_NORTH_LEFT(11, 11),
	/** 图外 上方居中 */
	OUT_NORTH_CENTER(12, 12),
	/** 图外 上方居右 */
	OUT_NORTH_RIGHT(13, 13),
	/** 图外 右上角 */
	OUT_EAST_NORTH(14, 14),
	/** 图外 左侧居上 */
	OUT_WEST_TOP(15, 15),
	/** 图外 右侧居上 */
	OUT_EAST_TOP(16, 16),
	/** 图外 左侧居中 */
	OUT_WEST_MIDDLE(17, 17),
	/** 图外 右侧居中 */
	OUT_EAST_MIDDLE(18, 18),
	/** 图外 左侧居下 */
	OUT_WEST_BUTTOM(19, 19),
	/** 图外 右侧居下 */
	OUT_EAST_BUTTOM(20, 20),
	/** 图外 左下角 */
	OUT_SOUTH_WEST(21, 21),
	/** 图外 下方居左 */
	OUT_SOUTH_LEFT(22, 22),
	/** 图外 下方居中 */
	OUT_SOUTH_MIDDLE(23, 23),
	/** 图外 下方居右 */
	OUT_SOUTH_RIGHT(24, 24),
	/** 图外 右下角 */
	OUT_SOUTH_EAST(25, 25);

	private final int pos;

	private final int seq;

	private TextInfoPosType(int pos, int seq) {
		this.pos = pos;
		this.seq = seq;
	}

	/**
	 * 位置编号
	 */
	public int getPos() {
		return pos;
	}

	/**
	 * 排序优先级
	 */
	public int getSeq() {
		return seq;
	}

	/**
	 * 按位置编号取类型，没有对应编号时为null
	 */
	public static TextInfoPosType valueByPos(int pos) {
		for (TextInfoPosType t : values()) {
			if (t.pos == pos) {
				return t;
			}
		}
		return null;
	}
}
