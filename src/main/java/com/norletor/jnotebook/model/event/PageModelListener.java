package com.norletor.jnotebook.model.event;

import java.util.EventListener;

/**
 * Told of the objects that a PageModel gains or loses and of changes to its properties.
 */
public interface PageModelListener extends EventListener
{
	public void objectAdded(PageModelEvent e);

	public void objectRemoved(PageModelEvent e);

	public void propertyChange(PageModelEvent e);
}
