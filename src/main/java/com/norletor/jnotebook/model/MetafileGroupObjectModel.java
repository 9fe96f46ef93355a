package com.norletor.jnotebook.model;

import java.util.ArrayList;

/**
 * The MetafileGroupObjectModel is a child class of
 * com.norletor.jnotebook.model.GroupObjectModel that can be told
 * not to hold LineObjectModels.
 *
 */
public class MetafileGroupObjectModel extends GroupObjectModel {

	/**
	 * Indicates whether this MetafileGroupObjectModel is allowed to contain
	 * LineObjectModels.  Set this to false when you don't want to store or
	 * generate LineObjectModels.
     */
	private boolean m_bContainsLineObjectModels = true;
	
	/**
     * This constructor allows the caller to specify whether to add/persist/return
     * LineObjectModels in this group.
	 */
	public MetafileGroupObjectModel(boolean bContainsLineObjectModels) {
		super();
		// The flag is fixed at construction; there is no setter.
		m_bContainsLineObjectModels = bContainsLineObjectModels;
	}
	
	/**
	 * This is the default constructor. It sets the 'contains line object models'
	 * flag to true.
	 */
	public MetafileGroupObjectModel() {
		super();
		m_bContainsLineObjectModels = true;
	}
	
	/**
	 * Indicates whether this MetafileGroupObjectModel is allowed to contain
	 * LineObjectModels.
     *
     * @return true if this MetafileGroupObjectModel is allowed to contain
	 * LineObjectModels.
	 */
	public boolean containsLineObjectModels()
	{
		return m_bContainsLineObjectModels;
	}
	
	/**
	 * Returns the string element <code>&lt;g class="metafile"&gt;</code>.
	 * It also adds a comment attribute if one was specified.
	 *
	 * @see GroupObjectModel#getXMLStringHeader()
	 */
	public String getXMLStringHeader() {
		StringBuffer buffer = new StringBuffer();
		String prefix = new String();

		buffer.append(prefix + "<g class=\"metafile\"");
		// Add a comment if one has been specified
		if (getComment() != null)
			buffer.append(" comment=\"" + escapeXMLAttribute(getComment()) + "\"");
		buffer.append(">\n");
		return buffer.toString();
	}

    /**
     * Override GroupObjectModel's behavior so that we don't add LineObjectModels
     * to the list if we're not allowed to represent LineObjectModels.
     *
     * @param nomList The ArrayList to which to add nom.
     * @param nom The NotebookObjectModel to add to nomList.
     */
    protected boolean addNomToList(ArrayList nomList, NotebookObjectModel nom) {
        // Objects that are not lines always go to the superclass. A line is refused, with false
        // returned and nothing added, when this group was built not to hold lines.
        if (!(nom instanceof LineObjectModel) || m_bContainsLineObjectModels)
            return super.addNomToList(nomList, nom);
        else return false;
    }

    /**
     * Prints a warning with a stack trace, then adds the NOM to the group
     * as GroupObjectModel does.
     *
     * @param nom The NotebookObjectModel to add to the group.
     */
    public void addNotebookObjectModel(NotebookObjectModel nom) {
        // The warning never blocks the add; the object still reaches the group as in
        // GroupObjectModel.
        System.err.print("Warning: MetafileGroupObjectModel:addNotebookObjectModel() called.\n  ");
        Thread.dumpStack();
        super.addNotebookObjectModel(nom);
    }


	/**
	 * Replaces the characters that are special within an XML attribute value
	 * with their entity references.
	 */
	private static String escapeXMLAttribute(String value) {
		StringBuffer buf = new StringBuffer(value.length());
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			switch (c) {
				case '&': buf.append("&amp;"); break;
				case '<': buf.append("&lt;"); break;
				case '>': buf.append("&gt;"); break;
				case '"': buf.append("&quot;"); break;
				case '\'': buf.append("&apos;"); break;
				default: buf.append(c);
			}
		}
		return buf.toString();
	}

	public String toString() {
		return "MetafileGroupObjectModel@" + this.hashCode();
	}

    public Object clone() {
        // The clone keeps the same line setting, and it must be passed at construction because the
        // field is only set in the constructors.
        MetafileGroupObjectModel gom =  new MetafileGroupObjectModel(containsLineObjectModels());
        copyPropertiesInto(gom);
        return gom;
    }
}
