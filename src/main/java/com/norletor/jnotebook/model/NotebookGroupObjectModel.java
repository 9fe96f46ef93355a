package com.norletor.jnotebook.model;

/**
 * The NotebookGroupObjectModel is a child class of
 * com.norletor.jnotebook.model.GroupObjectModel that represents
 * a group of objects on a page.
 *
 */
public class NotebookGroupObjectModel extends GroupObjectModel {
	
	/**
	 * Returns the string element <code>&lt;g class="group"&gt;</code>.
	 *
	 * @see GroupObjectModel#getXMLStringHeader()
	 */
	public String getXMLStringHeader() {
		StringBuffer buffer = new StringBuffer();
		String prefix = new String();

		buffer.append(prefix + "<g class=\"group\"");
		// Add a comment if one has been specified
		if (getComment() != null)
			buffer.append(" comment=\"" + escapeXMLAttribute(getComment()) + "\"");
		buffer.append(">\n");
		return buffer.toString();
	}

    public Object clone() {
        // A new group is built and filled by copyPropertiesInto, so the clone gets this group's
        // properties rather than being a bare object copy.
        NotebookGroupObjectModel gom =  new NotebookGroupObjectModel();
        copyPropertiesInto(gom);
        return gom;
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
		return "NotebookGroupObjectModel@" + this.hashCode();
	}
    
    /** 
     * Obtain the total of all the memory occupied by the images within
     * this group; 0 is returned if there are none.
     * 
     * @return The amount of memory the images occupy within the group.
     * @see ImageObjectModel#getImageMemoryInModel()
     */
    public int getImageMemoryInModel() {
        int totalImageSize = 0;

        // calculate the memory occupied by the images on this group
        for (int i = 0; i < getObjectModels().size(); i++) {
            // Only direct members that are ImageObjectModel instances are counted. The sum is an
            // int, so very large totals can wrap.
            NotebookObjectModel obj = (NotebookObjectModel) getObjectModels().get(i);

            // if this object is an ImageObjectModel 
            if(obj instanceof ImageObjectModel)
            {
                // cast to ImageObjectModel
                ImageObjectModel image = (ImageObjectModel) obj;
                
                // add the memory occupied by that image to the total
                totalImageSize+=image.getImageMemoryInModel();
            }
            
        }
        
        return totalImageSize;
    }
    
    /**
     * Find the image with the largest memory occupation within this group.  The size
     * returned is 0 if no images exist in the group.
     * 
     * @return The size of the image with the largest memory occupation.
     * @see ImageObjectModel#getImageMemoryInModel()
     */
    public int getIndividualMaxImageMemory() {
        int largestImageSize = 0;
        
        // verify that we have something before we try to check
        int groupCheckSize = getObjectModels().size();
        // An empty group skips the loop and reports 0.
        if (groupCheckSize != 0)
        {
            for (int i = 0; i < getObjectModels().size(); i++) {
                NotebookObjectModel obj = (NotebookObjectModel) getObjectModels().get(i);
    
                // if this object is an ImageObjectModel
                if(obj instanceof ImageObjectModel)
                {
                    // save this memory size
                    int newImageSize = ((ImageObjectModel) obj).getImageMemoryInModel();

                    // see if the current image is the largest we've seen
                    if( newImageSize > largestImageSize)
                    {
                        // save this size
                        largestImageSize=newImageSize;
                    }
                }
            }
        }
        return largestImageSize;
    }

}
