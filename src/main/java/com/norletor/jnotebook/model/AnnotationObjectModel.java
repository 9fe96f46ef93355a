package com.norletor.jnotebook.model;

import com.norletor.jnotebook.NotebookDefaults;
import com.norletor.jnotebook.display.Annotation;
import com.norletor.util.ColorUtil;
import com.norletor.util.XML.XMLNode;
import com.norletor.util.bitmanipulation.UnsignedBYTE;
import com.norletor.util.bitmanipulation.UnsignedWORD;
import com.norletor.util.file.legacynbk.CustomFileInputStream;

import java.awt.Color;
import java.awt.Paint;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.StringTokenizer;

/** A wrapper to allow an annotation to be treated as a NotebookObjectModel
  * @see NotebookObjectModel
  * @see Annotation
  */
public class AnnotationObjectModel extends NotebookObjectModel
{
    public static final String PROPERTY_ANNOTATION = "annotation";
    public static final String PROPERTY_PATH = "path";

 	/**
 	 * Pen type values as stored in NBK records; initFromNBK recognises only these two.
 	 */
 	public static final int NBKPENTYPE_NORMAL = 13;
    public static final int NBKPENTYPE_HIGHLIGHTER = 9;

    protected Annotation m_annotation = null;
    /**
     * Filled only by ProcessPoints, so it stays null for models built any other way, and getLoose
     * returns it as is.
     */
    protected ArrayList m_looseAnnotations = null;

// -----------------------------------------------------------------------------------------------
// Constructors

    /** Construct a new AnnotationObjectModel by creating a new (empty) Annotation
     */
    public AnnotationObjectModel()
    {
        setAnnotation(new Annotation());
    }

    /** Construct a new AnnotationObjectModel pointing to the given Annotation
      * @param annotation the Annotation to use for the new AnnotationObjectModel
      */
    public AnnotationObjectModel(Annotation annotation)
    {
        setAnnotation(annotation);
    }

// -----------------------------------------------------------------------------------------------
// Property methods
// (AnnotationObjectModel-specific)

    /** Set the Annotation that this AnnotationObjectModel is wrapping
      * @param annotation the new encapsulated Annotation
      */
    public void setAnnotation(Annotation annotation)
    {
        // A null annotation is replaced by an empty one, so this setter never stores null.
        if (annotation != null)
        {
        m_annotation = annotation;
    	} else {
        m_annotation = new Annotation();
    	}
        firePropertyChange(PROPERTY_ANNOTATION, null, m_annotation);
    }

    /** Get the Annotation that this AnnotationObjectModel is wrapping
      * @return the encapsulated Annotation
    */
    public Annotation getAnnotation()
    {
        return m_annotation;
    }

    /** Set the GeneralPath of the wrapped Annotation
      * @param path the new path for the encapsulated Annotation
      */
    public void setAnnotationPath(GeneralPath path)
    {
        // The old path is read before it is replaced, so the event carries both values.
        GeneralPath oldPath = m_annotation.getPath();
        m_annotation.setPath(path);
        firePropertyChange(PROPERTY_PATH, oldPath, path);
    }

    /** Get the GeneralPath of the wrapped Annotation
      * @return the GeneralPath of the encapsulated Annotation
      */
    public GeneralPath getAnnotationPath()
    {
        return m_annotation.getPath();
    }

// -----------------------------------------------------------------------------------------------
// Property methods
// (overridden Annotation-tagging methods)

    /** Set the paint (color, etc.) of this AnnotationObjectModel
      * @param paint the paint of this AnnotationObjectModel
      */
    public void setPaint(Paint paint)
    {
        // The old paint is read before the change. An event fires when forced, or when the paint
        // differs, and two nulls count as no change.
        Paint old = getPaint();
        m_annotation.setPaint(paint);
        if (shouldForceUpdates())
        {
            firePropertyChange("paint", null, paint);
        }
        else
        {
            if (old != null)
            {
                if (!old.equals(paint))
                {
                    firePropertyChange("paint", old, paint);
                }
            }
            else
            {
                if (paint != null)
                {
                    firePropertyChange("paint", old, paint);
                }
            }
        }
    }

    /** Get the paint of this AnnotationObjectModel
      * @return the paint of this AnnotationObjectModel
      */
    public Paint getPaint()
    {
        return this.m_annotation.getPaint();
    }
    
    /** Set the line width of the wrapped annotation (adjusts the size of the bounding-box as well)
      * @param lineWidth the new line width
      */
    public void setLineWidth(float lineWidth)
    {
        float old = getLineWidth();
        float diff = lineWidth - old;
        m_annotation.setLineWidth(lineWidth);

        // The stroke grows equally on both sides, so the bounds widen by the full difference and
        // shift back by half. Example: width 3 to 5 gives diff 2, and bounds (10, 10, 100, 50)
        // become (9, 9, 102, 52).
        if (diff != 0)
        {
            Rectangle2D.Float rc = getBounds();
            if (rc != null)
            {
                rc.x -= (diff / 2);
                rc.y -= (diff / 2);
                rc.width += diff;
                rc.height  += diff;
                this.setBounds(rc);
            }
        }

        // A forced update always fires, with a null old value. Otherwise an event fires only when
        // the width actually changed.
        if (shouldForceUpdates())
        {
            firePropertyChange("line width", null, new Float(lineWidth));
        }
        else
        {
            if (diff != 0)
            {
                firePropertyChange("line width", new Float(old), new Float(lineWidth));
            }
        }
    }

    /** Get the line width of the wrapped annotation
      * @return the line width of the wrapped annotation
      */
    public float getLineWidth()
    {
        return m_annotation.getLineWidth();
    }

    /** Set the opacity of the wrapped annotation
      * @param opacity the new opacity value
      */
    public void setOpacity(float opacity)
    {
        float old = getOpacity();
        m_annotation.setOpacity(opacity);
        
        if (shouldForceUpdates())
        {
            firePropertyChange("opacity", null, new Float(opacity));
        }
        else
        {
            // Exact float comparison, so any difference, however small, fires an event.
            if (old != opacity)
            {
                firePropertyChange("opacity", new Float(old), new Float(opacity));
            }
        }
    }

    /** Get the opacity of the wrapped annotation
      * @return the opactiy of the wrapped annotation
      */
    public float getOpacity()
    {
        return m_annotation.getOpacity();
    }

// -----------------------------------------------------------------------------------------------
// Property methods
// (NotebookObjectModel methods)

    public Object clone()
    {
        // clone also gives the new model a clone of the wrapped annotation through
        // copyPropertiesInto. copy() below keeps the new empty annotation instead.
        AnnotationObjectModel other = new AnnotationObjectModel();
        copyPropertiesInto(other);
        return other;
    }
    
    /** Create a copy of this model carrying only the base NotebookObjectModel properties
      * @return the new AnnotationObjectModel
      */
    public Object copy()
    {
        AnnotationObjectModel duplicate = new AnnotationObjectModel();
        super.copyPropertiesInto(duplicate);
        return duplicate;
    }

    /** Copy all properties of this AnnotationObjectModel into the given NotebookObjectModel
      * @param other the NotebookObjectModel to copy properties into
      */
    public void copyPropertiesInto(NotebookObjectModel other)
    {
        super.copyPropertiesInto(other);
        // setAnnotation replaces the target's annotation and fires its own change event.
        if ((other instanceof AnnotationObjectModel) && (getAnnotation() != null))
        {
            ((AnnotationObjectModel)other).setAnnotation((Annotation)getAnnotation().clone());
        }
    }
    
    /** Get the current value of the named property
      * @param property the name of the property whose value is sought
      * @return the current value of the named property
    */
    public Object getPropertyValue(String property)
    {
        if (property != null)
        {
            if (property.equals(PROPERTY_ANNOTATION))
                return getAnnotation();
            
            else if (property.equals(PROPERTY_PATH))
                return getAnnotationPath();
            
            else if (property.equals("line width"))
                return new Float(getLineWidth());
            
            else
                return super.getPropertyValue(property);
        }

        // A null property name returns null without asking the base class.
        return null;
    }

    /** Change the value of the named property
      * @param property the name of the property whose value is to be changed
      * @param value the new value for the named property
      */
    public void changePropertyValue(String property, Object value)
    {
        // The base class sees every property first, and the cases below handle only those this
        // class wraps. A non-null value that is not an Annotation is ignored.
        super.changePropertyValue(property, value);
        if (property != null)
        {
            if (property.equals(PROPERTY_ANNOTATION))
            {
                if ((value != null) && (value instanceof Annotation))
                {
                    setAnnotation((Annotation)value);
                }
                else if (value == null)
                {
                    setAnnotation(null);
                }
            }
            else if (property.equals(PROPERTY_PATH) && (value instanceof GeneralPath))
            {
                setAnnotationPath((GeneralPath)value);
            }
            else if (property.equals("line width") && (value instanceof Float))
            {
                setLineWidth(((Float)value).floatValue());
            }
        }
    }

    /**
     * Writes relative coordinates by default, so parent rotation is applied.
     */
    public void toXMLString(Writer iw) throws IOException
    {
        toXMLString(true, iw);
    }
    
    /** Print this AnnotationObjectModel in XML format to the given writer
     * @param iw the writer to which the XML should be written
     * @throws IOException an error occured while attempting to write
     * @see NotebookObjectModel#toXMLString
     */
    public void toXMLString(boolean relative, Writer iw) throws IOException
    {
        if (getAnnotation() != null)
        {
            iw.write("<polyline");
            Annotation annotation = getAnnotation();
            // stroke-width is written as a whole number, so a width of 2.6 becomes 3.
            int lineWidth = Math.round(annotation.getLineWidth());
            Paint paint = annotation.getPaint();
            Rectangle2D.Float rect = getBounds();

            if (getComment() != null)
            {
                iw.write(" comment=\"" + escapeAttribute(getComment()) + "\"");
            }

            if (relative)
            {
                // With a rotated parent, the centre of this object's bounds is rotated around the
                // parent's rotation point. The rectangle is moved so its centre lands there, and
                // the rotate transform is written around that new centre. Example: a rotation of
                // pi/2 about (0,0) moves a centre at (10,0) to (0,10).
                if ((getParent() != null) && (getParent().getRotation() != 0) && (getParent().getRotationPoint() != null))
                {
                    if (rect == null)
                        rect = annotation.getBounds();
        
                    float rotation = getParent().getRotation();
                    float offsetX = rect.width / 2.0f;
                    float offsetY = rect.height / 2.0f;
                    Point2D.Float rotationPoint = getParent().getRotationPoint();

                    Point2D.Float center = new Point2D.Float(rect.x + offsetX, rect.y + offsetY);
                    AffineTransform at = new AffineTransform();
                    at.translate(rotationPoint.getX(), rotationPoint.getY());
                    at.rotate(rotation);
                    at.translate(-rotationPoint.getX(), -rotationPoint.getY());
                    at.transform(center, center);
                    rect.x = center.x - offsetX;
                    rect.y = center.y - offsetY;

                    // Radians become whole degrees: 0.5236 * 360 / (2 * pi) rounds to 30.
                    iw.write(" transform=\"rotate(" + Math.round((rotation * 360) / ((float)Math.PI * 2)) + "," + Math.round(center.x) + "," + Math.round(center.y) + ")\"");
                }
                else
                {
                    if ((getRotation() != 0) && (getRotationPoint() != null))
                    {
                        float degrees = (getRotation() * 360) / ((float)Math.PI * 2);
                        iw.write(" transform=\"rotate(" + Math.round(degrees) + "," + Math.round(getRotationPoint().x) +  "," + Math.round(getRotationPoint().y) + ")\"");
                    }
                }
            }

            iw.write(" fill=\"none\"");

            // A paint that is not a plain Color has no web colour form, so the stroke is written
            // as white with zero width.
            if (paint instanceof Color)
            {
                iw.write(" stroke-width=\"" + lineWidth + "\"");
                iw.write(" stroke=\"#" + ColorUtil.colorToWeb((Color)paint) + "\""); // don't write out opacity - use opacity attribute instead

            }
            else
            {
                iw.write(" stroke-width=\"0\"");
                iw.write(" stroke=\"#ffffff\""); // don't write out opacity - use opacity attribute instead
            }

            if (annotation.getNumberOfPoints() > 0)
            {
                iw.write(" points=\"");
                
                GeneralPath path = annotation.getPath();
                PathIterator pathIterator = path.getPathIterator(null);
                float[] buffer = new float[6];
                
                // With bounds present, each point is scaled about the top-left corner of the
                // path's bounds. It is then moved by the offset between the model bounds and the
                // annotation bounds, so the written points follow any resize or move of the
                // object.
                if (rect != null)
                {
                    Rectangle2D.Float bound = annotation.getBounds();
                    Rectangle2D r2d = path.getBounds2D();
                    
                    float originX = (float)(r2d.getX());
                    float originY = (float)(r2d.getY()); 

                    float translateX = rect.x - bound.x;
                    float translateY = rect.y - bound.y;

                    // Example: path and annotation bounds 20 wide at x 10, model bounds 40 wide at
                    // x 50. scaleX is 2, translateX is 40, and a point at x 15 is written at 10 +
                    // 5 * 2 + 40 = 60.
                    float scaleX = rect.width / bound.width;
                    float scaleY = rect.height / bound.height;

                    while (!pathIterator.isDone())
                    {
                        // Only the first coordinate pair of each segment is written; the paths
                        // built by this class use only moveTo and lineTo.
                        pathIterator.currentSegment(buffer);
                        
                        buffer[0] = originX + ((buffer[0] - originX) * scaleX);
                        buffer[0] += translateX;
                        buffer[1] = originY + ((buffer[1] - originY) * scaleY);
                        buffer[1] += translateY;
                        
                        // Points are written as "x,y" pairs separated by single spaces, which
                        // stringToPath splits back apart.
                        iw.write("" + buffer[0] + "," + buffer[1]);
                        
                        pathIterator.next();
        
                        if (!pathIterator.isDone())
                            iw.write(" ");
                    }
                }
                else
                {
                    while (!pathIterator.isDone())
                    {
                        pathIterator.currentSegment(buffer);
                        iw.write("" + buffer[0] + "," + buffer[1]);
                        pathIterator.next();
        
                        if (!pathIterator.isDone())
                            iw.write(" ");
                    }
                }
                iw.write("\"");
            }

            iw.write(" stroke-linecap=\"round\" stroke-linejoin=\"miter\"");

            // Opacity is written only when it differs from fully opaque.
            if (getOpacity() != 1)
            {
                iw.write(" opacity=\"" + getOpacity() + "\"");
            }

            iw.write("/>\n");
            
            if (isLink())
            {
                iw.write("<a xlink:href=\"" + escapeAttribute(String.valueOf(getLink())) + "\">\n");
                if (rect != null)
                {
                    // The 16 by 16 link icon sits at the bottom-left corner of the bounds. For
                    // bounds at y 100 and 50 high, it is placed at y 134.
                    iw.write("<image x=\"" + rect.x + "\" y=\"" + (rect.y + rect.height - 16) + "\" width=\"16\" height=\"16\" " +
                    		"xlink:href=\"data:;base64," +
                    			"iVBORw0KGgoAAAANSUhEUgAAABAAAAAQCAMAAAAoLQ9TAAADAFBMVEUAAACAAIAAAIAAgIAAgACAgACAAADAwMDA3MCmyvCAgID/AP8AAP8A//8A/wD//wD/AAD/////+/CgoKT/8NT/4rH/1I7/xmv/uEj/qiX/qgDckgC5egCWYgBzSgBQMgD/49T/x7H/q47/j2v/c0j/VyX/VQDcSQC5PQCWMQBzJQBQGQD/1NT/sbH/jo7/a2v/SEj/JSX/AADcAAC5AACWAABzAABQAAD/1OP/scf/jqv/a4//SHP/JVf/AFXcAEm5AD2WADFzACVQABn/1PD/seL/jtT/a8b/SLj/Jar/AKrcAJK5AHqWAGJzAEpQADL/1P//sf//jv//a///SP//Jf//AP/cANy5ALmWAJZzAHNQAFDw1P/isf/Ujv/Ga/+4SP+qJf+qAP+SANx6ALliAJZKAHMyAFDj1P/Hsf+rjv+Pa/9zSP9XJf9VAP9JANw9ALkxAJYlAHMZAFDU1P+xsf+Ojv9ra/9ISP8lJf8AAP8AANwAALkAAJYAAHMAAFDU4/+xx/+Oq/9rj/9Ic/8lV/8AVf8ASdwAPbkAMZYAJXMAGVDU8P+x4v+O1P9rxv9IuP8lqv8Aqv8AktwAerkAYpYASnMAMlDU//+x//+O//9r//9I//8l//8A//8A3NwAubkAlpYAc3MAUFDU//Cx/+KO/9Rr/8ZI/7gl/6oA/6oA3JIAuXoAlmIAc0oAUDLU/+Ox/8eO/6tr/49I/3Ml/1cA/1UA3EkAuT0AljEAcyUAUBnU/9Sx/7GO/45r/2tI/0gl/yUA/wAA3AAAuQAAlgAAcwAAUADj/9TH/7Gr/46P/2tz/0hX/yVV/wBJ3AA9uQAxlgAlcwAZUADw/9Ti/7HU/47G/2u4/0iq/yWq/wCS3AB6uQBilgBKcwAyUAD//9T//7H//47//2v//0j//yX//wDc3AC5uQCWlgBzcwBQUADy8vLm5uba2trOzs7CwsK2traqqqqenp6SkpKGhoZ6enpubm5iYmJWVlZKSko+Pj4yMjImJiYaGhoODg5bPHH3AAAASUlEQVR42n2NOw4AIAhDq9HNpfc/JAdw8U9Eo12gLy24BKuAaHz2uBJdMgYBr9vUqvAEV0IOUD25AelHqECmIT5v3yDYQgPZJgoFzAeVpPhJrAAAAABJRU5ErkJggg==" +
                            "\"/>\n");
                }
                else
                {
                    // Without bounds the icon is placed at the origin.
                    iw.write("<image x=\"0\" y=\"0\" width=\"16\" height=\"16\" xlink:href=\"data:;base64," +
                    		"iVBORw0KGgoAAAANSUhEUgAAABAAAAAQCAMAAAAoLQ9TAAADAFBMVEUAAACAAIAAAIAAgIAAgACAgACAAADAwMDA3MCmyvCAgID/AP8AAP8A//8A/wD//wD/AAD/////+/CgoKT/8NT/4rH/1I7/xmv/uEj/qiX/qgDckgC5egCWYgBzSgBQMgD/49T/x7H/q47/j2v/c0j/VyX/VQDcSQC5PQCWMQBzJQBQGQD/1NT/sbH/jo7/a2v/SEj/JSX/AADcAAC5AACWAABzAABQAAD/1OP/scf/jqv/a4//SHP/JVf/AFXcAEm5AD2WADFzACVQABn/1PD/seL/jtT/a8b/SLj/Jar/AKrcAJK5AHqWAGJzAEpQADL/1P//sf//jv//a///SP//Jf//AP/cANy5ALmWAJZzAHNQAFDw1P/isf/Ujv/Ga/+4SP+qJf+qAP+SANx6ALliAJZKAHMyAFDj1P/Hsf+rjv+Pa/9zSP9XJf9VAP9JANw9ALkxAJYlAHMZAFDU1P+xsf+Ojv9ra/9ISP8lJf8AAP8AANwAALkAAJYAAHMAAFDU4/+xx/+Oq/9rj/9Ic/8lV/8AVf8ASdwAPbkAMZYAJXMAGVDU8P+x4v+O1P9rxv9IuP8lqv8Aqv8AktwAerkAYpYASnMAMlDU//+x//+O//9r//9I//8l//8A//8A3NwAubkAlpYAc3MAUFDU//Cx/+KO/9Rr/8ZI/7gl/6oA/6oA3JIAuXoAlmIAc0oAUDLU/+Ox/8eO/6tr/49I/3Ml/1cA/1UA3EkAuT0AljEAcyUAUBnU/9Sx/7GO/45r/2tI/0gl/yUA/wAA3AAAuQAAlgAAcwAAUADj/9TH/7Gr/46P/2tz/0hX/yVV/wBJ3AA9uQAxlgAlcwAZUADw/9Ti/7HU/47G/2u4/0iq/yWq/wCS3AB6uQBilgBKcwAyUAD//9T//7H//47//2v//0j//yX//wDc3AC5uQCWlgBzcwBQUADy8vLm5uba2trOzs7CwsK2traqqqqenp6SkpKGhoZ6enpubm5iYmJWVlZKSko+Pj4yMjImJiYaGhoODg5bPHH3AAAASUlEQVR42n2NOw4AIAhDq9HNpfc/JAdw8U9Eo12gLy24BKuAaHz2uBJdMgYBr9vUqvAEV0IOUD25AelHqECmIT5v3yDYQgPZJgoFzAeVpPhJrAAAAABJRU5ErkJggg==" +
                    		"\"/>\n");
                }
                iw.write("</a>\n");
            }
        }
    }

    /** Print this AnnotationObjectModel in XML format and return the resulting String
      * @return the XML String
      * @see NotebookObjectModel#toXMLString
      */
    public String toXMLString()
    {
        return toXMLString(true);
    }

    public String toXMLString(boolean relative)
    {
        StringWriter sw = new StringWriter();

        // Any write error is printed and turned into an empty string, so callers never see the
        // exception.
        try
        {
            toXMLString(relative, sw);
            return sw.toString();
        }
        catch (Exception ex)
        {
            System.err.print("Error writing " + toString() + " to XML. " + ex.toString() + "\n  ");
            ex.printStackTrace(System.err);
            return "";
        }
    }

    /** Print this AnnotationObjectModel in XML format and return the resulting String
      * @discussion This XML represents this annotation relative to another annotation with the given translation and scale values
      * @param aTransform an array of values representing how to adjust this object to the new coordinates
      * [0] - originX
      * [1] - originY
      * [2] - translateX
      * [3] - translateY
      * [4] - scaleX
      * [5] - scaleY
      * @return the XML String
     */
    public String toXMLString(float[] aTransform)
    {
        // aTransform must hold at least six values, in the order listed above.
        if (getAnnotation() != null)
        {
            String returnString = new String("<polyline");
            Annotation annotation = getAnnotation();
            int lineWidth = Math.round(annotation.getLineWidth());
            Paint paint = annotation.getPaint();

            if (getComment() != null)
            {
                returnString = returnString + " comment=\"" + escapeAttribute(getComment()) + "\"";
            }

            // Unlike the Writer version, the bounds are not moved here; only the transform centre
            // is rotated.
            if ((getParent() != null) && (getParent().getRotation() != 0) && (getParent().getRotationPoint() != null))
            {
                Rectangle2D.Float rect = getBounds();
                if (rect == null)
                    rect = annotation.getBounds();
    
                float rotation = getParent().getRotation();
                float offsetX = rect.width / 2.0f;
                float offsetY = rect.height / 2.0f;
                Point2D.Float rotationPoint = getParent().getRotationPoint();

                Point2D.Float center = new Point2D.Float(rect.x + offsetX, rect.y + offsetY);
                AffineTransform at = new AffineTransform();
                at.translate(rotationPoint.getX(), rotationPoint.getY());
                at.rotate(rotation);
                at.translate(-rotationPoint.getX(), -rotationPoint.getY());
                at.transform(center, center);

                returnString += " transform=\"rotate(" + Math.round((rotation * 360) / ((float)Math.PI * 2)) + "," + ((int)Math.round(center.getX())) + "," + ((int)Math.round(center.getY())) + ")\"";
            }
            else
            {
                if ((getRotation() != 0) && (getRotationPoint() != null))
                {
                    float degrees = (getRotation() * 360) / ((float)Math.PI * 2);
                    returnString += " transform=\"rotate(" + Math.round(degrees) + "," + ((int)Math.round(getRotationPoint().getX())) +  "," + ((int)Math.round(getRotationPoint().getY())) + ")\"";
                }
            }

            returnString = returnString + " fill=\"none\"";

            if (paint instanceof Color)
            {
                returnString = returnString + " stroke-width=\"" + String.valueOf(lineWidth) + "\"";
                returnString = returnString + " stroke=\"#" + ColorUtil.colorToWeb((Color)paint) + "\""; // don't write out opacity - use opacity attribute instead
            }
            else
            {
                returnString = returnString + " stroke-width=\"0.0\"";
                returnString = returnString + " stroke=\"#ffffff\""; // don't write out opacity - use opacity attribute instead
            }

            if (annotation.getNumberOfPoints() > 0)
            {
                returnString = returnString + " points=\"";
                
                PathIterator pathIterator = annotation.getPath().getPathIterator(null);
                float[] buffer = new float[6]; // path returns: x, y for MOVETO_SEG and LINETO_SEG, x1, y1, x2, y2 for QUADTO_SEG, x1, y1, x2, y2, x3, y3 for CUBICTO_SEG
                
                while (!pathIterator.isDone())
                {
                	pathIterator.currentSegment(buffer);
                    
                	// Each point is scaled about (aTransform[0], aTransform[1]) and then shifted.
                	// With origin 10, scale 2 and shift 5, x 15 becomes 10 + 5 * 2 + 5 = 25.
                	buffer[0] = aTransform[0] + ((buffer[0] - aTransform[0]) * aTransform[4]);
                    buffer[0] += aTransform[2];
                    buffer[1] = aTransform[1] + ((buffer[1] - aTransform[1]) * aTransform[5]);
                    buffer[1] += aTransform[3];
                    
                    returnString = returnString + buffer[0] + "," + buffer[1];
                    
                    pathIterator.next();
    
                    if (!pathIterator.isDone())
                    	returnString = returnString + " ";
                }
                returnString = returnString + "\"";
            }

            returnString = returnString + " stroke-linecap=\"round\" stroke-linejoin=\"miter\"";

            if (getOpacity() != 1.0f)
            {
                returnString = returnString + " opacity=\"" + String.valueOf(getOpacity()) + "\"";
            }

            returnString = returnString + "/>\n";

            if (isLink())
            {
                returnString = returnString + "<a xlink:href=\"" + escapeAttribute(String.valueOf(getLink())) + "\">\n";
                // Without bounds the icon is placed at the origin, as in the Writer version.
                Rectangle2D.Float bounds = (getBounds() != null) ? getBounds() : new Rectangle2D.Float(0, 0, 0, 16);
                returnString = returnString + "<image x=\"" + bounds.x + "\" y=\"" + (bounds.y + bounds.height - 16) + "\" width=\"16\" height=\"16\" " +
                "xlink:href=\"data:;base64," +
                	"iVBORw0KGgoAAAANSUhEUgAAABAAAAAQCAMAAAAoLQ9TAAADAFBMVEUAAACAAIAAAIAAgIAAgACAgACAAADAwMDA3MCmyvCAgID/AP8AAP8A//8A/wD//wD/AAD/////+/CgoKT/8NT/4rH/1I7/xmv/uEj/qiX/qgDckgC5egCWYgBzSgBQMgD/49T/x7H/q47/j2v/c0j/VyX/VQDcSQC5PQCWMQBzJQBQGQD/1NT/sbH/jo7/a2v/SEj/JSX/AADcAAC5AACWAABzAABQAAD/1OP/scf/jqv/a4//SHP/JVf/AFXcAEm5AD2WADFzACVQABn/1PD/seL/jtT/a8b/SLj/Jar/AKrcAJK5AHqWAGJzAEpQADL/1P//sf//jv//a///SP//Jf//AP/cANy5ALmWAJZzAHNQAFDw1P/isf/Ujv/Ga/+4SP+qJf+qAP+SANx6ALliAJZKAHMyAFDj1P/Hsf+rjv+Pa/9zSP9XJf9VAP9JANw9ALkxAJYlAHMZAFDU1P+xsf+Ojv9ra/9ISP8lJf8AAP8AANwAALkAAJYAAHMAAFDU4/+xx/+Oq/9rj/9Ic/8lV/8AVf8ASdwAPbkAMZYAJXMAGVDU8P+x4v+O1P9rxv9IuP8lqv8Aqv8AktwAerkAYpYASnMAMlDU//+x//+O//9r//9I//8l//8A//8A3NwAubkAlpYAc3MAUFDU//Cx/+KO/9Rr/8ZI/7gl/6oA/6oA3JIAuXoAlmIAc0oAUDLU/+Ox/8eO/6tr/49I/3Ml/1cA/1UA3EkAuT0AljEAcyUAUBnU/9Sx/7GO/45r/2tI/0gl/yUA/wAA3AAAuQAAlgAAcwAAUADj/9TH/7Gr/46P/2tz/0hX/yVV/wBJ3AA9uQAxlgAlcwAZUADw/9Ti/7HU/47G/2u4/0iq/yWq/wCS3AB6uQBilgBKcwAyUAD//9T//7H//47//2v//0j//yX//wDc3AC5uQCWlgBzcwBQUADy8vLm5uba2trOzs7CwsK2traqqqqenp6SkpKGhoZ6enpubm5iYmJWVlZKSko+Pj4yMjImJiYaGhoODg5bPHH3AAAASUlEQVR42n2NOw4AIAhDq9HNpfc/JAdw8U9Eo12gLy24BKuAaHz2uBJdMgYBr9vUqvAEV0IOUD25AelHqECmIT5v3yDYQgPZJgoFzAeVpPhJrAAAAABJRU5ErkJggg==" +
                    "\"/>\n";
                returnString = returnString + "</a>\n";
            }
            return returnString;
        }
        else
        {
            return "";
        }
    }

    /** Initialize this model by reading the XML string through the given XMLNode
      * @param xmlStream the XML input through which to initialize the model
      */
    public boolean initFromXML(XMLNode xmlStream, float anAdjustX, float anAdjustY, boolean flipX)
    {
        // The base class reads its attributes first. Each missing or unreadable attribute below
        // falls back to a default and clears result, but reading continues so the model is still
        // filled in.
        boolean result = super.initFromXML(xmlStream, anAdjustX, anAdjustY, flipX);
        String aString = null;

        // get color
        aString = xmlStream.getAttribute("stroke");
        Color color;
        if (aString != null)
        {
            color = ColorUtil.getColor(aString);
            setPaint(color);
        }
        else
        {
            setPaint(NotebookDefaults.DEFAULT_COLOR);
            result = false;
        }

        // get line width (scaled by the x adjustment only)
        aString = xmlStream.getAttribute("stroke-width");
        if (aString != null)
        {
            // A trailing px unit is stripped before parsing. Width is scaled by the x adjustment
            // only, so "4px" with anAdjustX 0.5 gives 2.
            if (aString.endsWith("px"))
            {
                aString = aString.substring(0, aString.length() - 2);
            }

            try
            {
                Float lineWidth = new Float(aString);
                // When points are present, stringToPath later sets the bounds from the path,
                // overwriting the bounds adjustment made here.
                setLineWidth(lineWidth.floatValue() * anAdjustX);
            }
            catch (Exception ex)
            {
                // An unparsable width falls back to 3 units, scaled the same way.
                setLineWidth(3.0f * anAdjustX);
                result = false;
            }
        }
        else
        {
            setLineWidth(3.0f * anAdjustX);
            result = false;
        }

        // get highlight mode
        aString = xmlStream.getAttribute("hilighter");
        if (aString != null)
        {
            try
            {
                int opacity = (new Integer(aString)).intValue();
                // Only the value 1 turns on highlighter opacity of 0.5; other integers leave
                // opacity unchanged.
                if (opacity == 1)
                    setOpacity(0.5f);
            }
            catch (Exception ex)
            {
                result = false;
            }
        }

        // get points
        aString = xmlStream.getAttribute("points");
        GeneralPath path = new GeneralPath();
        if (aString != null)
        {
            // stringToPath stores the path and bounds itself. When points are absent, the path is
            // left as it was.
            if (!stringToPath(aString, path, m_initialTranslation, anAdjustX, anAdjustY, flipX))
                result = false;
        }
        else
        {
            result = false;
        }
        
        return result;
    }

    /** Initialize this model through an InputStream
      * @param inFile the CustomFileInputStream through which to initialize the model
      */
    public boolean initFromNBK(CustomFileInputStream inFile) throws IOException
    {
        UnsignedWORD w = null;
        UnsignedBYTE b = null;
		
        // Fields are read in the fixed order of the NBK record. Every read, including the skipped
        // ones below, advances the stream, so dropping or reordering one shifts every later field.
        commonInitFromNBK(inFile);

		int type = NBKPENTYPE_NORMAL;
        float lineWidth = 3f;
        Color color = NotebookDefaults.DEFAULT_COLOR;
        int opacity = 0;
        
        w = new UnsignedWORD();
        inFile.readWORD(w); // line width
        lineWidth = (float)w.getValue();

        w = new UnsignedWORD();
        inFile.readWORD(w); // pen type
        type = w.getValue();

		// Any pen type other than these two values is treated as normal, which leaves the stroke
		// opaque.
		if ( NBKPENTYPE_NORMAL == type )
		{
			opacity = 0;
		}
		else if ( NBKPENTYPE_HIGHLIGHTER == type )
		{
			opacity = 1;
		}

        color = inFile.getColor();

        // skipped fields
        w = new UnsignedWORD();
        inFile.readWORD(w);
        
        w = new UnsignedWORD();
        inFile.readWORD(w);

        w = new UnsignedWORD();
        inFile.readWORD(w);
        
        w = new UnsignedWORD();
        inFile.readWORD(w);

        b = new UnsignedBYTE();
        inFile.readBYTE(b);

        w = new UnsignedWORD();
        inFile.readWORD(w); // point count
        int totalPoints = w.getValue();

        // setLineWidth also shifts the current bounds, but ProcessPoints replaces the bounds with
        // those of the new path afterwards.
        setPaint(color);
        setLineWidth(lineWidth);
        if (opacity == 1)
            setOpacity(0.5f);

        GeneralPath path = new GeneralPath();

        if (totalPoints > 0)
        {
        	// ProcessPoints must end exactly at totalPoints. Any other index means the points in
        	// the stream and the stored count disagree, and the load reports failure.
        	int iFinishPoint = ProcessPoints( 0, totalPoints, path, inFile );

        	if ( iFinishPoint != totalPoints )
            {
                System.err.println( "iFinishPoint = " + iFinishPoint + " and iNumPoints = " + totalPoints + " not same for AnnotationObjectModel.ProcessPoints" );
                return false;
            }
            return true;
        }

        // A record with no points reads no point data and reports failure.
        return false;
    }

    /** Process the points of an object
      * (Called recursively)
      * 
      * @param start
      *            index in cur object
      * @param totalPoints
      *            number of total vertex counts
      * @return last process point index in cur object
      */
    private int ProcessPoints( int start, int totalPoints, GeneralPath path, CustomFileInputStream inFile ) throws IOException
    {
    	UnsignedBYTE b = null;
    	
        // The call for the record's first point starts the list; each loose piece is handed the
        // same list, so every piece of the record ends up in it.
        if (start == 0)
            m_looseAnnotations = new ArrayList();

        int i = start;

        float x = inFile.readFloat();
        float y = inFile.readFloat();

        path.moveTo(x, y);

        b = new UnsignedBYTE();
        inFile.readBYTE(b);
        boolean next = b.getBoolean();

        // Each point in the stream is two floats followed by a flag byte. A true flag means the
        // next point continues this stroke. Index i counts the points read so far, starting with
        // the one read above.
        for(i++; i < totalPoints; i++)
        {
            if (next)
            {
                x = inFile.readFloat();
                y = inFile.readFloat();

                path.lineTo(x, y);

                b = new UnsignedBYTE();
                inFile.readBYTE(b);
                next = b.getBoolean();
            }
            else
            {
                // A false flag ends this stroke. The last point is repeated, and index i passes to
                // a new loose piece, which reads its own first point at that same index. Example
                // with 5 points and flags true, true, false: this model reads points 0 to 2, the
                // loose piece reads 3 and 4 and returns 5.
                path.lineTo(x, y);
                
                // copy() carries only the base NotebookObjectModel properties and starts with an
                // empty Annotation, so the loose piece gets a fresh path rather than a clone of
                // this one; the pen's width is given to it here.
                AnnotationObjectModel lin = (AnnotationObjectModel)copy();
                lin.setLineWidth(getLineWidth());
                lin.m_looseAnnotations = m_looseAnnotations;

                m_looseAnnotations.add(lin);
                
                // The remaining points go into the loose annotation,
                // which returns the last point index it processed
                i = lin.ProcessPoints( i, totalPoints, new GeneralPath(), inFile ); 
            
                // The recursive call consumes every remaining point, so the loop must stop here,
                // and the index it returns becomes this call's result.
                break;
            }
        }

        // The path is replaced before the bounds, because the bounds are read back from the
        // annotation afterwards.
        setAnnotationPath(path);
        setBounds(getAnnotation().getBounds());

        return i;
    }

    /** Convert a string of points to a corresponding GeneralPath 
     */
    private boolean stringToPath(String aPolyStr, GeneralPath aGenPath, Point2D.Float aDelta, float anAdjustX, float anAdjustY, boolean flipX)
    {
        float x1, y1;
        StringTokenizer pointTokens;
        String points;
        String token;
        Float xValue, yValue;
        float reflectParam = 1;
        float translateX = 0;
        float translateY = 0;

        points = aPolyStr;
        // Besides the comma, the delimiters include =, <, >, the double quote and whitespace. So
        // "1,2 3,4" and stray markup characters both split into bare numbers.
        pointTokens = new StringTokenizer(points, "=<>,\" \t\n");

        // Empty or delimiter-only input returns false without touching the path or bounds.
        if (!pointTokens.hasMoreTokens())
        {
            return false;
        }

        // When flipping, x is negated before translation, mirroring the points about the vertical
        // axis.
        if (flipX)
        {
            reflectParam = -1;
        }

        if(aDelta != null)
        {
            translateX = (float)aDelta.getX();
            translateY = (float)aDelta.getY();
        }

        try
        {
            token = pointTokens.nextToken();
            xValue = new Float(token);
            token = pointTokens.nextToken();
            yValue = new Float(token);
            x1 = xValue.floatValue();
            y1 = yValue.floatValue();

            // Example: x 10 with anAdjustX 2, flipX and aDelta x 100 gives -20 + 100 = 80. y is
            // scaled and shifted without reflection.
            aGenPath.moveTo(((x1 * anAdjustX * reflectParam) + translateX), (y1 * anAdjustY) + translateY);
        }
        catch (Exception ex)
        {
            // malformed point is skipped
        }

        // A pair that fails to parse is dropped. With an odd token count, the final lone value
        // fails the same way.
        while (pointTokens.hasMoreTokens())
        {
            try
            {
                token = pointTokens.nextToken();
                xValue = new Float(token);
                token = pointTokens.nextToken();
                yValue = new Float(token);
                x1 = xValue.floatValue();
                y1 = yValue.floatValue();

                // After a malformed first point, the first pair that parses starts the path.
                if (aGenPath.getCurrentPoint() == null)
                    aGenPath.moveTo((x1 * anAdjustX * reflectParam) + translateX, (y1 * anAdjustY) + translateY);
                else
                    aGenPath.lineTo((x1 * anAdjustX * reflectParam) + translateX, (y1 * anAdjustY) + translateY);
            }
            catch (Exception ex)
            {
                // malformed point is skipped
            }
        }

        setAnnotationPath(aGenPath);
        setBounds(getAnnotation().getBounds());
        
        // Returns true once any token existed, even if no pair parsed.
        return true;
    }
    
    /** Get the 'loose' annotations contained within this AnnotationObjectModel
     * @return the list of 'loose' annotations [ArrayList of AnnotationObjectModel]
     */
    public ArrayList getLoose()
    {
        return m_looseAnnotations;
    }

    /** Encode a value for use inside a double-quoted XML attribute
      * @param value the text to encode
      * @return the encoded text
      */
    private static String escapeAttribute(String value)
    {
        // Callers pass non-null text: the comment is checked first, and the link goes through
        // String.valueOf.
        StringBuffer sb = new StringBuffer(value.length());
        for (int i = 0; i < value.length(); i++)
        {
            char c = value.charAt(i);
            switch (c)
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

    /** Obtain a String description of this AnnotationObjectModel
      * @return a description of this AnnotationObjectModel
      */
    public String toString()
    {
        // Built from hashCode, so it identifies the instance in error output such as
        // toXMLString's.
        return "AnnotationObjectModel@" + hashCode();
    }
}
