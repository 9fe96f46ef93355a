package com.norletor.jnotebook.model.event;

import com.norletor.jnotebook.model.NotebookObjectModel;
import com.norletor.jnotebook.model.PageModel;

import java.beans.PropertyChangeEvent;

/**
 * A change to a PageModel: an object added (type 0) or removed (type 1), or a property change,
 * which carries the property's name and its old and new values.
 */
public class PageModelEvent extends PropertyChangeEvent
{
	public static final int OBJECT_ADDED = 0;
	public static final int OBJECT_REMOVED = 1;
	public static final int PROPERTY_CHANGED = 2;

	private NotebookObjectModel m_objectModel = null;
	private int m_type;

	public PageModelEvent(PageModel source, NotebookObjectModel objectModel, int type)
	{
		super(source, null, null, null);
		m_objectModel = objectModel;
		m_type = type;
	}

	public PageModelEvent(PageModel source, String property, Object oldValue, Object newValue)
	{
		super(source, property, oldValue, newValue);
		m_type = PROPERTY_CHANGED;
	}

	public NotebookObjectModel getObjectModel()
	{
		return m_objectModel;
	}

	public int getType()
	{
		return m_type;
	}
}
