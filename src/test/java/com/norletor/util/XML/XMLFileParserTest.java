/*
 * Checks XMLFileParser both as a command-line program, run in a child JVM whose combined output is
 * captured, and as a parser over files. The file tests cover refusal of plain text, Windows line
 * ends, one-word comments and attributes split across lines. writeText puts the test input into a
 * temporary folder.
 */
package com.norletor.util.XML;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileWriter;
import java.util.Scanner;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class XMLFileParserTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Runs the XMLFileParser command as its users do and returns what it prints. */
    private String output(String... args) throws Exception {
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        String[] cmd = new String[args.length + 4];
        cmd[0] = java;
        cmd[1] = "-cp";
        // Only target/classes is needed, since the command uses no test classes.
        cmd[2] = new File("target/classes").getAbsolutePath();
        cmd[3] = XMLFileParser.class.getName();
        System.arraycopy(args, 0, cmd, 4, args.length);
        // stderr is merged into stdout so that error messages are captured too.
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        // The \A delimiter reads the whole stream as one token; if there is no output, an empty
        // string is returned.
        Scanner s = new Scanner(p.getInputStream(), "UTF-8").useDelimiter("\\A");
        String out = s.hasNext() ? s.next() : "";
        // Waits only after the output is drained, so the child cannot block on a full pipe.
        p.waitFor();
        return out;
    }

    @Test
    public void commandPrintsTreeUsageAndErrors() throws Exception {
        File xml = tmp.newFile("a.xml");
        FileWriter w = new FileWriter(xml);
        w.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<book title=\"Tale\"><chapter n=\"1\">Hello</chapter></book>\n");
        w.close();
        String tree = output(xml.getPath());
        assertTrue(tree, tree.contains("book"));
        assertTrue(tree, tree.contains("chapter"));
        assertTrue(tree, tree.contains("Tale"));
        assertTrue(tree, tree.contains("Hello"));

        // With no arguments, the command prints its usage line.
        assertTrue(output().contains("Usage: XMLFileParser <filename>"));

        String missing = output(new File(tmp.getRoot(), "none.xml").getPath());
        assertTrue(missing, missing.contains("Notebook software was unable to find the file."));
    }

    @Test
    public void textWithoutDeclarationOrFileSourceIsRefused() {
        // A .txt file with no XML declaration must be refused with the resource's
        // unsupported-format message.
        XMLFileParser parser = new XMLFileParser(writeText("plain.txt", "<a>b</a>"));
        assertFalse(parser.parse());
        assertEquals(XMLResourceManager.getInstance().getStringResource("UnsupportedFileFormatErrorMessage"),
                parser.getErrorMessage());
    }

    @Test
    public void windowsLineEndsAndOneWordCommentsParse() {
        // CRLF line ends, a comment with no spaces, and line breaks inside the book start tag must
        // not break attribute or child parsing.
        XMLFileParser parser = new XMLFileParser(writeText("crlf.xml", "<?xml version=\"1.0\"?>\r\n<!--note-->\r\n"
                + "<book\r\n title=\"Tale\"\r\n year=\"1999\"><chapter n=\"1\"/></book>\r\n"));
        assertTrue(parser.parse());
        XMLNode book = (XMLNode) parser.getTree().getChildNodesByType("book").get(0);
        assertEquals("Tale", book.getAttribute("title"));
        assertEquals("1999", book.getAttribute("year"));
        assertEquals(1, book.getChildNodesByType("chapter").size());
    }

    /**
     * Checked exceptions are wrapped so that the helper can be used inline in tests that declare
     * none.
     */
    private File writeText(String name, String text) {
        try {
            File f = tmp.newFile(name);
            FileWriter w = new FileWriter(f);
            w.write(text);
            w.close();
            return f;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
