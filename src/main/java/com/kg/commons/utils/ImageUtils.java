/*
 * Image helpers built on Java 2D: they decode bytes (converting indexed images with a white (1,1)
 * pixel to 15-bit RGB), scale, rotate by quarter turns, draw grey bars, recolour into two greys,
 * make near-white pixels transparent, overlay a watermark and draw caption text. Captions follow a
 * fixed path: addText sorts the KgTextInfo list, _fillerBi asks _getRectangle to measure every
 * OUT_ caption and enlarge the canvas, filler copies the picture into that canvas at its offset,
 * and _getPoint gives each line's baseline. While measuring, one out_padding array is shared with
 * the second _getRectangle, which mutates it. The split lines are also kept in a map that addText
 * reuses when drawing.
 */
package com.kg.commons.utils;

import com.kg.lang.KgStringUtils;
import com.kg.services.base.beans.KgTextInfo;
import com.kg.services.base.beans.enums.TextInfoPosType;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.image.AffineTransformOp;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.WritableRaster;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;

/**
 * All members are static. invalidImg, decrypt and an addText call that needs no extra canvas
 * change the passed image itself instead of copying it.
 */
public class ImageUtils {

	/**
	 * Copies the picture into a same-sized TYPE_USHORT_555_RGB image, which has 5 bits per channel
	 * and no alpha. A null observer is enough because a BufferedImage is already fully loaded.
	 */
	private static BufferedImage _arrange(BufferedImage bi) throws IOException {
		BufferedImage bufferedImage = new BufferedImage(bi.getWidth(),
				bi.getHeight(), BufferedImage.TYPE_USHORT_555_RGB);
		// 由bufferedImage创建出Graphics2D
		Graphics2D g2D = (Graphics2D) bufferedImage.getGraphics();
		// 绘制转换后的图片
		g2D.drawImage(bi, 0, 0, null);
		// 释放对象
		g2D.dispose();
		return bufferedImage;
	}

	/*
	 * 如果 (1,1) 点的颜色是白色, bi.getRGB(1,1) =
	 * -1 并且 类型是13的话 进行重新转换颜色
	 */
	private static boolean isNeedArrange(BufferedImage bi) {
		// getRGB throws if (1,1) lies outside the image, so the image must be at least 2x2.
		int rgb1 = bi.getRGB(1, 1);
		// 16711680 is 0xFF0000 and 65280 is 0xFF00, so these lines pull out the red, green and
		// blue bytes.
		int R1 = (rgb1 & 16711680) >> 16;
		int G1 = (rgb1 & 65280) >> 8;
		int B1 = rgb1 & 255;
		// -1 is 0xFFFFFFFF, opaque white. TYPE_BYTE_INDEXED is the type 13 named in the comment
		// above.
		if (rgb1 == -1 && R1 == 255 && G1 == 255 && B1 == 255
				&& BufferedImage.TYPE_BYTE_INDEXED == bi.getType()) {
			return true;
		}
		return false;
	}

	/** 自动转换图片 **/
	public static BufferedImage arrange(byte[] imgdata) throws IOException {
		// ImageIO.read returns null when no registered reader accepts the bytes, which is reported
		// as an IOException like any other unreadable picture.
		BufferedImage bi = ImageIO.read(new ByteArrayInputStream(imgdata));
		if (bi == null) {
			throw new IOException("no image reader accepts the picture");
		}
		if (isNeedArrange(bi)) {
			bi = _arrange(bi);
		}
		return bi;
	}

	/**
	 * 标注无效
	 * 
	 * @param bi
	 */
	public static BufferedImage invalidImg(BufferedImage bi, double percent) {
		// Draws straight into bi. Example: percent 1 gives a band 30 high; on a 200-high image
		// start = 100 - 15 = 85, so bars are 10 thick at y 85 and y 105, leaving a 10-pixel gap.
		Graphics2D g = bi.createGraphics();
		// 在图片中部画两条灰色横线
		g.setColor(new Color(128, 128, 128));

		// The product is narrowed to float and then widened back to double.
		double height = (float) (30 * percent);
		// bi.getHeight() / 2 is integer division and happens before the double subtraction.
		int start = (int) (bi.getHeight() / 2 - height / 2);
		g.fillRect(0, start, bi.getWidth(), (int) (height / 3));
		g.fillRect(0, (int) (start + height / 3 * 2), bi.getWidth(),
				(int) (height / 3));
		g.dispose();
		return bi;
	}

	/**
	 * 标注无效
	 * 
	 * @param bi
	 */
	public static BufferedImage invalidImg(BufferedImage bi, double Xpercent,
			double Ypercent) {
		Graphics2D g = bi.createGraphics();
		// 在图片中部画两条灰色横线
		g.setColor(new Color(128, 128, 128));

		// Ypercent sets the band height and the second bar. Xpercent sets only the first bar's
		// thickness, e.g. Xpercent 2 gives width 60 and a 20-pixel first bar.
		double height = (float) (30 * Ypercent);
		double width = (float) (30 * Xpercent);
		int start = (int) (bi.getHeight() / 2 - height / 2);
		g.fillRect(0, start, bi.getWidth(), (int) (width / 3));
		g.fillRect(0, (int) (start + height / 3 * 2), bi.getWidth(),
				(int) (height / 3));
		g.dispose();
		return bi;
	}

	/**
	 * Both axes end up scaled by the larger of sx and sy, so the aspect ratio is kept. Example:
	 * 100x50 with sx 0.5 and sy 2 gives sx = 2 and a 200x100 target.
	 */
	public static BufferedImage resize(BufferedImage source, double sx, double sy) {
		BufferedImage target = null;
		int type = source.getType();
		// The observer argument is ignored for a BufferedImage.
		int targetWidth = (int) (source.getWidth(null) * sx);
		int targetHeight = (int) (source.getHeight(null) * sy);
		if (sx < sy) {
			sx = sy;
			targetWidth = (int) (sx * source.getWidth());
		} else {
			sy = sx;
			targetHeight = (int) (sy * source.getHeight());
		}
		// A custom-type source keeps its own colour model through a compatible raster. Any other
		// source becomes premultiplied ABGR, so its original type is not kept.
		if (type == BufferedImage.TYPE_CUSTOM) { // handmade
			ColorModel cm = source.getColorModel();
			WritableRaster raster = cm.createCompatibleWritableRaster(
					targetWidth, targetHeight);
			boolean alphaPremultiplied = cm.isAlphaPremultiplied();
			target = new BufferedImage(cm, raster, alphaPremultiplied, null);
		} else {
			target = new BufferedImage(targetWidth, targetHeight,
					BufferedImage.TYPE_4BYTE_ABGR_PRE);
		}
		Graphics2D g = target.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
				RenderingHints.VALUE_INTERPOLATION_BICUBIC);
		// The scale transform maps the source from the origin onto the whole target.
		g.drawRenderedImage(source, AffineTransform.getScaleInstance(sx, sy));
		g.dispose();
		return target;
	}

	/**
	 * Unlike resize, the two axes scale independently with nearest-neighbour sampling. A null
	 * destination makes filter create one sized to the transformed bounds.
	 */
	public static BufferedImage resize2(BufferedImage image, double scaleX, double scaleY) {
		AffineTransform transform =AffineTransform.getScaleInstance(scaleX, scaleY);
		AffineTransformOp op = new AffineTransformOp(transform,AffineTransformOp.TYPE_NEAREST_NEIGHBOR);
		return op.filter(image, null);
	}

	/**
	 * Uniform scaling through the two-factor resize.
	 */
	public static BufferedImage resize(BufferedImage image, double scale) {
		return resize(image, scale, scale);
	}

	/**
	 * Rewrites every pixel in place to one of two opaque greys. Example: 0xFFE0F0FF has red 224,
	 * so 255 - 224 = 31 is not below 30 and the pixel turns dark.
	 */
	public static BufferedImage decrypt(BufferedImage bi) {
		for (int y = bi.getMinY(); y < bi.getHeight(); ++y) {
			for (int x = bi.getMinX(); x < bi.getWidth(); ++x) {
				final int rgb = bi.getRGB(x, y);
				final int red = (rgb & 0xFF0000) >> 16;
				final int green = (rgb & 0xFF00) >> 8;
				final int blue = rgb & 0xFF;
				int rgb0;
				// 接近白色或全零的像素设为浅灰，其余设为深灰
				if (((255 - red < 30) && (255 - green < 30) && (255 - blue < 30))
						|| rgb == 0) {
					rgb0 = 0xFFD3D3D3;
				} else {
					rgb0 = 0xFF424242;
				}

				bi.setRGB(x, y, rgb0);
			}
		}
		return bi;
	}

	/**
	 * 透明
	 * 
	 * @param bi
	 */
	public static BufferedImage alpha(BufferedImage bi) {
		// Copies the picture into a new premultiplied ABGR image, so the caller's image is left
		// unchanged.
		ImageIcon imageIcon = new ImageIcon(bi);
		BufferedImage _bi = new BufferedImage(imageIcon.getIconWidth(),
				imageIcon.getIconHeight(), BufferedImage.TYPE_4BYTE_ABGR_PRE);
		// 由bufferedImage创建出Graphics2D
		Graphics2D g2D = (Graphics2D) _bi.getGraphics();
		// 绘制转换后的图片
		g2D.drawImage(imageIcon.getImage(), 0, 0, imageIcon.getImageObserver());
		// With a = 0, (a + 1) << 24 sets alpha to 1 out of 255, which is almost fully transparent.
		int a = 0;
		for (int y = _bi.getMinY(); y < _bi.getHeight(); ++y) {
			for (int x = _bi.getMinX(); x < _bi.getWidth(); ++x) {
				int rgb = _bi.getRGB(x, y);
				final int red = (rgb & 0xFF0000) >> 16;
				final int green = (rgb & 0xFF00) >> 8;
				final int blue = rgb & 0xFF;
				// Uses the same near-white threshold as decrypt (each channel 226 to 255). Other
				// pixels keep their colour and alpha.
				if (((255 - red < 30) && (255 - green < 30) && (255 - blue < 30))) {
					// Keeps the RGB bits and replaces only the alpha byte.
					int rgb1 = 0x00FFFFFF & rgb;
					rgb1 = (a + 1) << 24 | rgb1;
					rgb = rgb1;
				}
				_bi.setRGB(x, y, rgb);
			}
		}

		return _bi;
	}

	public static BufferedImage addText(BufferedImage bi,
			List<KgTextInfo> textInfoList) {
		// A null or empty list returns the input untouched and no canvas is made.
		if (textInfoList == null || textInfoList.size() == 0) {
			return bi;
		}

		int oriWidth, oriHeight;
		BufferedImage oldbi = bi;
		oriWidth = oldbi.getWidth(null);
		oriHeight = oldbi.getHeight(null);

		/*** 排序 ***/
		Collections.sort(textInfoList, new Comparator<KgTextInfo>() {
					// Orders by the positions' seq, smaller first. A null position on either
					// side returns 0.
					public int compare(KgTextInfo t1, KgTextInfo t2) {
						if (t2.getPosType() != null && t1.getPosType() != null) {
							if (t2.getPosType().getSeq() < t1.getPosType()
									.getSeq())// 位置优先级
								return 1;
							if (t2.getPosType().getSeq() > t1.getPosType().getSeq())
								return -1;
						}
						else
							return 0;
						return 0;
					}
				});

		/**
		 * 将oldbi的指定图填充到生成新的BufferedImage
		 */
		// 将图片的填写成新的图片
		KgBufferedImage _kgbi = _fillerBi(oldbi, textInfoList);
		bi = _kgbi.bi;
		int[] rectangle = _kgbi.kgRectangle.rectangle;
		Map<KgTextInfo, List<KgFontMetrics>> maps = _kgbi.kgRectangle.maps;

		Graphics2D g1 = bi.createGraphics();
		for (KgTextInfo kgTextInfo : textInfoList) {
			List<KgFontMetrics> list = null;
			Font font = new Font(kgTextInfo.getFontName(),
					kgTextInfo.getFontStyle(), kgTextInfo.getFontSize());
			// OUT_ captions reuse the lines already measured and split while the canvas was sized,
			// taken from the same objects used as map keys.
			if (kgTextInfo.getPosType() != null
					&& kgTextInfo.getPosType().toString().startsWith("OUT_")) {
				list = maps.get(kgTextInfo);
			} else {
				// Inner captions are measured here and wrapped to the original picture's width.
				FontMetrics fm = g1.getFontMetrics(font);// 获得字体度量
				list = _getStrings(fm, oriWidth, kgTextInfo);
			}
			// Blank sign text gives no lines and is skipped.
			if (list.size() == 0)
				continue;
			TextInfoPosType pos = kgTextInfo.getPosType();
			if (pos == null)
				continue;
			// Color(int) takes the low 24 bits as RGB and ignores the alpha byte, so the text is
			// opaque.
			g1.setColor(new Color(kgTextInfo.getFontColor()));
			g1.setFont(font);

			int width = bi.getWidth(null);
			int height = bi.getHeight(null);
			for (int i = 0; i < list.size(); i++) {
				KgFontMetrics kgFontMetrics = list.get(i);
				String string = kgFontMetrics.getString();
				// The picture's offset is passed as pointX/pointY, while oriWidth/oriHeight stay
				// the original size, so positions are measured from the original picture and not
				// from the enlarged canvas.
				int[] point = _getPoint(oriWidth, oriHeight, rectangle[2],
						rectangle[3], width, height, kgTextInfo.getPosType(),
						kgFontMetrics, list.size(), i);
				g1.drawString(string, point[0], point[1]);
			}

		}
		g1.dispose();
		return bi;
	}

	private static KgFontMetrics _getMaxWidth(
			List<KgFontMetrics> kgFontMetricses) {
		KgFontMetrics fm = null;
		for (KgFontMetrics kgFontMetrics : kgFontMetricses) {
			// Keeps the current entry while its width is at least the candidate's width;
			// otherwise the candidate replaces it. The first line is always taken, and an empty
			// list gives null.
			if (fm != null && (fm.getWidth() >= kgFontMetrics.getWidth())) {
				continue;
			}
			fm = kgFontMetrics;
		}
		return fm;
	}

	/**
	 * 获得输入图片的边界
	 * 
	 * @param bi
	 * @param textInfos
	 * @return
	 */
	private static KgRectangle _getRectangle(BufferedImage bi,
			List<KgTextInfo> textInfos) {
		// Starts from the original size at offset (0,0) and enlarges it only for captions whose
		// position starts with OUT_.
		int oriWidth, oriHeight;
		oriWidth = bi.getWidth(null);
		oriHeight = bi.getHeight(null);
		KgRectangle kgRectangle = new KgRectangle();
		int[] rectangle = new int[] { oriWidth, oriHeight, 0, 0 };// width, height, x, y

		// The graphics object is used only for font metrics; nothing is drawn on bi here.
		Graphics2D g = bi.createGraphics();

		Map<KgTextInfo, List<KgFontMetrics>> maps = new LinkedHashMap<KgTextInfo, List<KgFontMetrics>>();

		// north, east, south,west
		int[] out_padding = new int[] { 0, 0, 0, 0 };
		for (KgTextInfo kgTextInfo : textInfos) {
			TextInfoPosType pos = kgTextInfo.getPosType();
			if (pos == null || !pos.toString().startsWith("OUT_")) {
				continue;
			}
			Font font = new Font(kgTextInfo.getFontName(),
					kgTextInfo.getFontStyle(), kgTextInfo.getFontSize());
			FontMetrics fm = g.getFontMetrics(font);// 获得字体度量
			// Line height times line count gives the height of the caption block.
			int single_height = fm.getHeight();
			List<KgFontMetrics> list = _getStrings(fm, oriWidth, kgTextInfo);
			maps.put(kgTextInfo, list);
			// Blank sign text gives no lines and reserves no band.
			if (list.size() == 0)
				continue;
			KgFontMetrics maxStringWidthFontMetrics = _getMaxWidth(list);
			rectangle = _getRectangle(out_padding, bi, rectangle, pos,
					maxStringWidthFontMetrics, single_height * list.size());
			// 重新计算边界
			rectangle[2] = out_padding[3];// x
			rectangle[3] = out_padding[0];// y
		}

		g.dispose();
		kgRectangle.rectangle = rectangle;
		kgRectangle.maps = maps;
		return kgRectangle;
	}

	/**
	 * @param out_padding
	 *            north,east,south,west
	 * @param bi
	 * @param rectangle
	 *            width,height,x,y
	 * @param posType
	 * @param fm
	 * @param strHeight
	 * @return
	 */
	private static int[] _getRectangle(int[] out_padding, BufferedImage bi,
			int[] rectangle, TextInfoPosType posType, KgFontMetrics fm,
			int strHeight) {
		// For each side a position touches, the canvas grows only by how much the new band exceeds
		// that side's reserve, and the reserve becomes the larger of the two. Example: width 200,
		// east reserve 0, band 50 gives 250. A later band of 30 leaves 250, and one of 80 gives
		// 250 - 50 + 80 = 280.
		int newwidth = rectangle[0];
		int newheight = rectangle[1];
		// The horizontal band includes the line's padding.
		int _strWidth = fm.getWidth() + fm.getPadding();
		switch (posType) {
		case OUT_SOUTH_EAST:
			rectangle[0] = out_padding[1] < _strWidth ? newwidth
					- out_padding[1] + _strWidth : newwidth;
			out_padding[1] = out_padding[1] > _strWidth ? out_padding[1]
					: _strWidth;
			rectangle[1] = out_padding[2] < strHeight ? newheight
					- out_padding[2] + strHeight : newheight;
			out_padding[2] = out_padding[2] > strHeight ? out_padding[2]
					: strHeight;
			break;
		// South captions change only the height and the south reserve.
		case OUT_SOUTH_RIGHT:
		case OUT_SOUTH_MIDDLE:
		case OUT_SOUTH_LEFT:
			rectangle[1] = out_padding[2] < strHeight ? newheight
					- out_padding[2] + strHeight : newheight;
			out_padding[2] = out_padding[2] > strHeight ? out_padding[2]
					: strHeight;
			break;
		case OUT_EAST_TOP:
		case OUT_EAST_MIDDLE:
		case OUT_EAST_BUTTOM:
			rectangle[0] = out_padding[1] < _strWidth ? newwidth
					- out_padding[1] + _strWidth : newwidth;
			out_padding[1] = Math.max(out_padding[1], _strWidth);
			break;
		case OUT_EAST_NORTH:
			rectangle[1] = out_padding[0] < strHeight ? newheight
					- out_padding[0] + strHeight : newheight;
			out_padding[0] = Math.max(out_padding[0], strHeight);
			rectangle[0] = out_padding[1] < _strWidth ? newwidth
					- out_padding[1] + _strWidth : newwidth;
			out_padding[1] = Math.max(out_padding[1], _strWidth);
			break;
		// North captions change only the height and the north reserve (index 0).
		case OUT_NORTH_LEFT:
		case OUT_NORTH_CENTER:
		case OUT_NORTH_RIGHT:
			rectangle[1] = out_padding[0] < strHeight ? newheight
					- out_padding[0] + strHeight : newheight;
			out_padding[0] = Math.max(out_padding[0], strHeight);
			break;
		case OUT_SOUTH_WEST:
			rectangle[1] = out_padding[2] < strHeight ? newheight
					- out_padding[2] + strHeight : newheight;
			out_padding[2] = Math.max(out_padding[2], strHeight);
			rectangle[0] = out_padding[3] < _strWidth ? newwidth
					- out_padding[3] + _strWidth : newwidth;
			out_padding[3] = Math.max(out_padding[3], _strWidth);
			break;
		case OUT_WEST_BUTTOM:
		case OUT_WEST_MIDDLE:
		case OUT_WEST_TOP:
			rectangle[0] = out_padding[3] < _strWidth ? newwidth
					- out_padding[3] + _strWidth : newwidth;
			out_padding[3] = Math.max(out_padding[3], _strWidth);
			break;
		case OUT_NORTH_WEST:
			rectangle[0] = out_padding[3] < _strWidth ? newwidth
					- out_padding[3] + _strWidth : newwidth;
			out_padding[3] = Math.max(out_padding[3], _strWidth);
			rectangle[1] = out_padding[0] < strHeight ? newheight
					- out_padding[0] + strHeight : newheight;
			out_padding[0] = Math.max(out_padding[0], strHeight);
			break;
		// Non-OUT positions leave the canvas as it is; the caller already filters them out.
		default:
			break;
		}
		return rectangle;
	}

	/**
	 * 将原图的指定图填充到生成新的BufferedImage（新BufferedImage的边界同样需要计算，边界由 textInfoList 文字的长度和高度而定）
	 * 
	 * @param bi
	 *            原图
	 * @param textInfos
	 * @return
	 */
	private static KgBufferedImage _fillerBi(BufferedImage bi,
			List<KgTextInfo> textInfos) {
		BufferedImage newbi = null;// 待返回图片
		int oriWidth, oriHeight;

		oriWidth = bi.getWidth(null);
		oriHeight = bi.getHeight(null);
		KgRectangle kgrectangle = _getRectangle(bi, textInfos);
		int[] rectangle = kgrectangle.rectangle;

		// When no OUT_ caption enlarged the canvas, the same image is returned, so the captions
		// are then drawn on the caller's picture.
		if (oriWidth == rectangle[0] && oriHeight == rectangle[1]) {
			newbi = bi;
		} else {
			newbi = filler(bi, rectangle[0], rectangle[1], rectangle[2],
					rectangle[3]);
		}

		KgBufferedImage kgbi = new KgBufferedImage();
		kgbi.kgRectangle = kgrectangle;
		kgbi.bi = newbi;
		return kgbi;
	}

	/**
	 * Treats the whole picture as a one-line layout with no offset. watermark uses this to place
	 * an overlay.
	 */
	public static int[] getPoint(TextInfoPosType position, int oriWidth,
			int oriHeight, int strWidth, int strHeight) {
		KgFontMetrics kgFontMetrics = new KgFontMetrics().setFontMetrics(
				strWidth, strHeight);
		int[] point = _getPoint(oriWidth, oriHeight, 0, 0, oriWidth,
				oriHeight, position, kgFontMetrics, 1, 0);
		return point;
	}

	/**
	 * 获得文字垂直居中的纵坐标
	 * 
	 * @param oriHeight
	 *            图片正常边界的 height
	 * @param pointY
	 *            文字偏移量的 y 轴
	 * @param picHeight
	 *            图片的高度
	 * @param strHeight
	 *            文字 height
	 * @param count
	 *            一共多少行文字
	 * @param i
	 *            当前是第几行
	 * @param fontsize
	 *            字体大小
	 * @return
	 */
	private static int _getMiddle(int oriHeight, int pointY, int picHeight,
			int strHeight, int count, int i, int fontsize) {
		// Gives a baseline that centres count lines. Example: oriHeight 100, strHeight 20,
		// fontsize 16, count 3 gives (100 - 20) / 2 + 16 = 56, then lines at 36, 56 and 76 for i =
		// 0, 1 and 2.
		int middle = 0;
		// The offset is added only when positive, so offset zero and negative offsets give the
		// same result.
		if (pointY > 0) {
			// Math.round rounds the float difference, and the division by 2 is then integer
			// division.
			middle = Math.round((float) oriHeight - strHeight) / 2 + fontsize
					+ pointY;
		} else {
			middle = Math.round((float) oriHeight - strHeight) / 2 + fontsize;
		}
		if (count > 1) {
			middle -= (Math.round(((count - 1) / 2f - i) * strHeight));
		}
		return middle;
	}

	/**
	 * 获得文字居中间距
	 * 
	 * @param oriWidth
	 *            图片正常边界的 width
	 * @param pointX
	 *            文字偏移量的 x 轴
	 * @param picWidth
	 *            图片的宽度
	 * @param strWidth
	 *            文字宽度
	 * @param count
	 *            一共多少行文字
	 * @param padding
	 *            偏差点（横向）
	 * @return
	 */
	private static int _getCenter(int oriWidth, int pointX, int picWidth,
			int strWidth, int count, int padding) {
		int center = 0;
		if (pointX > 0) {
			// Example: oriWidth 200, strWidth 60, padding 4, pointX 0 gives 70 + 4 = 74.
			center = Math.round((float) oriWidth - strWidth) / 2 + padding + pointX;
		} else {
			center = Math.round((float) oriWidth - strWidth) / 2 + padding;
		}
		return center;
	}

	private static int[] _getPoint(int oriWidth, int oriHeight, int pointX,
			int pointY, int picWidth, int picHeight, TextInfoPosType position,
			KgFontMetrics kgFontMetrics, int count, int i) {
		int[] point = new int[2];
		int single_height = kgFontMetrics.getHeight();
		int strHeight = kgFontMetrics.getHeight();
		int strWidth = kgFontMetrics.getWidth();
		int padding = kgFontMetrics.getPadding();
		// Height minus padding serves as the font's ascent when a vertically centred baseline is
		// computed.
		int fontsize = kgFontMetrics.getHeight() - padding;
		switch (position) {
		case WEST_MIDDLE:
			point[0] = pointX + padding;
			point[1] = _getMiddle(oriHeight, pointY, picHeight, strHeight,
					count, i, fontsize);
			break;
		case EAST_MIDDLE:
			point[0] = pointX + oriWidth - strWidth;
			point[1] = _getMiddle(oriHeight, pointY, picHeight, strHeight,
					count, i, fontsize);
			break;
		case NORTH_LEFT:
			point[0] = pointX + padding;
			// Using i + 1 puts the first baseline one line below the top, because drawString takes
			// y as the baseline.
			point[1] = pointY + (i + 1) * single_height;
			break;
		case NORTH_RIGHT:
			point[0] = pointX + oriWidth - strWidth;
			point[1] = pointY + (i + 1) * single_height;
			break;
		case NORTH_CENTER:
			point[0] = _getCenter(oriWidth, pointX, picWidth, strWidth, count,
					0);
			point[1] = pointY + (i + 1) * single_height;
			break;
		case SOUTH_LEFT:
			point[0] = pointX + padding;
			// The last line's baseline sits at oriHeight - padding and earlier lines stack upward.
			// Example: count 2, height 20, oriHeight 100, padding 4 gives 76, then 96.
			point[1] = pointY + oriHeight - padding
					- (count - 1 - i) * single_height;
			break;
		case SOUTH_RIGHT:
			point[0] = pointX + oriWidth - strWidth;
			point[1] = pointY + oriHeight - padding
					- (count - 1 - i) * single_height;
			break;
		case SOUTH_CENTER:
			point[0] = _getCenter(oriWidth, pointX, picWidth, strWidth, count,
					padding);
			point[1] = oriHeight - padding - (count - 1 - i) * single_height
					+ pointY;
			break;
		case CENTER_MIDDLE:
			point[0] = _getCenter(oriWidth, pointX, picWidth, strWidth, count,
					0);
			point[1] = _getMiddle(oriHeight, pointY, picHeight, strHeight,
					count, i, fontsize);
			break;
		case OUT_SOUTH_EAST:
			// East-outside captions start at the original picture's right edge, inside the band
			// reserved there.
			point[0] = oriWidth + pointX;
			// South-outside lines begin below the picture's bottom edge.
			point[1] = oriHeight + pointY + (i + 1) * single_height - padding;
			break;
		case OUT_SOUTH_RIGHT:
			point[0] = pointX + oriWidth - strWidth;
			point[1] = oriHeight + pointY + (i + 1) * single_height - padding;
			break;
		case OUT_SOUTH_MIDDLE:
			point[0] = _getCenter(oriWidth, pointX, picWidth, strWidth, count,
					padding);
			point[1] = oriHeight + pointY + (i + 1) * single_height - padding;
			break;
		case OUT_SOUTH_LEFT:
			point[0] = pointX + padding;
			point[1] = oriHeight + pointY + (i + 1) * single_height - padding;
			break;
		case OUT_EAST_TOP:
			point[0] = oriWidth + pointX;
			point[1] = pointY + (i + 1) * single_height;
			break;
		case OUT_EAST_MIDDLE:
			point[0] = oriWidth + pointX;
			point[1] = _getMiddle(oriHeight, pointY, picHeight, strHeight,
					count, i, fontsize);
			break;
		case OUT_EAST_BUTTOM:
			point[0] = oriWidth + pointX;
			point[1] = pointY + oriHeight - padding
					- (count - 1 - i) * single_height;
			break;
		case OUT_EAST_NORTH:
			point[0] = oriWidth + pointX;
			// North-outside lines are measured from the canvas top and ignore pointY, because the
			// band sits above the picture.
			point[1] = (i + 1) * single_height - padding;
			break;
		case OUT_NORTH_LEFT:
			point[0] = pointX + padding;
			point[1] = (i + 1) * single_height - padding;
			break;
		case OUT_NORTH_CENTER:
			point[0] = _getCenter(oriWidth, pointX, picWidth, strWidth, count,
					padding);
			point[1] = (i + 1) * single_height - padding;
			break;
		case OUT_NORTH_RIGHT:
			point[0] = pointX + oriWidth - strWidth;
			point[1] = (i + 1) * single_height - padding;
			break;
		case OUT_SOUTH_WEST:
			// West-outside captions start padding pixels from the canvas left edge, inside the
			// west band.
			point[0] = padding;
			point[1] = oriHeight + pointY + (i + 1) * single_height - padding;
			break;
		case OUT_WEST_BUTTOM:
			point[0] = padding;
			point[1] = pointY + oriHeight - padding
					- (count - 1 - i) * single_height;
			break;
		case OUT_WEST_MIDDLE:
			point[0] = padding;
			point[1] = _getMiddle(oriHeight, pointY, picHeight, strHeight,
					count, i, fontsize);
			break;
		case OUT_WEST_TOP:
			point[0] = padding;
			point[1] = pointY + (i + 1) * single_height;
			break;
		case OUT_NORTH_WEST:
			point[0] = padding;
			point[1] = (i + 1) * single_height - padding;
			break;
		// Any position not listed is placed like SOUTH_CENTER.
		default: // 中下
			point[0] = _getCenter(oriWidth, pointX, picWidth, strWidth, count,
					padding);
			point[1] = oriHeight - padding - (count - 1 - i) * single_height
					+ pointY;
			break;
		}

		return point;
	}

	/**
	 * 截取不超过指定宽度的前缀
	 * 
	 * @param str
	 *            ：要分割的字符串
	 * @param fm
	 *            ：规则
	 * @param width：最大宽度
	 * @return 截取后的字符串
	 **/
	private static String _getStr(String str, FontMetrics fm, int width) {
		int _width = 0;
		int j = str.length();// 总长度
		for (int i = 0; i < str.length(); i++) {
			// Each character is measured alone and the widths are summed, so kerning between
			// characters is not counted.
			int charWidth = fm.stringWidth(str.substring(i, i + 1));
			_width = _width + charWidth;
			if (_width > width) {
				// Example: width 25 with characters 10 wide: the sum reaches 30 at i = 2, so j = 2
				// and the prefix is two characters. A first character wider than width is still
				// taken alone, so each line holds at least one. If nothing overflows, the whole
				// string is returned.
				j = Math.max(i, 1);
				break;
			}
		}

		return str.substring(0, j);
	}

	/**
	 * 按宽度将字符串拆成多行
	 * 
	 * @param str
	 * @param fm
	 * @param width
	 * @return
	 */
	private static List<KgFontMetrics> _getStrs(String str, FontMetrics fm,
			int width) {
		// Wraps by recursion: a string that fits is one line; otherwise the prefix from _getStr is
		// one line and the rest is wrapped again. The recursion depth equals the number of lines.
		List<KgFontMetrics> list = new ArrayList<KgFontMetrics>();
		if (fm.stringWidth(str) <= width) {
			list.add(new KgFontMetrics().setFontMetrics(str, fm));
		} else {
			String s = _getStr(str, fm, width);
			list.add(new KgFontMetrics().setFontMetrics(str.substring(0,
					s.length()), fm));
			list.addAll(_getStrs(str.substring(s.length()), fm, width));
		}
		return list;
	}

	/**
	 * 按回车换行拆分文字，需要时再按宽度拆行
	 * 
	 * @param fm
	 *            规则
	 * @return 各行文字
	 **/
	private static List<KgFontMetrics> _getStrings(FontMetrics fm, int width,
			KgTextInfo textInfo) {
		List<KgFontMetrics> list = new ArrayList<KgFontMetrics>();
		if (KgStringUtils.isNotBlank(textInfo.getSignText())) {
			// Splits only on CRLF pairs, so a lone LF stays inside a line. A line is wrapped to
			// the width only when isBreakWord is set.
			String[] strings = textInfo.getSignText().split("\r\n");
			for (String string : strings) {
				if (textInfo.isBreakWord()) {
					list.addAll(_getStrs(string, fm, width));
				} else {
					list.add(new KgFontMetrics().setFontMetrics(string, fm));
				}
			}
			return list;
		} else {
			return list;
		}

	}

	/**
	 * 按 90 度的倍数旋转
	 * 
	 * @param buffimg
	 * @param angle
	 *            90 度的倍数
	 * @return
	 */
	public static BufferedImage rotate(BufferedImage buffimg, int angle) {
		// angle counts quarter turns (1 means 90 degrees), and 0 returns the same image. Half-turn
		// multiples keep the size and rotate about the centre; the other cases swap width and
		// height.
		int _angle = 90 * angle;
		if (angle != 0) {
			int w = buffimg.getWidth();
			int h = buffimg.getHeight();
			BufferedImage tempimg = null;
			Graphics2D graphics2d = null;
			// The transparency constant (1, 2 or 3) is used as the image type, which selects
			// TYPE_INT_RGB, TYPE_INT_ARGB or TYPE_INT_ARGB_PRE.
			int type = buffimg.getColorModel().getTransparency();
			if (_angle % 180 == 0) { // 旋转倍数
				tempimg = new BufferedImage(w, h, type);
				graphics2d = tempimg.createGraphics();
				graphics2d.rotate(Math.toRadians(_angle), w / 2, h / 2);
			} else if (_angle % 90 == 0) { // 旋转倍数
				tempimg = new BufferedImage(h, w, type);
				graphics2d = tempimg.createGraphics();
				if (_angle < 0) { // 旋转倒数
					// Minus a quarter turn is a 270-degree turn and takes its pivot (w/2, w/2);
					// minus three quarters is a 90-degree turn about (h/2, h/2).
					int pivot = _angle % 360 == -90 ? w / 2 : h / 2;
					graphics2d.rotate(Math.toRadians(_angle), pivot, pivot);
				} else {
					if (_angle == 90) { // 旋转倍数
						// For 90 degrees, rotating about (h/2, h/2) maps source (x, y) to (h - y,
						// x), which fills the h-by-w canvas exactly.
						graphics2d.rotate(Math.toRadians(_angle), h / 2, h / 2);
					} else { // 旋转倒数倍数
						// For 270 degrees, the pivot (w/2, w/2) maps (x, y) to (y, w - x), which
						// fills the canvas.
						graphics2d.rotate(Math.toRadians(_angle), w / 2, w / 2);
					}
				}
			}
			graphics2d.drawImage(buffimg, 0, 0, null);
			graphics2d.dispose();
			return tempimg;
		} else {
			return buffimg;
		}
	}

	/**
	 * 填充输入图片到新的图片中
	 * 
	 * @param bi
	 *            输入的图片
	 * @param newwidth
	 *            新的宽度
	 * @param newheight
	 *            新的高度
	 * @param x
	 *            新图填写 bi 场景的 x 坐标
	 * @param y
	 *            新图填写 bi 场景的 y 坐标
	 * @return
	 */
	public static BufferedImage filler(BufferedImage bi, int newwidth,
			int newheight, int x, int y) {
		// A new image starts fully transparent, so the area outside the copied picture stays
		// transparent. Example: a 200x100 picture with a 40-wide west band gives a 240x100 canvas
		// with the picture drawn at x = 40.
		BufferedImage new_bi = new BufferedImage(newwidth, newheight,
				BufferedImage.TYPE_4BYTE_ABGR_PRE);
		// 从bufferedImage创建出Graphics2D
		Graphics2D g2D = (Graphics2D) new_bi.getGraphics();
		// 填充图片
		g2D.drawImage(bi, x, y, null);
		// 释放对象
		g2D.dispose();
		return new_bi;
	}

	/**
	 * 水印
	 * 
	 * @param bi
	 * @param img
	 * @param alpha
	 * @return
	 */
	public static BufferedImage watermark(BufferedImage bi, BufferedImage img,
			float alpha) {
		// A null overlay returns bi unchanged; otherwise near-white base pixels are first made
		// transparent in a new copy.
		if (img != null) {
			bi = ImageUtils.alpha(bi);
			double oriWidth;
			double oriHeight;
			double imgWidth;
			double imgHeight;
			oriWidth = bi.getWidth();
			oriHeight = bi.getHeight();
			imgWidth = img.getWidth(null);
			imgHeight = img.getHeight(null);

			// The larger ratio decides the shrink, and the overlay only ever shrinks. Example:
			// base 400x300 and overlay 800x200 give ratios 2 and 0.67, so the overlay is drawn at
			// 400x100.
			double percent = (imgWidth / oriWidth);
			if (percent < (imgHeight / oriHeight)) {
				percent = (imgHeight / oriHeight);
			}

			if (percent > 1) {
				imgWidth = (imgWidth / percent);
				imgHeight = (imgHeight / percent);
			}

			Graphics2D g2d = bi.createGraphics();
			// SRC_OVER with this alpha scales the overlay's opacity. getInstance rejects alpha
			// outside 0 to 1.
			g2d.setComposite(AlphaComposite
					.getInstance(AlphaComposite.SRC_OVER, alpha));

			// The position comes from the CENTER_MIDDLE text rule, so x is centred and y is
			// computed as a text baseline, the overlay's bottom; its top is one height above.
			int[] point = getPoint(TextInfoPosType.CENTER_MIDDLE,
					(int) oriWidth, (int) oriHeight, (int) imgWidth,
					(int) imgHeight);

			g2d.drawImage(img, point[0], point[1] - (int) imgHeight, (int) imgWidth,
					(int) imgHeight, null);
			g2d.dispose();
		}
		return bi;
	}

}
