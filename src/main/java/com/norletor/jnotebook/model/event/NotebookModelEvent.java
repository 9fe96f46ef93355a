package com.norletor.jnotebook.model.event;

import com.norletor.jnotebook.model.FileAttachment;
import com.norletor.jnotebook.model.NotebookModel;
import com.norletor.jnotebook.model.PageModel;

import java.util.EventObject;

/**
 * A change to a NotebookModel's pages or attachments. Ids: 0 page added, 1 page removed, 2 page
 * order changed, 3 attachment added, 4 attachment removed. An index of -1 means none.
 */
public class NotebookModelEvent extends EventObject
{
	private PageModel m_pageModel = null;
	private FileAttachment m_fileAttachment = null;
	private int m_id;
	private int m_oldIndex = -1;
	private int m_newIndex = -1;

	public NotebookModelEvent(NotebookModel source, PageModel pageModel, int id)
	{
		super(source);
		m_pageModel = pageModel;
		m_id = id;
	}

	public NotebookModelEvent(NotebookModel source, FileAttachment fileAttachment, int id)
	{
		super(source);
		m_fileAttachment = fileAttachment;
		m_id = id;
	}

	public PageModel getPageModel()
	{
		return m_pageModel;
	}

	public FileAttachment getFileAttachment()
	{
		return m_fileAttachment;
	}

	public int getID()
	{
		return m_id;
	}

	public int getOldIndex()
	{
		return m_oldIndex;
	}

	public void setOldIndex(int index)
	{
		m_oldIndex = index;
	}

	public int getNewIndex()
	{
		return m_newIndex;
	}

	public void setNewIndex(int index)
	{
		m_newIndex = index;
	}
}
