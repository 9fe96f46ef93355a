/*
 * Holds one notebook page: its size, creation date, background color, optional name, optional
 * template and an ordered list of NotebookObjectModel items. Every property setter and every add
 * or remove of an object model notifies the registered PageModelListeners through a shared
 * EventListenerList. toXMLString writes the page as an svg element, with the background and
 * foreground objects in separate g groups, and initFromXML reads that same layout back from an
 * XMLNode tree. initFromNBK reads only the page header fields from a legacy stream. The
 * image-memory methods total or maximise image sizes across the objects, descending into groups.
 */
package com.norletor.jnotebook.model;

import com.norletor.jnotebook.NotebookDefaults;
import com.norletor.jnotebook.model.event.PageModelEvent;
import com.norletor.jnotebook.model.event.PageModelListener;
import com.norletor.jnotebook.util.LayerPositionComparator;
import com.norletor.util.ColorUtil;
import com.norletor.util.XML.XMLNode;
import com.norletor.util.XML.XMLStringCodec;
import com.norletor.util.bitmanipulation.UnsignedDWORD;
import com.norletor.util.bitmanipulation.UnsignedWORD;
import com.norletor.util.file.legacynbk.CustomFileInputStream;

import java.awt.Color;
import java.awt.Dimension;
import java.io.IOException;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.ListIterator;

import javax.swing.event.EventListenerList;

/**
 * clone builds a deep copy: property values, every object model and the template are duplicated,
 * but listeners are not carried over.
 */
public class PageModel implements java.lang.Cloneable, StorableInXMLIntf
{
	/**
	 * Stores the page dimensions.
	 */
	public static final String PROPERTY_PAGE_SIZE = "page size";
	/**
	 * Stores the page creation date.  This value is used as the default page name
	 * if a name has never been set.
	 */
	public static final String PROPERTY_PAGE_CREATION_DATE = "creation date";
	/**
	 * Stores the page background color.
	 */
	public static final String PROPERTY_PAGE_BGCOLOR = "bg color";
	/**
	 * Stores the page name as created or changed by the user.  Default is a 
	 * string based on the creation date.
	 */
	public static final String PROPERTY_PAGE_NAME = "page name";
	/**
	 * The page template
	 */
	public static final String PROPERTY_TEMPLATE = "template";

	/**
	 * Raw list whose elements are cast to NotebookObjectModel everywhere, so only such objects may
	 * be stored; the add methods keep it free of duplicates by equals and keep insertion order.
	 */
	private ArrayList m_objectModels;
	
	/**
	 * Holds alternating (PageModelListener.class, listener) pairs, read back by both
	 * firePageModelEvent methods.
	 */
	private EventListenerList m_listenerList = new EventListenerList();
	
	/**
	 * Copied so that changes to this page's Dimension never alter the shared default object.
	 */
	private java.awt.Dimension m_pageSize = new java.awt.Dimension(NotebookDefaults.DEFAULT_PAGE_SIZE);
	private java.util.Date m_creationDate;
	/**
	 * Built component by component so it equals the default color, which lets toXMLString skip
	 * writing the background rect for untouched pages.
	 */
	private java.awt.Color m_backgroundColor =  new java.awt.Color(NotebookDefaults.DEFAULT_PAGE_BGCOLOR.getRed(),
														NotebookDefaults.DEFAULT_PAGE_BGCOLOR.getGreen(),
														NotebookDefaults.DEFAULT_PAGE_BGCOLOR.getBlue(),
														NotebookDefaults.DEFAULT_PAGE_BGCOLOR.getAlpha());
	/**
	 * Null means no name was set, and getName then derives one from the creation date.
	 */
	private String m_name = null;
	private TemplateModel m_template = null;
	
  /**
   * Constructor that works with Introspector.
   */
	public PageModel()
	{
		m_objectModels = new ArrayList();
		// m_creationDate is still null here, so this takes the null-to-value branch and fires an
		// event, but no listener can be registered yet.
		setCreationDate(new java.util.Date(System.currentTimeMillis()));
	}
	
	/** 
	 * Template property.
	 */
	public void setTemplate(TemplateModel template) {
		TemplateModel oldTemplate = getTemplate();
		// Compares references, not equals, so an equal but distinct template still replaces the
		// old one and fires an event.
		if (template == oldTemplate)
			return;
		m_template = template;
		firePageModelEvent(PROPERTY_TEMPLATE, oldTemplate, m_template);
	}

	/**
	 * Get the page template property.
	 */
	public TemplateModel getTemplate()
	{
		return m_template;
	}
	
	/**
	 * Page Size property.
	 */
	public void setPageSize(Dimension pageSize)
	{
		Dimension oldPageSize = m_pageSize;
		// Stores the caller's object itself; later mutation of that Dimension changes the page
		// size without any event.
		m_pageSize = pageSize;

		// An event fires when the size differs by equals, including a change to null, or on null
		// to non-null; null to null and equal sizes stay silent.
		if (oldPageSize != null)
		{
			if (!oldPageSize.equals(pageSize))
			{
				firePageModelEvent(PROPERTY_PAGE_SIZE, oldPageSize, pageSize);
			}
		}
		else
		{
			if (pageSize != null)
				firePageModelEvent(PROPERTY_PAGE_SIZE, oldPageSize, pageSize);
		}
	}
	
	/**
	 * Get the page size property.
	 */
	public Dimension getPageSize()
	{
		return m_pageSize;
	}
	
	/**
	 * Page Creation Date property.
	 */
	public void setCreationDate(Date creationDate)
	{
		Date oldCreationDate = getCreationDate();
		m_creationDate = creationDate;

		if (oldCreationDate != null)
		{
			if (!oldCreationDate.equals(creationDate))
			{
				firePageModelEvent(PROPERTY_PAGE_CREATION_DATE, oldCreationDate, creationDate);
			}
		}
		else
		{
			if (creationDate != null)
				firePageModelEvent(PROPERTY_PAGE_CREATION_DATE, oldCreationDate, creationDate);
		}
	}
	
	/**
	 * Get the creation date property.  The creation date is set in the default constructor.
	 */
	public Date getCreationDate()
	{
		return m_creationDate;
	}
	
	/**
	 * Page Name property.
	 */
	public void setName(String name)
	{
		// oldName comes from getName, so with no stored name it is the date-based default; setting
		// a name equal to that default text fires no event.
		String oldName = getName();
		m_name = name;

		if (oldName != null)
		{
			if (!oldName.equals(name))
			{
				firePageModelEvent(PROPERTY_PAGE_NAME, oldName, name);
			}
		}
		else
		{
			if (name != null)
				firePageModelEvent(PROPERTY_PAGE_NAME, oldName, name);
		}
	}
	
	/**
	 * Get the page name property.  This defaults to the creation date in the following
	 * format: Feb 14 - 12:00AM
	 */
	public String getName()
	{
		if (m_name != null)
			return m_name;

		// In an English locale a creation date of March 5 at 15:07 gives "Mar 5 - 3:07PM".
		return new SimpleDateFormat("MMM d - h:mma").format(getCreationDate());
	}
	
	/**
	 * Page Background Color property.
	 */
	public void setBackgroundColor(Color backgroundColor)
	{
		Color oldBackgroundColor = getBackgroundColor();
		m_backgroundColor = backgroundColor;

		if (oldBackgroundColor != null)
		{
			if (!oldBackgroundColor.equals(backgroundColor))
			{
				firePageModelEvent(PROPERTY_PAGE_BGCOLOR, oldBackgroundColor, backgroundColor);
			}
		}
		else
		{
			if (backgroundColor != null)
				firePageModelEvent(PROPERTY_PAGE_BGCOLOR, oldBackgroundColor, backgroundColor);
		}
	}
	
	/**
	 * Get the background color property.
	 */
	public Color getBackgroundColor()
	{
		return m_backgroundColor;
	}
	
	/**
	 * Removes all object models, notifying listeners of each removal.
	 */
	public void clear()
	{
		// Iterates a copy because each removal shrinks m_objectModels; listeners see the list
		// already without the removed object.
		ArrayList listClone = (ArrayList) m_objectModels.clone();

		ListIterator i = listClone.listIterator(0);
		for (int n = listClone.size(); n > 0; n--)
		{
			NotebookObjectModel o = (NotebookObjectModel) i.next();
			m_objectModels.remove(o);
			firePageModelEvent(o, PageModelEvent.OBJECT_REMOVED);
		}
	}
	
	/**
	 * Only size, creation date and background color are readable here; the name, template and any
	 * other property give null.
	 */
	public Object getPropertyValue(String property)
	{
		if (property == null) return null;
		if (property.equals(PROPERTY_PAGE_SIZE))
			return getPageSize();
		else if (property.equals(PROPERTY_PAGE_CREATION_DATE))
			return getCreationDate();
		else if (property.equals(PROPERTY_PAGE_BGCOLOR))
			return getBackgroundColor();
		return null;
	}

	public void changePropertyValue(String property, boolean value)
	{
	}
	
	public void changePropertyValue(String property, int value)
	{
	}
	
	public void changePropertyValue(String property, float value)
	{
	}

	/**
	 * A value of the wrong type is silently ignored; null clears only the template, since
	 * instanceof fails on null for the other properties, and the name cannot be set here.
	 */
	public void changePropertyValue(String property, Object value)
	{
		if (property == null) return;
		if (property.equals(PROPERTY_PAGE_SIZE))
		{
			if (value instanceof Dimension)
				setPageSize((Dimension) value);
		}
		else if (property.equals(PROPERTY_PAGE_CREATION_DATE))
		{
			if (value instanceof Date)
				setCreationDate((Date) value);
		}
		else if (property.equals(PROPERTY_PAGE_BGCOLOR))
		{
			if (value instanceof Color)
				setBackgroundColor((Color) value);
		}
		else if (property.equals(PROPERTY_TEMPLATE))
		{
			if (value instanceof TemplateModel)
				setTemplate((TemplateModel) value);
			else if (value == null)
				setTemplate(null);
		}

	}
	
	public void addObjectModel(NotebookObjectModel o)
	{
		// A model already present by equals is ignored and no event fires.
		if (!m_objectModels.contains(o))
		{
			m_objectModels.add(o);
			firePageModelEvent(o, PageModelEvent.OBJECT_ADDED);
		}
	}
	
	public void addObjectModel(int index, NotebookObjectModel o)
	{
		// The duplicate check runs first, so a duplicate is ignored even with an invalid index;
		// otherwise ArrayList.add throws for an index outside 0..size.
		if (!m_objectModels.contains(o))
		{
			m_objectModels.add(index, o);
			firePageModelEvent(o, PageModelEvent.OBJECT_ADDED);
		}
	}
	
	public void removeObjectModel(NotebookObjectModel o)
	{
		// Fires only if an element was actually removed.
		if (m_objectModels.remove(o))
			firePageModelEvent(o, PageModelEvent.OBJECT_REMOVED);
	}
	
	public NotebookObjectModel getObjectModel(int index)
	{
		// ArrayList.get throws IndexOutOfBoundsException for an index outside 0..size-1.
		Object o = m_objectModels.get(index);
		if (o instanceof NotebookObjectModel)
			return (NotebookObjectModel) o;
		else
			return null;
	}

	public ArrayList getObjectModels()
	{
		// Returns the live list; changes made through it bypass the duplicate check and send no
		// events.
		return m_objectModels;
	}
	
	public int getNumObjectModels()
	{
		return m_objectModels.size();
	}

	public int getNumBackgroundObjectModels()
	{
		int numBackgroundObjectModels = 0;
		NotebookObjectModel o;
		ListIterator i = m_objectModels.listIterator(0);
		for (int n = m_objectModels.size(); n > 0; n--)
		{
			o = (NotebookObjectModel) i.next();
			if (o.isBackground())
				numBackgroundObjectModels++;
		}
		return numBackgroundObjectModels;
	}
	
	/**
	 * Appends rather than replaces: existing models stay, and each new one passes through
	 * addObjectModel, so duplicates are skipped and each addition fires OBJECT_ADDED.
	 */
	public void setObjectModels(ArrayList objectModels)
	{
		ListIterator i = objectModels.listIterator(0);
		for (int n = objectModels.size(); n > 0; n--)
		{
			addObjectModel((NotebookObjectModel) i.next());
		}
	}
	
	public void addPageModelListener(PageModelListener l)
	{
		// Removing first keeps one registration per listener; re-adding moves the listener to the
		// end of the list, so it is notified first.
		m_listenerList.remove(PageModelListener.class, l);
		m_listenerList.add(PageModelListener.class, l);
	}
	
	public void removePageModelListener(PageModelListener l)
	{
		m_listenerList.remove(PageModelListener.class, l);
	}
  
  protected void firePageModelEvent(NotebookObjectModel affectedObject, int type)
	{
    // Pairs are read from the last one back, with i at the class entry and i+1 at the listener;
    // one event object is shared by all listeners.
    Object[] listeners = m_listenerList.getListenerList();
    PageModelEvent e = new PageModelEvent(this, affectedObject, type);

		// Process the listeners last to first
    for (int i = listeners.length-2; i>=0; i-=2)
		{
        if (listeners[i]==PageModelListener.class)
				{
					// Only OBJECT_ADDED and OBJECT_REMOVED reach a listener. Any other type notifies nobody.
					switch (type)
					{
						case PageModelEvent.OBJECT_ADDED:
							((PageModelListener)listeners[i+1]).objectAdded(e);
							break;
						case PageModelEvent.OBJECT_REMOVED:
							((PageModelListener)listeners[i+1]).objectRemoved(e);
							break;
						}
		  }
    }
	}
	
  protected void firePageModelEvent(String property, Object oldValue, Object newValue)
	{
    Object[] listeners = m_listenerList.getListenerList();
    PageModelEvent e = new PageModelEvent(this, property, oldValue, newValue);

		// Process the listeners last to first
    for (int i = listeners.length-2; i>=0; i-=2)
		{
        // Every property change, whatever its name, goes to propertyChange.
        if (listeners[i]==PageModelListener.class)
          ((PageModelListener)listeners[i+1]).propertyChange(e);
    }
	}
	
	
	public Object clone()
	{
		// The new page briefly gets the current time as its creation date before the copied date
		// overwrites it.
		PageModel newPageModel = new PageModel();
		
		if (getPageSize() != null)
		{
			newPageModel.setPageSize(new Dimension(getPageSize()));
		}
		
		if (getCreationDate() != null)
		{
			newPageModel.setCreationDate(new Date(getCreationDate().getTime()));
		}

		// getName returns the date-based default when no name is stored, so the clone gets that
		// text as a fixed name that no longer follows its creation date.
		String name = getName();
		if (name != null)
		{
			newPageModel.setName(name);
		}
		
		if (getBackgroundColor() != null)
		{
			Color c = getBackgroundColor();
			newPageModel.setBackgroundColor(new Color(c.getRed(), c.getGreen(), c.getBlue(), c.getAlpha()));
		}
		
		ArrayList om = new ArrayList();
		ListIterator i = getObjectModels().listIterator(0);
		for (int n = getObjectModels().size(); n > 0; n--)
		{
			NotebookObjectModel o = (NotebookObjectModel) i.next();
			// Each object model is cloned, so the copy's objects are independent of this page's
			// objects.
			om.add((NotebookObjectModel) o.clone());
		}
		newPageModel.setObjectModels(om);
		
		if (getTemplate() != null) {
			TemplateModel newTemplate = (TemplateModel)getTemplate().clone();
			newPageModel.setTemplate(newTemplate);
		}
		return newPageModel;
	}

	public String toXMLString()
	{
		return toXMLString(true);
	}
	public void toXMLString(java.io.Writer xml) throws java.io.IOException
	{
		toXMLString(true, xml);
	}
	
	public void toXMLString(boolean escape, java.io.Writer xml) throws java.io.IOException
	{
		xml.write("<svg ");
	
		Dimension d = getPageSize();
		String n = getName();
		
		// Sizes are written as floats, so a 612 by 792 page gives width="612.0" height="792.0".
		xml.write("width=" + "\"" + ((float)d.width) + "\"" + " height=" + "\"" + ((float)d.height) + "\"" + ">" + "\n");
		if (n != null)
		{
			xml.write("<title>" + XMLStringCodec.xmlifyString(n) + "</title>" + "\n");
		}
		
		// The rect is written only for a non-default color; initFromXML leaves the default when no
		// rect is present, so the round trip holds.
		if (!getBackgroundColor().equals(NotebookDefaults.DEFAULT_PAGE_BGCOLOR))
		{
			xml.write("<rect x=\"0\" y=\"0" + "\" width=\"100%\"" + " height=\"100%\"" + " fill=\"#" + ColorUtil.colorToWeb(getBackgroundColor()) +"\"" + " /> " + "\n");
		}

		// The template is written after the background rect and before the layer groups.
		if (getTemplate() != null)
			getTemplate().toXMLString(xml);

		ArrayList objectModels = getObjectModels();
		// With no object models, neither g group is written.
		if (objectModels.size() > 0)
		{
			ArrayList backgroundModels = new ArrayList();
			ArrayList foregroundModels = new ArrayList();
			// Split the models into the background and foreground layers
			ListIterator i = objectModels.listIterator(0);
			for (int x = objectModels.size(); x > 0; x--)
			{
				NotebookObjectModel no = (NotebookObjectModel) i.next();
				if (no.isBackground()) {
					backgroundModels.add(no);
				} else {
					foregroundModels.add(no);
				}
			}	
			LayerPositionComparator lpc = new LayerPositionComparator();
			lpc.setSortType(LayerPositionComparator.BACK_TO_FRONT);
			// Collections.sort is stable, so models the comparator ranks equal keep their list
			// order.
			Collections.sort(backgroundModels, lpc);
			Collections.sort(foregroundModels, lpc);
			
			// Background is written before foreground, so in SVG painting order the foreground
			// objects draw on top.
			xml.write("<g class=\"background\">" + "\n");
			i = backgroundModels.listIterator(0);
			for (int x = backgroundModels.size(); x > 0; x--)
			{
				NotebookObjectModel no = (NotebookObjectModel) i.next();
				no.toXMLString(escape, xml);
			}	
			xml.write("</g>" + "\n");
			xml.write("<g class=\"foreground\">" + "\n");
			i = foregroundModels.listIterator(0);
			for (int x = foregroundModels.size(); x > 0; x--)
			{
				NotebookObjectModel no = (NotebookObjectModel) i.next();
				no.toXMLString(escape, xml);
			}	
			xml.write("</g>" + "\n");
		}
		
		xml.write("</svg>" + "\n");
	}
		
	public String toXMLString(boolean escape)
	{
		StringWriter xml = new StringWriter();
		try {
			toXMLString(escape, xml);
		} catch (Exception ex) {
			System.err.print("Error writing " + toString() + " to XML. " + ex.toString() + "\n  ");
			ex.printStackTrace(System.err);
			return "";
		}
		return xml.toString();
	}

	public String toXMLTemplateString()
	{
		return toXMLString();
	}
	
	/**
	 * result is never set to false, so this returns true on every path; unparsable attributes fall
	 * back to the current values.
	 */
	public boolean initFromXML(XMLNode svgNode)
	{
		boolean result = true;
		// d is a copy of the stored Dimension, so setPageSize(d) compares it with the old size and
		// fires a page-size event on a change.
		Dimension d = new Dimension(getPageSize());
		String widthString = svgNode.getAttribute("width");
		if (widthString != null)
		{
			// A "px" suffix is stripped and the value is truncated, e.g. "612.5px" gives 612;
			// "8.5in" fails to parse and keeps the current width.
			if (widthString.endsWith("px"))
				widthString = widthString.substring(0, widthString.length() - 2);
			try 
			{
				d.width = (new Float(widthString)).intValue();
			} 
			catch(Exception ex) 
			{
				// keep the current width
			}
		}
		// The minimum is enforced even when no width attribute is present.
		if (d.width < NotebookDefaults.MINIMUM_PAGE_SIZE.width)
			d.width = NotebookDefaults.MINIMUM_PAGE_SIZE.width;
		
		String heightString = svgNode.getAttribute("height");
		if (heightString != null)
		{
			if (heightString.endsWith("px"))
				heightString = heightString.substring(0, heightString.length() - 2);
			try 
			{
				d.height = (new Float(heightString)).intValue();
			} 
			catch(Exception ex) 
			{
				// keep the current height
			}
		}
		if (d.height < NotebookDefaults.MINIMUM_PAGE_SIZE.height)
			d.height = NotebookDefaults.MINIMUM_PAGE_SIZE.height;
			
		setPageSize(d);
		
		ArrayList subNodes = svgNode.getChildNodes();

		// Bail out if no nodes exist!
		int numSubNodes = subNodes.size();
		// With no children there is no title, rect or layer group, so the name, color, template
		// and objects stay unchanged.
		if (numSubNodes == 0)
		{
			return result;
		}

		// Otherwise, parse the tree by hand
		
		String type;
		String classAttr;
		String titleAttr;
		String bgColor;
		XMLNode currentNode;
		ArrayList currentChildren;
		
		for (int i = 0; i < numSubNodes; ++i)
		{
			currentNode = (XMLNode)subNodes.get(i);
			type = currentNode.getType();
			
			// First level parsing
			// g nodes are either entire layers or template layers
			
			if (type.equalsIgnoreCase("g"))
			{
				classAttr = currentNode.getAttribute("class");
				if (classAttr != null)
				{
					currentChildren = currentNode.getChildNodes();
					if (classAttr.equalsIgnoreCase("background"))
					{
						initListOfAnnotations(currentChildren, true);
					}
					else if (classAttr.equalsIgnoreCase("foreground"))
					{
						initListOfAnnotations(currentChildren, false);
					}
					else if (classAttr.equalsIgnoreCase("protected"))
					{
						// The template is set only if it parses; with several protected groups the
						// last one that parses wins.
						TemplateModel tm = new TemplateModel();
						if (tm.initFromXML(currentNode))
							setTemplate(tm);
					}
					currentChildren = null;
				}
			}
			
			// Else check for rectangle or title
			// Title is current page name
			// Rectangle is bg color
			else if (type.equalsIgnoreCase("title"))
			{
				// The element text becomes the page name; text equal to the current default name
				// fires no event.
				titleAttr = currentNode.getValue();
				if (titleAttr != null)
					setName(titleAttr);
			}
			else if (type.equalsIgnoreCase("rect"))
			{
				// Each rect with a fill sets the background color, so the last such rect wins; a
				// fill that fails to parse keeps the current color.
				bgColor = currentNode.getAttribute("fill");
				if (bgColor != null)
				{
					try
					{
						Color c = ColorUtil.getColor(bgColor);
						setBackgroundColor(c);
					}	
					catch(Exception e)
					{
						System.err.println("BGcolor error");
					}
				}
			}
		}
		return result;
	}
	
	public boolean initListOfAnnotations(ArrayList nodeTree, boolean isBackground)
	{
		boolean result = true;
		Integer errorCount = new Integer(0);
		NotebookObjectModel obj;
		ArrayList list = null;
		list = NotebookObjectModelFactory.
			initListOfAnnotationsFromXML (nodeTree, errorCount, isBackground);
		if (errorCount.intValue() > 0)
		{
			result = false;
		}
		// Each parsed model passes through addObjectModel, so duplicates are skipped and each
		// addition fires OBJECT_ADDED.
		addObjectModelList(list);
		obj = null;
		list = null;
		return result;
	}
	
	public void addObjectModelList(ArrayList list)
	{
		// A null list adds nothing.
		if (list != null)
		{
			for (ListIterator i = list.listIterator(); i.hasNext();)
			{
				addObjectModel((NotebookObjectModel) (i.next()));
			}
		}
	}
	
	public void initFromNBK(CustomFileInputStream nbk)
	{
	 byte[] reserved = null;

		try
		{
			// Header layout read in order: one DWORD (discarded), the page color, 6 reserved
			// bytes, width and height as WORDs, then a string (discarded).
			nbk.readDWORD(new UnsignedDWORD());
			setBackgroundColor(nbk.getPageColor());
	
			reserved = new byte[6];
			nbk.read(reserved);
			
			int pageWidth = 0;
			int pageHeight = 0;
			// One UnsignedWORD is reused, so each value is read out before the next readWORD.
			UnsignedWORD uw = new UnsignedWORD();
			nbk.readWORD(uw);
			pageWidth = uw.getValue();
		  nbk.readWORD(uw);
			pageHeight = uw.getValue();
			setPageSize(new Dimension(pageWidth, pageHeight));
			
		 nbk.getString();
		}
	 catch(IOException e)
	 {
		 // On an IOException the fields set before the failure stay, e.g. a stream ending after
		 // the color leaves the page size unchanged.
		 System.err.println(e.toString());
	 }
	}

	public void setText(String text)
	{
		// The text property is the page name under another name.
		setName(text);
	}
	
	public String getText()
	{
		return getName();
	}

  // Determines if the page can take an image of the specified number of bytes
  // and still stay below the page image memory limit.
  public boolean hasEnoughMemoryToHold (int newImageSize)
  {
  	final long MAX_IMAGE_MEMORY_ALLOWED_IN_PAGE = 73728L;
  	
  	// The check is strict: with 70000 bytes already used, a 3728-byte image reaches 73728 and is
  	// refused, while 3727 bytes is accepted.
  	return (newImageSize +  getImageMemoryInModel()) < MAX_IMAGE_MEMORY_ALLOWED_IN_PAGE;
  }

  // Returns the memory size used by the biggest individual
  // image in the page, including those inside groups.
  public int getIndividualMaxImageMemory () {
  	// Only top-level images and groups are examined; a group reports its own largest image, and a
  	// page with no images gives 0.
  	int maxIndividualImageMemoryInPage = 0;
  	int individualImageMemoryInModel = 0;
  	for (int i = 0; i < getObjectModels ().size(); i++) {
  		NotebookObjectModel objectModel = (NotebookObjectModel) getObjectModels ().get (i);
  		if (objectModel instanceof ImageObjectModel) {
  			individualImageMemoryInModel = ((ImageObjectModel) objectModel).getImageMemoryInModel();
  			if (maxIndividualImageMemoryInPage < individualImageMemoryInModel) 
  				maxIndividualImageMemoryInPage = individualImageMemoryInModel;
  		} 
  		else if (objectModel instanceof NotebookGroupObjectModel) {
  			individualImageMemoryInModel = ((NotebookGroupObjectModel)objectModel).getIndividualMaxImageMemory ();
  			if (maxIndividualImageMemoryInPage < individualImageMemoryInModel) 
  				maxIndividualImageMemoryInPage = individualImageMemoryInModel;
  		}
  	}
  	return maxIndividualImageMemoryInPage;
  }

  // Calculates the amount of memory occupied by the image objects
  // of this page model.
  public int getImageMemoryInModel () {
  	// Adds each top-level image's size and each group's total; for images of 1000 and 2000 bytes
  	// plus a group holding 500, this gives 3500.
  	int imageMemoryInPage = 0;
  	for (int i = 0; i < getObjectModels ().size(); i++) {
  		NotebookObjectModel objectModel = (NotebookObjectModel) getObjectModels ().get (i);
  		if (objectModel instanceof ImageObjectModel) {
  			imageMemoryInPage += ((ImageObjectModel) objectModel).getImageMemoryInModel ();
  		} 
  		else if (objectModel instanceof NotebookGroupObjectModel) {
  			imageMemoryInPage += ((NotebookGroupObjectModel)objectModel).getImageMemoryInModel ();
  		}
  	}
  	return imageMemoryInPage;
  }

}
