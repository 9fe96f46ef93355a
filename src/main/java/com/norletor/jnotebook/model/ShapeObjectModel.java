/*
 * Adds a fill paint and a line width to notebook objects, with property-change events and generic
 * access by property name. The line width counts as part of the stored bounds, so changing it
 * grows or shrinks the bounds about the same center. A shape counts as filled exactly when its
 * fill is non-null, and turning filling on copies the stroke paint into the fill.
 */
package com.norletor.jnotebook.model;

import com.norletor.util.XML.XMLNode;

import java.awt.Paint;
import java.awt.geom.Rectangle2D;

public abstract class ShapeObjectModel extends NotebookObjectModel {
    public static final String PROPERTY_FILL = "fill";

    private Paint m_fill = null;
    /**
     * The default line width is 3.
     */
    private float m_lineWidth = 3.0f;

    public ShapeObjectModel() {
            m_fill=null;
    }

    public float getLineWidth() {
            return( m_lineWidth );
    }
    /**
     * With forced updates, an event fires even when the value is unchanged, with null as the old
     * value. The bounds then follow the change: going from 3 to 5 gives delta 2, so x 10 becomes 9
     * and width 20 becomes 22.
     */
    public void setLineWidth( float lineWidth ) {
            float oldValue =  m_lineWidth;
            float deltaValue = lineWidth - oldValue; 
            m_lineWidth = lineWidth;
            if( shouldForceUpdates() == true ) {
                    firePropertyChange( "line width", null, new Float( lineWidth ) );
                    } else if( oldValue != lineWidth ) {
                    firePropertyChange( "line width", new Float( oldValue ), new Float( lineWidth ) );
            }
            if( deltaValue != 0 )
            {   // bounds include the line width, so grow or shrink them by the change
                Rectangle2D.Float r = getBounds();
                if( r != null )
                {
                    r.x = r.x - deltaValue/2;
                    r.y = r.y - deltaValue/2;
                    r.width = r.width + deltaValue;
                    r.height = r.height + deltaValue;
                    setBounds( r );
                }
            }
    }
    /**
     * Line width is copied before bounds because setLineWidth resizes the target's existing
     * bounds; the setBounds call that follows replaces them with the source's exact values.
     */
    public void copyPropertiesInto( NotebookObjectModel om ) {
            super.copyPropertiesInto( om );
            if( om instanceof ShapeObjectModel ) {
                    ShapeObjectModel som = (ShapeObjectModel)om;
                    som.setFill( getFill() );
                    som.setLineWidth( getLineWidth() );
                    Rectangle2D.Float bounds = getBounds();
                    if ( bounds != null )
                        som.setBounds( bounds.x, bounds.y, bounds.width, bounds.height );
            }
    }

    /**
     * An event fires only on a real change: from non-null to a different value (null included), or
     * from null to non-null. Going from null to null is silent.
     */
    public void setFill( Paint fill ) {
            Paint oldValue =  m_fill;
            m_fill = fill;
            if( oldValue != null )
                {
                    if( oldValue.equals( fill ) == false )
                        firePropertyChange( PROPERTY_FILL, oldValue, fill );
                }
                        else if( fill != null )
                        {
                            firePropertyChange( PROPERTY_FILL, oldValue, fill );
                        }
    }
    public Paint getFill() {
            return( m_fill );
    }

    /**
     * Filling reuses the stroke paint, so it must follow setPaint. If the paint is null, the fill
     * stays null and isFilled reports false.
     */
    public void setFilled( boolean value ) {
            if( value == true ) {
                    setFill( getPaint() );
            } else {
                    setFill( null );
            }
    }
    public boolean isFilled() {
            if( getFill() != null ) return( true );
            return( false );
    }
    
    public abstract boolean initFromXML( XMLNode entityNode, Paint defaultStroke, float defaultStrokeWidth, Paint defaultFill, float scaleX, float scaleY, boolean handleFlipX );

    /**
     * Returns null for a null name, and otherwise defers unknown names to the base class. The line
     * width is returned boxed.
     */
    public Object getPropertyValue( String propertyName ) {
            Object returnValue = null;
            if( propertyName != null ) {
                    if( propertyName.equals( "fill" )) {
                            return( getFill() );
                            } else if( propertyName.equals( "line width" )) {
                            return( new Float( getLineWidth() ) );
                            } else {
                            returnValue = super.getPropertyValue( propertyName );
                    }
            }
            return( returnValue );
        } 
    
    public void changePropertyValue( String propertyName, boolean booleanValue ) {
            super.changePropertyValue( propertyName, booleanValue );
            if( propertyName != null ) {
                    if( propertyName.equals( PROPERTY_FILL )) {
                            setFilled( booleanValue );
                    }
            }
    }

    public void changePropertyValue( String propertyName, float floatValue ) {
            super.changePropertyValue( propertyName, floatValue );
            if( propertyName != null ) {
                    if( propertyName.equals( "line width" )) {
                            setLineWidth( floatValue );
                    }
            }
    }
    /**
     * For fill, a Paint sets it directly, a Boolean toggles it through setFilled, and null clears
     * it; other types are ignored. Line width accepts only a Float, so other numeric types are
     * ignored.
     */
    public void changePropertyValue( String propertyName, Object value ) {
            super.changePropertyValue( propertyName, value );
            if( propertyName != null ) {
                    if( propertyName.equals( PROPERTY_FILL )) {
                        if( value instanceof Paint )
                        {
                            setFill( (Paint)value );
                        }
                        else if( value instanceof Boolean )
                        {
                            setFilled( (Boolean)value );
                        }
                        else if( value == null )
                        {
                            setFill( null );
                    }
                    } 
                    else if( propertyName.equals( "line width" ) )
                    {
                        if( value instanceof Float )
                            setLineWidth( (Float)value );
                    }
            }
    }
}
