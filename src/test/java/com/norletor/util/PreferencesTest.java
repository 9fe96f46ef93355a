/*
 * Checks that the two PreferencesHandler implementations persist values, and that OSXPlistUtil
 * reads, writes and removes typed plist entries. Each test writes into a temporary folder, and a
 * new instance or a fresh lookup must see what an earlier one stored. main lets a second JVM with
 * a different default charset write to the same plist.
 */
package com.norletor.util;

import static org.junit.Assert.*;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PreferencesTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void propertiesHandlerKeepsValuesInItsFile() throws Exception {
        String path = new File(tmp.getRoot(), "prefs.properties").getPath();
        PreferencesHandler prefs = new PreferencesHandlerProp(path);
        prefs.put("lastFile", "/tmp/a.xbk");
        prefs.put("zoom", "150");
        prefs.remove("zoom");

        // A fresh handler over the same path must see the put and the remove.
        PreferencesHandler again = new PreferencesHandlerProp(path);
        assertEquals("/tmp/a.xbk", again.get("lastFile"));
        assertNull(again.get("zoom"));
    }

    @Test
    public void macHandlerKeepsValuesInPlistUnderUserHome() throws Exception {
        String home = System.getProperty("user.home");
        File prefsDir = new File(tmp.getRoot(), "Library/Preferences");
        assertTrue(prefsDir.mkdirs());
        // Sends the Mac handler's plist into the temporary folder. The old user.home is restored
        // in finally so that later tests are not affected.
        System.setProperty("user.home", tmp.getRoot().getPath());
        try {
            PreferencesHandler prefs = new PreferencesHandlerMac("/com/norletor/jnotebook");
            prefs.put("lastFile", "a.xbk");
            prefs.put("color", "red");
            // A second put on the same key replaces the first value.
            prefs.put("lastFile", "b.xbk");
            prefs.remove("color");

            // With and without a leading slash, the node name maps to the same
            // com.norletor.jnotebook.plist file.
            PreferencesHandler again = new PreferencesHandlerMac("com/norletor/jnotebook");
            assertEquals("b.xbk", again.get("lastFile"));
            assertNull(again.get("color"));
            assertTrue(new File(prefsDir, "com.norletor.jnotebook.plist").isFile());
        } finally {
            System.setProperty("user.home", home);
        }
    }

    @Test
    public void plistUtilKeepsStringIntegerAndDataValues() throws Exception {
        File plist = new File(tmp.getRoot(), "test.plist");
        OSXPlistUtil.setPropertyValue(plist, "Count", new Integer(7), OSXPlistUtil.PLIST_PROPERTY_INTEGER_TYPE);
        String text = new String(java.nio.file.Files.readAllBytes(plist.toPath()), "UTF-8");
        // Creating a missing plist file writes the plist header.
        assertTrue(text, text.contains("<plist version=\"1.0\">"));

        OSXPlistUtil.setPropertyValue(plist, "Name", "jnotebook");
        OSXPlistUtil.setPropertyValue(plist, "Blob", "AAEC", OSXPlistUtil.PLIST_PROPERTY_DATA_TYPE);
        OSXPlistUtil.setPropertyValue(plist, "Count", new Integer(8), OSXPlistUtil.PLIST_PROPERTY_INTEGER_TYPE);
        assertEquals(new Integer(8), OSXPlistUtil.getIntegerProperty(plist, "Count"));
        assertEquals("jnotebook", OSXPlistUtil.getStringPropertyValue(plist, "Name"));
        assertEquals("AAEC", OSXPlistUtil.getDataPropertyValue(plist, "Blob"));
        // Lookups are typed, so reading an integer entry as a string gives null.
        assertNull(OSXPlistUtil.getStringPropertyValue(plist, "Count"));

        OSXPlistUtil.removeProperty(plist, "Name");
        assertNull(OSXPlistUtil.getStringPropertyValue(plist, "Name"));
        // Removing one key leaves the other entries readable.
        assertEquals("AAEC", OSXPlistUtil.getDataPropertyValue(plist, "Blob"));
    }

    /** Sets one plist string, for plistKeepsTextWhateverTheDefaultCharset's second JVM. */
    public static void main(String[] args) {
        OSXPlistUtil.setPropertyValue(new File(args[0]), args[1], args[2]);
    }

    @Test
    public void plistKeepsTextWhateverTheDefaultCharset() throws Exception {
        File plist = new File(tmp.getRoot(), "names.plist");
        OSXPlistUtil.setPropertyValue(plist, "Owner", "Zo\u00eb");
        String javaCommand = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        // Assumes the build output sits in target/classes and target/test-classes under the
        // working directory.
        String cp = new File("target/classes").getAbsolutePath() + File.pathSeparator + new File("target/test-classes").getAbsolutePath();
        // The child JVM runs with ISO-8859-1 as its default charset and rewrites the file to add
        // Zoom. The UTF-8 "Zoë" written here must survive that rewrite.
        Process p = new ProcessBuilder(javaCommand, "-Dfile.encoding=ISO-8859-1", "-cp", cp, PreferencesTest.class.getName(),
                plist.getPath(), "Zoom", "150").inheritIO().start();
        assertEquals(0, p.waitFor());
        String text = new String(java.nio.file.Files.readAllBytes(plist.toPath()), "UTF-8");
        assertTrue(text, text.contains("<string>Zo\u00eb</string>") && text.contains("<string>150</string>"));
    }

    @Test
    public void plistLookupMatchesTheWholeKeyElement() throws Exception {
        File plist = new File(tmp.getRoot(), "keys.plist");
        OSXPlistUtil.setPropertyValue(plist, "InstallPath", "/opt/jnotebook");
        OSXPlistUtil.setPropertyValue(plist, "Path", "/home/x");
        OSXPlistUtil.setPropertyValue(plist, "version", "2");
        assertEquals("/home/x", OSXPlistUtil.getStringPropertyValue(plist, "Path"));
        assertEquals("2", OSXPlistUtil.getStringPropertyValue(plist, "version"));
    }
}
