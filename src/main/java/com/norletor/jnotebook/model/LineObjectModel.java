package com.norletor.jnotebook.model;

import com.norletor.jnotebook.NotebookDefaults;
import com.norletor.util.ColorUtil;
import com.norletor.util.XML.XMLNode;
import com.norletor.util.bitmanipulation.UnsignedWORD;
import com.norletor.util.file.legacynbk.CustomFileInputStream;

import java.awt.Color;
import java.awt.Paint;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.io.Writer;

/**
 * Models a straight line on a page.
 */
public class LineObjectModel extends ShapeObjectModel {
	
/**
 * Property name for the start point property of the line.
 */
public static final String PROPERTY_START_POINT = "start point";

/**
 * Property name for the end point property of the line.
 */
public static final String PROPERTY_END_POINT = "end point";

// Data members
private Point2D               m_startPt = null;
private Point2D               m_endPt = null;

// Constructors
/**
 * Construct a blank LineObjectModel by calling the super constructor with the same name.
 */
public LineObjectModel() {		// This is the default constructor
	super();
}

/**
 * Setting each point fires a change event, because there is no earlier point to compare with.
 */
public LineObjectModel(float x1, float y1, float x2, float y2) {
	super();
	setStartPoint(x1,y1);
	setEndPoint(x2,y2);
}

public LineObjectModel(Point2D pt1, Point2D pt2) {
	super();
	setStartPoint(pt1);
	setEndPoint(pt2);
}

public Object clone() {
	LineObjectModel om = new LineObjectModel();
	copyPropertiesInto(om);
	return om;
}

public void copyPropertiesInto(NotebookObjectModel om) {
	super.copyPropertiesInto(om);
	if (om instanceof LineObjectModel) {
		LineObjectModel lineOM = (LineObjectModel) om;
		// The points are cloned so the copy never shares a mutable point with this model. A null
		// point here leaves the target's point as it was.
		if (getStartPoint() != null) 
			lineOM.setStartPoint((Point2D) getStartPoint().clone());
		if (getEndPoint() != null) 
			lineOM.setEndPoint((Point2D) getEndPoint().clone());
	}
}


/**
 * Sets the start point of the line.
 * 
 * @param x The x component of the start point of the line.
 * @param y The y component of the start point of the line.
 * 
 */
public void setStartPoint(float x, float y) {
	// A fresh point is always stored, so callers never share it. The event fires on the first set
	// or whenever the value changes.
	Point2D old = m_startPt;
	m_startPt = new Point2D.Float(x, y);
	if (old!= null) {
		if (!old.equals(m_startPt)) 
			firePropertyChange(PROPERTY_START_POINT, old, m_startPt);
	}
	else {
		firePropertyChange(PROPERTY_START_POINT, old, m_startPt);
	}

}

/**
 * Sets the start point of the line.
 * 
 * @param startPt A Java2D point that contains the new start point of the line.
 */
public void setStartPoint(Point2D startPt) {
	// The reference is stored as given, not copied. A change is fired only when the value differs,
	// so null to null fires nothing while a point to null does fire.
	Point2D old = m_startPt;
	m_startPt = startPt;
	if (old!= null) {
		if (!old.equals(startPt)) 
			firePropertyChange(PROPERTY_START_POINT, old, startPt);
	}
	else {
		if (startPt != null) 
			firePropertyChange(PROPERTY_START_POINT, old, startPt);
	}
}

/**
 * Returns the start point of the line.
 * 
 * @return A Java2D point that contains the start point of the line.
 */
public Point2D getStartPoint() {
	return m_startPt;
}

/**
 * Sets the end point of the line.
 * 
 * @param x The x component of the end point of the line.
 * @param y The y component of the end point of the line.
 * 
 */
public void setEndPoint(float x, float y) {
	Point2D old = m_endPt;
	m_endPt = new Point2D.Float(x, y);
	if (old!= null) {
		if (!old.equals(m_endPt)) 
			firePropertyChange(PROPERTY_END_POINT, old, m_endPt);
	}
	else {
		firePropertyChange(PROPERTY_END_POINT, old, m_endPt);
	}
}

/**
 * Sets the end point of the line.
 * 
 * @param endPt A Java2D point that contains the new end point of the line.
 */
public void setEndPoint(Point2D endPt) {
	Point2D old = m_endPt;
	m_endPt = endPt;
	if (old!= null) {
		if (!old.equals(endPt)) 
			firePropertyChange(PROPERTY_END_POINT, old, endPt);
	}
	else {
		if (endPt != null) 
			firePropertyChange(PROPERTY_END_POINT, old, endPt);
	}
}

/**
 * Returns the end point of the line.
 * 
 * @return A Java2D point that contains the end point of the line.
 */
public Point2D getEndPoint() {
	return m_endPt;
}

public Object getPropertyValue(String property) {
  	// A null property name returns null without asking the superclass.
  	if (property != null) {
  		if (property.equals(PROPERTY_START_POINT)) {
  			return getStartPoint();
  		}
  		else if (property.equals(PROPERTY_END_POINT)) {
   			return getEndPoint();
  			}
  		else {
  			return super.getPropertyValue(property);
  		}
  	}
  	return null;
  }

/**
 * Changes the value of the named property.
 * <p>
 * The superclass is given the change first; this method then handles
 * the start point and end point properties.
 * <p>
 * 
 */
public void changePropertyValue(String property, Object value) {
	// Point properties arrive after the superclass has had its turn. A value of the wrong type is
	// reported and ignored, leaving the point unchanged.
	super.changePropertyValue(property, value);	// do super's behavior 

	if (property != null) {
		if (property.equals(PROPERTY_START_POINT)) {
			if (value instanceof Point2D)
				setStartPoint((Point2D) value);
			else if (value == null)
				setStartPoint((Point2D) null);
			else {
				System.err.print("Expected Point2D for PROPERTY_START_POINT instead of " + value + "\n  ");
				Thread.dumpStack();
			}
			
		}
		else if (property.equals(PROPERTY_END_POINT)) {
			if (value instanceof Point2D)
				setEndPoint((Point2D) value);
			else if (value == null)
				setEndPoint((Point2D) null);
			else {
				System.err.print("Expected Point2D for PROPERTY_END_POINT instead of " + value + "\n  ");
				Thread.dumpStack();
			}
		
		}
	}
}  // end changePropertyValue

/**
 * Generates an XML representation of the LineObjectModel, performing the transformations
 * specified by the model, and writes it to <code>outStream</code>.
 *
 * @param outStream   The output stream to which to write the XML data.
 * @exception IOException
 *
 */
public void toXMLString(Writer outStream) throws IOException {
	toXMLString(true, outStream);
}


/**
 * Generates an XML representation of the LineObjectModel and writes it to the writer.
 *
 * @param outStream   The output stream to which to write the XML data.
 * @param bDoTransform true to perform transformation(s) specified by the model, otherwise false
 * @exception IOException
 *
 */
public void toXMLString(boolean bDoTransform, Writer outStream) throws IOException {
	// The start and end points must both be set before writing; the bounding box below
	// dereferences both of them.
	outStream.write("<line");

	Paint curPaint = getPaint();
	String strokeColor = null;
	float rawLineWidth = getLineWidth();
	int lineWidth = Math.round(rawLineWidth);
	Point2D startPt = getStartPoint();
	Point2D endPt = getEndPoint();
	Rectangle2D.Float r = getBounds();

	// write the comment for this line
	if (getComment() != null)
		outStream.write(" comment=\"" + escapeXMLAttribute(getComment()) + "\"");

	// A rotated parent group takes precedence, and the line's own rotation is then not written.
	// With bDoTransform false, no transform attribute is written at all.
	if (bDoTransform) {
		// write a rotation transform if necessary
		// if this line is part of a group, then rotate relative to the group
		if (getParent() != null &&
		    getParent().getRotation() != 0 &&
		    getParent().getRotationPoint() != null) {
			// Rotation is held in radians and written in degrees, rounded. For example, PI/2 is
			// written as 90.
			float rotation = getParent().getRotation();
			float halfWidth = r.width / 2f;
			float halfHeight = r.height / 2f;
			Point2D.Float rotPoint = getParent().getRotationPoint();
			Point2D.Float center = new Point2D.Float(r.x + halfWidth, r.y + halfHeight);
			
			// rotate the center point relative to current rotationPoint
			AffineTransform transform = new AffineTransform();
			// Translate, rotate, translate back rotates about rotPoint rather than the origin.
			// Only the bounds centre is moved; the line keeps its own shape.
			transform.translate(rotPoint.getX(), rotPoint.getY());
			transform.rotate(rotation);
			transform.translate(-rotPoint.getX(), -rotPoint.getY());

			transform.transform(center, center);
			// The bounds corner is moved to sit around the rotated centre, truncated to whole
			// units. Later uses of r, including the link icon, see this moved position.
			r.x = (int) (center.getX() - halfWidth);
			r.y = (int) (center.getY() - halfHeight);

			// then rotate by the total amount around the rotationPoint supplied with the image
			outStream.write(" transform=\"rotate(" +
				Math.round(rotation * 360f / (2f * (float) Math.PI)) + "," +
				Math.round(center.x) + "," +
				Math.round(center.y) + ")\"");
		}
		else if (getRotation() != 0 && getRotationPoint() != null) {
			float rotation = getRotation() * 360f / (2f * (float) Math.PI);
			outStream.write(" transform=\"rotate(" + Math.round(rotation) + "," +
				Math.round(getRotationPoint().x) + "," +
				Math.round(getRotationPoint().y) + ")\"");
		}
	}

	// Only a plain Color produces a stroke colour. Any other Paint writes a white stroke of width
	// 0.
	if (curPaint instanceof Color) 
		strokeColor = ColorUtil.colorToWeb((Color) curPaint);

	// find the height and width of the scaled line
	Rectangle2D.Float b = new Rectangle2D.Float((float) startPt.getX(), (float) startPt.getY(), 0, 0);
	b.add(endPt);
	float x = b.x;
	float y = b.y;

	// adjust this line's nominal bounds for the width of the line
	b.x -= rawLineWidth/2f;
	b.y -= rawLineWidth/2f;
	b.width += rawLineWidth;
	b.height += rawLineWidth;

	// dx/dy shift the line from its point box onto the stored bounds r. sx/sy stretch it to r's
	// size, so the written coordinates follow the bounds rather than the raw points.
	float dx = r.x - b.x;
	float dy = r.y - b.y;
	float sx;
	// A zero-size box would divide by zero, so the scale falls back to 1. This only happens when
	// the line width is 0 and both points share that coordinate.
	if (b.width != 0)
		sx = r.width / b.width;
	else
		sx = 1f;
	float sy;
	if (b.height != 0)
		sy = r.height / b.height;
	else
		sy = 1f;

	// Each point is scaled about the box corner (x, y), then shifted. For points (10,10)-(30,10),
	// width 0 and r = (10,10,40,0): sx is 2 and sy is 1, so x1 = 10 and x2 = 10 + 20*2 = 50.
	float x1 = x + (((float) startPt.getX() - x) * sx) + dx;
	float y1 = y + (((float) startPt.getY() - y) * sy) + dy;
	float x2 = x + (((float) endPt.getX() - x) * sx) + dx;
	float y2 = y + (((float) endPt.getY() - y) * sy) + dy;

	// write the line (using round caps)
	outStream.write(" x1=\"" + x1 + "\"" +
		" y1=\"" + y1 + "\"" +
		" x2=\"" + x2 + "\"" +
		" y2=\"" + y2 + "\""
		);
	if (strokeColor != null) {
		outStream.write(" stroke-width=\"" + lineWidth + "\"");
		outStream.write(" stroke=\"#" + strokeColor + "\"");
	}
	else {
		outStream.write(" stroke-width=\"" + 0 + "\"");
		outStream.write(" stroke=\"#ffffff\"");
	}
	outStream.write(" stroke-linecap=\"round\"");

	// write the opacity if necessary
	if (getOpacity() != 1f)
		outStream.write(" opacity=\"" + getOpacity() + "\"");
	
	outStream.write("/>\n");

	// Deal with making this line a link
	if (isLink()) {
		// write start tag of link
		outStream.write("<a xlink:href=\"" + escapeXMLAttribute(String.valueOf(getLink())) + "\">\n");

		// write image of link anchor
		if (r != null) {
			// The 16x16 link icon sits at the lower-left corner of the bounds.
			outStream.write("<image x=\"" + r.x +
				"\" y=\"" + ((r.y + r.height) - 16f) +
				"\" width=\"16\" " +
				"height=\"16\" xlink:href=\"data:;base64," +
				"iVBORw0KGgoAAAANSUhEUgAAABAAAAAQCAMAAAAoLQ9TAAADAFBMVEUAAACAAIAAAIAAgIAAgACAgACAAADAwMDA3MCmyvCAgID/AP8AAP8A//8A/wD//wD/AAD/////+/CgoKT/8NT/4rH/1I7/xmv/uEj/qiX/qgDckgC5egCWYgBzSgBQMgD/49T/x7H/q47/j2v/c0j/VyX/VQDcSQC5PQCWMQBzJQBQGQD/1NT/sbH/jo7/a2v/SEj/JSX/AADcAAC5AACWAABzAABQAAD/1OP/scf/jqv/a4//SHP/JVf/AFXcAEm5AD2WADFzACVQABn/1PD/seL/jtT/a8b/SLj/Jar/AKrcAJK5AHqWAGJzAEpQADL/1P//sf//jv//a///SP//Jf//AP/cANy5ALmWAJZzAHNQAFDw1P/isf/Ujv/Ga/+4SP+qJf+qAP+SANx6ALliAJZKAHMyAFDj1P/Hsf+rjv+Pa/9zSP9XJf9VAP9JANw9ALkxAJYlAHMZAFDU1P+xsf+Ojv9ra/9ISP8lJf8AAP8AANwAALkAAJYAAHMAAFDU4/+xx/+Oq/9rj/9Ic/8lV/8AVf8ASdwAPbkAMZYAJXMAGVDU8P+x4v+O1P9rxv9IuP8lqv8Aqv8AktwAerkAYpYASnMAMlDU//+x//+O//9r//9I//8l//8A//8A3NwAubkAlpYAc3MAUFDU//Cx/+KO/9Rr/8ZI/7gl/6oA/6oA3JIAuXoAlmIAc0oAUDLU/+Ox/8eO/6tr/49I/3Ml/1cA/1UA3EkAuT0AljEAcyUAUBnU/9Sx/7GO/45r/2tI/0gl/yUA/wAA3AAAuQAAlgAAcwAAUADj/9TH/7Gr/46P/2tz/0hX/yVV/wBJ3AA9uQAxlgAlcwAZUADw/9Ti/7HU/47G/2u4/0iq/yWq/wCS3AB6uQBilgBKcwAyUAD//9T//7H//47//2v//0j//yX//wDc3AC5uQCWlgBzcwBQUADy8vLm5uba2trOzs7CwsK2traqqqqenp6SkpKGhoZ6enpubm5iYmJWVlZKSko+Pj4yMjImJiYaGhoODg5bPHH3AAAASUlEQVR42n2NOw4AIAhDq9HNpfc/JAdw8U9Eo12gLy24BKuAaHz2uBJdMgYBr9vUqvAEV0IOUD25AelHqECmIT5v3yDYQgPZJgoFzAeVpPhJrAAAAABJRU5ErkJggg==" +
				"\"/>\n");
		}
		else {
			outStream.write("<image x=\"0\" y=\"0\" " +
				"width=\"16\" " +
				"height=\"16\" xlink:href=\"data:;base64,iVBORw0KGgoAAAANSUhEUgAAABAAAAAQCAMAAAAoLQ9TAAADAFBMVEUAAACAAIAAAIAAgIAAgACAgACAAADAwMDA3MCmyvCAgID/AP8AAP8A//8A/wD//wD/AAD/////+/CgoKT/8NT/4rH/1I7/xmv/uEj/qiX/qgDckgC5egCWYgBzSgBQMgD/49T/x7H/q47/j2v/c0j/VyX/VQDcSQC5PQCWMQBzJQBQGQD/1NT/sbH/jo7/a2v/SEj/JSX/AADcAAC5AACWAABzAABQAAD/1OP/scf/jqv/a4//SHP/JVf/AFXcAEm5AD2WADFzACVQABn/1PD/seL/jtT/a8b/SLj/Jar/AKrcAJK5AHqWAGJzAEpQADL/1P//sf//jv//a///SP//Jf//AP/cANy5ALmWAJZzAHNQAFDw1P/isf/Ujv/Ga/+4SP+qJf+qAP+SANx6ALliAJZKAHMyAFDj1P/Hsf+rjv+Pa/9zSP9XJf9VAP9JANw9ALkxAJYlAHMZAFDU1P+xsf+Ojv9ra/9ISP8lJf8AAP8AANwAALkAAJYAAHMAAFDU4/+xx/+Oq/9rj/9Ic/8lV/8AVf8ASdwAPbkAMZYAJXMAGVDU8P+x4v+O1P9rxv9IuP8lqv8Aqv8AktwAerkAYpYASnMAMlDU//+x//+O//9r//9I//8l//8A//8A3NwAubkAlpYAc3MAUFDU//Cx/+KO/9Rr/8ZI/7gl/6oA/6oA3JIAuXoAlmIAc0oAUDLU/+Ox/8eO/6tr/49I/3Ml/1cA/1UA3EkAuT0AljEAcyUAUBnU/9Sx/7GO/45r/2tI/0gl/yUA/wAA3AAAuQAAlgAAcwAAUADj/9TH/7Gr/46P/2tz/0hX/yVV/wBJ3AA9uQAxlgAlcwAZUADw/9Ti/7HU/47G/2u4/0iq/yWq/wCS3AB6uQBilgBKcwAyUAD//9T//7H//47//2v//0j//yX//wDc3AC5uQCWlgBzcwBQUADy8vLm5uba2trOzs7CwsK2traqqqqenp6SkpKGhoZ6enpubm5iYmJWVlZKSko+Pj4yMjImJiYaGhoODg5bPHH3AAAASUlEQVR42n2NOw4AIAhDq9HNpfc/JAdw8U9Eo12gLy24BKuAaHz2uBJdMgYBr9vUqvAEV0IOUD25AelHqECmIT5v3yDYQgPZJgoFzAeVpPhJrAAAAABJRU5ErkJggg==\"/>\n");
		}
		// write end tag of link
		outStream.write("</a>\n");

	}
}

public String toXMLString() {
	return toXMLString(true);
}


/**
 * Generates an XML representation of the LineObjectModel as described by toXMLString(Writer).
 *
 * @return An XML string of the LineObjectModel. If an error occurs while writing the XML,
 *         this method will return the empty string.
 *
 */
public String toXMLString(boolean bDoTransforms) {
	// Any error while writing drops the partial output and returns the empty string instead of
	// throwing.
	java.io.StringWriter out = new java.io.StringWriter();
	try {
		toXMLString(bDoTransforms, out);
		return out.toString();
	}
	catch (Exception exc) {
		System.err.print("Error writing " + this.toString() + " to XML. " + exc.toString() + "\n  ");
		exc.printStackTrace(System.err);
	}
	return "";
}

/**
 * Replaces the characters that are special within an XML attribute value
 * with their entity references.
 */
private static String escapeXMLAttribute(String value) {
	// The value must be non-null. All five XML-special characters are replaced, so the result is
	// safe inside either quote style.
	StringBuffer buf = new StringBuffer(value.length());
	for (int i = 0; i < value.length(); i++) {
		char c = value.charAt(i);
		switch (c) {
			case '&': buf.append("&amp;"); break;
			case '<': buf.append("&lt;"); break;
			case '>': buf.append("&gt;"); break;
			case '"': buf.append("&quot;"); break;
			case '\'': buf.append("&apos;"); break;
			default: buf.append(c);
		}
	}
	return buf.toString();
}

/**
 * Returns the smallest Rectangle2D.Float whose edges are all greater than or equal to
 * half of the specified line width from the points (x1,y1) and (x2,y2).
 */
private Rectangle2D.Float calcRect(float x1,
							   float y1,
							   float x2,
							   float y2,
							   float lineWidth)
{
	float xMin, xMax, yMin, yMax;
	if (x1 <= x2) {
		xMin = x1;
		xMax = x2;
	}
	else {
		xMin = x2;
		xMax = x1;
	}
	if (y1 <= y2) {
		yMin = y1;
		yMax = y2;
	}
	else {
		yMin = y2;
		yMax = y1;
	}
	// Half the width is added on every side. For (0,0)-(10,4) with width 2, the result is
	// (-1,-1,12,6).
	float dt = lineWidth / 2f;
	return new Rectangle2D.Float(xMin - dt,
							yMin - dt,
							xMax - xMin + lineWidth,
							yMax - yMin + lineWidth);
}

/**
 * Initializes this LineObjectModel from information within the supplied XML node.
 * 
 * @param shapeNode The XML node containing the line information.
 * @param widthRatio This value is the ratio of desired width to current width.
 * @param heightRatio This value is the ratio of desired height to current height.
 * @param bFlip If true, flip the vertices around the vertical axis
 * 
 * @return true if the required XML attributes in the shapeNode were found; otherwise, false
 */
public boolean initFromXML(XMLNode shapeNode,
						   float widthRatio,
						   float heightRatio,
						   boolean bFlip)
{
	// With no stroke-width attribute, the width falls back to 3 before scaling. No fill paint is
	// given.
	return  initFromXML(shapeNode, NotebookDefaults.DEFAULT_COLOR, 3, null, widthRatio, heightRatio, bFlip);
}

/**
 * Initializes this LineObjectModel from information within the supplied XML node.
 * 
 * @param shapeNode The XML node containing the line information.
 * @param newPaint An alternate paint to use if the supplied XML node fails to specify the
 * paint.
 * @param newLineWidth An alternate line width to use if the supplied XML node fails to specify
 * the line width.  The line width should be specified in page coordinates.
 * @param fillPaint The paint for the fill of the line.
 * @param widthRatio This value is the ratio of desired width to current width.
 * @param heightRatio This value is the ratio of desired height to current height.
 * @param bFlip If true, flip the vertices around the vertical axis
 * 
 * @return true if the required XML attributes in the shapeNode were found; otherwise, false
 */
public boolean initFromXML(XMLNode shapeNode,
						   Paint newPaint,
						   float newLineWidth,
						   Paint fillPaint,
						   float widthRatio, 
						   float heightRatio,
						   boolean bFlip)
{
	// bOk starts from the superclass result and is only ever lowered below, never raised back to
	// true.
	boolean bOk = super.initFromXML(shapeNode, widthRatio, heightRatio, bFlip);

	// if we're flipping around the vertical axis,
	// negate all x coords
	float xDelta = 1f;
	if (bFlip) xDelta = -1f;

	// create some local variables
	String strokeColor;
	Paint paint = null;
	float rawLineWidth;		// the raw value of the line width
	float lineWidth;		// the line width as it should appear on the screen
	float x1 = 0f;			// the raw x coord of point 1
	float x2 = 0f;			// the raw x coord of point 2
	float y1 = 0f;			// the raw y coord of point 1
	float y2 = 0f;			// the raw y coord of point 2
	String valueStr;

	// get the line color
	strokeColor = shapeNode.getAttribute("stroke");
	if(strokeColor != null){
		paint = ColorUtil.getColor(strokeColor);
		setPaint(paint);
	}
	else {
		setPaint(newPaint);
	}

	// get the line width
	valueStr = shapeNode.getAttribute("stroke-width");
	if (valueStr != null) {
		// Only a "px" suffix is removed. Any other unit fails to parse and falls back to
		// newLineWidth.
		if (valueStr.endsWith("px"))
			valueStr = valueStr.substring(0, valueStr.length() - 2);
		try {
			rawLineWidth = (new Float(valueStr)).floatValue();
			lineWidth = rawLineWidth * widthRatio;
		}
		catch (Exception exc) {
			// use the newLineWidth if we can't read it from the XML
			rawLineWidth = newLineWidth;
			lineWidth = rawLineWidth * widthRatio;
			// An unreadable width marks the result as failed, but a missing width does not.
			bOk = false;
		}
	}
	else {
		// use the newLineWidth if we can't read it from the XML
		rawLineWidth = newLineWidth;
		lineWidth = rawLineWidth * widthRatio;
	}
	// A positive width below 1 after scaling is raised to 1; for example, 3 * 0.25 = 0.75 becomes
	// 1. Zero and negative widths pass through unchanged.
	if (lineWidth > 0)
		lineWidth = Math.max(lineWidth, 1f);
	setLineWidth(lineWidth);

	// get x1
	valueStr = shapeNode.getAttribute("x1");
	// A missing or unreadable coordinate stays 0 and marks the result as failed. The remaining
	// values are still read and applied.
	if (valueStr != null) {
		if (valueStr.endsWith("px"))
			valueStr = valueStr.substring(0, valueStr.length() - 2);
		try {
			// x is scaled and then negated when flipping, so flipped lines mirror about x = 0.
			x1 = (new Float(valueStr)).floatValue() * widthRatio * xDelta;	// also flip if necessary
		}
		catch (Exception exc) {
			bOk = false;
		}
	}
	else bOk = false;

	// get y1
	valueStr = shapeNode.getAttribute("y1");
	if (valueStr != null) {
		if (valueStr.endsWith("px"))
			valueStr = valueStr.substring(0, valueStr.length() - 2);
		try {
			y1 = (new Float(valueStr)).floatValue() * heightRatio;
		}
		catch (Exception exc) {
			bOk = false;
		}
	}
	else bOk = false;

	// get x2
	valueStr = shapeNode.getAttribute("x2");
	if (valueStr != null) {
		if (valueStr.endsWith("px"))
			valueStr = valueStr.substring(0, valueStr.length() - 2);
		try {
			x2 = (new Float(valueStr)).floatValue() * widthRatio * xDelta;	// also flip if necessary
		}
		catch (Exception exc) {
			bOk = false;
		}
	}
	else bOk = false;

	// get y2
	valueStr = shapeNode.getAttribute("y2");
	if (valueStr != null) {
		if (valueStr.endsWith("px"))
			valueStr = valueStr.substring(0, valueStr.length() - 2);
		try {
			y2 = (new Float(valueStr)).floatValue() * heightRatio;
		}
		catch (Exception exc) {
			bOk = false;
		}
	}
	else bOk = false;

	// The initial translation is added after scaling and flipping, so it is never scaled or
	// mirrored.
	if (m_initialTranslation != null) {
		x1 += (float) m_initialTranslation.getX();
		x2 += (float) m_initialTranslation.getX();
		y1 += (float) m_initialTranslation.getY();
		y2 += (float) m_initialTranslation.getY();
	}

	// determine the bounds of this LineObjectModel
	Rectangle2D.Float r = calcRect(x1, y1, x2, y2, lineWidth);

	// set the position of this line's start and end points
	setStartPoint(x1, y1);
	setEndPoint(x2, y2);

	// Set the bounds after setting the start and end points.
	setBounds(r);

	return bOk;
}

/**
 * The fields are read in a fixed order: common properties, colour, width, then x1, y1, x2, y2.
 * This order must match the file layout. Read failures propagate as IOException; otherwise the
 * result is always true.
 */
public boolean initFromNBK(CustomFileInputStream inStream) throws IOException {
	// Read the native non-tablet Notebook version of a line.

	// Create some local objects to hold data read from the Notebook file.
	Color curColor = NotebookDefaults.DEFAULT_COLOR;

	// Read the common object properties
	commonInitFromNBK(inStream);

	// Read the line color
	curColor = inStream.getColor();

	// Read the line width
	UnsignedWORD pixelSize = new UnsignedWORD();
	inStream.readWORD(pixelSize);
	// The width is taken unscaled and is not raised to a minimum of 1, unlike initFromXML.
	float lineWidth = pixelSize.getValue();

	float x;
	float y;
	float x1 = 0;
	float y1 = 0;
	float x2 = 0;
	float y2 = 0;
	
	// Read the x and y coordinates of the line
	UnsignedWORD nativePt = new UnsignedWORD();
	inStream.readWORD(nativePt);
	// Coordinates are unsigned 16-bit values, so they range from 0 to 65535 and are used without
	// scaling or flipping.
	x = (float) nativePt.getValue();
	x1 = x;
	
	inStream.readWORD(nativePt);
	y = (float) nativePt.getValue();
	y1 = y;
	
	inStream.readWORD(nativePt);
	x = (float) nativePt.getValue();
	x2 = x;
	
	inStream.readWORD(nativePt);
	y = (float) nativePt.getValue();
	y2 = y;
	
	// determine the bounds of this Line
	Rectangle2D.Float r = calcRect(x1, y1, x2, y2, lineWidth);

	// set this object's properties
	setStartPoint(x1, y1);
	setEndPoint(x2, y2);
	setPaint(curColor);
	setLineWidth(lineWidth);
	setBounds(r);
	return true;
}


public String toString() {
	return "LineObjectModel@" + this.hashCode();
}
}
