/*
 * Checks an 18-character number in three steps: its shape by regex, characters 6 to 13 as a strict
 * yyyyMMdd date, and the final check character.
 */
package com.torrelix.mall.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;

/**
 * 身份证号码校验（18位：出生日期及校验码）
 */
public class IDCardUtils {
	private static final int[] WEIGHT = {7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2};

	public static boolean isIdcard(String idCard) {
		if (idCard == null || !idCard.matches("[1-9]\\d{16}[\\dXx]")) {
			return false;
		}
		SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd");
		format.setLenient(false);
		try {
			format.parse(idCard.substring(6, 14));
		} catch (ParseException e) {
			return false;
		}
		int sum = 0;
		for (int i = 0; i < 17; i++) {
			sum += (idCard.charAt(i) - '0') * WEIGHT[i];
		}
		// The weighted sum of the first 17 digits, taken mod 11, indexes this string; for example,
		// a remainder of 2 requires a final X, and lowercase x also passes.
		return "10X98765432".charAt(sum % 11) == Character.toUpperCase(idCard.charAt(17));
	}
}
