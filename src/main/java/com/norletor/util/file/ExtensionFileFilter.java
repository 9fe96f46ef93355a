package com.norletor.util.file;

import java.io.File;

/**
 * Base of the filters that select files by their extension, for the Swing file chooser.
 */
public abstract class ExtensionFileFilter extends javax.swing.filechooser.FileFilter {

    /**
     * Returns the text after the last dot of the file's name, or null when there is none.
     */
    public static String getExtension(File f) {
        return getExtension(f.getName());
    }

    /**
     * Returns the text after the last dot of the name, or null when there is none, or when the
     * dot is the first or last character.
     */
    public static String getExtension(String name) {
        if (name == null)
            return null;
        int i = name.lastIndexOf('.');
        if (i > 0 && i < name.length() - 1)
            return name.substring(i + 1);
        return null;
    }
}
