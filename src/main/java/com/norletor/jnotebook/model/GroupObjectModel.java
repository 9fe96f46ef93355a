package com.norletor.jnotebook.model;

import com.norletor.jnotebook.NotebookDefaults;
import com.norletor.util.ColorUtil;
import com.norletor.util.XML.XMLNode;
import com.norletor.util.file.legacynbk.CustomFileInputStream;

import java.awt.Color;
import java.awt.Paint;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.ListIterator;

/**
 * A model for a group of notebook objects
 */
public abstract class GroupObjectModel extends NotebookObjectModel implements PropertyChangeListener
{
    public static final String PROPERTY_SCALE_INTERNAL = "scale internal";
    public static final String PROPERTY_OBJECT_MODEL_LIST = "object model list";

    /**
     * List of notebook objects within this group
     */
    private ArrayList m_objectModels = new ArrayList();

    /**
     * Bounds enclosing all notebook objects in the group. Scaling of the
     * members is calculated relative to this rectangle.
     */
    private Rectangle2D.Float m_trueBounds = null;

    /**
     * When false, changes to the members do not recalculate m_trueBounds.
     * It is turned off while the group itself repositions its members.
     */
    private boolean m_shouldUpdateTrueBounds = true;

    /**
     * Current width and height scale of the group relative to its true bounds.
     */
    private float m_wscale = 1.0f;
    private float m_hscale = 1.0f;
    
    
    /**
     * Used to set all members to have same forceUpdates flag.
     */
    public void setShouldForceUpdates(boolean val)
    {
        // The members are updated before the group itself.
        ListIterator iter = m_objectModels.listIterator();
        while(iter.hasNext())
        {
            ((NotebookObjectModel)iter.next()).setShouldForceUpdates(val);
        }
        super.setShouldForceUpdates(val);
    }

	/**
	 * Determines whether a group should scale it's internal shapes when the
     * size or location point of the group is modified.
	 */
    private boolean m_scaleInternal = true;
    /**
     * This only affects later setLocation, setSize and setBounds calls. Members already placed are
     * not rescaled.
     */
    public void setScaleInternal(boolean v) { m_scaleInternal = v; }
    public boolean isScalingInternal() { return m_scaleInternal; }

    /**
     * Changes the value of location using super.setLocation(loc) and then 
     * relocates all NotebookObjectModels in the group
	 * @param loc	Location value
     */
    public void setLocation(Point2D.Float loc)
    {
        if(isScalingInternal())
        {
            // The old location is copied before super.setLocation so a move can be detected after
            // the new value is stored.
            Point2D.Float ptOld = null;
            if(getLocation() != null)
                ptOld = (Point2D.Float)(getLocation().clone());
            
            super.setLocation(loc);
            if(m_trueBounds != null && loc != null)
            {
                Point2D.Float dim = getSize();
            
                // The scale is the group's current size over the members' combined extent. For
                // example, a size of 200x50 over true bounds of 100x50 gives a wscale of 2 and an
                // hscale of 1.
                m_wscale = dim.x/m_trueBounds.width;
                m_hscale = dim.y/m_trueBounds.height;

                ListIterator iter = m_objectModels.listIterator();
                boolean bForce = false;

                // If the location has changed, each member is made to
                // force updates while it is repositioned.
                if(ptOld != null)
                {
                    if(loc.x != ptOld.x || loc.y != ptOld.y)
                        bForce = true;
                }

                // Member bounds changes would otherwise reach propertyChange and rebuild
                // m_trueBounds in the middle of the loop, so later members would be mapped against
                // a different reference rectangle. Turning the flag back on afterwards rebuilds
                // the true bounds once, from the final member bounds.
                setShouldUpdateTrueBounds(false);

                while(iter.hasNext())
                {
                    NotebookObjectModel nom = (NotebookObjectModel)iter.next();
                    Rectangle2D.Float rect = nom.getBounds();

                    boolean bCurForce = false;
                    float fWidth, fHeight;

                    fWidth = rect.width*m_wscale;
                    fHeight = rect.height*m_hscale;

                    // The member's own force flag is saved here and restored after setBounds, so
                    // forcing lasts only for this repositioning.
                    bCurForce = nom.shouldForceUpdates();
                    nom.setShouldForceUpdates(bForce);
                    // Each member keeps its offset from the true-bounds origin, scaled, relative
                    // to the new location. For example, with true bounds (10,20,100,50), group
                    // size 200x50 and a member at x=60 with width 20: wscale is 2, so the new x is
                    // loc.x + 50*2 and the new width is 40.
                    nom.setBounds(loc.x + (rect.x - m_trueBounds.x)*m_wscale, loc.y + (rect.y - m_trueBounds.y)*m_hscale, fWidth, fHeight);

                    nom.setShouldForceUpdates(bCurForce);
                }
                setShouldUpdateTrueBounds(true);
            }
        }
        else
        {
            super.setLocation(loc);
        }
    }

    /**
     * Changes the value of size using super.setSize(size) and then 
     * resizes all NotebookObjectModels in the group
     * 
	 * @param size	Size value 
     */
    public void setSize(Point2D.Float size)
    {
        super.setSize(size);

        if(isScalingInternal() && m_trueBounds != null && size != null)
        {
            // This runs after super.setSize, so the members are laid out from the group's current
            // location at the new scale.
            Point2D.Float loc = getLocation();

            m_wscale = size.x/m_trueBounds.width;
            m_hscale = size.y/m_trueBounds.height;

            ListIterator iter = m_objectModels.listIterator();

            // This is the same suspension as in setLocation: member changes must not rebuild
            // m_trueBounds while it is still the reference for the remaining members.
            setShouldUpdateTrueBounds(false);
            while(iter.hasNext())
            {
                NotebookObjectModel nom = (NotebookObjectModel)iter.next();
                Rectangle2D.Float rect = nom.getBounds();

                float fWidth, fHeight;

                fWidth = rect.width*m_wscale;
                fHeight = rect.height*m_hscale;
                
                nom.setBounds(loc.x + (rect.x - m_trueBounds.x)*m_wscale, loc.y + (rect.y - m_trueBounds.y)*m_hscale, fWidth, fHeight);
            }
            setShouldUpdateTrueBounds(true);
        }
    }
    
    /**
     * Changes the value of bounds using super.setBounds(bounds) and then relocates
	 * and resizes all objectModels in the group.
	 * 
	 * @param bounds	Bounds valuue
     */
    public void setBounds(Rectangle2D.Float bounds)
    {
        if(isScalingInternal())
        {
            Point2D.Float ptOld = null;
            if(getLocation() != null)
                ptOld = (Point2D.Float)(getLocation().clone());
            
            // The old location was captured above, before this call, so bForce can tell whether
            // bounds.x or bounds.y moved.
            super.setBounds(bounds);
            
            if(m_trueBounds != null && bounds != null)
            {
                m_wscale = bounds.width/m_trueBounds.width;
                m_hscale = bounds.height/m_trueBounds.height;
    
                ListIterator iter = m_objectModels.listIterator();
                boolean bForce = false;

                // If the location has changed, each member is made to
                // force updates while it is repositioned.
                if(ptOld != null)
                {
                    if(bounds.x != ptOld.x || bounds.y != ptOld.y)
                        bForce = true;
                }
    
                setShouldUpdateTrueBounds(false);
                
                while(iter.hasNext())
                {
                    NotebookObjectModel nom = (NotebookObjectModel)iter.next();
                    Rectangle2D.Float rect = nom.getBounds();
    
                    float fX, fY, fWidth, fHeight;
                    boolean bCurForce = false;

                    // Offsets within the true bounds are scaled and added to the new bounds
                    // origin. The width and height are scaled by the same factors.
                    fX = bounds.x + (rect.x - m_trueBounds.x)*m_wscale;
                    fY = bounds.y + (rect.y - m_trueBounds.y)*m_hscale;
                    fWidth = rect.width*m_wscale;
                    fHeight = rect.height*m_hscale;
                   
                    bCurForce = nom.shouldForceUpdates();
                    
                    // Shape must force updates to position if the location changed
                    nom.setShouldForceUpdates(bForce);

                    nom.setBounds(fX, fY, fWidth, fHeight);

                    // Return shape to having it's original m_bForceUpdate state
                    nom.setShouldForceUpdates(bCurForce);
                }
                setShouldUpdateTrueBounds(true);
            }
        }
        else
        {
            super.setBounds(bounds);
        }
    }
    
    /**
     * Sets all GroupObjectModel members visibility to the current value
	 * @param visible	Visibility flag
     */
    public void setVisible(boolean visible)
    {
        ListIterator iter = m_objectModels.listIterator();
        while(iter.hasNext())
        {
            ((NotebookObjectModel)iter.next()).setVisible(visible);
        }
        super.setVisible(visible);
    }
    
    /**
     * Sets all GroupObjectModel members paint to the current value
	 * @param paint		Paint value
     */
    public void setPaint(Paint paint)
    {
        ListIterator iter = m_objectModels.listIterator();
        while(iter.hasNext())
        {
            ((NotebookObjectModel)iter.next()).setPaint(paint);
        }
        super.setPaint(paint);
    }
    
    /**
     * Sets all GroupObjectModel members fill to the current value
	 * @param paint		Paint value
     */
    public void setFill(Paint paint)
    {
        ListIterator iter = m_objectModels.listIterator();
        while(iter.hasNext())
        {
            NotebookObjectModel nom = (NotebookObjectModel)iter.next();
            // Only shape members take a fill. The group's own fill is not set.
            if(nom instanceof ShapeObjectModel)
                ((ShapeObjectModel)nom).setFill(paint);
        }
    }
    
    /**
     * Sets all GroupObjectModel members filled to the current value
	 * @param fill		Filled flag
     */
    public void setFilled(boolean fill)
    {
        ListIterator iter = m_objectModels.listIterator();
        while(iter.hasNext())
        {
            NotebookObjectModel nom = (NotebookObjectModel)iter.next();
            // Only shape members have a filled flag.
            if(nom instanceof ShapeObjectModel)
                ((ShapeObjectModel)nom).setFilled(fill);
        }
    }

    /**
     * Sets all GroupObjectModel members opacity to the current value
	 * @param opacity	Opacity value
     */
    public void setOpacity(float opacity)
    {    
        ListIterator iter = m_objectModels.listIterator();
        while(iter.hasNext())
        {
            ((NotebookObjectModel)iter.next()).setOpacity(opacity);
        }
        super.setOpacity(opacity);
    }    
    
    /**
     * Sets all GroupObjectModel members line width to the current value
	 * @param width		Line width value
     */
    public void setLineWidth(float width)
    {
        ListIterator iter = m_objectModels.listIterator();
        
        boolean changed = false;
        // A copy is kept so it can be compared with the true bounds rebuilt after the stroke
        // widths change.
        Rectangle2D.Float oldTrueBounds = null;
        if(getTrueBounds()!=null)
        	oldTrueBounds = (Rectangle2D.Float)getTrueBounds().clone();
        
        while(iter.hasNext())
        {
            NotebookObjectModel nom = (NotebookObjectModel)iter.next();
            if(nom instanceof AnnotationObjectModel)
            {
                ((AnnotationObjectModel)nom).setLineWidth(width);
                changed = true;
            }
            else if(nom instanceof ShapeObjectModel)
            {
                ((ShapeObjectModel)nom).setLineWidth(width);
                changed = true;
            }
        }

        // Nothing is recomputed when no member took a line width.
        if(changed){
        	updateTrueBounds();
        	Rectangle2D.Float newTrueBounds = getTrueBounds();
        	if(oldTrueBounds!=null && newTrueBounds!=null && getBounds()!=null && !oldTrueBounds.equals(newTrueBounds)){
        		// adjust bounds to be more in sync with truebounds
        		Rectangle2D.Float newBounds = (Rectangle2D.Float)getBounds().clone();
        		float oldX = oldTrueBounds.x;
        		float oldY = oldTrueBounds.y;
        		float oldW = oldTrueBounds.width;
        		float oldH = oldTrueBounds.height;
        		float newX = newTrueBounds.x;
        		float newY = newTrueBounds.y;
        		float newW = newTrueBounds.width;
        		float newH = newTrueBounds.height;
        		// The group bounds move and grow by the same deltas as the true bounds. For
        		// example, true bounds going from (10,10,100,50) to (8,8,104,54) shift the group
        		// by -2,-2 and enlarge it by 4,4.
        		float dX = newX-oldX;
        		float dY = newY-oldY;
        		float dW = newW-oldW;
        		float dH = newH-oldH;
        		newBounds.x = newBounds.x + dX;
        		newBounds.y = newBounds.y + dY;
        		newBounds.width = newBounds.width + dW;
        		newBounds.height = newBounds.height + dH;
        		// This goes through the scaling setBounds, so the members are re-laid out against
        		// the new group bounds.
        		setBounds(newBounds);
        	}
            
        }
    }
    
    /**
     * Adds a NotebookObjectModel to the list of objectModels, sets its parent
     * to set this and adds listeners to make sure that when changes are made
     * to the object model it fires messages to ourself as well.
     * 
	 * @param nom NotebookObjectModel object
     */
    public void addNotebookObjectModel(NotebookObjectModel nom)
    {
        // This copy is taken before the add so listeners see the previous contents as the old
        // value.
        ArrayList listOld = (ArrayList)m_objectModels.clone();
        
        m_objectModels.add(nom);
        nom.setParent(this);
        nom.addPropertyChangeListener(this);

        Rectangle2D.Float r = nom.getBounds();
        // The first member defines the true bounds. Later members extend them by union without a
        // full recompute.
        if(m_trueBounds == null)
            m_trueBounds = new Rectangle2D.Float(r.x, r.y, r.width, r.height);
        else
            m_trueBounds.add(nom.getBounds());    
        
        firePropertyChange(PROPERTY_OBJECT_MODEL_LIST, listOld, m_objectModels);
    }
    
    /**
     * Removes a NotebookObjectModel to the list of objectModels, and then updates
     * the parent and removes the listener hookups.
	 * @param nom	NotebookObjectModel value
     */
    public void removeNotebookObjectModel(NotebookObjectModel nom)
    {
        // Removing a non-member returns without firing an event or touching the true bounds.
        if(m_objectModels.indexOf(nom) == -1)
            return;

        ArrayList listOld = (ArrayList)m_objectModels.clone();
        
        m_objectModels.remove(nom);
        
        nom.setParent(null);
        nom.removePropertyChangeListener(this);
        
        // Once the last member is gone, the true bounds become null.
        updateTrueBounds();
        
        firePropertyChange(PROPERTY_OBJECT_MODEL_LIST, listOld, m_objectModels);        
    }
    
    /**
     * Clears the list of objectModels and updates the parent of each. This also
     * removes the listener hookups.
     */
    public void clearObjectModelList()
    {
        // An already empty group fires no event.
        if(m_objectModels.size() > 0)
        {
            ArrayList listOld = (ArrayList)m_objectModels.clone();
    
            ListIterator iter = m_objectModels.listIterator();
            while(iter.hasNext())
            {
                NotebookObjectModel nom = (NotebookObjectModel)iter.next();
                nom.setParent(null);
                nom.removePropertyChangeListener(this);
            }
            
            m_objectModels.clear();
            m_trueBounds = null;
            
            firePropertyChange(PROPERTY_OBJECT_MODEL_LIST, listOld, m_objectModels);
        }        
    }
    
    /**
     * Sets the entire objectModel, also creates hookups to each listener of
     * the changes so that it can be aware of changes and fire them itself.
     *
	 * @param objectModels	ArrayList of NotebookObjectModel values
     */
    public void setObjectModels(ArrayList objectModels)
    {
        // This snapshot is taken before anything is replaced, so the event carries the previous
        // members.
        ArrayList oldList = (ArrayList)m_objectModels.clone();
        
        // Remove listeners from old list
        ListIterator iter = m_objectModels.listIterator();
        while(iter.hasNext())
        {
            NotebookObjectModel nom = (NotebookObjectModel)iter.next();
            nom.setParent(null);
            nom.removePropertyChangeListener(this);
        }

        // The list passed in is kept as is, not copied. Later changes to it alter the group
        // without parent or listener hookup, and getObjectModels hands out this same list.
        m_objectModels = objectModels;
        m_trueBounds = null;
        
        // Add listeners to the new model set and add to m_trueBounds bounds rect
        iter = m_objectModels.listIterator();
        while(iter.hasNext())
        {
            NotebookObjectModel nom = (NotebookObjectModel)iter.next();
            nom.setParent(this);
            nom.addPropertyChangeListener(this);
            
            // The true bounds are rebuilt from scratch. An empty list leaves them null.
            if(m_trueBounds == null)
            {
                Rectangle2D.Float r = nom.getBounds();
                m_trueBounds = new Rectangle2D.Float(r.x, r.y, r.width, r.height);    
            }
            else
                m_trueBounds.add(nom.getBounds());
        }
        
        firePropertyChange(PROPERTY_OBJECT_MODEL_LIST, oldList, m_objectModels);
    }
    
    /**
     * Returns the entire list of objectModels
	 * @return ArrayList object
     */
    public ArrayList getObjectModels()
    {
        return m_objectModels;
    }

    /**
     * Returns the true bounds--containing all object models
     *
     * @return the group bounds
     */
    public Rectangle2D.Float getTrueBounds()
    {
    	return m_trueBounds;
    }
    
    /**
     * Returns this group as its own composite
     *
	 * @return this GroupObjectModel
     */
    public GroupObjectModel getComposite()
    {
        return this;
    }
    
    /**
     * Copies group properties to specified notebook object model
	 * @param nom	NotebookObjectModel
     */
    public void copyPropertiesInto(NotebookObjectModel nom)
    {
        super.copyPropertiesInto(nom);

        if(nom instanceof GroupObjectModel)
        {
            GroupObjectModel gom = (GroupObjectModel)nom;
            
            // Let's make sure we dup the objects in this group
            ArrayList newNomList = new ArrayList();
            ListIterator iter = m_objectModels.listIterator();
            while(iter.hasNext())
            {
                NotebookObjectModel cnom = (NotebookObjectModel)iter.next();
                // Members are cloned so the copy does not share models with this group.
                // setObjectModels then re-parents the clones to the copy.
                newNomList.add(cnom.clone());
            }
            gom.setObjectModels(newNomList);
            gom.setScaleInternal(isScalingInternal());
        }
    }
    
    /**
     * Abstract method which returns the xml string segment for the group
	 * @return
     */
    abstract public String getXMLStringHeader();
    
    /**
     * Returns the ending xml string value segment for a group.
	 * @return String value
     */
    public String getXMLStringFooter()
    {
        return "</g>\n";
    }
    
    /**
     * Returns XML string for this object model and all its child object models.
	 * @param writer
	 * @throws IOException
     */
    public void toXMLString(boolean w3cStandard, Writer writer) throws IOException
    {
        // The subclass header opens the group element, and getXMLStringFooter closes it.
        writer.write(getXMLStringHeader());

        ArrayList objectModels = getObjectModels();
        if(objectModels.size() > 0)
        {
        	ListIterator iter = objectModels.listIterator();
        	while(iter.hasNext())
        	{
        		NotebookObjectModel nom = (NotebookObjectModel)iter.next();
        		
        		// Metafile groups are derived from GroupObjectModel, but do not accept temporary
        		// nodes (ie GroupObjectModels in a GroupObjectModel).
        		if(nom.getComposite() == null || nom instanceof MetafileGroupObjectModel)
        		{
        			nom.toXMLString(w3cStandard, writer);
        		}
        		else
        		{
        			// This should never happen!
        			System.err.println("NotebookGroup within a group, this should never happen!");
        			nom.getComposite().toXMLString(w3cStandard, writer);
        		}
        	}
        }

        writer.write(getXMLStringFooter());
        
        // The link anchor is written after the group's closing tag, not inside it.
        if(isLink()){
        	String link = getLink();
        	// The link is escaped because it is placed inside a double-quoted attribute.
        	writer.write("<a xlink:href=\""+escapeAttribute(link)+"\">\n");
        	Rectangle2D.Float r = getBounds();
        	if(r!=null){
        		// A 16x16 icon is placed at the bottom-left of the bounds. For example, y=100 and
        		// height=50 put it at y=134. It goes at the origin when there are no bounds.
        		writer.write("<image x=\""+r.x+"\" y=\""+(r.y+r.height-16)+"\" width=\"16\" height=\"16\" xlink:href=\"data:;base64,iVBORw0KGgoAAAANSUhEUgAAABAAAAAQCAMAAAAoLQ9TAAADAFBMVEUAAACAAIAAAIAAgIAAgACAgACAAADAwMDA3MCmyvCAgID/AP8AAP8A//8A/wD//wD/AAD/////+/CgoKT/8NT/4rH/1I7/xmv/uEj/qiX/qgDckgC5egCWYgBzSgBQMgD/49T/x7H/q47/j2v/c0j/VyX/VQDcSQC5PQCWMQBzJQBQGQD/1NT/sbH/jo7/a2v/SEj/JSX/AADcAAC5AACWAABzAABQAAD/1OP/scf/jqv/a4//SHP/JVf/AFXcAEm5AD2WADFzACVQABn/1PD/seL/jtT/a8b/SLj/Jar/AKrcAJK5AHqWAGJzAEpQADL/1P//sf//jv//a///SP//Jf//AP/cANy5ALmWAJZzAHNQAFDw1P/isf/Ujv/Ga/+4SP+qJf+qAP+SANx6ALliAJZKAHMyAFDj1P/Hsf+rjv+Pa/9zSP9XJf9VAP9JANw9ALkxAJYlAHMZAFDU1P+xsf+Ojv9ra/9ISP8lJf8AAP8AANwAALkAAJYAAHMAAFDU4/+xx/+Oq/9rj/9Ic/8lV/8AVf8ASdwAPbkAMZYAJXMAGVDU8P+x4v+O1P9rxv9IuP8lqv8Aqv8AktwAerkAYpYASnMAMlDU//+x//+O//9r//9I//8l//8A//8A3NwAubkAlpYAc3MAUFDU//Cx/+KO/9Rr/8ZI/7gl/6oA/6oA3JIAuXoAlmIAc0oAUDLU/+Ox/8eO/6tr/49I/3Ml/1cA/1UA3EkAuT0AljEAcyUAUBnU/9Sx/7GO/45r/2tI/0gl/yUA/wAA3AAAuQAAlgAAcwAAUADj/9TH/7Gr/46P/2tz/0hX/yVV/wBJ3AA9uQAxlgAlcwAZUADw/9Ti/7HU/47G/2u4/0iq/yWq/wCS3AB6uQBilgBKcwAyUAD//9T//7H//47//2v//0j//yX//wDc3AC5uQCWlgBzcwBQUADy8vLm5uba2trOzs7CwsK2traqqqqenp6SkpKGhoZ6enpubm5iYmJWVlZKSko+Pj4yMjImJiYaGhoODg5bPHH3AAAASUlEQVR42n2NOw4AIAhDq9HNpfc/JAdw8U9Eo12gLy24BKuAaHz2uBJdMgYBr9vUqvAEV0IOUD25AelHqECmIT5v3yDYQgPZJgoFzAeVpPhJrAAAAABJRU5ErkJggg==\"/>\n");
        	}
        	else
        	{
        		writer.write("<image x=\"0\" y=\"0\" width=\"16\" height=\"16\" xlink:href=\"data:;base64,iVBORw0KGgoAAAANSUhEUgAAABAAAAAQCAMAAAAoLQ9TAAADAFBMVEUAAACAAIAAAIAAgIAAgACAgACAAADAwMDA3MCmyvCAgID/AP8AAP8A//8A/wD//wD/AAD/////+/CgoKT/8NT/4rH/1I7/xmv/uEj/qiX/qgDckgC5egCWYgBzSgBQMgD/49T/x7H/q47/j2v/c0j/VyX/VQDcSQC5PQCWMQBzJQBQGQD/1NT/sbH/jo7/a2v/SEj/JSX/AADcAAC5AACWAABzAABQAAD/1OP/scf/jqv/a4//SHP/JVf/AFXcAEm5AD2WADFzACVQABn/1PD/seL/jtT/a8b/SLj/Jar/AKrcAJK5AHqWAGJzAEpQADL/1P//sf//jv//a///SP//Jf//AP/cANy5ALmWAJZzAHNQAFDw1P/isf/Ujv/Ga/+4SP+qJf+qAP+SANx6ALliAJZKAHMyAFDj1P/Hsf+rjv+Pa/9zSP9XJf9VAP9JANw9ALkxAJYlAHMZAFDU1P+xsf+Ojv9ra/9ISP8lJf8AAP8AANwAALkAAJYAAHMAAFDU4/+xx/+Oq/9rj/9Ic/8lV/8AVf8ASdwAPbkAMZYAJXMAGVDU8P+x4v+O1P9rxv9IuP8lqv8Aqv8AktwAerkAYpYASnMAMlDU//+x//+O//9r//9I//8l//8A//8A3NwAubkAlpYAc3MAUFDU//Cx/+KO/9Rr/8ZI/7gl/6oA/6oA3JIAuXoAlmIAc0oAUDLU/+Ox/8eO/6tr/49I/3Ml/1cA/1UA3EkAuT0AljEAcyUAUBnU/9Sx/7GO/45r/2tI/0gl/yUA/wAA3AAAuQAAlgAAcwAAUADj/9TH/7Gr/46P/2tz/0hX/yVV/wBJ3AA9uQAxlgAlcwAZUADw/9Ti/7HU/47G/2u4/0iq/yWq/wCS3AB6uQBilgBKcwAyUAD//9T//7H//47//2v//0j//yX//wDc3AC5uQCWlgBzcwBQUADy8vLm5uba2trOzs7CwsK2traqqqqenp6SkpKGhoZ6enpubm5iYmJWVlZKSko+Pj4yMjImJiYaGhoODg5bPHH3AAAASUlEQVR42n2NOw4AIAhDq9HNpfc/JAdw8U9Eo12gLy24BKuAaHz2uBJdMgYBr9vUqvAEV0IOUD25AelHqECmIT5v3yDYQgPZJgoFzAeVpPhJrAAAAABJRU5ErkJggg==\"/>\n");
        	}
        	writer.write("</a>\n");
        }        
    }
    
    /**
     * Encodes text for use inside a double-quoted XML attribute value.
     */
    private static String escapeAttribute(String value)
    {
        // A null value yields an empty attribute value.
        if(value == null)
            return "";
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
                default: sb.append(c); break;
            }
        }
        return sb.toString();
    }

    /**
     * Converts this model to XML.
     */
    public void toXMLString(Writer writer) throws IOException
	{
		toXMLString(true, writer);
	}
    
    public String toXMLString()
	{
		return toXMLString(true);
	}

    /**
     * Converts this model to XML. Returns an empty string if writing fails.
     */
    public String toXMLString(boolean w3cStandard)
	{
		// Output is built in memory, so a failure part way returns "" rather than partial XML.
		StringWriter sw = new StringWriter();
		
		try
		{
			toXMLString(w3cStandard, sw);
			
			return sw.toString();
		}
		catch(Exception e)
		{
			System.err.print("Error writing " + this.toString() + " to XML. " + e.toString() + "\n  ");
			e.printStackTrace(System.err);
			
			// An error is reported on stderr, and callers only see an empty string.
			return "";
		}
	}
    
    /**
     * Modifies this object model based on data provided in the XMLNode
     */
    public boolean initFromXML(XMLNode node, float scaleX, float scaleY, boolean flipX)
    {
		// Keep a note of the stroke color
		Color strokeColor = NotebookDefaults.DEFAULT_COLOR;
		Color fillColor = null;
		float strokeWidth = 3.0f;
        
        // Do shape obm common data
        super.initFromXML(node, scaleX, scaleY, flipX);
        
        // Initialize stroke color data

        String s = node.getAttribute("stroke");
        
        if(s != null)
        {
            strokeColor = ColorUtil.getColor(s);
        }

        // Initialize stroke width data
        s = node.getAttribute("stroke-width");
        
        if(s != null)
        {
            // See if we have to strip a "px" off the end
            if(s.endsWith("px"))
            {
                s = s.substring(0, s.length() - "px".length());
            }
            
            try
            {
                strokeWidth = new Float(s).floatValue();
            }
            catch(Exception e)
            {
                // Keep the default width
            }
        }
         
        // Do fill color data
        s = node.getAttribute("fill");
        if(s != null)
        {
            fillColor = ColorUtil.getColor(s);
        }
        
        // This is what we're going to place all the children in once we
        // complete their initialization.
        ArrayList nomList = new ArrayList();
        
        // Read and insert children of each OM
        ArrayList children = node.getChildNodes();

        NotebookObjectModel currentNom = null;
        NotebookObjectModel lastNom = null;
        
        for(int i = 0, size = children.size(); i < size; i++)
        {
            XMLNode curNode = (XMLNode)(children.get(i));
            String type = curNode.getType();
            
            // lastNom is the model built for the immediately preceding child. It is null when that
            // child was skipped, including a preceding "a", so an "a" only links to a model made
            // just before it.
            lastNom = currentNom;
            currentNom = null;
            if(type.equalsIgnoreCase("polyline"))
            {
                currentNom = new AnnotationObjectModel();
            }
            else if(type.equalsIgnoreCase("rect"))
            {
                currentNom = new RectangleObjectModel();
            }
            else if(type.equalsIgnoreCase("ellipse"))
            {
                currentNom = new EllipseObjectModel();
            }
            else if(type.equalsIgnoreCase("line"))
            {
                currentNom = new LineObjectModel();
            }
            else if(type.equalsIgnoreCase("image"))
            {
                currentNom = new ImageObjectModel();
            }
            else if(type.equalsIgnoreCase("text"))
            {
                currentNom = new TextObjectModel();
            }
            else if(type.equalsIgnoreCase("g"))
            {
                // Since W3C standards will say we could have groups in groups
                // Since we don't support this, we only accept metafile groups.
                if ("metafile".equals(curNode.getAttribute("class"))) {
                    currentNom = new MetafileGroupObjectModel();
                }
                else
                {
                    // Non-metafile nested groups are dropped together with their contents.
                    continue;
                }
            }
            else if(type.equalsIgnoreCase("polygon"))
            {
                // Both "polygon" and "path" are read as PathObjectModel.
                currentNom = new PathObjectModel();
            }
            else if(type.equalsIgnoreCase("path"))
            {
                currentNom = new PathObjectModel();
            }
            else if(type.equalsIgnoreCase("a")){
                // A link applies to the model read just before it
                if(lastNom!=null){
            		String link = curNode.getAttribute("xlink:href");
            		if(link!=null)
            			lastNom.setLink(link);
                }
                continue;
            }
            else
            {
                System.err.println("Unexpected NotebookObjectModel type in Group: " + type);
                continue;
            }
    
            if(currentNom != null)
            {
                boolean initialized;
                // Shapes inherit the group's stroke and fill settings
                if(currentNom instanceof ShapeObjectModel)
                    initialized = ((ShapeObjectModel)currentNom).initFromXML(curNode, strokeColor, strokeWidth, fillColor, scaleX, scaleY, flipX);
                else
                    initialized = currentNom.initFromXML(curNode, scaleX, scaleY, flipX);

                // Only children that report successful initialization become members. A failed
                // child is still remembered as lastNom.
                if(initialized)
                {
                    addNomToList(nomList, currentNom);
                }
            }
        }
        
        // The members are installed first so getTrueBounds reflects them before the group bounds
        // are derived.
        setObjectModels(nomList);

        // Without members there are no bounds to shift or rotate.
        if(m_initialTranslation != null && getTrueBounds() != null)
        {
            Rectangle2D.Float r = getTrueBounds();
            // The group bounds are the members' extent, shifted by the initial translation when
            // one is set.
            setBounds(r.x + m_initialTranslation.x, r.y + m_initialTranslation.y, r.width, r.height);
        }
        else
            setBounds(getTrueBounds());
        
        // We have loaded from SVG, so the rotations are stored in each shape that is rotated.
        // we have to interpret W3C which is based on a certain notion of a rotation point
        // versus NotebookObjectModel which is based on a rotation bounds.
        if(getRotation()!=0.0f && getBounds() != null){
        	// The group's rotation point is the centre of the bounds just set above, which is why
        	// setBounds precedes this block.
        	Rectangle2D.Float r = getBounds();
        	Point2D.Float p = new Point2D.Float((float)r.getCenterX(), (float)r.getCenterY());
        	setRotationPoint(p);
        	ListIterator iter = nomList.listIterator();
        	AffineTransform af = new AffineTransform();
        	while(iter.hasNext()){
        		NotebookObjectModel nom = (NotebookObjectModel) iter.next();
        		float rotation = nom.getRotation();
        		Point2D rotationPoint = nom.getRotationPoint();
        		Rectangle2D.Float b = nom.getBounds();
        		if(b==null && nom instanceof AnnotationObjectModel){
        			Rectangle2D b2D = ((AnnotationObjectModel)nom).getAnnotation().getBounds();
        			b = new Rectangle2D.Float();
        			b.x=(float)b2D.getX();
        			b.y=(float)b2D.getY();
        			b.width=(float)b2D.getWidth();
        			b.height=(float)b2D.getHeight();
        		}
        		af.setToIdentity();
        		if(rotationPoint!=null)
        			af.translate(rotationPoint.getX(), rotationPoint.getY());
        		// This step rotates the member's box about its own rotation point, or about the
        		// origin when there is none.
        		af.rotate(rotation);
        		if(rotationPoint!=null)
        			af.translate(-rotationPoint.getX(), -rotationPoint.getY());
        		Shape trueShape = af.createTransformedShape(b);
        		af.setToIdentity();
        		// The result is then rotated back by the group's rotation about the group centre.
        		// Its axis-aligned box becomes the member's unrotated bounds within the group.
        		af.translate(p.getX(), p.getY());
        		af.rotate(-getRotation());
        		af.translate(-p.getX(), -p.getY());
        		Rectangle2D trueNewBounds = af.createTransformedShape(trueShape).getBounds2D();
        		nom.setBounds((float)trueNewBounds.getX(),(float)trueNewBounds.getY(),(float)trueNewBounds.getWidth(),(float)trueNewBounds.getHeight());
        	}
        	// The member bounds have changed, so the group bounds are reset to the rebuilt true
        	// bounds.
        	setBounds(getTrueBounds());
        }
        
        return true;
    }
    
    /**
     * This adds currentNom to the list of nom's. As this is a composite, however, we want to
     * consider adjusting some properties before adding it so it looks smooth.
     * 
     * If nom has a comment and we don't have a comment, add that comment.
     * If nom has a rotation differing from ours, take over that rotation.
     * 
     * @param nomList
     * @param currentNom
     * @return always true
     */
    protected boolean addNomToList(ArrayList nomList, NotebookObjectModel currentNom){
    	String comment = super.getComment();
    	String newComment = currentNom.getComment();
    	// The first non-null comment among the members is adopted, and only while the group has
    	// none.
    	if(comment==null){
    		if(newComment!=null){
    			setComment(newComment);
    		}
    	}
    	float nomRotation = currentNom.getRotation();
    	float rotation = getRotation();
    	// A non-zero member rotation that differs replaces the group's rotation, so with several
    	// rotated members the last one read wins.
    	if(nomRotation!=0f && nomRotation!=rotation){
    		setRotation(nomRotation);
    	}
        nomList.add(currentNom);
    	return true;
    }
    
    /**
     * Initializes this group from a legacy NBK stream.
     * @return false if the group ends up without bounds
     */
    public boolean initFromNBK(CustomFileInputStream in) throws IOException
    {
        NotebookObjectModel curNom = null;
        ArrayList nomList = new ArrayList();
        
        commonInitFromNBK(in);

        // Each of the numObjects entries carries its own type code. The code decides which model
        // reads the entry that follows.
        int numObjects = in.getNumberAnnotations();

        for (int i = 0; i < numObjects; i++)
        {
            int type = in.getAnnotationType();
            curNom = null;
            
            // Get object model of the proper type
            switch (type)
            {
                case 0:
                    curNom = new RectangleObjectModel();
	                break;
	                
                case 1:
                	curNom = new EllipseObjectModel();
	                break;
	                
                case 2:
                	curNom = new LineObjectModel();
                    break;
                    
                case 3:
                	curNom = new AnnotationObjectModel();
                    break;
                    
                case 4:
                	curNom = new TextObjectModel();
                	break;

                case 6:
                	curNom = new ImageObjectModel();
                    break;
                    
                case 7:
                	System.err.println("ERROR: Groups in groups not supported");
                    break;
                    
                default:
                	System.err.println("ERROR: Unrecognized annotation type");
                    break;
            }
            
            // Such a member's data cannot be passed over, so nothing after it can be read.
            if(curNom == null)
                throw new IOException("Unreadable group member of type " + type);
            
            if(curNom.initFromNBK(in))
            {
            	// Only members that read successfully are kept, a pen with its loose pieces.
            	nomList.add(curNom);
            	if (type == 3)
            		nomList.addAll(((AnnotationObjectModel)curNom).getLoose());
            }
        }

        setObjectModels(nomList);
        Rectangle2D.Float r = getTrueBounds();
        // No members with bounds means the group cannot be sized, and the caller is told by a
        // false return.
        if(r == null)
            return false;
        setBounds(r);
        
        return true;
    }


    /**
     * Returns the model identification for NotebookGroupObjectModel objects
     */
    public String toString()
    {
        return "NotebookGroupObjectModel@" + hashCode();
    }

    /**
     * Sets whether or not updates to any notebook object will fire a property
     * change to update the m_trueBounds.
     *
     * @param b m_bShouldUpdateTrueBounds value
     */
    protected void setShouldUpdateTrueBounds(boolean b)
    {
        // The true bounds are recomputed only on a change from false to true. Setting true when it
        // is already true does nothing.
        if(m_shouldUpdateTrueBounds != b)
        {
            m_shouldUpdateTrueBounds = b;
            if(b == true)
            {
                updateTrueBounds();
            }
        }
    }

    /**
     * Determines if change events from notebook objects should being passed to
     * the updateTrueBounds method.
     *
     * @return Returns m_shouldUpdateTrueBounds.
     */
    protected boolean shouldUpdateTrueBounds()
    {
        return m_shouldUpdateTrueBounds;
    }

    /**
     * Updates the true bounds based on the bounds of each notebook object
     */
    public void updateTrueBounds()
    {
        // While updates are suspended, m_trueBounds stays at its old value as the scaling
        // reference.
        if(shouldUpdateTrueBounds())
        {
            ListIterator iter = m_objectModels.listIterator();
            // The bounds are rebuilt from scratch so shrinking members can shrink them. An empty
            // group yields null.
            m_trueBounds = null;
            while(iter.hasNext())
            {
                NotebookObjectModel nom = (NotebookObjectModel)iter.next();
                Rectangle2D.Float r = nom.getBounds();
                
                if(m_trueBounds == null)
                {
                    m_trueBounds = new Rectangle2D.Float(r.x, r.y, r.width, r.height);
                }
                else
                {
                    m_trueBounds.add(r);
                }  
            }
        }
    }

    /**
     * Listens to the members of the group and updates the true bounds when
     * a member's location, size or bounds change.
     */
    public void propertyChange(PropertyChangeEvent e)
    {
        String propertyName = e.getPropertyName();
        // Only geometric changes rebuild the true bounds. Other member property changes are
        // ignored here.
        if(propertyName.equals("location") ||
                propertyName.equals("location modifier") ||
                propertyName.equals("size") ||
                propertyName.equals("bounds"))
        {
            updateTrueBounds();
        }
    }

    public Object getPropertyValue(String propertyName)
    {
        Object value = null;

        // A null property name yields null without asking super.
        if(propertyName != null)
        {
            if(propertyName.equals(PROPERTY_OBJECT_MODEL_LIST))
            {
                value = getObjectModels();
            }
            else if(propertyName.equals(PROPERTY_SCALE_INTERNAL))
            {
                value = new Boolean(isScalingInternal());
            }
            else
                value = super.getPropertyValue(propertyName);
        }

        return value;
    }

    public void changePropertyValue(String property, boolean value)
    {
        super.changePropertyValue(property, value);

        if(property != null)
        {
            // super handles the property first. Then the group-specific names are applied to the
            // members.
            if(property.equals(PROPERTY_SCALE_INTERNAL))
            {
                setScaleInternal(value);
            }
            else if(property.equals("fill"))
            {
                // A boolean "fill" toggles the filled flag on the shape members.
                setFilled(value);
            }
        }
    }

    public void changePropertyValue(String property, float value)
    {
        super.changePropertyValue(property, value);

        if(property != null)
        {
            if(property.equals("line width"))
            {
                setLineWidth(value);
            }
        }
    }

    public void changePropertyValue(String property, Object value)
    {
        super.changePropertyValue(property, value);

        if(property != null)
        {
            if(property.equals(PROPERTY_OBJECT_MODEL_LIST))
            {
                // A null value empties the group. Any other non-list value is ignored.
                if(value instanceof ArrayList)
                    setObjectModels((ArrayList)value);
                else if(value == null)
                    setObjectModels(new ArrayList());
            }
            else if(property.equals(PROPERTY_SCALE_INTERNAL))
            {
                if(value instanceof Boolean)
                {
                    setScaleInternal(((Boolean)value).booleanValue());
                }
            }
            else if(property.equals("line width"))
            {
                if(value instanceof Float)
                {
                    setLineWidth(((Float)value).floatValue());
                }
            }
            else if(property.equals("fill"))
            {
                // A Paint value sets the members' fill, a Boolean sets the filled flag, and null
                // clears the fill.
                if(value instanceof Paint)
                {
                    setFill((Paint)value);
                }
                else if(value instanceof Boolean)
                {
                    setFilled(((Boolean)value).booleanValue());
                }
                else if(value == null)
                {
                    setFill(null);
                }
            }
        }
    }
}
