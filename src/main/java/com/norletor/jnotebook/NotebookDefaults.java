/*
 * Static defaults for new pages and objects: black colour, 24-point plain SansSerif font, white
 * page background, an 800 by 600 page and a 100 by 100 minimum.
 */
package com.norletor.jnotebook;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;

/**
 * Values that new pages and objects start with.
 */
public class NotebookDefaults
{
	public static final Color DEFAULT_COLOR = Color.black;
	public static final Font DEFAULT_FONT = new Font("SansSerif", Font.PLAIN, 24);
	public static final Color DEFAULT_PAGE_BGCOLOR = Color.white;
	public static final Dimension DEFAULT_PAGE_SIZE = new Dimension(800, 600);
	public static final Dimension MINIMUM_PAGE_SIZE = new Dimension(100, 100);
}
