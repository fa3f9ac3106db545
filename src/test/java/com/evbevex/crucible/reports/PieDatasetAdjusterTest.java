/*
 * Exercises the report helpers that reshape a pie dataset before it is drawn. adjustPieDataset
 * folds segments into an "Other" entry, addPercentToLabels appends each segment's share to its
 * key, and PieChart renders the result as a PNG image.
 */
package com.evbevex.crucible.reports;

import org.jfree.data.general.DefaultPieDataset;
import org.junit.Test;

import java.io.ByteArrayOutputStream;

import static org.junit.Assert.assertEquals;

public class PieDatasetAdjusterTest {

    @Test
    public void smallAndSurplusSegmentsAreMergedIntoOther() {
        DefaultPieDataset d = new DefaultPieDataset();
        d.setValue("Major", 50);
        d.setValue("Minor", 30);
        d.setValue("Cosmetic", 19);
        d.setValue("Trivial", 1);
        d.setValue("None", 0);
        // Values 50, 30, 19, 1, 0: with arguments 0 and 2, Trivial and None fold into Other.
        DefaultPieDataset adjusted = PieDatasetAdjuster.adjustPieDataset(d, 0, 2);
        assertEquals("[Major, Minor, Cosmetic, Other]", adjusted.getKeys().toString());
        // With arguments 2 and 2, only Major stays, and Other sums the rest: 30 + 19 + 1 + 0 = 50.
        adjusted = PieDatasetAdjuster.adjustPieDataset(d, 2, 2);
        assertEquals("[Major, Other]", adjusted.getKeys().toString());
        assertEquals(50.0, adjusted.getValue("Other").doubleValue(), 0.001);
    }

    @Test
    public void defectPieIsDrawnAsPngWithShares() throws Exception {
        // Headless mode lets AWT render the chart without a display.
        System.setProperty("java.awt.headless", "true");
        DefaultPieDataset d = new DefaultPieDataset();
        d.setValue("Major", 3);
        d.setValue("Minor", 1);
        DefaultPieDataset labelled = PieDatasetAdjuster.addPercentToLabels(PieDatasetAdjuster.adjustPieDataset(d, 0, 2));
        // Of a total of 4, Major's 3 is 75% and Minor's 1 is 25%; both segments survive adjustment
        // with arguments 0 and 2.
        assertEquals("[Major (75%), Minor (25%)]", labelled.getKeys().toString());
        PieChart chart = new PieChart();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        chart.renderChart(out, 200, 100, chart.createChart("", labelled, true));
        byte[] png = out.toByteArray();
        assertEquals("image/png", chart.getImageContentType());
        // A PNG file always begins with byte 0x89 followed by 'P'.
        assertEquals((byte) 0x89, png[0]);
        assertEquals('P', png[1]);
    }
}
