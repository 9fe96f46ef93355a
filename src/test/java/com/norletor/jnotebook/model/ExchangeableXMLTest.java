/*
 * Round-trips object XML through the exchangeable form: a serialized rectangle plus a hand-written
 * ellipse element is wrapped, and parsing gives both models back. A background group marks its
 * members as background, and a protected group yields null.
 */
package com.norletor.jnotebook.model;

import static org.junit.Assert.*;

import java.util.ArrayList;

import org.junit.Test;

import com.norletor.util.XML.ExchangeableXMLStringFactory;

public class ExchangeableXMLTest {
    @Test
    public void objectXMLComesBackAsModelsWithTheirLayer() {
        RectangleObjectModel rect = new RectangleObjectModel();
        rect.setPaint(java.awt.Color.red);
        rect.setBounds(10, 20, 30, 40);
        String objects = rect.toXMLString()
                + "<ellipse cx=\"50\" cy=\"50\" rx=\"10\" ry=\"5\" stroke-width=\"2\" stroke=\"#000000\"/>\n";

        String exchangeable = ExchangeableXMLStringFactory.makeExchangeable(objects);
        // Wrapping must be idempotent: an already exchangeable string comes back unchanged.
        assertEquals(exchangeable, ExchangeableXMLStringFactory.makeExchangeable(exchangeable));
        ArrayList models = NotebookObjectModelFactory.nomListFromExchangeableXMLString(exchangeable);
        assertEquals(2, models.size());
        RectangleObjectModel back = (RectangleObjectModel) models.get(0);
        assertEquals(rect.getBounds(), back.getBounds());
        assertEquals(java.awt.Color.red, back.getPaint());
        assertFalse(back.isBackground());
        assertTrue(models.get(1) instanceof EllipseObjectModel);

        ArrayList background = NotebookObjectModelFactory.nomListFromExchangeableXMLString(
                "<g class=\"background\">\n" + objects + "</g>\n");
        assertTrue(((NotebookObjectModel) background.get(1)).isBackground());

        assertNull(NotebookObjectModelFactory.nomListFromExchangeableXMLString(
                "<g class=\"protected\">\n" + objects + "</g>\n"));
    }
}
