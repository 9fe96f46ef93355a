/*
 * Checks that DotProductCollinearPointFilter keeps only the points where a polyline changes
 * direction. It covers both the int and the float forms. A run begins with startPoint and is
 * closed by endPoint or end, and getPoints returns the latest run.
 */
package com.norletor.util.geom;

import static org.junit.Assert.*;

import java.awt.Point;
import java.awt.geom.Point2D;
import java.util.Arrays;

import org.junit.Test;

public class DotProductCollinearPointFilterTest {
    @Test
    public void intFormDropsCollinearPointsAndKeepsCorners() {
        DotProductCollinearPointFilter pf = new DotProductCollinearPointFilter();
        pf.startPoint(0, 0);
        pf.addPoint(1, 0);
        pf.addPoint(2, 0);
        pf.addPoint(3, 0);
        pf.addPoint(3, 2);
        // (1,0) and (2,0) lie on the segment from (0,0) to (3,0), and (3,2) lies on the segment
        // from (3,0) to (3,4). All three are dropped.
        pf.endPoint(3, 4);
        assertEquals(Arrays.asList(new Point(0, 0), new Point(3, 0), new Point(3, 4)), pf.getPoints());
    }

    @Test
    public void floatFormDropsCollinearPoints() {
        DotProductCollinearPointFilter pf = new DotProductCollinearPointFilter();
        pf.startPoint(0f, 0f);
        // (0.5,0.5) lies between (0,0) and (1,1) and is dropped; (1,1) is a corner and is kept.
        pf.addPoint(0.5f, 0.5f);
        pf.addPoint(1f, 1f);
        pf.endPoint(2f, 0f);
        assertEquals(Arrays.asList(new Point2D.Float(0f, 0f), new Point2D.Float(1f, 1f), new Point2D.Float(2f, 0f)),
                pf.getPoints());
    }

    @Test
    public void aLoneStartPointEndsAsItself() {
        DotProductCollinearPointFilter pf = new DotProductCollinearPointFilter();
        pf.startPoint(7, 7);
        pf.end();
        assertEquals(Arrays.asList(new Point(7, 7)), pf.getPoints());
        pf.startPoint(1f, 2f);
        pf.addPoint(3f, 4f);
        pf.end();
        // A new startPoint discards the earlier run, so only (5,6) remains.
        pf.startPoint(5f, 6f);
        pf.end();
        assertEquals(Arrays.asList(new Point2D.Float(5f, 6f)), pf.getPoints());
    }

    @Test(expected = IndexOutOfBoundsException.class)
    public void addingAfterClearNeedsANewStart() {
        DotProductCollinearPointFilter pf = new DotProductCollinearPointFilter();
        pf.startPoint(0, 0);
        pf.clear();
        // After clear, the list is empty, so adding a point without a new start throws.
        pf.addPoint(1, 1);
    }
}
