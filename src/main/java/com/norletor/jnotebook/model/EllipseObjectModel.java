package com.norletor.jnotebook.model;

import com.norletor.jnotebook.NotebookDefaults;
import com.norletor.util.ColorUtil;
import com.norletor.util.XML.XMLNode;
import com.norletor.util.bitmanipulation.UnsignedBYTE;
import com.norletor.util.file.legacynbk.CustomFileInputStream;

import java.awt.Color;
import java.awt.Paint;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;

public class EllipseObjectModel extends ShapeObjectModel
{
	
	/** Constructor */
	public EllipseObjectModel()
	{
		super();
	}
	
	
	/** Clones an EllipseObjectModel. The clone will be an exact replica
	 *  of this object model unless this object model type provides
	 *  its own implementation. Must be overridden since super only provides
	 *  for BasicObjectModels.
	 */
	public Object clone()
	{
		EllipseObjectModel clone = new EllipseObjectModel();
		copyPropertiesInto(clone);
		return clone;
	}
	
	
	/** For this EllipseObjectModel import the data from an XMLNode
	 *  as a drawable object.
	 *  @param node the XMLNode to import
	 *  @param scaleX the screen scale in the X dimension
	 *  @param scaleY the screen scale in the Y dimension
	 *  @param mirrored set this to true if you want to reverse the X locations
	 *  in order to mirror-read a notebook page.
	 *  @return true if everything went OK, false if something failed
	 */
	 public boolean initFromXML(	XMLNode node, 
									float scaleX, 
									float scaleY, 
									boolean mirrored)
	{
		// These defaults apply only when attributes are missing: line width 3 before scaling, and
		// no fill.
		return initFromXML(node, 
						NotebookDefaults.DEFAULT_COLOR, 
						3.0f, 
						null, 
						scaleX, 
						scaleY, 
						mirrored);
	}

	
	
	/** For this EllipseObjectModel import the data from an XMLNode
	 *  as a drawable object.
	 *  @param node the XMLNode to import
	 *  @param defaultColor if the Paint attribute is missing or unreadable
	 *  use this Color
	 *  @param defaultLineWidth line width used if the stroke-width attribute
	 *  is missing or unreadable
	 *  @param defaultFill fill used if the fill attribute is missing
	 *  @param scaleX the screen scale in the X dimension
	 *  @param scaleY the screen scale in the Y dimension
	 *  @param mirrored set this to true if you want to reverse the X locations
	 *  in order to mirror-read a notebook page.
	 *  @return true if everything went OK, false if something failed
	 */
	 public boolean initFromXML(	XMLNode node, 
									Paint defaultColor, 
									float defaultLineWidth, 
									Paint defaultFill, 
									float scaleX, 
									float scaleY, 
									boolean mirrored)
	{
		// result is replaced by the superclass result. Each later parse failure can only set it to
		// false, never back to true.
		boolean result = false;
		
		// Init all of the superclass's properties
		result = super.initFromXML(node, scaleX, scaleY, mirrored);
		
		float scaleDir = 1.0f;	// Flip X values when mirrored
		if(mirrored)
			scaleDir = -1.0f;
			
		
		// Begin initializing ellipse specific properties
		String tempString = null;
		// Paint - init
		tempString = node.getAttribute("stroke");
		if(tempString != null)
		{
			setPaint(ColorUtil.getColor(tempString));
		}
		else
		{
			setPaint(defaultColor);
		}
		
		
		// LineWidth - init
		float lineWidth = 1.0f;
		tempString = node.getAttribute("stroke-width");
		if(tempString != null)
		{
			// A trailing "px" is stripped before parsing, and any other unit makes the parse
			// throw. On failure the width falls back to defaultLineWidth scaled by scaleX, and the
			// result is false.
			if(tempString.endsWith("px"))
			{
				tempString = tempString.substring(0, tempString.length() - 2);
			}
			
			try
			{
				lineWidth = (new Float(tempString)).floatValue();
				lineWidth *= scaleX;
				setLineWidth(lineWidth);
			}
			catch(Exception ex)
			{
				result = false;
				setLineWidth(defaultLineWidth * scaleX);
			}
		}
		else
			setLineWidth(defaultLineWidth * scaleX);

		
		// Fill - init
		tempString = node.getAttribute("fill");
		if(tempString != null)
		{
			setFill(ColorUtil.getColor(tempString));
		}
		else
		{
			setFill(defaultFill);
		}
		
		
		// Location and Size - init
		float x = 0.0f;
		float y = 0.0f;
		float rx = 0.0f;
		float ry = 0.0f;

		// Center Point X
		tempString = node.getAttribute("cx");
		if(tempString != null)
		{
			if(tempString.endsWith("px"))
			{
				tempString = tempString.substring(0, tempString.length() - 2);
			}
			
			// On a parse failure the coordinate stays 0 and the result is false; scaling is
			// applied only after a successful parse.
			try 
			{
				x = (new Float(tempString)).floatValue();
				// Only the X centre is negated when mirrored; radii and cy keep their sign. With
				// scaleX 1.5 and mirrored, cx 100 becomes -150.
				x *= scaleX * scaleDir;
			} 
			catch (Exception ex) 
			{
				result = false;
			}
		}
		
		// Center Point Y
		tempString = node.getAttribute("cy");
		if(tempString != null)
		{
			if(tempString.endsWith("px"))
			{
				tempString = tempString.substring(0, tempString.length() - 2);
			}
			
			try 
			{
				y = (new Float(tempString)).floatValue();
				y *= scaleY;
			} 
			catch (Exception ex) 
			{
				result = false;
			}
		}
		
		// X Size (actually's it's the X radius)
		tempString = node.getAttribute("rx");
		if(tempString != null)
		{
			if(tempString.endsWith("px"))
			{
				tempString = tempString.substring(0, tempString.length() - 2);
			}
			
			try 
			{
				rx = (new Float(tempString)).floatValue();
				rx *= scaleX;
			} 
			catch (Exception ex) 
			{
				result = false;
			}
		}
		
		// Y Size (actually's it's the Y radius)
		tempString = node.getAttribute("ry");
		if(tempString != null)
		{
			if(tempString.endsWith("px"))
			{
				tempString = tempString.substring(0, tempString.length() - 2);
			}
			
			try 
			{
				ry = (new Float(tempString)).floatValue();
				ry *= scaleY;
			} 
			catch (Exception ex) 
			{
				result = false;
			}
		}
		
		// Make any initial translations that might be necessary.
		// Done next because we don't want to translate the size.
		if(m_initialTranslation != null)
		{
			x += m_initialTranslation.x;
			y += m_initialTranslation.y;
		}
		
		// Use center (x,y) as the anchor point plus size to keep the center point anchored.
		setLocation(Math.round(x), Math.round(y));
		// LOCATION_CENTER marks the location as the centre rather than the upper-left corner;
		// toXMLString and its rotation code branch on this value.
		setLocationModifier(LOCATION_CENTER);
		// Size covers the full stroke, so each axis is twice the radius plus one line width: rx 10
		// with line width 3 gives width 23. toXMLString subtracts the line width again, so 23
		// yields rx 10 on the way back out.
		setSize(	Math.round(rx*2.0f + getLineWidth()), 
					Math.round(ry*2.0f + getLineWidth()));
		
		
		// All done
		return result;
		
	}


	/** Write an XML version of this EllipseObjectModel to a Writer,
	 * including the transform attribute.
	 */
	public void toXMLString(Writer writer) throws IOException
	{
		toXMLString(true, writer);
	}


	/** Write an XML version of this EllipseObjectModel to a Writer. There
	 * must already be an open element given in writer.
	 * @param withTranform if true, write the tranform attribute; else don't.
	 * Note: the tranform attribute never gets written if rotation angle = 0.
	 */
	public void toXMLString(boolean withTranform, java.io.Writer writer) 
		throws IOException 
	{
		writer.write("<ellipse");
		
		// Get our properties
		Point2D.Float rect = getSize();
		float rx = rect.x / 2.0f;
		float ry = rect.y / 2.0f;
		Paint pt = getPaint();
		Paint fill = getFill();
		String strokeStr = null;
		String fillStr = null;
		int locMod = getLocationModifier();
		float lineWidth = getLineWidth();
		
		// For the cx & cy, where x & y are for the center point.
		Point2D.Float anchorPoint = new Point2D.Float();
		anchorPoint.x = getLocation().x;
		anchorPoint.y = getLocation().y;

		// Add comment (if there is one)
		if((getComment() != null))
		{
			writer.write(" comment=\"" + escapeXMLAttribute(String.valueOf(getComment())) + "\"");
		}


		// When withTranform is false, no rotation is written and the anchor point stays unrotated.
		// A parent rotation takes precedence over the ellipse's own rotation, and either one needs
		// a non-zero angle and a non-null rotation point.
		if(withTranform)
		{
			// Handle rotation if any.

			// Generally, when rotation.x + rotation.y are 0, there is no rotation.
			// However, if this ellipse is part of a group that is rotated
			// and the ellipse itself is not rotated, we must rotate the ellipse by the
			// rotation factor of the group instead of the ellipse.

			if( (this.getParent() != null)
				&&
				(this.getParent().getRotation() != 0.0f)
				&&
				(this.getParent().getRotationPoint() != null) )
			{
				float rotationAngle = this.getParent().getRotation();
				Point2D.Float rotationPoint = this.getParent().getRotationPoint();
				
				// Apply the rotation transform to the anchor point.
				
				// Before rotating the origin point, convert (if applicable)
				// the point from the upper-left reference to the center reference.
				Point2D.Float ptToRotate = null;
				if(locMod == LOCATION_CENTER)
				{
					ptToRotate = new Point2D.Float(	(float)anchorPoint.getX(),
													(float)anchorPoint.getY());
				}
				else
				{
					ptToRotate = new Point2D.Float(	(float)(anchorPoint.getX() + rx),
													(float)(anchorPoint.getY() + ry));
				}
				
				// Rotates about the parent's rotation point. Transforms compose in reverse, so the
				// point is first shifted so the rotation point sits at the origin, then rotated,
				// then shifted back.
				AffineTransform transform = new AffineTransform();
				transform.translate(rotationPoint.getX(), rotationPoint.getY());
				transform.rotate(rotationAngle);
				transform.translate(-rotationPoint.getX(), -rotationPoint.getY());
				transform.transform(ptToRotate, ptToRotate);
				
				// After rotating the origin point, convert (if applicable)
				// the point from the center reference back to the upper-left reference.
				if(locMod == LOCATION_CENTER)
				{
					anchorPoint.setLocation(ptToRotate.getX(), ptToRotate.getY());
				}
				else
				{
					anchorPoint.setLocation(	ptToRotate.getX() - rx,
												ptToRotate.getY() - ry);
				}
		
				// Write the rotation transform.
				float angleInDegrees = rotationAngle * 360.0f / (2.0f * (float)Math.PI);
				// The rotate centre written is the rotated anchor point itself, not the parent's
				// rotation point. The angle is kept in radians and written as whole degrees, so
				// pi/2 becomes 90.
				writer.write(	" transform=\"rotate(" +
							Math.round(angleInDegrees) + "," +
							Math.round(ptToRotate.x) + "," +
							Math.round(ptToRotate.y) + ")\"");
			}
			else
			if( (getRotation() != 0.0f)
				&&
				(getRotationPoint() != null) )
			{
				float angleInDegrees = 360.0f * getRotation() / (2.0f * (float)Math.PI);
				writer.write(	" transform=\"rotate(" +
							Math.round(angleInDegrees) + "," +
							Math.round(getRotationPoint().x) + "," +
							Math.round(getRotationPoint().y) + ")\"");
			}
		}
		
		
		
		// Only Color paints are serialized. Any other Paint leaves the string null, which drops
		// the fill attribute and triggers the stroke fallback below.
		if(pt instanceof Color)
			strokeStr = ColorUtil.colorToWeb((Color)pt);
		if(fill instanceof Color)
			fillStr = ColorUtil.colorToWeb((Color)fill);
			
		float cx = 0.0f;
		float cy = 0.0f;
		if(locMod == LOCATION_CENTER)
		{
			// Based on center
			cx = anchorPoint.x;
			cy = anchorPoint.y;
		}
		else
		{
			// Based on upper left
			cx = anchorPoint.x + (rect.x / 2.0f);
			cy = anchorPoint.y + (rect.y / 2.0f);
		}
		// rx and ry are recomputed here without the stroke. The earlier half-size values include
		// it and are used only to move between the centre and upper-left references.
		rx = (rect.x - lineWidth) / 2.0f;
		ry = (rect.y - lineWidth) / 2.0f;
		
		writer.write(" cx=\"" + cx + "\"" + 
					" cy=\"" + cy + "\"" +
					" rx=\"" + rx + "\"" +
					" ry=\"" + ry + "\"");
		
		if(strokeStr != null)
		{
			// stroke-width is rounded to an integer, while rx and ry above use the unrounded
			// width.
			writer.write(" stroke-width=\"" + Math.round(lineWidth) + "\"");
			writer.write(" stroke=\"#" + strokeStr + "\"");
		}
		else
		{
			// We have to include a stroke-width and a stroke for fill to
			// show up, no matter what screen we're on.
			writer.write(" stroke-width=\"0\"");
			// With no Color stroke, the stroke colour falls back to the fill colour, or to white
			// when the fill is not a Color either. stroke-width is always 0 in this branch.
			if(fillStr != null)
			{
				strokeStr = "";
				strokeStr += " stroke=\"#";
				strokeStr += fillStr;
				strokeStr += "\"";
				writer.write(strokeStr);
			}
			else
			{
				strokeStr = " stroke=\"#ffffff\"";
				writer.write(strokeStr);
			}
		}
		
		if(fillStr != null)
		{
			strokeStr = "";
			strokeStr += " fill=\"#" + fillStr;
			strokeStr += "\"";
			writer.write(strokeStr);
		}
		
		if(getOpacity() != 1.0f)
		{
			writer.write(" opacity=\"" + getOpacity() + "\"");
		}

		writer.write("/>\n");		// Close open ellipse tag
		
		// A link adds an <a> element after the closed ellipse, holding a fixed 16x16 icon image.
		if( isLink() )
		{
			writer.write("<a xlink:href=\"" + escapeXMLAttribute(String.valueOf(getLink())) + "\">\n");
			if( (anchorPoint!=null) && (rect!=null) )
			{
				// The icon's left edge is at the anchor x and its bottom edge at the anchor y plus
				// the size height.
				writer.write(	"<image x=\"" + anchorPoint.x + "\" " +
								"y=\"" + ( anchorPoint.y+rect.y-16f ) + "\" " +
								"width=\"16\" " +
								"height=\"16\" " +
								"xlink:href=\"data:;base64," +
								"iVBORw0KGgoAAAANSUhEUgAAABAAAAAQCAMAAAAoLQ9TAAADAFBMVEUAAACAAIAAAIAAgIAAgACAgACAAADAwMDA3MCmyvCAgID/AP8AAP8A//8A/wD//wD/AAD/////+/CgoKT/8NT/4rH/1I7/xmv/uEj/qiX/qgDckgC5egCWYgBzSgBQMgD/49T/x7H/q47/j2v/c0j/VyX/VQDcSQC5PQCWMQBzJQBQGQD/1NT/sbH/jo7/a2v/SEj/JSX/AADcAAC5AACWAABzAABQAAD/1OP/scf/jqv/a4//SHP/JVf/AFXcAEm5AD2WADFzACVQABn/1PD/seL/jtT/a8b/SLj/Jar/AKrcAJK5AHqWAGJzAEpQADL/1P//sf//jv//a///SP//Jf//AP/cANy5ALmWAJZzAHNQAFDw1P/isf/Ujv/Ga/+4SP+qJf+qAP+SANx6ALliAJZKAHMyAFDj1P/Hsf+rjv+Pa/9zSP9XJf9VAP9JANw9ALkxAJYlAHMZAFDU1P+xsf+Ojv9ra/9ISP8lJf8AAP8AANwAALkAAJYAAHMAAFDU4/+xx/+Oq/9rj/9Ic/8lV/8AVf8ASdwAPbkAMZYAJXMAGVDU8P+x4v+O1P9rxv9IuP8lqv8Aqv8AktwAerkAYpYASnMAMlDU//+x//+O//9r//9I//8l//8A//8A3NwAubkAlpYAc3MAUFDU//Cx/+KO/9Rr/8ZI/7gl/6oA/6oA3JIAuXoAlmIAc0oAUDLU/+Ox/8eO/6tr/49I/3Ml/1cA/1UA3EkAuT0AljEAcyUAUBnU/9Sx/7GO/45r/2tI/0gl/yUA/wAA3AAAuQAAlgAAcwAAUADj/9TH/7Gr/46P/2tz/0hX/yVV/wBJ3AA9uQAxlgAlcwAZUADw/9Ti/7HU/47G/2u4/0iq/yWq/wCS3AB6uQBilgBKcwAyUAD//9T//7H//47//2v//0j//yX//wDc3AC5uQCWlgBzcwBQUADy8vLm5uba2trOzs7CwsK2traqqqqenp6SkpKGhoZ6enpubm5iYmJWVlZKSko+Pj4yMjImJiYaGhoODg5bPHH3AAAASUlEQVR42n2NOw4AIAhDq9HNpfc/JAdw8U9Eo12gLy24BKuAaHz2uBJdMgYBr9vUqvAEV0IOUD25AelHqECmIT5v3yDYQgPZJgoFzAeVpPhJrAAAAABJRU5ErkJggg==" +
								"\"/>\n"
							);
			}
			else
				writer.write(	"<image x=\"0\" y=\"0\" " +
								"width=\"16\" " +
								"height=\"16\" " +
								"xlink:href=\"data:;base64," +
								"iVBORw0KGgoAAAANSUhEUgAAABAAAAAQCAMAAAAoLQ9TAAADAFBMVEUAAACAAIAAAIAAgIAAgACAgACAAADAwMDA3MCmyvCAgID/AP8AAP8A//8A/wD//wD/AAD/////+/CgoKT/8NT/4rH/1I7/xmv/uEj/qiX/qgDckgC5egCWYgBzSgBQMgD/49T/x7H/q47/j2v/c0j/VyX/VQDcSQC5PQCWMQBzJQBQGQD/1NT/sbH/jo7/a2v/SEj/JSX/AADcAAC5AACWAABzAABQAAD/1OP/scf/jqv/a4//SHP/JVf/AFXcAEm5AD2WADFzACVQABn/1PD/seL/jtT/a8b/SLj/Jar/AKrcAJK5AHqWAGJzAEpQADL/1P//sf//jv//a///SP//Jf//AP/cANy5ALmWAJZzAHNQAFDw1P/isf/Ujv/Ga/+4SP+qJf+qAP+SANx6ALliAJZKAHMyAFDj1P/Hsf+rjv+Pa/9zSP9XJf9VAP9JANw9ALkxAJYlAHMZAFDU1P+xsf+Ojv9ra/9ISP8lJf8AAP8AANwAALkAAJYAAHMAAFDU4/+xx/+Oq/9rj/9Ic/8lV/8AVf8ASdwAPbkAMZYAJXMAGVDU8P+x4v+O1P9rxv9IuP8lqv8Aqv8AktwAerkAYpYASnMAMlDU//+x//+O//9r//9I//8l//8A//8A3NwAubkAlpYAc3MAUFDU//Cx/+KO/9Rr/8ZI/7gl/6oA/6oA3JIAuXoAlmIAc0oAUDLU/+Ox/8eO/6tr/49I/3Ml/1cA/1UA3EkAuT0AljEAcyUAUBnU/9Sx/7GO/45r/2tI/0gl/yUA/wAA3AAAuQAAlgAAcwAAUADj/9TH/7Gr/46P/2tz/0hX/yVV/wBJ3AA9uQAxlgAlcwAZUADw/9Ti/7HU/47G/2u4/0iq/yWq/wCS3AB6uQBilgBKcwAyUAD//9T//7H//47//2v//0j//yX//wDc3AC5uQCWlgBzcwBQUADy8vLm5uba2trOzs7CwsK2traqqqqenp6SkpKGhoZ6enpubm5iYmJWVlZKSko+Pj4yMjImJiYaGhoODg5bPHH3AAAASUlEQVR42n2NOw4AIAhDq9HNpfc/JAdw8U9Eo12gLy24BKuAaHz2uBJdMgYBr9vUqvAEV0IOUD25AelHqECmIT5v3yDYQgPZJgoFzAeVpPhJrAAAAABJRU5ErkJggg==" +
								"\"/>\n"
							);
			writer.write("</a>\n");
		}
		
	}

	
	/** Write an XML version of this EllipseObjectModel to a String.
	 * @param withTransform if true, write the tranform attribute; else don't.
	 * Note: the tranform attribute never gets written if rotation angle = 0.
	 */
	public String toXMLString(boolean withTransform)
	{
		// Any exception, including an IOException from the writer, is logged to stderr and yields
		// an empty string instead of partial XML.
		StringWriter writer = new StringWriter();
		try
		{
			toXMLString(withTransform, writer);
		}
		catch(Exception ex)
		{
			System.err.print("Error writing " + toString() + " to XML. ");
			System.err.print(ex.toString() + "\n  ");
			ex.printStackTrace(System.err);
			return "";
		}
		return writer.toString();
	}


	/** Write an XML version of this EllipseObjectModel to a String. 
	 * @see public String toXMLString(boolean withTransform)
	 */
	public String toXMLString()
	{
		return toXMLString(true);
	}

	
	/** Initialize this EllipseObjectModel from a legacy NBK stream.
	 *  @return true when done
	 */
	public boolean initFromNBK(CustomFileInputStream fis) throws IOException
	{
		// Local specific variables
		double w = 0.0;
		double h = 0.0;
		double x = 0.0;
		double y = 0.0;
		
		// Defaults for this this shape
		float strokeWidth = 3.0f;
		Color strokePaint = NotebookDefaults.DEFAULT_COLOR;
		
		// First tuck in the common stuff
		commonInitFromNBK(fis);
		
		// Read everything else we can handle.
		UnsignedBYTE data;
		data = new UnsignedBYTE();
		fis.readBYTE(data);
		boolean fillIt = data.getBoolean();
		
		data = new UnsignedBYTE();
		fis.readBYTE(data);
		// Stroke width is one unsigned byte, so it ranges over 0 to 255 and is not scaled.
		strokeWidth = (float)(data.getValue());
		
		strokePaint = fis.getColor();
		
		// -------------------------------
		// Adjust model values to match NBK
		
		Rectangle2D.Float bounds = this.getBounds();
		x = bounds.getX();
		y = bounds.getY();
		w = bounds.getWidth();
		h = bounds.getHeight();
		
		
		// Set position
		double centerX = x + (w/2.0);
		double centerY = y + (h/2.0);
		setLocation ((int)centerX, 
					(int)centerY);
		
		setLocationModifier(LOCATION_CENTER);

		// And resize to match
		setSize ((int)w, 
				(int)h);
		
		// Update other properties if different
		setPaint(strokePaint);
		setLineWidth(strokeWidth);

		setFilled(fillIt);
		
		// Always returns true; read failures surface only as an IOException.
		return true;
	}	
	
	
	/** Encode a value for use inside a double-quoted XML attribute. */
	private static String escapeXMLAttribute(String value)
	{
		// Escapes all five XML special characters so a value cannot end the double-quoted
		// attribute. A null value throws NullPointerException.
		StringBuffer sb = new StringBuffer(value.length());
		for(int i = 0; i < value.length(); i++)
		{
			char c = value.charAt(i);
			switch(c)
			{
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&apos;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}
	
	
	/** Useful for debugging only. */
	public String toString()
	{
		String str = "EllipseObjectModel@";
		str = str + (hashCode());
		return str;
	}
	
	
}
