/*
 * Builds a pie chart on a white background with no tooltips, URLs, border, outline or shadow, and
 * writes it as a PNG. createChart makes the chart and renderChart draws it. getImageContentType
 * names the format that renderChart writes.
 */
package com.evbevex.crucible.reports;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartUtilities;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.plot.PiePlot;
import org.jfree.data.general.PieDataset;

/**
 * A pie chart of a report, drawn as a PNG image.
 */
public class PieChart {

    public String getImageContentType() {
        return "image/png";
    }

    public JFreeChart createChart(String title, PieDataset dataset, boolean legend) {
        JFreeChart chart = ChartFactory.createPieChart(title, dataset, legend, false, false);
        chart.setBackgroundPaint(Color.white);
        chart.setBorderVisible(false);
        PiePlot plot = (PiePlot) chart.getPlot();
        plot.setNoDataMessage("No data available");
        // Zero and null values get no segment of their own. When the dataset has nothing to show,
        // the no-data message is drawn instead.
        plot.setIgnoreZeroValues(true);
        plot.setIgnoreNullValues(true);
        plot.setBackgroundPaint(Color.white);
        plot.setOutlineVisible(false);
        plot.setShadowPaint(null);
        return chart;
    }

    public void renderChart(OutputStream out, int width, int height, JFreeChart chart) throws IOException {
        // The image is drawn at exactly the given width and height in pixels.
        BufferedImage image = chart.createBufferedImage(width, height);
        ChartUtilities.writeBufferedImageAsPNG(out, image);
    }
}
