/*
 * Abstract base for filters that accept exactly one extension, ignoring case; a subclass passes
 * that extension and a description to the constructor. Both accept forms route through the
 * instance isMyFile. The static overloads compare against an extension supplied by the caller.
 * Files with no extension pass accept.
 */
package com.norletor.util.file;

import java.io.File;
import java.io.FilenameFilter;

public abstract class SingleExtensionFileFilter  extends ExtensionFileFilter implements FilenameFilter{

    // Extension to accept
    protected String    m_MyExtension = null;
    protected String    m_MyExtensionDescription = null;

    /**
     * The description becomes the given text followed by "(*.ext)". For example, "Bitmap" with
     * "bmp" gives "Bitmap(*.bmp)", and a null description gives "(*.bmp)".
     */
    public SingleExtensionFileFilter(String extension, String Description) {
        m_MyExtension = extension;
        if (Description != null) {
            m_MyExtensionDescription = Description;
        } else {
            m_MyExtensionDescription = new String();
        }
        // Construct description string
        m_MyExtensionDescription += "(*.";
        m_MyExtensionDescription += m_MyExtension;
        m_MyExtensionDescription += ")";
    }

    /**
     * Directories pass first. A null extension also passes, so only files with a different
     * extension are rejected.
     */
    public boolean accept(File f) {
        if (f.isDirectory())
            return true;

        String extension = getExtension(f);
        if (extension != null) {
            if (this.isMyFile(extension))
                return true;
            else
                return false;
        }
        return true;
    }

    public String getDescription() {
        return m_MyExtensionDescription;
    }

    /**
     * Applies the same rule as accept(File) but without the directory test.
     */
    public boolean accept(File dir, String name) {
        String extension = getExtension(name);
        if (extension != null) {
            if (this.isMyFile(extension))
                return true;
            else
                return false;
        } else
            return true;
    }

    /**
     * Determine from the file's extension if it is the accepted extension.
     */
    public boolean isMyFile(String extension) {
        // Null gives false here, even though accept lets files without an extension through,
        // because accept tests for null before calling this.
        if (null == extension)
            return false;

        if (extension.equalsIgnoreCase(m_MyExtension))
            return true;
        else
            return false;
    }

    /**
     * Determine from the File's filename if the File has the given extension.
     */
    public static boolean isMyFile(File f, String myExtension) {
        String extension = getExtension(f);
        return isMyFile(extension, myExtension);
    }

    /**
     * Determine if the extension matches the given extension, ignoring case.
     */
    public static boolean isMyFile(String extension, String myExtension) {
        if (null == extension)
            return false;

        if (extension.equalsIgnoreCase(myExtension))
            return true;
        else
            return false;
    }

    /**
     * Gets the File's extension and applies the instance match, so a file without an extension
     * gives false.
     */
    public boolean isMyFile(File f) {
        String extension = getExtension(f);
return isMyFile(extension);
    }
}
