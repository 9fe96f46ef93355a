/*
 * Serves two error messages through the standard ResourceBundle lookup: the constructor copies a
 * fixed key/message array into a hashtable, and getKeys and handleGetObject answer from that
 * table.
 */
package com.norletor.util.XML;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.ResourceBundle;

public class XMLResourceBundle extends ResourceBundle
{
//---------------------------
//          Members
//---------------------------
    // table of strings
    private static final String[][] LOCALIZED_STRINGS =
    {
        // Errors dealing with reading a the file
        {"UnsupportedFileFormatErrorMessage",
        "Notebook software is unable to open this file because its format isn't supported." },
    
        {"FileNotFoundErrorMessage",
        "Notebook software was unable to find the file." }
    };
    
    // hash of keys to strings
    private Hashtable<Object, Object> m_resourceTable;

//---------------------------
//        Construction
//---------------------------
    
    public XMLResourceBundle()
    {
        constructResourceTable();
    }

//---------------------------
//       Operations
//---------------------------

    private void constructResourceTable()
    {
        m_resourceTable = new Hashtable<Object, Object>();
        // Each row holds a key at index 0 and its message at index 1; if a key were repeated, the
        // later row's message would replace the earlier one.
        for( int i=0; i<LOCALIZED_STRINGS.length; i++ )
        {
            Object key = LOCALIZED_STRINGS[i][0];
            Object value = LOCALIZED_STRINGS[i][1];
            m_resourceTable.put(key, value);
        }
    }
    
//---------------------------
//         Accessors
//---------------------------
    
    public Enumeration getKeys()
    {
        return( m_resourceTable.keys() );
    }

    public Object handleGetObject(String inKey)
    {
        // An unknown key gives null, which ResourceBundle.getObject treats as not found here, so
        // it tries a parent bundle or throws MissingResourceException.
        return( m_resourceTable.get(inKey) );
    }

}
