package com.norletor.jnotebook.model.event;

import java.util.EventListener;

/**
 * Told of the pages and file attachments that a NotebookModel gains, loses or reorders.
 */
public interface NotebookModelListener extends EventListener
{
	public void pageAdded(NotebookModelEvent e);

	public void pageRemoved(NotebookModelEvent e);

	public void pageOrderChanged(NotebookModelEvent e);

	public void fileAttachmentAdded(NotebookModelEvent e);

	public void fileAttachmentRemoved(NotebookModelEvent e);
}
