/*
 * Repeats XMLResourceBundle's two key/message pairs and its table-building steps, under the _en
 * name that ResourceBundle uses for English-locale lookups.
 */
package com.norletor.util.XML;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.ResourceBundle;

public class XMLResourceBundle_en extends ResourceBundle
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
    
    public XMLResourceBundle_en()
    {
        constructResourceTable();
    }

//---------------------------
//       Operations
//---------------------------

    private void constructResourceTable()
    {
        m_resourceTable = new Hashtable<Object, Object>();
        // Row i supplies key [i][0] and message [i][1], so with two rows the table ends with two
        // entries.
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
        // Enumerates the two keys in Hashtable's own order, which need not match the array's
        // order.
        return( m_resourceTable.keys() );
    }

    public Object handleGetObject(String inKey)
    {
        // An unknown key yields null, which the ResourceBundle contract reads as not found in this
        // bundle.
        return( m_resourceTable.get(inKey) );
    }

}
