package com.norletor.util.geom;

import java.awt.Point;
import java.awt.geom.Point2D;

/**
 * An implementation of the <code>PointFilterBase</code>
 * that takes a list of <code>Points</code> and decimates out
 * collinear <code>Points</code>. That is, If <code>B</code> is
 * considered to be collinear  with points <code>A</code> and
 * <code>C</code>, then <code>B</code> will not
 * be added to the filtered list of <code>Points</code>.
 * If all <code>Points</code> are colinear, then all <code>Points</code>
 * will be excluded and only the first and last points added to the
 * filtered vector. In this case, the first and last <code>Points</code>
 * as defined as the those <code>Points</code> at which
 * <code>startPoint()</code> and <code>endPoint()</code> were called,
 * respectively.
 *
 * Usage:
 * <pre>
 *   DotProductCollinearPointFilter pf = new DotProductCollinearPointFilter();
 *   pf.startPoint(ax, ay);         // : A First point
 *   while (morePoints) {
 *     pf.addPoint(bx, by);         // : B Next point
 *   }
 *   pf.endPoint(cx, cy);           // : C Last point
 * </pre>
*/
public class DotProductCollinearPointFilter extends PointFilterBase {
/** Default threshold for cos(angle). */
    public static float DEFAULT_THRESHOLD = -0.99f;

/** Threshold for cos(angle). */
    private float m_fFilterThreshold;

/** X-Coordinate of point A. */
    private int m_iAx;
/** Y-Coordinate of point A. */
    private int m_iAy;
/** X-Coordinate of point B. */
    private int m_iBx;
/** Y-Coordinate of point B. */
    private int m_iBy;
/** X-Coordinate of point A. */
    private float m_fAx;
/** Y-Coordinate of point A. */
    private float m_fAy;
/** X-Coordinate of point B. */
    private float m_fBx;
/** Y-Coordinate of point B. */
    private float m_fBy;
/** X-Component of vector BA. */
    private int m_iBAx;
/** Y-Component of vector BA. */
    private int m_iBAy;
/** X-Component of vector BA. */
    private float m_fBAx;
/** Y-Component of vector BA. */
    private float m_fBAy;
/** Length of vector BA. */
    private float m_fLengthBA;
/** Number of integer Points added. */
    private long m_ulNumIPoints = 0;
/** Number of float Points added. */
    private long m_ulNumFPoints = 0;

/**
 * Start a Point with the default threshold. This should be called before
 * <code>addPoint()</code>.
 *
 * @param   iX      X-Coordinate of the first point.
 * @param   iY      Y-Coordinate of the first point.
*/
    public void startPoint(int iX, int iY) {
        startPoint(iX, iY, DEFAULT_THRESHOLD);
    }

/**
 * Start a Point. This should be called before <code>addPoint()</code>.
 *
 * @param   iX      X-Coordinate of the first point.
 * @param   iY      Y-Coordinate of the first point.
 * @param   threshold  Threshold for cos(angle).
*/
    public void startPoint(int iX, int iY, float threshold) {
        // Resets the list and both counters, so end() finishes this integer line.
        m_iAx = iX;
        m_iAy = iY;
        m_fFilterThreshold = threshold;
        m_ptList.clear();

        //Add first point
        m_ptList.add(new Point(m_iAx, m_iAy));
        m_ulNumIPoints = 1;
        m_ulNumFPoints = 0;
    }

/**
 * Add a Point to the list.<p>
 * If the Point is collinear with the previously added Point and
 * the Point added before that previously added Point, then it won't be
 * added to the Vector.
 * To end a line, call <code>endPoint()</code> after the last Point
 * is added.
 *
 * @param   iX      X-Coordinate of the point.
 * @param   iY      Y-Coordinate of the point.
*/
    public void addPoint(int iX, int iY) {
        // A counter of 1 means only A is known. This point becomes B and fixes vector BA.
        if (m_ulNumIPoints == 1)    {
            // first point added.
            // Set points
            m_iBx = iX;
            m_iBy = iY;
            // Set vector BA
            m_iBAx = m_iAx - m_iBx;
            m_iBAy = m_iAy - m_iBy;
            // The squared sum is computed in int before widening. Example: A(0,0) and B(3,4) give
            // BA=(-3,-4) and length 5.
            m_fLengthBA = (float)Math.sqrt((double)(m_iBAx * m_iBAx + m_iBAy * m_iBAy) );
            m_ulNumIPoints++;
        } else if (m_ulNumIPoints > 1)   {
            int iCx = iX;
            int iCy = iY;
            // vector BC
            int iBCx = iCx - m_iBx;
            int iBCy = iCy - m_iBy;
            float fLengthBC = (float)Math.sqrt((double)(iBCx*iBCx + iBCy*iBCy));
            // This is the cosine of the angle ABC. A straight line gives -1, and with the -0.99
            // default B is dropped when the angle is within about 8 degrees of straight. Example:
            // A(0,0), B(1,0), C(2,0) gives -1, so B is dropped.
            float cos_angle =  (m_iBAx * iBCx + m_iBAy * iBCy) / (m_fLengthBA * fLengthBC);
            // If C equals B, or BA has zero length, the division yields NaN. NaN <= threshold is
            // false, so B is kept.
            if (!(cos_angle <= m_fFilterThreshold) && (cos_angle != Float.NaN))  {
                // Valid point, add to filtered list
                m_ptList.add(new Point(m_iBx, m_iBy));
                // Once B is kept it becomes the new A, and C becomes B. The new BA is BC reversed,
                // so its length is reused rather than recomputed.
                m_iAx = m_iBx;
                m_iAy = m_iBy;
                m_iBx = iCx;
                m_iBy = iCy;
                m_iBAx = -iBCx;
                m_iBAy = -iBCy;
                m_fLengthBA = fLengthBC;
            } else  {
                // Collinear point, update
                m_iBx = iCx;
                m_iBy = iCy;
            }
            m_ulNumIPoints++;
        } else {
            // Reached after end() or clear(), which zero the counter; startPoint must be called
            // first.
            throw new IndexOutOfBoundsException("Call startPoint() before addPoint().");
        }
    }

    public void startPoint(float iX, float iY) {
        startPoint(iX, iY, DEFAULT_THRESHOLD);
    }

/**
 * Start a Point. This should be called before <code>addPoint()</code>.
 *
 * @param   iX      X-Coordinate of the first point.
 * @param   iY      Y-Coordinate of the first point.
 * @param   threshold  Threshold for cos(angle).
*/
    public void startPoint(float iX, float iY, float threshold) {
        // Float mode stores Point2D.Float entries and uses its own counter. The integer counter is
        // zeroed, so end() finishes this float line.
        m_fAx = iX;
        m_fAy = iY;
        m_fFilterThreshold = threshold;
        m_ptList.clear();

        //Add first point
        m_ptList.add(new Point2D.Float(m_fAx, m_fAy));
        m_ulNumFPoints = 1;
        m_ulNumIPoints = 0;
    }

    public void addPoint(float iX, float iY) {
        if (m_ulNumFPoints == 1)    {
            // first point added.
            // Set points
            m_fBx = iX;
            m_fBy = iY;
            // Set vector BA
            m_fBAx = m_fAx - m_fBx;
            m_fBAy = m_fAy - m_fBy;
            m_fLengthBA = (float)Math.sqrt((double)(m_fBAx * m_fBAx + m_fBAy * m_fBAy) );
            m_ulNumFPoints++;
        } else if (m_ulNumFPoints > 1)   {
            float iCx = iX;
            float iCy = iY;
            // vector BC
            float iBCx = iCx - m_fBx;
            float iBCy = iCy - m_fBy;
            float fLengthBC = (float)Math.sqrt((double)(iBCx*iBCx + iBCy*iBCy));
            // The float counterpart of the integer test. The same -1 meaning for a straight line
            // and the same NaN behaviour apply.
            float cos_angle =  (m_fBAx * iBCx + m_fBAy * iBCy) / (m_fLengthBA * fLengthBC);
            if (!(cos_angle <= m_fFilterThreshold) && (cos_angle != Float.NaN))  {
                // Valid point, add to filtered list
                m_ptList.add(new Point2D.Float(m_fBx, m_fBy));
                m_fAx = m_fBx;
                m_fAy = m_fBy;
                m_fBx = iCx;
                m_fBy = iCy;
                m_fBAx = -iBCx;
                m_fBAy = -iBCy;
                m_fLengthBA = fLengthBC;
            } else  {
                // Collinear point, update
                m_fBx = iCx;
                m_fBy = iCy;
            }
            m_ulNumFPoints++;
        } else {
            throw new IndexOutOfBoundsException("Call startPoint() before addPoint().");
        }
    }


/**
 * Add the last Point of a line and finish it.
 *
 * @param   iX      X-Coordinate of the last point.
 * @param   iY      Y-Coordinate of the last point.
*/
    public void endPoint(int iX, int iY) {
        // The last point goes through addPoint so the final middle point is still tested. end()
        // then appends the last point itself. Example: startPoint(A) then endPoint(C) gives [A,
        // C].
        if (m_ulNumIPoints > 0) {
            addPoint(iX, iY);
            // Add last Point
            end();
        } else {
            throw new IndexOutOfBoundsException("Call startPoint() before endPoint().");
        }
    }


    public void endPoint(float iX,  float iY) {

        if (m_ulNumFPoints > 0) {
            addPoint(iX,iY);
            end();
        }
        else {
            throw new IndexOutOfBoundsException("Call startPoint() before endPoint().");
        }
    }


    /**
     * B of the line being built is appended; B exists only once a second point was given.
     * Zeroing both counters means any addPoint after this throws until startPoint is
     * called again.
     */
    public void end() {
        if (m_ulNumIPoints >0) {
            // Add last Point
            if (m_ulNumIPoints > 1) m_ptList.add(new Point(m_iBx, m_iBy));
        }
        else if (m_ulNumFPoints > 0) {
            if (m_ulNumFPoints > 1) m_ptList.add(new Point2D.Float(m_fBx, m_fBy));
        }
        else {
            throw new IndexOutOfBoundsException("Call startPoint() before end().");
        }
        m_ulNumIPoints = 0;
        m_ulNumFPoints = 0;
    }


    /**
     * Both counters are zeroed, so startPoint is required before adding points again.
     */
    public void clear()  {
        super.clear();
        m_ulNumIPoints = 0;
        m_ulNumFPoints = 0;
    }
}
