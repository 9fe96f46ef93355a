package com.norletor.util;

import java.awt.Color;

/**
 * Colours as written in SVG attributes.
 */
public class ColorUtil {
	/**
	 * Reads "#rrggbb" (either case). "none", and anything else that is not such a colour, gives
	 * null: no colour.
	 */
	public static Color getColor(String value) {
		if (value == null)
			return null;
		value = value.trim();
		if (value.length() != 7 || value.charAt(0) != '#')
			return null;
		try {
			return new Color(Integer.parseInt(value.substring(1), 16));
		}
		catch (NumberFormatException e) {
			return null;
		}
	}

	/**
	 * Writes the six lower-case hex digits rrggbb, without '#' and without alpha.
	 */
	public static String colorToWeb(Color color) {
		String hex = Integer.toHexString(color.getRGB() & 0xFFFFFF);
		while (hex.length() < 6)
			hex = "0" + hex;
		return hex;
	}
}
