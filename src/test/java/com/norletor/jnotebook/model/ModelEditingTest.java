/*
 * Exercises the models without a window. Notebooks and pages report edits to listeners, and object
 * setters fire property changes. Ellipses are placed by their center, groups rescale their
 * members, page clones copy their objects, and pages sum image memory, including images inside
 * groups. One Recorder turns every event it hears into a string, so each test compares one list in
 * firing order.
 */
package com.norletor.jnotebook.model;

import static org.junit.Assert.*;

import java.awt.Color;
import java.awt.geom.Rectangle2D;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import com.norletor.jnotebook.display.NotebookImage;
import com.norletor.jnotebook.model.event.NotebookModelEvent;
import com.norletor.jnotebook.model.event.NotebookModelListener;
import com.norletor.jnotebook.model.event.PageModelEvent;
import com.norletor.jnotebook.model.event.PageModelListener;

public class ModelEditingTest {
    /**
     * Records each event as one string; notebook events show id and old>new index, with -1 on the
     * side that does not exist.
     */
    static class Recorder implements NotebookModelListener, PageModelListener, PropertyChangeListener {
        List<String> seen = new ArrayList<String>();
        private void note(String what, NotebookModelEvent e) {
            seen.add(what + " " + e.getID() + " " + e.getOldIndex() + ">" + e.getNewIndex());
        }
        public void pageAdded(NotebookModelEvent e) { note("pageAdded", e); }
        public void pageRemoved(NotebookModelEvent e) { note("pageRemoved", e); }
        public void pageOrderChanged(NotebookModelEvent e) { note("pageOrderChanged", e); }
        public void fileAttachmentAdded(NotebookModelEvent e) { note("attachmentAdded", e); }
        public void fileAttachmentRemoved(NotebookModelEvent e) { note("attachmentRemoved", e); }
        public void objectAdded(PageModelEvent e) { seen.add("objectAdded " + e.getObjectModel()); }
        public void objectRemoved(PageModelEvent e) { seen.add("objectRemoved " + e.getObjectModel()); }
        public void propertyChange(PageModelEvent e) { seen.add(e.getPropertyName() + " " + e.getNewValue()); }
        public void propertyChange(PropertyChangeEvent e) { seen.add(e.getPropertyName() + " " + e.getOldValue() + ">" + e.getNewValue()); }
    }

    static RectangleObjectModel rect(float x, float y, float w, float h) {
        RectangleObjectModel r = new RectangleObjectModel();
        r.setBounds(x, y, w, h);
        return r;
    }

    @Test
    public void notebookTellsListenersOfPagesAndAttachments() {
        NotebookModel notebook = new NotebookModel();
        Recorder r = new Recorder();
        notebook.addNotebookModelListener(r);
        PageModel a = new PageModel(), b = new PageModel(), c = new PageModel();
        notebook.addPageModel(a);
        notebook.addPageModel(b);
        notebook.addPageModel(0, c);
        // Order so far: a, b, then c at 0 gives c,a,b; moving c to 2 gives a,b,c; removing a from
        // 0 leaves b,c. Ids run 0 added, 1 removed, 2 reordered, 3 and 4 for the attachment.
        notebook.changePageIndex(c, 2);
        notebook.removePageModel(a);
        FileAttachment att = new FileAttachment("notes.txt");
        notebook.addFileAttachment(att);
        notebook.removeFileAttachment(att);
        assertEquals(java.util.Arrays.asList("pageAdded 0 -1>0", "pageAdded 0 -1>1", "pageAdded 0 -1>0",
                "pageOrderChanged 2 0>2", "pageRemoved 1 0>-1", "attachmentAdded 3 -1>0", "attachmentRemoved 4 0>-1"),
                r.seen);
        assertSame(b, notebook.getPageModel(0));
        assertSame(c, notebook.getPageModel(1));
    }

    @Test
    public void pageTellsListenersOfObjectsAndProperties() {
        PageModel page = new PageModel();
        Recorder r = new Recorder();
        page.addPageModelListener(r);
        RectangleObjectModel o = rect(0, 0, 10, 10);
        page.addObjectModel(o);
        // Adding the same object again is ignored; only one objectAdded is expected.
        page.addObjectModel(o);
        page.setName("Intro");
        page.setBackgroundColor(Color.blue);
        page.removeObjectModel(o);
        assertEquals(java.util.Arrays.asList("objectAdded " + o, "page name Intro",
                "bg color " + Color.blue, "objectRemoved " + o), r.seen);
    }

    @Test
    public void objectSettersFireOnlyRealChangesUnlessForced() {
        RectangleObjectModel o = rect(0, 0, 10, 10);
        Recorder r = new Recorder();
        o.addPropertyChangeListener(r);
        o.setOpacity(0.5f);
        // The same value twice fires once; forced updates fire the equal value again, with a null
        // old value.
        o.setOpacity(0.5f);
        o.setShouldForceUpdates(true);
        o.setOpacity(0.5f);
        assertEquals(java.util.Arrays.asList("opacity 1.0>0.5", "opacity null>0.5"), r.seen);

        EllipseObjectModel e = new EllipseObjectModel();
        e.setLocation(50, 50);
        e.setSize(20, 10);
        e.setLocationModifier(0);
        // The location is the center: 50 - 20/2 = 40 and 50 - 10/2 = 45; setBounds(0,0,40,20) then
        // reports the center (20,10).
        assertEquals(new Rectangle2D.Float(40, 45, 20, 10), e.getBounds());
        e.setBounds(0, 0, 40, 20);
        assertEquals(new java.awt.geom.Point2D.Float(20, 10), e.getLocation());
    }

    @Test
    public void linkIconOfAPenWithoutBoundsStandsAtTheOrigin() {
        AnnotationObjectModel pen = new AnnotationObjectModel();
        pen.setLink("http://example.com/");
        // A pen with no points still writes its link icon, placed at 0,0 with width 16.
        assertTrue(pen.toXMLString(new float[] {0, 0, 0, 0, 1, 1}).contains("<image x=\"0.0\" y=\"0.0\" width=\"16\""));
    }

    @Test
    public void groupRescalesItsMembers() {
        NotebookGroupObjectModel group = new NotebookGroupObjectModel();
        group.addNotebookObjectModel(rect(0, 0, 10, 10));
        group.addNotebookObjectModel(rect(20, 0, 10, 20));
        // Sets the group bounds to the members' union (0,0,30,20), which the next call scales
        // from: 60/30 and 40/20 both give 2, so (20,0,10,20) becomes (140,100,20,40).
        group.setBounds(group.getTrueBounds());
        group.setBounds(new Rectangle2D.Float(100, 100, 60, 40));
        ArrayList members = group.getObjectModels();
        assertEquals(new Rectangle2D.Float(100, 100, 20, 20), ((NotebookObjectModel) members.get(0)).getBounds());
        assertEquals(new Rectangle2D.Float(140, 100, 20, 40), ((NotebookObjectModel) members.get(1)).getBounds());
        assertEquals(new Rectangle2D.Float(100, 100, 60, 40), group.getTrueBounds());
    }

    @Test
    public void clonedPageHoldsCopiesOfItsObjects() {
        PageModel page = new PageModel();
        page.setName("Original");
        RectangleObjectModel o = rect(1, 2, 3, 4);
        o.setComment("note");
        o.setPaint(Color.green);
        page.addObjectModel(o);
        // The clone must hold its own copies: changing its object's bounds leaves the original at
        // (1,2,3,4).
        PageModel copy = (PageModel) page.clone();
        NotebookObjectModel c = copy.getObjectModel(0);
        assertNotSame(o, c);
        assertEquals(o.getBounds(), c.getBounds());
        assertEquals("note", c.getComment());
        assertEquals(Color.green, c.getPaint());
        assertEquals("Original", copy.getName());
        c.setBounds(9, 9, 9, 9);
        assertEquals(new Rectangle2D.Float(1, 2, 3, 4), o.getBounds());
    }

    @Test
    public void pageHoldsImagesBelowTheMemoryLimit() {
        PageModel page = new PageModel();
        ImageObjectModel image = new ImageObjectModel();
        NotebookImage data = new NotebookImage(new byte[] {1});
        data.setMemoryUsed(70000);
        image.setImage(data);
        NotebookGroupObjectModel group = new NotebookGroupObjectModel();
        // The clone gets its own image, so setting it to 3000 leaves the original at 70000, as the
        // last assert checks.
        ImageObjectModel inGroup = (ImageObjectModel) image.clone();
        inGroup.setBounds(0, 0, 1, 1);
        inGroup.getImage().setMemoryUsed(3000);
        group.addNotebookObjectModel(inGroup);
        page.addObjectModel(image);
        page.addObjectModel(group);
        // Memory is summed through groups, 70000 + 3000 = 73000, while the largest single image
        // stays 70000; with 73000 held, 727 more fits and 728 does not.
        assertEquals(73000, page.getImageMemoryInModel());
        assertEquals(70000, page.getIndividualMaxImageMemory());
        assertTrue(page.hasEnoughMemoryToHold(727));
        assertFalse(page.hasEnoughMemoryToHold(728));
        assertEquals(70000, image.getImage().getMemoryUsed());
    }
}
