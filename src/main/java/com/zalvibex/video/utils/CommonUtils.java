/*
 * Treats null, empty, and any-case "null" text as missing values.
 */
package com.zalvibex.video.utils;

public class CommonUtils {
	public static boolean isNullOrEmpty(String content) {
		return content == null || "".equals(content)
				|| "null".equalsIgnoreCase(content);
	}
}
