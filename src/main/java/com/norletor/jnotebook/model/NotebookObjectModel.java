package com.norletor.jnotebook.model;

import com.norletor.util.XML.XMLNode;
import com.norletor.util.bitmanipulation.UnsignedWORD;
import com.norletor.util.file.legacynbk.CustomFileInputStream;

import java.awt.Paint;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.IOException;
import java.io.Writer;
import java.util.StringTokenizer;

/**
 * Base of every object on a notebook page: its geometry, rotation, paint, opacity, comment, link,
 * layer and visibility, with a property change event for each change. While shouldForceUpdates is
 * set, every change is reported, with null as the old value; otherwise only real changes are.
 */
public abstract class NotebookObjectModel
{
    /** Location modifier: the location is the centre of the object. */
    public static final int LOCATION_CENTER = 0;
    /** Location modifier: the location is the upper left corner of the object; the default. */
    public static final int LOCATION_UPPER_LEFT = 1;

    private PropertyChangeSupport m_changeSupport = new PropertyChangeSupport(this);

    private Point2D.Float m_location = null;
    private Point2D.Float m_size = null;
    private int m_locationModifier = LOCATION_UPPER_LEFT;
    private float m_rotation = 0.0f;
    private Point2D.Float m_rotationPoint = null;
    private Paint m_paint = null;
    private float m_opacity = 1.0f;
    private String m_comment = null;
    private String m_link = null;
    private boolean m_background = false;
    private boolean m_visible = true;
    private boolean m_forceUpdates = false;
    private NotebookObjectModel m_parent = null;

    /**
     * The translate(x,y) of the XML transform attribute, null when there was none.
     */
    protected Point2D.Float m_initialTranslation = null;

    // ------------------------------------------------------------------ geometry

    /**
     * A new rectangle each call, upper left based; null until both location and size are set.
     */
    public Rectangle2D.Float getBounds()
    {
        if (m_location == null || m_size == null)
            return null;
        if (m_locationModifier == LOCATION_CENTER)
            return new Rectangle2D.Float(m_location.x - m_size.x / 2, m_location.y - m_size.y / 2, m_size.x, m_size.y);
        return new Rectangle2D.Float(m_location.x, m_location.y, m_size.x, m_size.y);
    }

    /**
     * Sets location and size at once, keeping the location modifier; null clears both.
     */
    public void setBounds(Rectangle2D.Float bounds)
    {
        Rectangle2D.Float old = getBounds();
        if (bounds == null)
        {
            m_location = null;
            m_size = null;
        }
        else
        {
            m_size = new Point2D.Float(bounds.width, bounds.height);
            if (m_locationModifier == LOCATION_CENTER)
                m_location = new Point2D.Float(bounds.x + bounds.width / 2, bounds.y + bounds.height / 2);
            else
                m_location = new Point2D.Float(bounds.x, bounds.y);
        }
        fireChange("bounds", old, getBounds());
    }

    public void setBounds(float x, float y, float width, float height)
    {
        setBounds(new Rectangle2D.Float(x, y, width, height));
    }

    public Point2D.Float getLocation()
    {
        return copy(m_location);
    }

    public void setLocation(Point2D.Float location)
    {
        Point2D.Float old = m_location;
        m_location = copy(location);
        fireChange("location", old, copy(m_location));
    }

    public void setLocation(float x, float y)
    {
        setLocation(new Point2D.Float(x, y));
    }

    /**
     * x is the width, y the height.
     */
    public Point2D.Float getSize()
    {
        return copy(m_size);
    }

    /**
     * The location stays where it is, so the anchor named by the location modifier stays fixed.
     */
    public void setSize(Point2D.Float size)
    {
        Point2D.Float old = m_size;
        m_size = copy(size);
        fireChange("size", old, copy(m_size));
    }

    public void setSize(float width, float height)
    {
        setSize(new Point2D.Float(width, height));
    }

    public int getLocationModifier()
    {
        return m_locationModifier;
    }

    /**
     * Changes only how the stored location is read; the point itself does not move.
     */
    public void setLocationModifier(int modifier)
    {
        int old = m_locationModifier;
        m_locationModifier = modifier;
        fireChange("location modifier", new Integer(old), new Integer(modifier));
    }

    /**
     * In radians.
     */
    public float getRotation()
    {
        return m_rotation;
    }

    public void setRotation(float rotation)
    {
        float old = m_rotation;
        m_rotation = rotation;
        fireChange("rotation", new Float(old), new Float(rotation));
    }

    /**
     * In page coordinates; null when none is set.
     */
    public Point2D.Float getRotationPoint()
    {
        return copy(m_rotationPoint);
    }

    public void setRotationPoint(Point2D.Float point)
    {
        Point2D.Float old = m_rotationPoint;
        m_rotationPoint = copy(point);
        fireChange("rotation point", old, copy(point));
    }

    public void setRotationPoint(float x, float y)
    {
        setRotationPoint(new Point2D.Float(x, y));
    }

    // ------------------------------------------------------------------ appearance and metadata

    public Paint getPaint()
    {
        return m_paint;
    }

    public void setPaint(Paint paint)
    {
        Paint old = m_paint;
        m_paint = paint;
        fireChange("paint", old, paint);
    }

    public float getOpacity()
    {
        return m_opacity;
    }

    public void setOpacity(float opacity)
    {
        float old = m_opacity;
        m_opacity = opacity;
        fireChange("opacity", new Float(old), new Float(opacity));
    }

    public String getComment()
    {
        return m_comment;
    }

    public void setComment(String comment)
    {
        String old = m_comment;
        m_comment = comment;
        fireChange("comment", old, comment);
    }

    public String getLink()
    {
        return m_link;
    }

    public void setLink(String link)
    {
        String old = m_link;
        m_link = link;
        fireChange("link", old, link);
    }

    public boolean isLink()
    {
        return m_link != null;
    }

    /**
     * True in the page's background layer, false in the foreground.
     */
    public boolean isBackground()
    {
        return m_background;
    }

    public void setBackground(boolean background)
    {
        boolean old = m_background;
        m_background = background;
        fireChange("background", Boolean.valueOf(old), Boolean.valueOf(background));
    }

    public boolean isVisible()
    {
        return m_visible;
    }

    public void setVisible(boolean visible)
    {
        boolean old = m_visible;
        m_visible = visible;
        fireChange("visible", Boolean.valueOf(old), Boolean.valueOf(visible));
    }

    public boolean shouldForceUpdates()
    {
        return m_forceUpdates;
    }

    public void setShouldForceUpdates(boolean force)
    {
        m_forceUpdates = force;
    }

    // ------------------------------------------------------------------ hierarchy and events

    public NotebookObjectModel getParent()
    {
        return m_parent;
    }

    public void setParent(NotebookObjectModel parent)
    {
        m_parent = parent;
    }

    /**
     * The group this object is as a composite; null for an object that is no group.
     */
    public NotebookObjectModel getComposite()
    {
        return null;
    }

    public void addPropertyChangeListener(PropertyChangeListener listener)
    {
        m_changeSupport.addPropertyChangeListener(listener);
    }

    public void removePropertyChangeListener(PropertyChangeListener listener)
    {
        m_changeSupport.removePropertyChangeListener(listener);
    }

    /**
     * Delivers the change unless both values are equal and not null.
     */
    protected void firePropertyChange(String propertyName, Object oldValue, Object newValue)
    {
        m_changeSupport.firePropertyChange(propertyName, oldValue, newValue);
    }

    private void fireChange(String propertyName, Object oldValue, Object newValue)
    {
        firePropertyChange(propertyName, shouldForceUpdates() ? null : oldValue, newValue);
    }

    private static Point2D.Float copy(Point2D.Float p)
    {
        return p == null ? null : new Point2D.Float(p.x, p.y);
    }

    // ------------------------------------------------------------------ copy and property access

    public abstract Object clone();

    /**
     * Copies this object's base properties into om through its setters; not its parent or
     * listeners.
     */
    public void copyPropertiesInto(NotebookObjectModel om)
    {
        om.setLocationModifier(getLocationModifier());
        om.setBounds(getBounds());
        om.setRotation(getRotation());
        om.setRotationPoint(getRotationPoint());
        om.setPaint(getPaint());
        om.setOpacity(getOpacity());
        om.setComment(getComment());
        om.setLink(getLink());
        om.setBackground(isBackground());
        om.setVisible(isVisible());
    }

    /**
     * The value of a base property under the name its change event carries; null for other names.
     */
    public Object getPropertyValue(String propertyName)
    {
        if ("paint".equals(propertyName))
            return getPaint();
        if ("opacity".equals(propertyName))
            return new Float(getOpacity());
        if ("location".equals(propertyName))
            return getLocation();
        if ("location modifier".equals(propertyName))
            return new Integer(getLocationModifier());
        if ("size".equals(propertyName))
            return getSize();
        if ("bounds".equals(propertyName))
            return getBounds();
        if ("rotation".equals(propertyName))
            return new Float(getRotation());
        if ("rotation point".equals(propertyName))
            return getRotationPoint();
        if ("comment".equals(propertyName))
            return getComment();
        if ("link".equals(propertyName))
            return getLink();
        if ("background".equals(propertyName))
            return Boolean.valueOf(isBackground());
        if ("visible".equals(propertyName))
            return Boolean.valueOf(isVisible());
        return null;
    }

    public void changePropertyValue(String propertyName, boolean value)
    {
        if ("background".equals(propertyName))
            setBackground(value);
        else if ("visible".equals(propertyName))
            setVisible(value);
    }

    public void changePropertyValue(String propertyName, float value)
    {
        if ("opacity".equals(propertyName))
            setOpacity(value);
        else if ("rotation".equals(propertyName))
            setRotation(value);
    }

    /**
     * Takes values of the types getPropertyValue gives; others are ignored.
     */
    public void changePropertyValue(String propertyName, Object value)
    {
        if ("paint".equals(propertyName) && (value == null || value instanceof Paint))
            setPaint((Paint)value);
        else if (value instanceof Float)
            changePropertyValue(propertyName, ((Float)value).floatValue());
        else if (value instanceof Boolean)
            changePropertyValue(propertyName, ((Boolean)value).booleanValue());
        else if ("location".equals(propertyName) && value instanceof Point2D.Float)
            setLocation((Point2D.Float)value);
        else if ("size".equals(propertyName) && value instanceof Point2D.Float)
            setSize((Point2D.Float)value);
        else if ("bounds".equals(propertyName) && value instanceof Rectangle2D.Float)
            setBounds((Rectangle2D.Float)value);
        else if ("rotation point".equals(propertyName) && value instanceof Point2D.Float)
            setRotationPoint((Point2D.Float)value);
        else if ("comment".equals(propertyName) && (value == null || value instanceof String))
            setComment((String)value);
        else if ("link".equals(propertyName) && (value == null || value instanceof String))
            setLink((String)value);
    }

    // ------------------------------------------------------------------ XML and NBK

    public boolean initFromXML(XMLNode node)
    {
        return initFromXML(node, 1.0f, 1.0f, false);
    }

    /**
     * Reads what every object writes: comment, opacity and transform, whose translate(x,y) becomes
     * m_initialTranslation and whose rotate(deg,cx,cy) the rotation and its point, made absolute
     * by the translate; other transform functions are passed over. Returns false when one of
     * them is malformed.
     */
    public boolean initFromXML(XMLNode node, float scaleX, float scaleY, boolean flipX)
    {
        boolean success = true;
        m_initialTranslation = null;

        String comment = node.getAttribute("comment");
        if (comment != null)
            setComment(comment);

        String opacity = node.getAttribute("opacity");
        if (opacity != null)
        {
            try
            {
                setOpacity(Float.parseFloat(opacity));
            }
            catch (NumberFormatException e)
            {
                success = false;
            }
        }

        String transform = node.getAttribute("transform");
        if (transform != null)
        {
            try
            {
                float[] rotate = null;
                StringTokenizer functions = new StringTokenizer(transform, ")");
                while (functions.hasMoreTokens())
                {
                    String function = functions.nextToken().trim();
                    int open = function.indexOf('(');
                    if (open < 0)
                        continue;
                    String name = function.substring(0, open).trim();
                    StringTokenizer args = new StringTokenizer(function.substring(open + 1), ", ");
                    float[] values = new float[args.countTokens()];
                    for (int i = 0; i < values.length; i++)
                        values[i] = Float.parseFloat(args.nextToken());
                    if (name.equals("translate") && values.length > 0)
                        m_initialTranslation = new Point2D.Float(values[0], values.length > 1 ? values[1] : 0.0f);
                    else if (name.equals("rotate") && values.length > 0)
                        rotate = values;
                }
                if (rotate != null)
                {
                    setRotation((float)(rotate[0] * 2.0 * Math.PI / 360.0));
                    if (rotate.length >= 3)
                    {
                        Point2D.Float point = new Point2D.Float(rotate[1], rotate[2]);
                        if (m_initialTranslation != null)
                        {
                            point.x += m_initialTranslation.x;
                            point.y += m_initialTranslation.y;
                        }
                        setRotationPoint(point);
                    }
                }
            }
            catch (NumberFormatException e)
            {
                success = false;
            }
        }

        return success;
    }

    /**
     * Reads the head that every object record of an NBK file starts with. Its layout is recorded
     * nowhere; this takes the plainest reading, four WORDs: left, top, right, bottom.
     */
    protected void commonInitFromNBK(CustomFileInputStream in) throws IOException
    {
        UnsignedWORD left = new UnsignedWORD();
        UnsignedWORD top = new UnsignedWORD();
        UnsignedWORD right = new UnsignedWORD();
        UnsignedWORD bottom = new UnsignedWORD();
        in.readWORD(left);
        in.readWORD(top);
        in.readWORD(right);
        in.readWORD(bottom);
        setBounds(left.getValue(), top.getValue(), right.getValue() - left.getValue(), bottom.getValue() - top.getValue());
    }

    public abstract boolean initFromNBK(CustomFileInputStream in) throws IOException;

    /**
     * Writes the object as SVG; applyParentTransform writes the rotation too.
     */
    public abstract void toXMLString(boolean applyParentTransform, Writer writer) throws IOException;
}
