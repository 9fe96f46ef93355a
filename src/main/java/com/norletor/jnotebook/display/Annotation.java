/*
 * Holds one pen stroke as plain mutable fields; getBounds and getNumberOfPoints both read the
 * path, and clone copies the path while sharing the Paint.
 */
package com.norletor.jnotebook.display;

import java.awt.Paint;
import java.awt.geom.GeneralPath;
import java.awt.geom.Rectangle2D;

/**
 * A pen stroke: its path, paint, line width and opacity.
 */
public class Annotation implements Cloneable
{
	private GeneralPath m_path = new GeneralPath();
	/**
	 * Null until a paint is set.
	 */
	private Paint m_paint = null;
	private float m_lineWidth = 1.0f;
	private float m_opacity = 1.0f;

	public GeneralPath getPath()
	{
		return m_path;
	}

	public void setPath(GeneralPath path)
	{
		m_path = path;
	}

	public Paint getPaint()
	{
		return m_paint;
	}

	public void setPaint(Paint paint)
	{
		m_paint = paint;
	}

	public float getLineWidth()
	{
		return m_lineWidth;
	}

	public void setLineWidth(float lineWidth)
	{
		m_lineWidth = lineWidth;
	}

	public float getOpacity()
	{
		return m_opacity;
	}

	public void setOpacity(float opacity)
	{
		m_opacity = opacity;
	}

	/**
	 * The bounds of the path, without the stroke.
	 */
	public Rectangle2D.Float getBounds()
	{
		Rectangle2D r = m_path.getBounds2D();
		return new Rectangle2D.Float((float)r.getX(), (float)r.getY(), (float)r.getWidth(), (float)r.getHeight());
	}

	public int getNumberOfPoints()
	{
		int points = 0;
		// Counts path segments, not distinct points: moveTo followed by two lineTo calls gives 3,
		// and a closePath adds one more.
		for (java.awt.geom.PathIterator i = m_path.getPathIterator(null); !i.isDone(); i.next())
			points++;
		return points;
	}

	public Object clone()
	{
		Annotation copy = new Annotation();
		// The path is cloned so that editing the copy leaves this stroke unchanged; the Paint is
		// shared by reference.
		copy.setPath(m_path == null ? null : (GeneralPath)m_path.clone());
		copy.setPaint(m_paint);
		copy.setLineWidth(m_lineWidth);
		copy.setOpacity(m_opacity);
		return copy;
	}
}
