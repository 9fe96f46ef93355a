package com.norletor.jnotebook.model;

import com.norletor.jnotebook.NotebookDefaults;
import com.norletor.util.ColorUtil;
import com.norletor.util.XML.XMLNode;
import com.norletor.util.file.legacynbk.CustomFileInputStream;
import com.norletor.util.geom.DotProductCollinearPointFilter;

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
import java.util.ListIterator;
import java.util.StringTokenizer;

/**
 * A <code>PathObjectModel</code> holds data for a
 * <code>PathObjectView</code>. A <code>PathObjectModel</code> contains a
 * <code>GeneralPath</code> and a <code>lineThickness</code> which is
 * equally split in to the inside and the outside of the outline of path. The
 * outline <code>paint</code> takes precedence of the <code>fillPaint</code>.
 *
 * The <code>PathObjectModel</code> can be serialized to and loaded from XML.
 */
public class PathObjectModel extends
    ShapeObjectModel
{

    /** Defines "path" property name*/
    public static final String PROPERTY_PATH = "path";

    /** The path of this model. */
    protected GeneralPath m_path = null;

    /**
     * Copies this <code>PathObjectModel</code> into a new
     * <code>PathObjectModel</code> and return the target.
     *
     * @return the copy of this <code>PathObjectModel</code>.
     */
    public Object clone()
    {
        // The copy starts from a fresh model, so every value it ends up with comes from
        // copyPropertiesInto.
        PathObjectModel newPath = new PathObjectModel();
        copyPropertiesInto( newPath );
        return newPath;
    }

    /**
     * Copies this <code>PathObjectModel</code> properties in to the target.
     *
     * @param target the <code>NotebookObjectModel</code> to copy properties to.
     */
    public void copyPropertiesInto( NotebookObjectModel target )
    {
        // Base properties are copied first so that the path assigned below is the last change made
        // to the target.
        super.copyPropertiesInto( target );

        // A target that is not a PathObjectModel gets only the base properties. The path is
        // cloned, so the copy and this model never share one GeneralPath.
        if ( target instanceof PathObjectModel )
        {
            ((PathObjectModel)target).setPath( (GeneralPath)getPath().clone() );
        }
    }

    /**
     * Updates the <code>path</code> of this <code>PathObjectModel</code>.
     * A null path is replaced by an empty one.
     *
     * @param aPath the new <code>path</code>.
     */
    public void setPath(GeneralPath aPath)
    {
        // The old value is kept only for the change event.
        GeneralPath oldPath = m_path;

        if( aPath != null )
        {
            this.m_path = aPath;
        }
        else
        {
            this.m_path = new GeneralPath();
        }
        // The event carries aPath as passed, so it is null when the caller passed null, even
        // though m_path now holds an empty path.
        firePropertyChange( PROPERTY_PATH, oldPath, aPath );
    }

    /**
     * Returns the path.
     *
     * @return the <code>GeneralPath</code> associated with this
     *         <code>PathObjectModel</code>.
     */
    public GeneralPath getPath()
    {
        // This is the stored path itself, not a copy. Changing it in place fires no PROPERTY_PATH
        // event.
        return m_path;
    }

    public Object getPropertyValue(String propertyName)
    {
        Object value = null;

        // A null property name yields null without asking the superclass.
        if (propertyName != null)
        {
            if(propertyName.equals(PROPERTY_PATH))
            {
                value = getPath();
            }
            else
            {
                value = super.getPropertyValue( propertyName );
            }
        }

        return value;
    }

    public void toXMLString(
        Writer writer )
        throws IOException
    {
        // The convenience form always writes the rotation.
        toXMLString( true, writer );
    }

    /**
     * Creates an XML representation of the passed in <code>writer</code> of
     * this <code>PathObjectModel</code>.
     *
     * @param includeTransformation whether the rotation is written out.
     * @param writer the writer used to write the XML representation to.
     *
     * @throws IOException if there is any problem writing to the stream.
     */
    public void toXMLString(
        boolean includeTransformation,
        Writer writer )
        throws IOException
    {
        writer.write(
            "<path"
            );

        Paint linePaint = this.getPaint();
        Paint fillPaint = this.getFill();

        String lineHex = null;

        String rgbHex = null;

        // Bounds
        Rectangle2D.Float bounds = getBounds();

        if( this.getComment() != null )
        {
            writer.write(" comment=\""+ escapeAttribute( this.getComment() ) +"\"");
        }

        // Only even-odd is written. A path with the non-zero rule gets no fill-rule attribute, and
        // non-zero is the SVG default when it is absent.
        if( this.getPath().getWindingRule() == GeneralPath.WIND_EVEN_ODD )
        {
            writer.write(" fill-rule=\"evenodd\"");
        }

        if ( includeTransformation )
        {
            // If has a parent and the parent is rotated
            if ( getParent() != null &&
                getParent().getRotation() != 0 &&
                getParent().getRotationPoint() != null )
            {
                // Get the rotation from the parent group
                float rotation = getParent().getRotation();

                // Rotate the shape's center around the parent's rotation point
                float halfWidth = bounds.width / 2;
                float halfHeight = bounds.height / 2;
                Point2D.Float parentRp = getParent().getRotationPoint();
                // The shape's centre is rotated about the parent's rotation point. The written
                // rotation is then centred on that moved centre, not on the parent's point.
                Point2D.Float shapeRp = new Point2D.Float(
                    bounds.x + halfWidth, bounds.y + halfHeight );

                AffineTransform transform = new AffineTransform();

                // Translate, rotate, translate back gives a rotation about parentRp rather than
                // about the origin.
                transform.translate( parentRp.getX(), parentRp.getY() );
                transform.rotate( rotation );
                transform.translate( -parentRp.getX(), -parentRp.getY() );

                transform.transform( shapeRp, shapeRp );
                // These shifted bounds are also used below to place the link icon.
                bounds.x = shapeRp.x - halfWidth;
                bounds.y = shapeRp.y - halfHeight;

                // Radians are converted to whole degrees, so PI / 2 is written as 90.
                writer.write(
                    " transform=\"rotate(" +
                    Math.round( rotation * 360 / ( (float)Math.PI * 2 ) ) +
                    "," + Math.round( shapeRp.x ) +
                    "," + Math.round( shapeRp.y ) +
                    ")\""
                    );
            }
            else
            {
                // Is only rotated if it has a rotation point and rotation value
                // is non zero
                if ( getRotation() != 0 &&
                    getRotationPoint() != null )
                {
                    // Same conversion, about this model's own rotation point. No parent rotation
                    // is combined here.
                    float rotation = getRotation() * 360 / ( (float)Math.PI * 2 );

                    writer.write(
                        " transform=\"rotate(" +
                        Math.round( rotation ) +
                        "," + Math.round( getRotationPoint().x ) +
                        "," + Math.round( getRotationPoint().y ) +
                        ")\""
                        );
                }
            }
        }

        // A Paint that is not a Color yields no hex value and is treated as if no line paint were
        // set. The same holds for the fill below.
        if( linePaint instanceof Color )
        {
            // Line hex
            lineHex = ColorUtil.colorToWeb( (Color)linePaint );
        }

        if( fillPaint instanceof Color )
        {
            // Fill hex
            rgbHex = ColorUtil.colorToWeb( (Color)fillPaint );
        }

        // getCurrentPoint returns null if the path is empty; empty paths get
        // no path data written.
        if( getPath().getCurrentPoint() != null )
        {
            // The stored path is cloned before it is transformed, so only the written copy is
            // moved and scaled.
            GeneralPath affinePath = getPath();

            // Bounds
            Rectangle2D.Float shapeBounds = getBounds();

            // The bounds of the un transformed path
            Rectangle2D pathBounds = affinePath.getBounds2D();

            // Line width
            float lineWidth = getLineWidth();

            // This undoes calculateBounds, which grows the path bounds by the line width plus 1.
            // For example, shape width 52, line width 3 and path width 24 give a factor of (52 - 1
            // - 3) / 24 = 2. pathBounds are the same exact bounds that calculateBounds uses. A zero
            // path width or height makes the factor infinite, or NaN for 0 / 0.
            float lineHalf = lineWidth / 2;

            // Shapes path dimensions have 1.0px extra stuff in the bounds
            float w = ( shapeBounds.width - 1.0f - lineWidth ) / (float)pathBounds.getWidth();
            float h = ( shapeBounds.height - 1.0f - lineWidth ) / (float)pathBounds.getHeight();

            // Clone the path
            affinePath = (GeneralPath)affinePath.clone();

            // Create an affine transform
            AffineTransform transform = new AffineTransform();

            // Translating the path bounds to 0.0f, 0.0f
            transform.setToTranslation( -pathBounds.getX(), -pathBounds.getY() );
            // The path is moved to the origin before scaling, so the scale does not also shift its
            // position.
            affinePath.transform( transform );

            // Scaling
            transform.setToScale( w, h );
            // x and y are scaled separately, so the written path can be stretched unevenly.
            affinePath.transform( transform );

            // Translating the scaled path onto the appropriate point
            transform.setToTranslation(
                shapeBounds.x + lineHalf,
                shapeBounds.y + lineHalf );
            // Adding half the line width reverses the -halfLine offset of calculateBounds. With
            // bounds x 8 and line width 4, the path's left edge lands at 10.
            affinePath.transform( transform );

            // Coordinates that come out NaN are dropped by pathToString.
            writer.write(" d=\""+ pathToString(affinePath) +"\"");
        }

        writer.write( " stroke-linecap=\"miter\" stroke-linejoin=\"miter\" stroke-miterlimit=\"10.0\"" );

        // A line colour wins. Its width is rounded, so 2.6 is written as 3.
        if( lineHex != null )
        {
            writer.write(" stroke-width=\""+
                Math.round( getLineWidth() ) +"\"");

            writer.write(" stroke=\"#"+ lineHex +"\"");
        }
        else
        {
            // Without a line colour the stroke has zero width. It still gets a colour: the fill
            // colour if there is one, otherwise white.
            writer.write( " stroke-width=\"0\"" );
            if ( rgbHex != null )
            {
                writer.write(" stroke=\"#"+ rgbHex +"\"");
            }
            else
            {
                writer.write(" stroke=\"#ffffff\"");
            }
        }

        if( rgbHex != null )
        {
            writer.write(" fill=\"#"+ rgbHex +"\"");
        }

        // Full opacity is left implicit. Any other value is written as the float's string form.
        if ( getOpacity() != 1.0f )
        {
            writer.write(" opacity=\""+ getOpacity() +"\"");
        }

        writer.write("/>\n");

        // The link element follows the path element rather than wrapping it. It holds only the
        // icon image.
        if( isLink() )
        {
            writer.write("<a xlink:href=\""+ escapeAttribute( String.valueOf( getLink() ) ) +"\">\n");

            // Place the link icon at the bottom left of the bounds if they are
            // known, otherwise at the origin.
            if(bounds != null )
            {
                // The 16 x 16 icon sits with its bottom edge on the bottom of the bounds. Bounds y
                // 100 and height 50 give an icon y of 134.
                writer.write("<image x=\""+ bounds.x +"\" y=\""+ (bounds.y +
                    bounds.height - 16) +"\" width=\"16\" height=\"16\" xlink:href=\"data:;base64,"+
                    "iVBORw0KGgoAAAANSUhEUgAAABAAAAAQCAMAAAAoLQ9TAAADAFBMVEUAAACAAIAAAIAAgIAAgA"+
                    "CAgACAAADAwMDA3MCmyvCAgID/AP8AAP8A//8A/wD//wD/AAD/////+/CgoKT/8NT/4rH/1I7"+
                    "/xmv/uEj/qiX/qgDckgC5egCWYgBzSgBQMgD/49T/x7H/q47/j2v/c0j/VyX/VQDcSQC5PQCW"+
                    "MQBzJQBQGQD/1NT/sbH/jo7/a2v/SEj/JSX/AADcAAC5AACWAABzAABQAAD/1OP/scf/jqv/a4"+
                    "//SHP/JVf/AFXcAEm5AD2WADFzACVQABn/1PD/seL/jtT/a8b/SLj/Jar/AKrcAJK5AHqWAGJ"+
                    "zAEpQADL/1P//sf//jv//a///SP//Jf//AP/cANy5ALmWAJZzAHNQAFDw1P/isf/Ujv/Ga/+4"+
                    "SP+qJf+qAP+SANx6ALliAJZKAHMyAFDj1P/Hsf+rjv+Pa/9zSP9XJf9VAP9JANw9ALkxAJYlA"+
                    "HMZAFDU1P+xsf+Ojv9ra/9ISP8lJf8AAP8AANwAALkAAJYAAHMAAFDU4/+xx/+Oq/9rj/9Ic/"+
                    "8lV/8AVf8ASdwAPbkAMZYAJXMAGVDU8P+x4v+O1P9rxv9IuP8lqv8Aqv8AktwAerkAYpYASnM"+
                    "AMlDU//+x//+O//9r//9I//8l//8A//8A3NwAubkAlpYAc3MAUFDU//Cx/+KO/9Rr/8ZI/7gl"+
                    "/6oA/6oA3JIAuXoAlmIAc0oAUDLU/+Ox/8eO/6tr/49I/3Ml/1cA/1UA3EkAuT0AljEAcyUAU"+
                    "BnU/9Sx/7GO/45r/2tI/0gl/yUA/wAA3AAAuQAAlgAAcwAAUADj/9TH/7Gr/46P/2tz/0hX/y"+
                    "VV/wBJ3AA9uQAxlgAlcwAZUADw/9Ti/7HU/47G/2u4/0iq/yWq/wCS3AB6uQBilgBKcwAyUAD"+
                    "//9T//7H//47//2v//0j//yX//wDc3AC5uQCWlgBzcwBQUADy8vLm5uba2trOzs7CwsK2traqqq"+
                    "qenp6SkpKGhoZ6enpubm5iYmJWVlZKSko+Pj4yMjImJiYaGhoODg5bPHH3AAAASUlEQVR42n2"+
                    "NOw4AIAhDq9HNpfc/JAdw8U9Eo12gLy24BKuAaHz2uBJdMgYBr9vUqvAEV0IOUD25AelHqECm"+
                    "IT5v3yDYQgPZJgoFzAeVpPhJrAAAAABJRU5ErkJggg==\"/>\n");
            }
            else
            {
                // Same image as above, placed at the origin.
                writer.write("<image x=\"0\" y=\"0\" width=\"16\" height=\"16\" xlink:href=\"data:;base64,"+
                    "iVBORw0KGgoAAAANSUhEUgAAABAAAAAQCAMAAAAoLQ9TAAADAFBMVEUAAACAAIAAAIAAgIAAgA"+
                    "CAgACAAADAwMDA3MCmyvCAgID/AP8AAP8A//8A/wD//wD/AAD/////+/CgoKT/8NT/4rH/1I7"+
                    "/xmv/uEj/qiX/qgDckgC5egCWYgBzSgBQMgD/49T/x7H/q47/j2v/c0j/VyX/VQDcSQC5PQCW"+
                    "MQBzJQBQGQD/1NT/sbH/jo7/a2v/SEj/JSX/AADcAAC5AACWAABzAABQAAD/1OP/scf/jqv/a4"+
                    "//SHP/JVf/AFXcAEm5AD2WADFzACVQABn/1PD/seL/jtT/a8b/SLj/Jar/AKrcAJK5AHqWAGJ"+
                    "zAEpQADL/1P//sf//jv//a///SP//Jf//AP/cANy5ALmWAJZzAHNQAFDw1P/isf/Ujv/Ga/+4"+
                    "SP+qJf+qAP+SANx6ALliAJZKAHMyAFDj1P/Hsf+rjv+Pa/9zSP9XJf9VAP9JANw9ALkxAJYlA"+
                    "HMZAFDU1P+xsf+Ojv9ra/9ISP8lJf8AAP8AANwAALkAAJYAAHMAAFDU4/+xx/+Oq/9rj/9Ic/"+
                    "8lV/8AVf8ASdwAPbkAMZYAJXMAGVDU8P+x4v+O1P9rxv9IuP8lqv8Aqv8AktwAerkAYpYASnM"+
                    "AMlDU//+x//+O//9r//9I//8l//8A//8A3NwAubkAlpYAc3MAUFDU//Cx/+KO/9Rr/8ZI/7gl"+
                    "/6oA/6oA3JIAuXoAlmIAc0oAUDLU/+Ox/8eO/6tr/49I/3Ml/1cA/1UA3EkAuT0AljEAcyUAU"+
                    "BnU/9Sx/7GO/45r/2tI/0gl/yUA/wAA3AAAuQAAlgAAcwAAUADj/9TH/7Gr/46P/2tz/0hX/y"+
                    "VV/wBJ3AA9uQAxlgAlcwAZUADw/9Ti/7HU/47G/2u4/0iq/yWq/wCS3AB6uQBilgBKcwAyUAD"+
                    "//9T//7H//47//2v//0j//yX//wDc3AC5uQCWlgBzcwBQUADy8vLm5uba2trOzs7CwsK2traqqq"+
                    "qenp6SkpKGhoZ6enpubm5iYmJWVlZKSko+Pj4yMjImJiYaGhoODg5bPHH3AAAASUlEQVR42n2"+
                    "NOw4AIAhDq9HNpfc/JAdw8U9Eo12gLy24BKuAaHz2uBJdMgYBr9vUqvAEV0IOUD25AelHqECm"+
                    "IT5v3yDYQgPZJgoFzAeVpPhJrAAAAABJRU5ErkJggg==\"/>\n");
            }

            writer.write("</a>\n");
        }
    }

    public String toXMLString()
    {
        // Errors are logged to System.err and an empty string is returned instead of being thrown.
        return toXMLString( true );
    }

    public String toXMLString( boolean includeTransformation )
    {
        StringWriter writer = new StringWriter();

        try
        {
            toXMLString( includeTransformation, writer );

            return writer.toString();
        }
        catch( Exception e )
        {
            // Any exception from writing ends here, and the method falls through to return "".
            System.err.print( "Error writing "+ this.toString() +" to XML. "+ e.toString() +"\n  " );
            e.printStackTrace( System.err );
        }

        return "";
    }

    /**
     * Loads data into the <code>PathObjectModel</code> from the specified.
     * <code>XMLNode</code>.
     *
     * @param node the XML node to retrieve data from.
     *
     * @return true if everything could be loaded and parsed, otherwise false.
     */
    public boolean initFromXML( XMLNode node, float defaultScale, float scale,
        boolean flipHorizontal )
    {
        // Line paint NotebookDefaults.DEFAULT_COLOR, line thickness 3 and no fill are used for any
        // attribute the node lacks.
        return initFromXML( node, NotebookDefaults.DEFAULT_COLOR, 3,
            null, defaultScale, scale, flipHorizontal );
    }

    public boolean initFromXML( XMLNode node, Paint defaultLinePaint,
        float defaultLineThickness, Paint defaultFillPaint, float defaultScale,
        float scale, boolean flipHorizontal )
    {
        // success starts from the base result and is only ever lowered afterwards. Loading
        // continues after a failure, so a partly read model is kept.
        boolean success = super.initFromXML( node, defaultScale, scale,
            flipHorizontal );

        // A missing stroke attribute falls back to defaultLinePaint, which may be null.
        String value = node.getAttribute( "stroke" );

        if( value != null )
        {
            setPaint( ColorUtil.getColor( value ) );
        }
        else
        {
            setPaint( defaultLinePaint );
        }

        // Thickness
        value = node.getAttribute( "stroke-width" );

        if( value != null )
        {
            // Strip a 'px' suffix from the line thickness
            if( value.endsWith( "px" ) )
            {
                // "2.5px" becomes "2.5". Other units are left in place and fail to parse below.
                value = value.substring( 0, value.length() - 2 );
            }

            // The thickness is scaled by defaultScale, so 2 with scale 1.5 gives 3. A value that
            // does not parse falls back to the scaled default and marks the load as failed.
            try
            {
                // Get the output thickness
                setLineWidth( (new Float( value )).floatValue() * defaultScale );
            }
            catch( Exception e )
            {
                // Fall back to the default thickness
                setLineWidth( (defaultLineThickness * defaultScale) );

                success = false;
            }
        }
        else
        {
            // A missing stroke-width uses the scaled default without counting as a failure.
            setLineWidth( (defaultLineThickness * defaultScale) );
        }

        value = node.getAttribute( "fill" );

        if( value != null )
        {
            setFill( ColorUtil.getColor( value ) );
        }
        else
        {
            setFill( defaultFillPaint );
        }

        // fill-rule = nonzero | evenodd | inherit
        int windingRule = GeneralPath.WIND_NON_ZERO;

        // Path
        boolean polygonString = false;

        // A points attribute takes precedence over d. Polygons are parsed with the GeneralPath
        // default winding rule, which is non-zero. Paths use windingRule, which starts as
        // non-zero, the SVG default.
        value = node.getAttribute( "points" );

        if( value != null )
        {
            polygonString = true;
        }
        else
        {
            polygonString = false;

            value = node.getAttribute( "d" );

            if( value != null )
            {
                String fillRule = node.getAttribute( "fill-rule" );

                if( fillRule != null )
                {
                    if( fillRule.equalsIgnoreCase( "evenodd" ) ||
                        fillRule.equalsIgnoreCase( "even-odd" ) )
                    {
                        windingRule = GeneralPath.WIND_EVEN_ODD;
                    }
                }
            }
        }

        // Get the path string
        String pathString = value;

        // Get the working path to add the transformed points into
        GeneralPath path;

        if( polygonString )
        {
            // For polygons
            path = new GeneralPath();
        }
        else
        {
            // For paths
            path = new GeneralPath( windingRule );
        }

        // Check to see if there was a pathString data defined
        if( pathString != null )
        {
            // Get the path string
            String pathData = pathString;

            // If this is a polygon parse as a polygon
            if( polygonString )
            {
                // Call the polygon to path parser
                if( !polygonStringToPath( pathData, path, defaultScale,
                    scale, flipHorizontal ) )
                {
                    success = false;
                }
            }
            else
            {
                // Call the path to path parser
                if( !pathStringToPath( pathData, path, defaultScale, scale,
                    flipHorizontal ) )
                {
                    success = false;
                }
            }

            // A null current point means no segment was added. The model's path is then left as it
            // was, and the load fails.
            if( path.getCurrentPoint() != null )
            {
                // The path is set before calculateBounds, because calculateBounds reads the stored
                // path.
                setPath( path );

                // Calculate the bounds from the path
                Rectangle2D.Float bounds = calculateBounds();
                // The bounds are set from the path's position before the path is moved to the
                // origin. From here on the bounds carry the position and the path is relative to
                // them.
                setBounds( bounds );

                // Update the path to have an origin on 0.0f, 0.0f
                // Create an affine transform
                AffineTransform transform = new AffineTransform();

                // Translating the path bounds to 0.0f, 0.0f
                transform.translate( -bounds.x, -bounds.y );
                // This moves the stored path in place, with no further change event. The bounds
                // are grown by half the line width, so a path starting at x 10 with line width 4
                // gets bounds x 8 and ends up starting at x 2.
                path.transform( transform );
            }
            else
            {
                success = false;
            }
        }
        else
        {
            // Neither points nor d was present.
            success = false;
        }

        return success;
    }

    /**
     * Calculate the new bounds for the path
     *
     * @return the new bounds.
     */
    private Rectangle2D.Float calculateBounds()
    {
        Rectangle2D.Float rectangle;

        // Bounds
        if( getPath() != null )
        {
            // Path bounds grown by the line width plus one pixel
            Rectangle2D pathBounds = getPath().getBounds2D();

            // The bounds are the path extent grown by half the line on each side, plus 1. A path
            // spanning 0 to 20 with line width 4 gives x -2 and width 25. toXMLString relies on
            // this exact formula to reverse it.
            float halfLine = getLineWidth() / 2;

            rectangle = new Rectangle2D.Float(
                    (float)pathBounds.getX() - halfLine,
                    (float)pathBounds.getY() - halfLine,
                    (float)pathBounds.getWidth() + getLineWidth() + 1.0f,
                    (float)pathBounds.getHeight() + getLineWidth() + 1.0f
                    );
        }
        else
        {
            // setPath never stores null, but m_path starts as null until a path is set.
            rectangle = new Rectangle2D.Float(
                0,
                0,
                0,
                0
                );
        }

        // Return the new bounds
        return rectangle;
    }

    /**
     * Parses "x,y x,y ..." into a closed polygon. Pairs pass through the collinear filter before
     * scaling. x is multiplied by default2DScale and mirrored when flipHorizontal is set; y is
     * multiplied by scale. The result is false only for an empty string or a NaN token. Other
     * parse errors are logged and the pair is skipped, so the result can still be true.
     */
    private boolean polygonStringToPath( String polygonString,
        GeneralPath path, float default2DScale, float scale,
        boolean flipHorizontal )
    {
        // Set the flip variable to positive by default
        float flip = 1.0f;

        // Override the flip variable with a negative value if
        // flipHorizontal is true;
        if( flipHorizontal )
        {
            // Negative flipping factor
            flip = -1.0f;
        }

        // Init String tokenizer with delimeters that are not included in pairs
        // of points.
        StringTokenizer tk = new StringTokenizer(polygonString, "=<>,\" \t\n");

        // If there are no tokens stop parsing
        if( !tk.hasMoreTokens() )
        {
            // Commas, quotes, angle brackets, '=' and whitespace all separate tokens, so "1,2 3,4"
            // and "1 2 3 4" read the same.
            return false;
        }

        // Transformer to filter out the collinear points, this helps to keep
        // the size of the polygon string array down to a manageable size.
        DotProductCollinearPointFilter transformer =
            new DotProductCollinearPointFilter();

        // Current x and y
        String x = "";

        String y = "";

        // We are starting a new point so add the first number to both
        // x and y as they are pairs
        try
        {
            // Trying to get the next token on the line
            x = tk.nextToken();

            // Check to see if the number is valid
            if( x.equalsIgnoreCase( "NaN" ) )
            {
                // "NaN" is rejected explicitly because the Float constructor accepts it as a valid
                // number.
                return false;
            }

            // Check to see if the number is valid
            Float xF = new Float( x );

            // Trying to get the next token on the line
            y = tk.nextToken();

            // Check to see if the number is valid
            if( y.equalsIgnoreCase( "NaN" ) )
            {
                return false;
            }

            // Check to see if the number is valid
            Float yF = new Float( y );

            // Add starting point
            transformer.startPoint( xF.floatValue(), yF.floatValue() );
        }
        catch( Exception e )
        {
            // This is bound to happen if the string is not correctly defined
        }

        // While there are pairs
        while( tk.hasMoreTokens() )
        {
            // An odd number of values makes the second nextToken throw. That is caught below, so
            // the last value is dropped.
            try
            {
                // Trying to get the next token on the line
                x = tk.nextToken();

                // Check to see if the number is valid
                if( x.equalsIgnoreCase( "NaN" ) )
                {
                    return false;
                }

                // Check to see if the number is valid
                Float xF = new Float( x );

                // Trying to get the next token on the line
                y = tk.nextToken();

                // Check to see if the number is valid
                if( y.equalsIgnoreCase( "NaN" ) )
                {
                    return false;
                }

                // Check to see if the number is valid
                Float yF = new Float( y );

                // Add the x and y to the collinear filter
                transformer.addPoint( xF.floatValue(), yF.floatValue() );
            }
            catch( Exception e1 )
            {
                // There was a parsing error of the float values
                System.err.print( "Error occured reading path points. " +
                    e1.toString() + "\n  " );
                // A bad pair is logged and skipped. Its x token may already be consumed, which
                // shifts the pairing of later tokens.
                Thread.dumpStack();
            }
        }

        // Notify the transformer that there are no more points
        transformer.end();

        // Get the list iterator of the points
        ListIterator iterator = transformer.getPoints().listIterator();

        // If there are points
        if( iterator.hasNext() )
        {
            // Get the start position
            Point2D.Float point = (Point2D.Float)iterator.next();

            // Scale the x and y of the point
            float tmpX = point.x * default2DScale * flip;
            // With default2DScale 2 and flipHorizontal set, an x of 10 becomes -20.
            float tmpY = point.y * scale;

            // Move to position
            path.moveTo( tmpX, tmpY );
        }

        // While there are more points
        while( iterator.hasNext() )
        {
            // Get the point
            Point2D.Float point = (Point2D.Float)iterator.next();

            // Scale the x and y of the point
            float tmpX = point.x * default2DScale * flip;
            float tmpY = point.y * scale;

            // Create a new line
            path.lineTo( tmpX, tmpY );
        }

        // All polygons are closed
        path.closePath();

        // true is returned even when some pairs were skipped.
        return true;
    }

    /**
     * Convert a string representation of a path offset to the path string in x
     * pixels and offsets into one GeneralPath.
     *
     * @param pathString the string to be parsed
     * @param path the resultent path.
     * @param default2DScale the scale applied to x coordinates.
     * @param scale the scale applied to y coordinates.
     * @param flipHorizontal whether x coordinates are negated.
     *
     * @return true if the parse was successful, otherwise false.
     */
    private boolean pathStringToPath( String pathString, GeneralPath path,
        float default2DScale, float scale, boolean flipHorizontal )
    {
        // Set the flip variable to positive by default
        float flip = 1.0f;

        // Override the flip variable with a negative value if
        // flipHorizontal is true;
        if( flipHorizontal )
        {
            // Negative flipping factor
            flip = -1.0f;
        }

        // Create a tokenizer to break the string into parts
        StringTokenizer tk = new StringTokenizer(pathString,"=<>,\" \t\n");

        // If there are no tokens stop parsing
        if(!tk.hasMoreTokens()) return false;

        // Transformer to filter out the collinear points, this helps to keep
        // the size of the polygon string array down to a manageable size.
        DotProductCollinearPointFilter transformer =
            new DotProductCollinearPointFilter();

        // Current the command line
        String command = "";

        // Current x and y
        float x = 0;
        // x and y hold the last M or L point read. They are the start used for the arc control
        // point and are not updated by an arc.
        float y = 0;

        // Boolean to determine if path has a Move To
        boolean pathMoveTo = false;

        // Set after an arc, so the next flushed run continues the arc with lineTo instead of
        // starting a new subpath with moveTo.
        boolean closed = false;
        // Counts the points waiting in the filter. They enter the path only when flushed: at the
        // next M, at an A, or after the loop.
        int numCurrentPoints = 0;
        // Only absolute M, L and A are read, with the letter either joined to the first number
        // ("M10") or standing alone ("M 10"). Missing tokens and unparsable numbers throw and end
        // the parse with false.
        try
        {
            // We are starting a new point so add the first number to both
            // x and y as they are pairs
            while(tk.hasMoreTokens())
            {
                // Command is typically an over loaded String format, split it
                // into two separate variables eg: "L0.3 0.4" as command, x, y

                // Trying to get the next token on the line
                command = tk.nextToken();

                // Depending on command do things...
                if( command.startsWith( "M" ) )
                {
                    // Move to

                    // If there was an existing point move to then...
                    if( pathMoveTo )
                    {
                        // If this may be a freehand shape.
                        if( numCurrentPoints > 0 )
                        {
                            // Notify the transformer that there are no more points
                            transformer.end();
                            // The filter is not cleared here, unlike the flush done for an arc.
                            numCurrentPoints = 0;

                            // Get the list iterator of the points
                            ListIterator iterator = transformer.getPoints().listIterator();

                            // If there are points
                            if(iterator.hasNext())
                            {
                                // Get the start position
                                Point2D.Float point = (Point2D.Float)iterator.next();

                                // Scale the x and y of the point
                                float tmpX = point.x * default2DScale * flip;
                                // The same x scale, y scale and flip as the polygon parser.
                                float tmpY = point.y * scale;

                                // Continue from a preceding arc, otherwise Move To
                                if( closed )
                                {
                                    // Create a new line
                                    path.lineTo( tmpX, tmpY );
                                }
                                else
                                {
                                    // Move to position
                                    path.moveTo(tmpX,tmpY);
                                }
                            }

                            // While there are more points
                            while(iterator.hasNext())
                            {
                                // Get the point
                                Point2D.Float point = (Point2D.Float)iterator.next();

                                // Scale the x and y of the point
                                float tmpX = point.x * default2DScale * flip;
                                float tmpY = point.y * scale;

                                // Create a new line
                                path.lineTo( tmpX, tmpY );
                            }
                        }
                        // The new M always starts a fresh subpath.
                        closed = false;
                    }
                    else
                    {
                        // If there was no previous point then set this to true
                        pathMoveTo = true;
                    }

                    // If this is the only command on this line...
                    if(command.length() == 1)
                    {
                        // Get the next number into both x and y
                        command = tk.nextToken();
                    }
                    else
                    {
                        // Remove the command letter
                        command=command.substring(1);
                    }

                    // Make sure number is NOT NaN
                    if( command.equalsIgnoreCase( "NaN" ) )
                    {
                        // "NaN" parses as a float, so it is rejected by name.
                        return false;
                    }

                    // Get the float
                    x=Float.parseFloat(command);

                    // Try to get the Y Value

                    // Trying to get the next token on the line
                    command = tk.nextToken();

                    // Make sure number is NOT NaN
                    if( command.equalsIgnoreCase( "NaN" ) )
                    {
                        return false;
                    }

                    // Get the float
                    y=Float.parseFloat(command);

                    // Transform the data into the array
                    transformer.startPoint(x,y);
                    // The point goes to the filter, not yet to the path.
                    ++numCurrentPoints;
                }
                else if( command.startsWith( "L" ) )
                {
                    // Path must be started with a Move To
                    if(!pathMoveTo) return false;

                    // If this is the only command on this line...
                    if(command.length() == 1)
                    {
                        // Get the next number into both x and y

                        // Trying to get the next token on the line
                        command = tk.nextToken();
                    }
                    else
                    {
                        // Remove the command letter
                        command = command.substring(1);
                    }

                    // Make sure number is NOT NaN
                    if( command.equalsIgnoreCase( "NaN" ) )
                    {
                        return false;
                    }

                    // Get the float
                    x = Float.parseFloat(command);

                    // Get the Y Value

                    // Trying to get the next token on the line
                    command = tk.nextToken();

                    // Make sure number is NOT NaN
                    if( command.equalsIgnoreCase( "NaN" ) )
                    {
                        return false;
                    }

                    // Get the float
                    y = Float.parseFloat( command );

                    // Transform the data into the array
                    transformer.addPoint( x, y );
                    // An L before any M ends the parse with false, as checked above.
                    ++numCurrentPoints;
                }
                else if(command.startsWith("A"))
                {
                    // Path must be started with a Move To
                    if(!pathMoveTo) return false;

                    // Flush the points collected so far into the path
                    if(numCurrentPoints>0)
                    {
                        // Get the list iterator of the points
                        ListIterator iterator = transformer.getPoints().listIterator();

                        // If there are points
                        if(iterator.hasNext())
                        {
                            // Get the start position
                            Point2D.Float point = (Point2D.Float)iterator.next();

                            // Scale the x and y of the point
                            float tmpX = point.x * default2DScale * flip;
                            // The points are flushed so the arc is appended after them in path
                            // order.
                            float tmpY = point.y * scale;

                            // Continue from a preceding arc, otherwise Move To
                            if( closed )
                            {
                                // Create a new line
                                path.lineTo( tmpX, tmpY );
                            }
                            else
                            {
                                // Move to position
                                path.moveTo( tmpX, tmpY );
                            }
                        }

                        // While there are more points
                        while(iterator.hasNext())
                        {
                            // Get the point
                            Point2D.Float point = (Point2D.Float)iterator.next();

                            // Scale the x and y of the point
                            float tmpX = point.x * default2DScale * flip;
                            // The filter is cleared right after this loop, so the points are not
                            // flushed a second time.
                            float tmpY = point.y * scale;

                            // Create a new line
                            path.lineTo(tmpX,tmpY);
                        }

                        // Reset the transformer shape
                        transformer.clear();

                        // Set the number of currently transformed points
                        numCurrentPoints = 0;
                    }

                    // Arc,  A   64,64 0 1,1 91,100

                    // If this is the only command on this line...
                    if(command.length() == 1)
                    {
                        // Get the next number into both x and y

                        // Trying to get the next token on the line
                        command = tk.nextToken();
                    }
                    else
                    {
                        // Remove the command letter
                        command = command.substring(1);
                    }

                    // Make sure number is NOT NaN
                    if( command.equalsIgnoreCase( "NaN" ) )
                    {
                        // Only radii, end point and the three skipped values are read. Arc syntax
                        // is "rx ry rotation large-arc sweep x y".
                        return false;
                    }

                    // Get the float
                    float radiusX = Float.parseFloat(command);

                    // Get the Y Value

                    // Trying to get the next token on the line
                    command = tk.nextToken();

                    // Make sure number is NOT NaN
                    if( command.equalsIgnoreCase( "NaN" ) )
                    {
                        return false;
                    }

                    // Get the float
                    float radiusY = Float.parseFloat(command);

                    // Skip the rotation and the two arc flags
                    tk.nextToken();
                    // The commas in "0 1,1" are delimiters, so rotation and both flags are exactly
                    // three tokens.
                    tk.nextToken();
                    tk.nextToken();

                    // Trying to get the next token on the line
                    command = tk.nextToken();

                    // Make sure number is NOT NaN
                    if( command.equalsIgnoreCase( "NaN" ) )
                    {
                        return false;
                    }

                    // Get the float
                    float endX = Float.parseFloat(command);

                    // Get the Y Value

                    // Trying to get the next token on the line
                    command = tk.nextToken();

                    // Make sure number is NOT NaN
                    if( command.equalsIgnoreCase( "NaN" ) )
                    {
                        return false;
                    }

                    // Get the float
                    float endY = Float.parseFloat(command);

                    // Curve from the previous point to the arc end point
                    path.curveTo(x,(y+(radiusY/1.75f)),endX-(radiusX/1.75f),endY,endX,endY);

                    // The curveTo above runs from (x, y) to the end point, with controls offset by
                    // radius / 1.75. From (0, 0) with radii 64, 64 to (91, 100), the controls are
                    // (0, 36.57) and (54.43, 100). These coordinates go into the path without the
                    // scale and flip applied to line points.
                    closed = true;
                }
                else
                {
                    // Any other token ends the parse with false. That covers relative or
                    // lower-case commands, C, Z, and extra numbers without a command letter.
                    // Segments already added stay in the path.
                    return false;
                }
            }
        }
        catch(Exception e2)
        {
            // There was a parsing error of the float values
            System.err.print( "Error occured reading path points. " +
                e2.toString() + "\n  " );
            // A missing token (NoSuchElementException) or bad number also lands here.
            Thread.dumpStack();
            return false;
        }

        // If there are currently points being transformed
        // create the last line.
        if( numCurrentPoints > 0 )
        {
            // Notify the transformer that there are no more points
            transformer.end();
            // The final run of points is flushed the same way as at M.
            numCurrentPoints = 0;

            // Get the list iterator of the points
            ListIterator iterator = transformer.getPoints().listIterator();

            // If there are points
            if(iterator.hasNext())
            {
                // Get the start position
                Point2D.Float point = (Point2D.Float)iterator.next();

                // Scale the x and y of the point
                float tmpX = point.x * default2DScale * flip;
                float tmpY = point.y * scale;

                // Continue from a preceding arc, otherwise Move To
                if( closed )
                {
                    // Create a new line
                    path.lineTo(tmpX,tmpY);
                }
                else
                {
                    // Move to position
                    path.moveTo(tmpX,tmpY);
                }
            }

            // While there are more points
            while(iterator.hasNext())
            {
                // Get the point
                Point2D.Float point = (Point2D.Float)iterator.next();

                // Scale the x and y of the point
                float tmpX = point.x * default2DScale * flip;
                float tmpY = point.y * scale;

                // Create a new line
                path.lineTo(tmpX,tmpY);
            }

            // Reset the closed boolean to false
            closed = false;
        }

        // Close the path if it was not completed
        if(!closed)
        {
            // The path is left open only when it ends with an arc and no points follow it.
            path.closePath();
        }

        // true is returned even for a string that contained only whitespace-separated tokens
        // recognised as commands.
        return true;
    }

    /**
     * Convert a path to a string representation.
     *
     * @param path the path to be translated.
     *
     * @return the string representation of the translated path.
     */
    private String pathToString(GeneralPath path)
    {
        // If null path abort
        if(path == null)
        {
            // Writes M, L and A in the form pathStringToPath reads back. Floats use
            // Float.toString, so "10.0" or "1.0E-5", both of which Float.parseFloat accepts.
            System.err.println("Null GeneralPath is invalid.");
            System.err.println("  GeneralPath: "+ path.toString());
            System.err.print("  ");
            Thread.dumpStack();
            return null;
        }

        // Set the string buffer for the return value
        StringBuffer sb = new StringBuffer();

        // Get the path iterator
        PathIterator iterator=path.getPathIterator(null);

        // The coord data for the current segment
        float[] coords=new float[6];

        // Previous coordinates
        float[] previousCoords=new float[6];

        // True if there was previousCoords
        boolean previousExists=false;

        // While we have more points
        while(!iterator.isDone())
        {
            // Get the current segment
            int type=iterator.currentSegment(coords);

            // Selects the way to parse the Path
            switch(type)
            {
            // Move to
            case PathIterator.SEG_MOVETO:

                // A NaN point is omitted, and the next curve then has no previous point to measure
                // from.
                if(Float.isNaN(coords[0]) ||
                    Float.isNaN(coords[1]))
                {
                    previousExists = false;
                }
                else
                {
                    // Create the path control for move to point
                    sb.append( "M" + coords[0] + " " + coords[1] );

                    // Update previous coordinates for the next part
                    previousCoords[0] = coords[0];
                    previousCoords[1] = coords[1];

                    // Coordinates exist
                    previousExists = true;
                }
                break;

                // If a Line to instruction
            case PathIterator.SEG_LINETO:

                if(Float.isNaN(coords[0]) ||
                    Float.isNaN(coords[1]))
                {
                    previousExists = false;
                }
                else
                {
                    // Create the path control for line to point
                    sb.append( "L" + coords[0] + " " + coords[1] );

                    // Update previous coordinates for the next part
                    previousCoords[0] = coords[0];
                    previousCoords[1] = coords[1];

                    previousExists = true;
                }
                break;

            // A quadratic segment is written as an arc whose radii are the end point minus the
            // previous point. The control point is discarded. It is written only when a previous M
            // or L point exists.
            case PathIterator.SEG_QUADTO:

                if(!Float.isNaN(coords[0]) &&
                    !Float.isNaN(coords[1]) &&
                    !Float.isNaN(coords[2]) &&
                    !Float.isNaN(coords[3]) &&
                    previousExists)
                {
                    // Create the path control for curve point
                    sb.append( "A" + (coords[2]-previousCoords[0]) + "," +
                        (coords[3]-previousCoords[1]) );

                    // Draw a arc
                    sb.append( " " + "0 0,0 " + coords[2] + "," + coords[3] );
                }

                // After a curve there is no previous point, so two curves in a row write only the
                // first.
                previousExists = false;
                break;

            // Same arc encoding for cubics. A previous point of (10, 10) and an end of (30, 50)
            // give "A20.0,40.0 0 0,0 30.0,50.0".
            case PathIterator.SEG_CUBICTO:

                if(Float.isNaN(coords[0]) ||
                    Float.isNaN(coords[1]) ||
                    Float.isNaN(coords[2]) ||
                    Float.isNaN(coords[3]) ||
                    Float.isNaN(coords[4]) ||
                    Float.isNaN(coords[5]))
                {
                    previousExists = false;
                }
                else if(previousExists)
                {
                    // Debug output of the curve coordinates
                    System.out.println("f2[0]= " + previousCoords[0]);
                    System.out.println("f2[1]= " + previousCoords[1]);
                    System.out.println("f[0]= " + coords[0]);
                    System.out.println("f[1]= " + coords[1]);
                    System.out.println("f[2]= " + coords[2]);
                    System.out.println("f[3]= " + coords[3]);
                    System.out.println("f[4]= " + coords[4]);
                    System.out.println("f[5]= " + coords[5]);

                    // Create the path control for curve point
                    sb.append( "A" + (coords[4]-previousCoords[0]) + "," +
                        (coords[5]-previousCoords[1]) );

                    // Draw a arc
                    sb.append( " " + "0 0,0 " + coords[4] + "," + coords[5] );

                    // Curve was used so set previousExists to false
                    previousExists = false;
                }

                break;

            case PathIterator.SEG_CLOSE:

                // Close segments write nothing. The reader closes the path itself unless it ends
                // on an arc.
                previousExists = false;
                break;

            default:

                // If it is reached somethings gone wrong
                System.err.println( "Invalid path item found" );
                previousExists = false;
                break;
            }

            // Get the next item on the path
            iterator.next();

            // Do not put the last space so that the string doesnt end with
            // a space.
            if( !iterator.isDone() )
            {
                // A separating space is written only before a following non-close segment, so the
                // string never ends with a space. Reading the segment here overwrites coords,
                // which the next loop pass rewrites anyway.
                if( iterator.currentSegment( coords ) != PathIterator.SEG_CLOSE )
                {
                    // If it is not the end of the string add a space between
                    // the points/controls.
                    sb.append( " " );
                }
            }
        }

        // Return the string
        return sb.toString();
    }

    /**
     * Loading a path from NBK is not supported.
     *
     * @param in the input stream to read from.
     *
     * @return never returns normally.
     *
     * @throws IOException if an I/O error has occurred.
     * @throws IllegalStateException always.
     */
    public boolean initFromNBK(
        CustomFileInputStream in )
        throws IOException
    {
        // Always throws, whatever the stream contains.
        throw new IllegalStateException("Error: Trying to init Path from NBK.");
    }

    public String toString()
    {
        return "PathObjectModel@"+ hashCode();
    }

    /**
     * Encodes text for use inside a double quoted XML attribute value.
     *
     * @param text the text to encode.
     *
     * @return the encoded text.
     */
    private static String escapeAttribute( String text )
    {
        // text must not be null. The comment is checked before the call, and the link goes through
        // String.valueOf, so a null link is written as "null".
        StringBuffer sb = new StringBuffer( text.length() );
        for( int i = 0; i < text.length(); i++ )
        {
            char c = text.charAt( i );
            switch( c )
            {
            case '&': sb.append( "&amp;" ); break;
            case '<': sb.append( "&lt;" ); break;
            case '>': sb.append( "&gt;" ); break;
            case '"': sb.append( "&quot;" ); break;
            // Both quote kinds are encoded, so the result is valid in single- or double-quoted
            // attributes.
            case '\'': sb.append( "&#39;" ); break;
            default: sb.append( c ); break;
            }
        }
        return sb.toString();
    }
}
