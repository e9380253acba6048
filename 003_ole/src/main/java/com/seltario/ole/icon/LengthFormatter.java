package com.seltario.ole.icon;

/**
 * Formats a size given in pixels as a VML style length in points.
 */
public class LengthFormatter {

	public static String format(int width, int height, double dpi) {
		return "width:" + points(width, dpi) + "pt;height:" + points(height, dpi) + "pt";
	}

	private static String points(int pixels, double dpi) {
		return String.valueOf(Math.round(pixels * 72 / dpi * 100) / 100.0);
	}
}
