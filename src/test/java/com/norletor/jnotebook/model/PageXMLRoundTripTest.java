/*
 * Checks that a page read from SVG markup into a PageModel keeps its name, background colour,
 * pattern template and drawing objects when it is written back with toXMLString and read again.
 * parse and readPage turn text into a node tree and then a page, asserting that each step
 * succeeds. describe flattens every object into one string, so two pages can be compared line by
 * line. Further tests cover repeated round trips of an odd-width line, a mirrored read of single
 * objects, and a notebook holding a page and a file attachment.
 */
package com.norletor.jnotebook.model;

import static org.junit.Assert.*;

import java.awt.Color;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import com.norletor.util.XML.XMLFileParser;
import com.norletor.util.XML.XMLNode;

public class PageXMLRoundTripTest {
    /**
     * Base64 text spliced into the second image element after "data:;base64,". describe reports
     * only that image's byte count, so the round trip checks that the count survives writing and
     * reading.
     */
    public static final String PNG_2X2 = "iVBORw0KGgoAAAANSUhEUgAAAAIAAAACCAIAAAD91JpzAAAAFklEQVR4nGP4z8DAwMDAxMDAwMDAAAANHQEDasKb6QAAAABJRU5ErkJggg==";

    /**
     * Exercises entity escapes in the title, comments and link, a pattern inside the protected
     * group, a background layer, and each foreground kind. The test expects ten objects in
     * document order: 0 rect, 1 ellipse, 2 line, 3 polyline, 4 polygon, 5 path, 6 text, 7 data
     * image, 8 group, 9 metafile group. The anchor-wrapped empty image adds no object of its own,
     * and its href shows up on the text at index 6.
     */
    public static final String PAGE =
        "<svg width=\"800\" height=\"600\">\n"
        + "<title>Plan &amp; a&lt;b</title>\n"
        + "<rect x=\"0\" y=\"0\" width=\"100%\" height=\"100%\" fill=\"#ffeedd\"/>\n"
        + "<g class=\"protected\" width=\"800\" height=\"600\"><defs>\n"
        + "<pattern id=\"MainPattern\" width=\"10\" height=\"10\"><line x1=\"0\" y1=\"0\" x2=\"10\" y2=\"0\" stroke=\"#cccccc\"/></pattern>\n"
        + "</defs></g>\n"
        + "<g class=\"background\">\n"
        + "<rect x=\"12\" y=\"12\" width=\"96\" height=\"46\" stroke-width=\"4\" stroke=\"#ff0000\" fill=\"#00ff00\"/>\n"
        + "</g>\n"
        + "<g class=\"foreground\">\n"
        + "<ellipse cx=\"200\" cy=\"100\" rx=\"50\" ry=\"25\" stroke-width=\"2\" stroke=\"#0000ff\" comment=\"O'Brien &quot;x&quot;\"/>\n"
        + "<line x1=\"10\" y1=\"200\" x2=\"30\" y2=\"200\" stroke-width=\"3\" stroke=\"#112233\"/>\n"
        + "<polyline points=\"10,300 20,310 30,305\" stroke-width=\"2\" stroke=\"#445566\" fill=\"none\"/>\n"
        + "<polygon points=\"100,300 150,300 150,350\" stroke-width=\"1\" stroke=\"#000000\" fill=\"#ffff00\"/>\n"
        + "<path d=\"M200 300 L250 300 L250 350\" stroke-width=\"1\" stroke=\"#000000\"/>\n"
        + "<text transform=\"translate(300,300)\" xml:space=\"preserve\">"
        + "<tspan x=\"0\" y=\"25\" class=\"hardbreak\" font-family=\"SansSerif\" font-size=\"20pt\" fill=\"#000000\">Hello</tspan>"
        + "<tspan x=\"0\" y=\"50\" font-family=\"SansSerif\" font-size=\"20pt\" fill=\"#000000\">World</tspan></text>\n"
        + "<a xlink:href=\"http://example.com/?a=1&amp;b='2'\"><image x=\"0\" y=\"0\" width=\"16\" height=\"16\"/></a>\n"
        + "<image x=\"400\" y=\"400\" width=\"2\" height=\"2\" comment=\"say &quot;hi&quot;\" xlink:href=\"data:;base64," + PNG_2X2 + "\"/>\n"
        + "<g class=\"group\">\n"
        + "<rect x=\"500\" y=\"500\" width=\"20\" height=\"20\" stroke-width=\"2\" stroke=\"#000000\"/>\n"
        + "<rect x=\"540\" y=\"500\" width=\"20\" height=\"40\" stroke-width=\"2\" stroke=\"#000000\"/>\n"
        + "</g>\n"
        + "<g class=\"metafile\"><rect x=\"600\" y=\"100\" width=\"20\" height=\"20\" stroke-width=\"2\" stroke=\"#000000\"/></g>\n"
        + "</g>\n"
        + "</svg>\n";

    /**
     * Returns the first child of the given element type under the parsed tree's root. It fails the
     * test if parsing fails, and throws IndexOutOfBoundsException if no such child exists.
     */
    static XMLNode parse(String xml, String type) {
        XMLFileParser parser = new XMLFileParser(xml);
        assertTrue(parser.parse());
        return (XMLNode) parser.getTree().getChildNodesByType(type).get(0);
    }

    static PageModel readPage(String xml) {
        PageModel page = new PageModel();
        // The page is built from the first svg element, so a whole notebook document can be passed
        // in as well.
        assertTrue(page.initFromXML(parse(xml, "svg")));
        return page;
    }

    /** One line a object: kind, bounds, layer, paint, comment and link, and the kind's own values. */
    public static List<String> describe(PageModel page) throws Exception {
        List<String> lines = new ArrayList<String>();
        for (Object o : page.getObjectModels()) {
            NotebookObjectModel m = (NotebookObjectModel) o;
            Rectangle2D.Float b = m.getBounds();
            // Bounds are rounded so that small float drift between reads does not alter the
            // string. The type checks below are not exclusive, so an object may add several
            // sections.
            String line = m.getClass().getSimpleName() + " " + Math.round(b.x) + "," + Math.round(b.y) + ","
                    + Math.round(b.width) + "," + Math.round(b.height) + " bg=" + m.isBackground()
                    + " paint=" + m.getPaint() + " comment=" + m.getComment() + " link=" + m.getLink();
            if (m instanceof ShapeObjectModel)
                line += " fill=" + ((ShapeObjectModel) m).getFill() + " width=" + ((ShapeObjectModel) m).getLineWidth();
            if (m instanceof LineObjectModel)
                line += " from=" + ((LineObjectModel) m).getStartPoint() + " to=" + ((LineObjectModel) m).getEndPoint();
            if (m instanceof AnnotationObjectModel)
                line += " width=" + ((AnnotationObjectModel) m).getLineWidth();
            if (m instanceof PathObjectModel)
                line += " rule=" + ((PathObjectModel) m).getPath().getWindingRule();
            if (m instanceof TextObjectModel)
                line += " text=" + ((TextObjectModel) m).getDocument().getText(0, ((TextObjectModel) m).getDocument().getLength())
                        + " size=" + javax.swing.text.StyleConstants.getFontSize(((TextObjectModel) m).getDocument().getCharacterElement(0).getAttributes());
            if (m instanceof ImageObjectModel)
                line += " bytes=" + ((ImageObjectModel) m).getImage().getImageData().length;
            if (m instanceof GroupObjectModel)
                line += " members=" + ((GroupObjectModel) m).getObjectModels().size();
            lines.add(line);
        }
        return lines;
    }

    @Test
    public void pageKeepsEveryObjectKindThroughWriteAndRead() throws Exception {
        PageModel page = readPage(PAGE);
        List<String> first = describe(page);
        assertEquals(10, first.size());
        assertEquals("Plan & a<b", page.getName());
        assertEquals(new Color(0xff, 0xee, 0xdd), page.getBackgroundColor());
        // Stroke width 4 widens the rect by half the width on each side: x 12-2=10, width
        // 96+4=100, height 46+4=50.
        assertTrue(first.get(0), first.get(0).startsWith("RectangleObjectModel 10,10,100,50 bg=true"));
        assertTrue(first.get(0), first.get(0).contains("fill=java.awt.Color[r=0,g=255,b=0] width=4.0"));
        assertTrue(first.get(1), first.get(1).contains("comment=O'Brien \"x\""));
        // The two tspans are expected to join with a newline; the first one carries class
        // hardbreak.
        assertTrue(first.get(6), first.get(6).contains("text=Hello\nWorld"));
        assertTrue(first.get(6), first.get(6).contains("link=http://example.com/?a=1&b='2'"));
        assertTrue(first.get(7), first.get(7).contains("comment=say \"hi\""));
        // The group bounds span both stroked members: x from 500-1=499 to 560+1=561 gives width
        // 62, and y from 499 to 540+1=541 gives height 42.
        assertTrue(first.get(8), first.get(8).startsWith("NotebookGroupObjectModel 499,499,62,42 bg=false"));
        assertTrue(first.get(9), first.get(9).startsWith("MetafileGroupObjectModel"));

        String written = page.toXMLString();
        PageModel again = readPage(written);
        List<String> second = describe(again);
        assertEquals(first.size(), second.size());
        // Any field that writing drops or shifts shows up as an unequal line at the same index.
        for (int i = 0; i < first.size(); i++)
            assertEquals(first.get(i), second.get(i));
        assertEquals(page.getName(), again.getName());
        assertEquals(page.getBackgroundColor(), again.getBackgroundColor());
        // The pattern defined in the protected group must reach the page template and be written
        // out again.
        assertNotNull(again.getTemplate().getPattern("MainPattern"));
        assertTrue(again.toXMLString().contains("<pattern"));
    }

    @Test
    public void lineOfOddWidthStaysInPlace() throws Exception {
        String xml = "<svg width=\"800\" height=\"600\"><g class=\"foreground\">"
                + "<line x1=\"10\" y1=\"10\" x2=\"30\" y2=\"10\" stroke-width=\"3\" stroke=\"#000000\"/></g></svg>";
        PageModel page = readPage(xml);
        // Four reads in total, so any per-trip shift from the half width of 1.5 would build up and
        // show in the end points.
        for (int i = 0; i < 3; i++)
            page = readPage(page.toXMLString());
        LineObjectModel line = (LineObjectModel) page.getObjectModel(0);
        assertEquals(10.0, line.getStartPoint().getX(), 0.001);
        assertEquals(10.0, line.getStartPoint().getY(), 0.001);
        assertEquals(30.0, line.getEndPoint().getX(), 0.001);
    }

    @Test
    public void mirroredReadSpansTheMirroredRange() {
        RectangleObjectModel rect = new RectangleObjectModel();
        // The test treats the final true as a mirrored read. x becomes -(20+30) minus the half
        // stroke of 1, giving -51, and the stroke widens the box to 32 by 12.
        rect.initFromXML(parse("<rect x=\"20\" y=\"0\" width=\"30\" height=\"10\" stroke-width=\"2\"/>", "rect"), 1, 1, true);
        assertEquals(new Rectangle2D.Float(-51, -1, 32, 12), rect.getBounds());
        ImageObjectModel image = new ImageObjectModel();
        // An image has no stroke, so its mirrored x is just -(20+30) = -50 and its size is
        // unchanged.
        image.initFromXML(parse("<image x=\"20\" y=\"0\" width=\"30\" height=\"10\"/>", "image"), 1, 1, true);
        assertEquals(new Rectangle2D.Float(-50, 0, 30, 10), image.getBounds());
    }

    @Test
    public void notebookKeepsPagesAndAttachmentNames() {
        NotebookModel notebook = new NotebookModel();
        notebook.addPageModel(readPage(PAGE));
        notebook.addFileAttachment(new FileAttachment("O'Brien & <Co>.txt"));
        String xml = "<?xml version=\"1.0\"?>\n" + notebook.toXMLString();
        XMLNode att = parse(xml, "att");
        // Quote, ampersand and angle brackets in an attachment name must come back unescaped from
        // the att element's Name attribute.
        assertEquals("O'Brien & <Co>.txt", att.getAttribute("Name"));
        assertEquals("Plan & a<b", readPage(xml).getName());
    }
}
