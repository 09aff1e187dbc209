/*
 * Encodes text with zxing's MultiFormatWriter and paints the resulting bit matrix into an ARGB
 * bitmap, one pixel per matrix cell. Colours are either caller-chosen or black and white. Both
 * public methods catch any exception and return null.
 */
package com.torrelix.mall.zxing.utils;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;

import java.util.HashMap;
import java.util.Map;

/**
 * 二维码、条形码生成（zxing）
 */
public class QRCodeUtil {

	/**
	 * 生成二维码
	 *
	 * @param charset         字符集，如 "UTF-8"
	 * @param errorCorrection 容错级别 "L"/"M"/"Q"/"H"
	 * @param margin          空白边距（模块数）
	 * @param logoBitmap      logo（调用方传 null，不绘制）
	 * @param bgBitmap        背景图（调用方传 null，不绘制）
	 * @param logoPercent     logo 占比（未使用）
	 * @return 失败时为 null
	 */
	public static Bitmap createQRCode(String content, int widthPix, String charset, String errorCorrection,
			String margin, int colorBlack, int colorWhite, Bitmap logoBitmap, Bitmap bgBitmap, float logoPercent) {
		// Charset, error-correction level and margin are passed to the writer only as hints.
		Map<EncodeHintType, Object> hints = new HashMap<>();
		hints.put(EncodeHintType.CHARACTER_SET, charset);
		hints.put(EncodeHintType.ERROR_CORRECTION, errorCorrection);
		hints.put(EncodeHintType.MARGIN, margin);
		try {
			// The matrix is requested as a widthPix square, and the bitmap takes the matrix's own
			// size.
			return toBitmap(new MultiFormatWriter().encode(content, BarcodeFormat.QR_CODE, widthPix, widthPix, hints),
					colorBlack, colorWhite);
		} catch (Exception e) {
			e.printStackTrace();
			// Any exception thrown during encoding ends up here as null.
			return null;
		}
	}

	/** 生成条形码（Code 128），失败时为 null */
	public static Bitmap creatBarcode(String contents, int width, int height) {
		try {
			// No hints are passed, so zxing's defaults for Code 128 apply.
			return toBitmap(new MultiFormatWriter().encode(contents, BarcodeFormat.CODE_128, width, height),
					Color.BLACK, Color.WHITE);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	private static Bitmap toBitmap(BitMatrix matrix, int colorBlack, int colorWhite) {
		int width = matrix.getWidth();
		int height = matrix.getHeight();
		// Pixels are stored row by row: cell (x, y) lands at y * width + x, so (3, 2) in a width
		// of 10 is index 23.
		int[] pixels = new int[width * height];
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				pixels[y * width + x] = matrix.get(x, y) ? colorBlack : colorWhite;
			}
		}
		// ARGB_8888 keeps the given colours as they are, including any alpha.
		return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
	}
}
