package com.norletor.util;

/**
 * Facts about the platform the program runs on.
 */
public class SystemProperties {
	/**
	 * True on SGI IRIX, where the wait loops sleep instead of yielding.
	 */
	public static boolean isSgi() {
		String osName = System.getProperty("os.name");
		return osName != null && osName.toUpperCase().indexOf("IRIX") >= 0;
	}
}
