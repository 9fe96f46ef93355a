/*
 * Accepts files whose extension matches one entry of a caller-given list, ignoring case, and
 * builds a display description from that list. The constructor sets both fields once. Both accept
 * forms and the instance isMyFile read them, while the static isMyFile overloads compare against
 * one given extension and use no state. A file with no extension passes accept, but the instance
 * isMyFile rejects it.
 */
package com.norletor.util.file;

import java.io.File;
import java.io.FilenameFilter;

/**
 * Class that accepts given extensions
 */
public class MultipleExtensionFileFilter extends ExtensionFileFilter  implements FilenameFilter{
    /**
     * Holds the caller's array by reference, so later changes to that array change which
     * extensions are accepted.
     */
    protected String[]  m_MyExtensions = null;
    protected String    m_strDescription = null;

    public MultipleExtensionFileFilter(String[] ExtensionArray, String Description) {
        // An empty array makes the constructor print an error and return, leaving both fields
        // null.
        if (ExtensionArray.length < 1) {
            // NOT allowed
            System.err.println("Error cannot construct MultipleExtensionFileFilter with less then one extension");
            return;
        }
        m_MyExtensions = ExtensionArray;
        if (Description != null) {
            m_strDescription = Description;
        } else {
            // A null description becomes empty, so the extension list can still be appended after
            // it.
            m_strDescription = new String();
        }
        // Construct description string
        m_strDescription += "(";
        // Semicolons go only between entries. For example, {"txt","log"} with "Text" gives
        // "Text(*.txt;*.log)".
        for (int i = 0; i < ExtensionArray.length; i++) {
            m_strDescription += "*.";
            m_strDescription += ExtensionArray[i];
            if (i != (ExtensionArray.length -1)) {
                m_strDescription += ";";
            }
        }
        m_strDescription += ")";
    }
    /**
     * Directories always pass. Files whose extension is null also pass, because only a non-null
     * extension is checked against the list.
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
        return m_strDescription;
    }

    /**
     * There is no directory test here. A name without an extension is accepted, just as in
     * accept(File).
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

    public boolean isMyFile(File f) {
        String extension = getExtension(f);
        return isMyFile(extension);
    }

    /**
     * Determine from the file's extension if it is one of the accepted
     * extensions.
     */
    public boolean isMyFile(String extension) {
        if (null == extension)
            return false;

        // This is a linear scan that returns on the first case-insensitive match, so a duplicate
        // entry in the list has no effect.
        for (int i = 0; i < m_MyExtensions.length; i++) {
            if (m_MyExtensions[i].equalsIgnoreCase(extension))
                return true;
        }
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
        // A null extension gives false. A null myExtension with a non-null extension also gives
        // false, because equalsIgnoreCase returns false for a null argument.
        if (null == extension)
            return false;

        if (extension.equalsIgnoreCase(myExtension))
            return true;
        else
            return false;
    }
}
