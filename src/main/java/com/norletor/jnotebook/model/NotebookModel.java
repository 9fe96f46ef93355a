package com.norletor.jnotebook.model;

import com.norletor.jnotebook.model.event.NotebookModelEvent;
import com.norletor.jnotebook.model.event.NotebookModelListener;

import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.ListIterator;

import javax.swing.event.EventListenerList;

/**
 * An object that represents a NotebookModel. A Notebook consists of 0 or more
 * PageModels and 0 or more FileAttachments.
 * <p>
 *
 *@see PageModel
 */
public class NotebookModel
{
    private EventListenerList m_listenerList = new EventListenerList();
    private ArrayList          m_pageModels  = new ArrayList();

    /**
     * Attachments are kept apart from pages, and attachment event indexes refer to this list.
     */
    private ArrayList          m_fileAttachments = new ArrayList();


    /**
    * Returns the index of <code>page</code> in the PageModels contained
    * in this NotebookModel, or -1 if <code>page</code> is not in the
    * NotebookModel. 
    *
    *@param page 
    *@return the index of <code>page</code>, or -1 if not found
    *@see #getPageModel
    *@see #addPageModel
    */
    public int getPageIndex(PageModel page) 
    {
        return m_pageModels.indexOf(page);
    }

    /**
    * Adds a page to this model by placing it at the end of the 
    * collection.
    *
    *@param model the PageModel to add
    *@see #addNewPageModel
    *@see #addPageModel(int, PageModel)
    *@see #addPageModelEnd
    *@see #addPageModelStart
    *@see #addNewPageModelEnd
    *@see #addNewPageModelStart
    */
    public void addPageModel(PageModel model) 
    {
        m_pageModels.add(model);
        // Event id 0 means page added. Old index -1 marks no previous position, and the new index
        // is the last slot after the append.
        fireNotebookModelEvent(model, 0, -1, m_pageModels.size() - 1);
    }

    /**
    * Adds a page to this model at position <code>index</code>. The index
    * must be 0 or greater. addPageModel(0, model) is essentially equivalent 
    * to addPageModelStart(model) and addPageModel(endindex + 1, model) is
    * essentially equivalent to addPageModelEnd().
    *
    *@param index the position in the list to put the new model. 
    *@param model the PageModel to add
    *@see #addNewPageModel
    *@see #addNewPageModelEnd
    *@see #addNewPageModelStart
    *@see #addPageModel(PageModel)
    *@see #addPageModelStart
    *@see #addPageModelEnd
    */
    public void addPageModel(int index, PageModel model)
    {
        // An index below 0 or above the current size makes the list throw
        // IndexOutOfBoundsException before any event is fired.
        m_pageModels.add(index, model);
        fireNotebookModelEvent(model, 0, -1, index);
    }

    /**
    * Adds <code>model</code> to this model at the start of the collection.
    *
    *@param model
    *@see #addPageModel(int, PageModel)
    *@see #addNewPageModel
    *@see #addPageModelEnd
    *@see #addNewPageModelEnd
    *@see #addNewPageModelStart
    */
    public void addPageModelStart(PageModel model)
    {
        m_pageModels.add(0, model);
        fireNotebookModelEvent(model, 0, -1, 0);
    }

    /**
    * Adds <code>model</code> to this model at the end of the collection.
    * <code>model</code> becomes the last model in the collection.
    *
    *@param model
    *@see #addNewPageModel
    *@see #addPageModel
    *@see #addNewPageModelEnd
    *@see #addPageModelStart
    *@see #addNewPageModelStart
    */
    public void addPageModelEnd(PageModel model)
    {
        m_pageModels.add(m_pageModels.size(), model);
        fireNotebookModelEvent(model, 0, -1, m_pageModels.size() - 1);
    }

    /**
    * Creates a new PageModel and adds it to this model by placing it at the end 
    * of the collection.
    *
    *@see #addPageModel
    *@see #addNewPageModelEnd
    *@see #addNewPageModel(int)
    *@see #addNewPageModelStart
    *@see #addPageModel(int, PageModel)
    *@see #addPageModel(PageModel)
    *@see #addPageModelStart
    *@see #addPageModelEnd
    */
    public void addNewPageModel() 
    {
        PageModel page = new PageModel();
        m_pageModels.add(page);
        fireNotebookModelEvent(page, 0, -1, 
                m_pageModels.size() - 1);
    }

    /**
    * Creates a new PageModel and adds it to this model at position <code>index</code>. 
    * The index must be 0 or greater. addPageModel(0, model) is essentially equivalent 
    * to addPageModelStart(model) and addPageModel(endindex + 1, model) is
    * essentially equivalent to addPageModelEnd().
    *
    *@see #addNewPageModel
    *@see #addPageModel(int, PageModel)
    *@see #addPageModelStart
    *@see #addPageModelEnd
    *@param index the position  in the list to put the new model. 
    */
    public void addNewPageModel(int index)
    {
        PageModel page = new PageModel();
        m_pageModels.add(index, page);
        fireNotebookModelEvent(page, 0, -1,  index);
    }

    /**
    * Creates a new PageModel and adds it to the start of the model
    * collection.
    *
    *@see #addNewPageModel(int)
    *@see #addNewPageModelEnd
    *@see #addNewPageModel
    *@see #addPageModel(int, PageModel)
    *@see #addPageModel(PageModel)
    *@see #addPageModelEnd
    *@see #addPageModelStart
    */
    public void addNewPageModelStart()
    {
        PageModel page = new PageModel();
        m_pageModels.add(0, page);
        fireNotebookModelEvent(page, 0, -1,  0);
    }

    /**
    * Creates a new PageModel and adds it to the end of the models.
    *
    *@see #addPageModel(PageModel)
    *@see #addPageModel(int, PageModel)
    *@see #addNewPageModel
    *@see #addNewPageModelStart
    *@see #addNewPageModel(int)
    *@see #addPageModelEnd
    *@see #addPageModelStart
    */
    public void addNewPageModelEnd()
    {
        PageModel page = new PageModel();
        m_pageModels.add(m_pageModels.size(), page);
        fireNotebookModelEvent(page, 0, -1,  m_pageModels.size() - 1);
    }

    /**
    * Removes the PageModel from this NotebookModel. If the PageModel
    * is not contained this NotebookModel, this method  does nothing.
    *
    *@param model the PageModel to be removed
    *@see #getPageIndex
    */
    public void removePageModel(PageModel model) 
    {
        // The index is taken before removal so listeners get the position the page held.
        // remove(Object) drops the first equal element, which is the one at that index.
        int index = m_pageModels.indexOf(model);
        if (index != -1)
        {
            m_pageModels.remove(model);
            fireNotebookModelEvent(model, 1, index, -1);
        }
    }

    /**
    * Changes the index in the collection where the PageModel is located. 
    * This is merely a convenience function for rearranging the page order
    * in the index.
    *
    *@param model the PageModel whose index in the collection you want to change.
    *@param newIndex the new index in the collection for the PageModel.
    */
    public void changePageIndex(PageModel model, int newIndex) 
    {
        // Pages [A,B,C] with changePageIndex(A, 2): removal gives [B,C], then add(2, A) gives
        // [B,C,A], so newIndex counts positions after the move. Because newIndex is checked
        // against the size before removal, it never exceeds the shortened size, which is the
        // largest index add accepts.
        int oldIndex = m_pageModels.indexOf(model);
        if (newIndex >= 0 && newIndex < m_pageModels.size() && oldIndex != newIndex)
        {
            m_pageModels.remove(model);
            try
            {
                m_pageModels.add(newIndex, model);
            }
            catch (IndexOutOfBoundsException ex)
            {
                System.out.println("The impossible happened");
                return;
            }
            // The reorder event, id 2, carries both positions. The old index is the one the page
            // held before it was removed.
            fireNotebookModelEvent(model, 2, oldIndex, newIndex);
        }
    }


    /**
    * Returns the PageModel at position <code>index</code> in the collection. 
    *
    *@return the PageModel at <code>index</code> 
    *@param index
    *@see #getFirstPageModel
    *@see #getLastPageModel
    */
    public PageModel getPageModel(int index) 
    {
        // An out-of-range index gives null rather than throwing.
        if (index >= 0 && index < m_pageModels.size())
        {
            Object model = m_pageModels.get(index);
            if (model instanceof PageModel)
                return (PageModel)model;
        }
        return null;
    }

    /**
    * Returns the PageModel at the first position <em>index == 0</em>in the collection.
    *
    *@return the first PageModel
    *@see #getPageModel
    *@see #getLastPageModel
    */
    public PageModel getFirstPageModel() 
    {
        if (m_pageModels.size() >= 1)
        {
            Object model = m_pageModels.get(0);
            if (model instanceof PageModel)
                return (PageModel)model;
        }
        return null;
    }

    /**
    * Returns the PageModel at the last position <em>index == m_pageModels.size() - 1</em>in the collection.
    *
    *@return the last PageModel
    *@see #getFirstPageModel
    *@see #getPageModel
    */
    public PageModel getLastPageModel() 
    {
        if (m_pageModels.size() >= 1)
        {
            Object model = m_pageModels.get(m_pageModels.size() - 1);
            if (model instanceof PageModel)
                return (PageModel)model;
        }
        return null;
    }

    /** returns the number of PageModels in this NotebookModel
     */
    public int getNumPageModels()
    {
        return m_pageModels.size();
    }

    /**
    * Adds the PageModels in <code>pageModels</code> to this Notebook Model.
    *
    *@param pageModels
    *@see #getPageModels
    */
    public void setPageModels(ArrayList pageModels)
    {
        // Appends rather than replaces: existing pages stay, and one page-added event fires per
        // entry. Every element must be a PageModel, or the cast throws partway through and leaves
        // the earlier entries added.
        ListIterator iter = pageModels.listIterator(0);
        for (int i = pageModels.size(); i > 0; --i)
        {
            addPageModel((PageModel)iter.next());
        }
    }
    
    /**
    *
    *@return the list of PageModels that are contained in this NotebookModel. A reference to
    * the actual list is returned
    *@see #setPageModels
    */
    public ArrayList getPageModels()
    {
        // The live list is returned, so pages added or removed through it fire no events. A
        // non-PageModel entry placed in it reads as null from the getters.
        return m_pageModels;
    }

    /**
    * Adds a FileAttachment to this NotebookModel and notifies the
    * registered listeners.
    *
    *@param attachment  file attachment to add to this NotebookModel
    *@see #getFileAttachments
    */
    public void addFileAttachment(FileAttachment attachment) 
    {
        m_fileAttachments.add(attachment);
        // Attachment events use id 3 for added and 4 for removed. They go through the
        // FileAttachment overload, which dispatches only those two ids.
        fireNotebookModelEvent(attachment, 3, -1,
                                m_fileAttachments.size() - 1);
    }

    /**
    * Removes the FileAttachment from this NotebookModel. If 
    * the FileAttachment is not in this NotebookModel, then this method
    * does nothing.
    *
    *@param attachment The FileAttachment that you want to remove from this NotebookModel.
    *@see #addFileAttachment
    *@see #getFileAttachments
    */
    public void removeFileAttachment(FileAttachment attachment) 
    {
        int index = m_fileAttachments.indexOf(attachment);
        if (index != -1)
        {
            m_fileAttachments.remove(attachment);
            fireNotebookModelEvent(attachment, 4, index, -1);
        }
    }

    /** 
    * Returns a reference to the collection of FileAttachments 
    * associated with this NotebookModel.
    *
    *@see #addFileAttachment
    *@see #removeFileAttachment
    */
    public ArrayList getFileAttachments()
    {
        return m_fileAttachments;
    }

    /**
    * Register a class that wants to receive notification that something in
    * the notebook model, like a page, has changed.
    *
    *@param listener The class to add
    *@see #removeNotebookModelListener
    *@see NotebookModelEvent
    *@see NotebookModelListener
    */
    public void addNotebookModelListener(NotebookModelListener listener)
    {
        // Ensure that only one of this listener is registered
        m_listenerList.remove(NotebookModelListener.class, listener);
        // Removing before adding keeps each listener registered only once. Re-adding an existing
        // listener moves it to the end of the list, and since events are dispatched from the end,
        // it is then notified first.
        m_listenerList.add(NotebookModelListener.class, listener);
    }

    /**
    * Unregister a class from receiving notification when attributes in the
    * model change. The class should have been previously added using
    * addNotebookModelListener.
    *
    *@param listener , the interface to remove
    *@see #addNotebookModelListener
    */
    public void removeNotebookModelListener(NotebookModelListener listener)
    {
        m_listenerList.remove(NotebookModelListener.class, listener);
    }

    /**
    * Sends page event notification to all registered NotebookModelListeners.
    *
    *@param source the page the event is about
    *@param id 0 = page added, 1 = page removed, 2 = page order changed
    */
    protected void fireNotebookModelEvent(PageModel source, int id, int oldIndex, int newIndex)
    {
        // EventListenerList replaces its array on every add or remove, so a listener that
        // registers or unregisters during dispatch does not change this loop.
        Object[]            listeners = m_listenerList.getListenerList();
        NotebookModelEvent event     = new NotebookModelEvent(this, source, id);

        event.setOldIndex(oldIndex);
        event.setNewIndex(newIndex);
        // The listener array holds (class, listener) pairs, so stepping back by two from the last
        // pair notifies the most recently registered listener first.
        for (int i = listeners.length - 2; i >= 0; i -= 2)
        {
            if (listeners[i] == NotebookModelListener.class)
            {
                // Any id outside 0 to 2 builds the event but notifies no listener.
                switch (id)
                {
                    case 0:
                        ((NotebookModelListener)listeners[i+1]).pageAdded(event);
                        break;

                    case 1:
                        ((NotebookModelListener)listeners[i+1]).pageRemoved(event);
                        break;

                    case 2:
                        ((NotebookModelListener)listeners[i+1]).pageOrderChanged(event);
                        break;
                }
            }
        }
    }

    /**
    * Sends file attachment event notification to all registered NotebookModelListeners.
    *
    *@param source the file attachment the event is about
    *@param id 3 = file attachment added, 4 = file attachment removed
    */
    protected void fireNotebookModelEvent(FileAttachment source, int id, int oldIndex, int newIndex)
    {
        Object[]            listeners = m_listenerList.getListenerList();
        NotebookModelEvent event     = new NotebookModelEvent(this, source, id);

        event.setOldIndex(oldIndex);
        event.setNewIndex(newIndex);
        for (int i = listeners.length - 2; i >= 0; i -= 2)
        {
            if (listeners[i] == NotebookModelListener.class)
            {
                switch (id)
                {
                    case 3:
                        ((NotebookModelListener)listeners[i+1]).fileAttachmentAdded(event);
                        break;

                    case 4:
                        ((NotebookModelListener)listeners[i+1]).fileAttachmentRemoved(event);
                        break;
                }
            }
        }
    }



    /**
    * Writes our XML representation to <code>out</code>.
    *
    *@param out where to write the XML representation.
    */
    public void toXMLString(Writer out) throws IOException
    {
        // With no pages and no attachments, a self-closing Whiteboard element is written. The
        // files element, when there are attachments, follows the pages inside Whiteboard.
        int numPages       = getPageModels().size();
        int numFileAttachments = getFileAttachments().size();
        if (numPages == 0 && numFileAttachments == 0)
        {
            out.write("<Whiteboard/>\n");
            return;
        }
        else
        {
            ListIterator it = getPageModels().listIterator(0);
            out.write("<Whiteboard>\n");
            for (int i = 0; i < numPages; i++)
            {
                PageModel model = (PageModel)it.next();
                model.toXMLString(out);
            }
        }
        if (numFileAttachments > 0)
        {
            ListIterator it = getFileAttachments().listIterator(0);
            out.write("<files>\n");
            for (int i = 0; i < numFileAttachments; i++)
            {
                FileAttachment attachment = (FileAttachment)it.next();
                attachment.toXMLString(out);
            }
            out.write("</files>\n");
        }
        out.write("</Whiteboard>\n");

    }

    /**
    * Returns our XML representation.
    *
    *@return our XML representation.
    */
    public String toXMLString()
    {
        // Any failure, including one from a page or attachment writer, is logged to standard error
        // and yields an empty string instead of partial output.
        StringWriter out = new StringWriter();
        try
        {
            toXMLString(out);
            return out.toString();
        }
        catch (Exception ex)
        {
            System.err.print("Error writing " + toString() + " to XML. " + ex.toString() + "\n  ");
            ex.printStackTrace(System.err);
        }
        return "";
    }

    // Helper function for debugging
    public void dumpPageInfo()
    {
        int numPages = getNumPageModels();
        System.out.println("-----" + this + "-----");
        for (int i = 0; i < numPages; i++)
            System.out.println(getPageModel(i).toString());
        System.out.println("-----" + this + "-----");
    }
}
