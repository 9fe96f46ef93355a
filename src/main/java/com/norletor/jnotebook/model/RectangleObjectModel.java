/*
 * Maps a rectangle notebook object to and from an SVG-style rect element, and also reads it from a
 * legacy binary notebook stream. Export writes attributes straight to a Writer. These are an
 * optional rotation transform, the bounds inset by half the line width, the stroke and fill colors
 * and the opacity, plus a trailing anchor with a small embedded icon for linked objects. XML
 * import does the reverse: it parses scaled coordinates and grows them by half the line width, so
 * the stored bounds include the stroke. Binary import reads the shared fields first, then the fill
 * flag, line width and color in a fixed order.
 */
package com.norletor.jnotebook.model;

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

public class RectangleObjectModel extends ShapeObjectModel {
	public RectangleObjectModel() {
		super();
	}

	/**
	 * Builds a new instance and relies on the shape-level copy to carry over fill, line width and
	 * bounds, along with whatever the base class copies.
	 */
	public Object clone() {
		NotebookObjectModel om = new RectangleObjectModel();
		copyPropertiesInto(om);
		return om;
	}
        
        public void toXMLString( Writer writer ) throws IOException {
            toXMLString( true, writer ); }
            
        /**
         * Writes one self-closing rect element, and then an anchor element when the object is a
         * link. When bApplyParentTransform is false, no rotation transform is written at all,
         * neither the parent's nor the object's own.
         */
        public void toXMLString( boolean bApplyParentTransform, Writer writer ) throws IOException {
        	writer.write( "<rect" );
        	// The rectangle's position may be moved below when a parent rotation applies, and the
        	// link icon is later placed from the same rectangle.
        	Rectangle2D.Float r = getBounds();
                String strFillHexColor = null;
                String strStrokeHexColor = null;
    		Paint paint = getPaint();
    		Paint fill = getFill();
    		
    		// The comment goes through String.valueOf, so any object is written as its text and
    		// then escaped for a double-quoted attribute.
    		if ( getComment() != null )
    		{
    			String str = " comment=\""+escapeXmlAttribute( String.valueOf( getComment() ) )+"\"";
    			writer.write( str );
    		}

    		if( bApplyParentTransform )
            {
    			// The rectangle's center is rotated about the parent's pivot, the unrotated box is
    			// re-centered on that point, and a rotate about the new center is emitted, so the
    			// shape lands where the parent's rotation puts it and is turned by the same angle.
    			// For example, a rotation of π/2 gives deg = (1.5708·360)/6.2832 = 90.
    			if( getParent() != null
    					&& getParent().getRotation() != 0 && getParent().getRotationPoint() != null )
    			{
    				float rotationRad = getParent().getRotation();
    				float halfWidth = r.width / 2.0f;
    				float halfHeight = r.height / 2.0f;
    				Point2D.Float center = new Point2D.Float( r.x + halfWidth, r.y + halfHeight );
    
    				AffineTransform txform = new AffineTransform();
    				Point2D.Float rotationPoint = getParent().getRotationPoint();
    				txform.translate( rotationPoint.getX(), rotationPoint.getY() );
    				txform.rotate( rotationRad );
    				txform.translate( -rotationPoint.getX(), -rotationPoint.getY() );
    
    				/* Get the new shape center */
    				txform.transform( center, center );
    
    				r.x = center.x - halfWidth;
    				r.y = center.y - halfHeight;
    
    				float deg = ( rotationRad * 360.0f ) / (float)( Math.PI * 2.0f );
    				writer.write( " transform=\"rotate(" + Math.round( deg ) + "," + Math.round( center.x ) + "," + Math.round( center.y ) + ")\"" );
    			}
    			else
    			{
                    // The object's own rotation is used only when the parent contributes none, and
                    // it pivots about the object's stored rotation point rather than its center.
                    if( this.getRotation() != 0f && this.getRotationPoint() != null )
                    {
                        float deg = ( this.getRotation() * 360.0f ) / (float)( Math.PI * 2.0f );
                        writer.write( " transform=\"rotate(" + Math.round( deg ) + "," + Math.round( this.getRotationPoint().x ) + "," + Math.round( this.getRotationPoint().y ) + ")\"" );
                    }
    			}
    		} 
                // Only plain Color values become hex strings; any other Paint leaves the string
                // null, and the defaults below apply.
                if( paint instanceof Color )
                {
                    strStrokeHexColor = ColorUtil.colorToWeb( (Color)paint);
                }    
                if( fill instanceof Color )
                {
                    strFillHexColor = ColorUtil.colorToWeb( (Color)fill);
                }
                
                // SVG centers a stroke on the outline, while the stored bounds include the full
                // line width, so the rectangle is inset by half the width on each side. For
                // example, bounds x=10, width=50 with lineWidth=4 give x=12, width=46.
                float lineWidth = getLineWidth();
                float halfLineWidth = lineWidth/2;
                Rectangle2D.Float fr = new Rectangle2D.Float();
                fr.x = r.x + halfLineWidth;
                fr.y = r.y + halfLineWidth;
                fr.width = r.width - lineWidth;
                fr.height = r.height - lineWidth;
    		
    		writer.write( " x=\""+fr.x+"\""
                            +" y=\""+fr.y+"\""
                            +" width=\""+fr.width+"\""
                            +" height=\""+fr.height+"\"" );
            // Without a stroke color, the stroke width is written as 0 and the stroke falls back
            // to the fill color, or to white when there is no fill either.
            if ( strStrokeHexColor != null )
            {
                writer.write( " stroke-width=\""+Math.round( lineWidth ) + "\"" );
                writer.write( " stroke=\"#"+strStrokeHexColor+"\"" ); 
            }
            else
            {
                writer.write( " stroke-width=\"0\"" );

                if( strFillHexColor != null )
                {
                    writer.write( " stroke=\"#"+strFillHexColor+"\"" ); 
                }
                else
                {
                    writer.write( " stroke=\"" + "#ffffff" + "\"" );
                }
            }
    		if ( strFillHexColor != null )
            {
                writer.write( " fill=\"#"+strFillHexColor+"\"" );                 
            }
                // Opacity is written only when it differs from fully opaque.
                if ( getOpacity() != 1.0f )
                {
                    writer.write( " opacity=\""+getOpacity()+"\"" );
                }
    		writer.write( "/>\n" );
    		// Link objects
                if ( isLink() )
                {
                    // The link target is escaped the same way as the comment, since it goes inside
                    // a double-quoted attribute.
                    writer.write( "<a xlink:href=\"" + escapeXmlAttribute( String.valueOf( this.getLink() ) ) + "\">\n" );
                    if( r != null )
                    {
                        // The 16-unit icon sits at the rectangle's bottom-left corner: y = r.y +
                        // r.height − 16.
                        String strLinkImageData = "iVBORw0KGgoAAAANSUhEUgAAABAAAAAQCAMAAAAoLQ9TAAADAFBMVEUAAACAAIAAAIAAgIAAgACAgACAAADAwMDA3MCmyvCAgID/AP8AAP8A//8A/wD//wD/AAD/////+/CgoKT/8NT/4rH/1I7/xmv/uEj/qiX/qgDckgC5egCWYgBzSgBQMgD/49T/x7H/q47/j2v/c0j/VyX/VQDcSQC5PQCWMQBzJQBQGQD/1NT/sbH/jo7/a2v/SEj/JSX/AADcAAC5AACWAABzAABQAAD/1OP/scf/jqv/a4//SHP/JVf/AFXcAEm5AD2WADFzACVQABn/1PD/seL/jtT/a8b/SLj/Jar/AKrcAJK5AHqWAGJzAEpQADL/1P//sf//jv//a///SP//Jf//AP/cANy5ALmWAJZzAHNQAFDw1P/isf/Ujv/Ga/+4SP+qJf+qAP+SANx6ALliAJZKAHMyAFDj1P/Hsf+rjv+Pa/9zSP9XJf9VAP9JANw9ALkxAJYlAHMZAFDU1P+xsf+Ojv9ra/9ISP8lJf8AAP8AANwAALkAAJYAAHMAAFDU4/+xx/+Oq/9rj/9Ic/8lV/8AVf8ASdwAPbkAMZYAJXMAGVDU8P+x4v+O1P9rxv9IuP8lqv8Aqv8AktwAerkAYpYASnMAMlDU//+x//+O//9r//9I//8l//8A//8A3NwAubkAlpYAc3MAUFDU//Cx/+KO/9Rr/8ZI/7gl/6oA/6oA3JIAuXoAlmIAc0oAUDLU/+Ox/8eO/6tr/49I/3Ml/1cA/1UA3EkAuT0AljEAcyUAUBnU/9Sx/7GO/45r/2tI/0gl/yUA/wAA3AAAuQAAlgAAcwAAUADj/9TH/7Gr/46P/2tz/0hX/yVV/wBJ3AA9uQAxlgAlcwAZUADw/9Ti/7HU/47G/2u4/0iq/yWq/wCS3AB6uQBilgBKcwAyUAD//9T//7H//47//2v//0j//yX//wDc3AC5uQCWlgBzcwBQUADy8vLm5uba2trOzs7CwsK2traqqqqenp6SkpKGhoZ6enpubm5iYmJWVlZKSko+Pj4yMjImJiYaGhoODg5bPHH3AAAASUlEQVR42n2NOw4AIAhDq9HNpfc/JAdw8U9Eo12gLy24BKuAaHz2uBJdMgYBr9vUqvAEV0IOUD25AelHqECmIT5v3yDYQgPZJgoFzAeVpPhJrAAAAABJRU5ErkJggg==";
                        writer.write( "<image x=\""+r.x+"\" y=\""+(r.y+r.height-16)+"\" width=\"16\" height=\"16\" xlink:href=\"data:;base64,"+strLinkImageData+"\"/>\n" );
                    }
                    else
                    {
                        String strLinkImageData = "iVBORw0KGgoAAAANSUhEUgAAABAAAAAQCAMAAAAoLQ9TAAADAFBMVEUAAACAAIAAAIAAgIAAgACAgACAAADAwMDA3MCmyvCAgID/AP8AAP8A//8A/wD//wD/AAD/////+/CgoKT/8NT/4rH/1I7/xmv/uEj/qiX/qgDckgC5egCWYgBzSgBQMgD/49T/x7H/q47/j2v/c0j/VyX/VQDcSQC5PQCWMQBzJQBQGQD/1NT/sbH/jo7/a2v/SEj/JSX/AADcAAC5AACWAABzAABQAAD/1OP/scf/jqv/a4//SHP/JVf/AFXcAEm5AD2WADFzACVQABn/1PD/seL/jtT/a8b/SLj/Jar/AKrcAJK5AHqWAGJzAEpQADL/1P//sf//jv//a///SP//Jf//AP/cANy5ALmWAJZzAHNQAFDw1P/isf/Ujv/Ga/+4SP+qJf+qAP+SANx6ALliAJZKAHMyAFDj1P/Hsf+rjv+Pa/9zSP9XJf9VAP9JANw9ALkxAJYlAHMZAFDU1P+xsf+Ojv9ra/9ISP8lJf8AAP8AANwAALkAAJYAAHMAAFDU4/+xx/+Oq/9rj/9Ic/8lV/8AVf8ASdwAPbkAMZYAJXMAGVDU8P+x4v+O1P9rxv9IuP8lqv8Aqv8AktwAerkAYpYASnMAMlDU//+x//+O//9r//9I//8l//8A//8A3NwAubkAlpYAc3MAUFDU//Cx/+KO/9Rr/8ZI/7gl/6oA/6oA3JIAuXoAlmIAc0oAUDLU/+Ox/8eO/6tr/49I/3Ml/1cA/1UA3EkAuT0AljEAcyUAUBnU/9Sx/7GO/45r/2tI/0gl/yUA/wAA3AAAuQAAlgAAcwAAUADj/9TH/7Gr/46P/2tz/0hX/yVV/wBJ3AA9uQAxlgAlcwAZUADw/9Ti/7HU/47G/2u4/0iq/yWq/wCS3AB6uQBilgBKcwAyUAD//9T//7H//47//2v//0j//yX//wDc3AC5uQCWlgBzcwBQUADy8vLm5uba2trOzs7CwsK2traqqqqenp6SkpKGhoZ6enpubm5iYmJWVlZKSko+Pj4yMjImJiYaGhoODg5bPHH3AAAASUlEQVR42n2NOw4AIAhDq9HNpfc/JAdw8U9Eo12gLy24BKuAaHz2uBJdMgYBr9vUqvAEV0IOUD25AelHqECmIT5v3yDYQgPZJgoFzAeVpPhJrAAAAABJRU5ErkJggg==";
                        // In this branch the icon is placed at the origin.
                        writer.write( "<image x=\""+(0)+"\" y=\""+(0)+"\" width=\"16\" height=\"16\" xlink:href=\"data:;base64,"+strLinkImageData+"\"/>\n" );
                    }
                    writer.write( "</a>\n" );
                }
        }
        
        
        /**
         * Replaces the five XML special characters with entity references and passes every other
         * character through unchanged. The value must not be null; callers pass String.valueOf
         * output, which turns null into the text "null".
         */
        private static String escapeXmlAttribute( String value ) {
            StringBuilder sb = new StringBuilder( value.length() );
            for( int i = 0; i < value.length(); i++ ) {
                char c = value.charAt( i );
                switch( c ) {
                    case '&': sb.append( "&amp;" ); break;
                    case '<': sb.append( "&lt;" ); break;
                    case '>': sb.append( "&gt;" ); break;
                    case '"': sb.append( "&quot;" ); break;
                    case '\'': sb.append( "&apos;" ); break;
                    default: sb.append( c );
                }
            }
            return sb.toString();
        }

        public String toXMLString() {
            return toXMLString( true ); }        
        /**
         * Buffers the output in a StringWriter. Any failure is printed to standard error, and an
         * empty string is returned instead of an exception.
         */
        public String toXMLString( boolean bApplyParentTransform  ) {
            StringWriter sw = new StringWriter();
            try {
            toXMLString( bApplyParentTransform, sw );
            return sw.toString();
            } catch( Exception e ) {
                System.err.print( "Error writing "+toString()+" to XML. "+e.toString()+"\n  " );
                e.printStackTrace(System.err);
                return( "" );
            }
        }

	/**
	 * Uses no default stroke or fill and a default stroke width of 3, before scaling.
	 */
	public boolean initFromXML( XMLNode entityNode, float scaleX, float scaleY, boolean handleFlippedX ) {
            return initFromXML( entityNode, null/*default stroke*/, 3.0f/*default stroke width*/, null/*default_fill*/, scaleX, scaleY, handleFlippedX );}
                
	/**
	 * Returns false when a present attribute fails to parse or when width or height is missing,
	 * but still fills every field with a default. A missing x or y quietly defaults to 0 without
	 * counting as a failure.
	 */
	public boolean initFromXML( XMLNode entityNode, Paint defaultStroke, float defaultStrokeWidth, Paint defaultFill, float scaleX, float scaleY, boolean handleFlippedX ) {
		boolean success = super.initFromXML( entityNode, scaleX, scaleY, handleFlippedX );
		// With handleFlippedX, x is negated and the width then taken off, so the rectangle spans
		// the mirrored range. E.g. x=20, width=30, scaleX=2 gives x=-100.
		float flipSign = 1;
		if( handleFlippedX == true )
		{
			flipSign = -1;
		}

		String attrValue = null;

                Paint p = null;
                // A present stroke attribute is converted by ColorUtil; without one, the caller's
                // default stroke is used, which may be null.
                attrValue = entityNode.getAttribute( "stroke" );
                if( attrValue != null ) {
                    p = ColorUtil.getColor( attrValue);
                    setPaint( p );
                    } else {
                    setPaint( defaultStroke );
            }

		// Stroke width is scaled by scaleX only, even when scaleY differs. It is set before the
		// bounds because the final bounds read it back.
		attrValue = entityNode.getAttribute( "stroke-width" );
		float sw;
		if( attrValue != null )
		{
			// might end with "px"
			if( attrValue.endsWith( "px" ) == true )
			{
				attrValue = attrValue.substring( 0, attrValue.length() - 2 );
			}
			try {
				sw = new Float( attrValue ).floatValue();
				sw = sw * scaleX;
				setLineWidth( sw );
				} catch( Exception e ) {
					setLineWidth( defaultStrokeWidth * scaleX );
					success = false;
			}
			} else {
				setLineWidth( defaultStrokeWidth * scaleX );
		}

                p = null;
                // Fill follows the same rule as stroke: convert it when present, otherwise use the
                // caller's default.
                attrValue = entityNode.getAttribute( "fill" );
                if( attrValue != null ) {
                    p = ColorUtil.getColor( attrValue);
                    setFill( p );
                    } else {
                    setFill( defaultFill );
                }

		// Each coordinate has a trailing "px" stripped, is parsed, and is multiplied by its axis
		// scale; x is also multiplied by flipSign.
		Rectangle2D.Float r = new Rectangle2D.Float();
		attrValue = entityNode.getAttribute( "x" );
		if( attrValue != null )
		{
			if( attrValue.endsWith( "px" ) == true )
			{
				attrValue = attrValue.substring( 0, attrValue.length() - 2 );
			}
			try {
				r.x = flipSign * new Float( attrValue ).floatValue() * scaleX;
				} catch( Exception e ) {
					r.x = flipSign * 0.0f;
					success = false;
				}
			} else {
				r.x = flipSign * 0.0f;
		}
		attrValue = entityNode.getAttribute( "y" );
		if( attrValue != null )
		{
			if( attrValue.endsWith( "px" ) == true )
			{
				attrValue = attrValue.substring( 0, attrValue.length() - 2 );
			}
			try {
				r.y = new Float( attrValue ).floatValue() * scaleY;
				} catch( Exception e ) {
					r.y = 0.0f;
					success = false;
				}
			} else {
				r.y = 0.0f;
		}
		// A missing or bad width becomes 10 units times scaleX, and a missing one is reported as a
		// failure.
		attrValue = entityNode.getAttribute( "width" );
		if( attrValue != null )
		{
			if( attrValue.endsWith( "px" ) == true )
			{
				attrValue = attrValue.substring( 0, attrValue.length() - 2 );
			}
			try {
				r.width = new Float( attrValue ).floatValue() * scaleX;
				} catch( Exception e ) {
					r.width = 10.0f * scaleX;
					success = false;
				}
			} else {
				r.width = 10.0f * scaleX;
				success = false;
		}
		// The mirrored x is shifted only now, because it needs the final scaled width.
		if( handleFlippedX == true )
		{
			r.x = r.x - r.width;
		}
		attrValue = entityNode.getAttribute( "height" );
		if( attrValue != null )
		{
			if( attrValue.endsWith( "px" ) == true )
			{
				attrValue = attrValue.substring( 0, attrValue.length() - 2 );
			}
			try {
				r.height = new Float( attrValue ).floatValue() * scaleY;
				} catch( Exception e ) {
					r.height = 10.0f * scaleY;
					success = false;
				}
			} else {
				r.height = 10.0f * scaleY;
				success = false;
		}

		// The initial translation is added after scaling, so it is not itself scaled.
		if( m_initialTranslation != null )
		{
			r.x = r.x + m_initialTranslation.x;
			r.y = r.y + m_initialTranslation.y;
		}
                
                // Expands the parsed geometry by half the line width on every side. For example,
                // x=10, width=40 with stroke width 4 give bounds x=8, width=44, which export later
                // reverses.
                float lineWidth = getLineWidth();
                float halfLineWidth = lineWidth/2;
                    // convert from center-of-line-width based bounds SVG defines
                setBounds( r.x- halfLineWidth, r.y-halfLineWidth, r.width+lineWidth, r.height+lineWidth );

		return success;
	}

	/**
	 * The reads must follow the stream layout: common fields, then a fill flag byte, a line width
	 * byte, then a color. The method always returns true, and read errors surface as IOException.
	 */
	public boolean initFromNBK( CustomFileInputStream in ) throws IOException {
		boolean success = true;

		commonInitFromNBK( in );

		UnsignedBYTE unsignedByte = new UnsignedBYTE();
		in.readBYTE( unsignedByte );
		boolean filled = unsignedByte.getBoolean();
		unsignedByte = new UnsignedBYTE();
		in.readBYTE( unsignedByte );
		// The line width comes from a single byte, so only whole values are possible.
		int value = unsignedByte.getValue();
		float lineWidth = value;

		Paint paint = in.getColor();

		// The paint must be set before setFilled, because filling copies the current stroke paint
		// into the fill. setLineWidth also shifts any bounds already read by the change in width.
		setPaint( paint );
		setLineWidth( lineWidth );
		setFilled( filled );

		return success;
	}
        
        public String toString() {
            return( "RectangleObjectModel@"+hashCode() ); }
}
