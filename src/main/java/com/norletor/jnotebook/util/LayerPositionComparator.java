package com.norletor.jnotebook.util;

import java.util.Comparator;

/**
 * Orders the objects of one layer for writing. Objects hold no layer position of their own: their
 * order in the page's list is their stacking order, back to front, so every pair compares equal
 * and the stable sort keeps that order.
 */
public class LayerPositionComparator implements Comparator
{
	/** Back to front, the order a page is painted and written in. */
	public static final int BACK_TO_FRONT = 1;

	/**
	 * Only BACK_TO_FRONT is asked for; it is the list order itself.
	 */
	public void setSortType(int sortType)
	{
	}

	public int compare(Object first, Object second)
	{
		return 0;
	}
}
