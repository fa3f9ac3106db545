/*
 * Turns an array of values into a small chart. Each value is plotted at its index, with hidden
 * axes and no gridlines, insets, padding, title or legend. Subclasses choose the drawing style
 * through createRenderer, for example bars.
 */
package com.evbevex.crucible.reports;

import java.awt.Color;

import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.XYItemRenderer;
import org.jfree.data.xy.XYDataset;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;
import org.jfree.ui.RectangleInsets;

/**
 * Draws a sparkline: a small chart of a series of values, without axes, labels or legend.
 */
public abstract class SparkLineCreator {
    /**
     * Series colour that subclass renderers paint with.
     */
    protected static final Color LINE_COLOUR = new Color(0x33, 0x66, 0x99);

    /**
     * @return how the points are drawn (a line, bars, ...)
     */
    protected abstract XYItemRenderer createRenderer();

    public JFreeChart createChart(double[] data) {
        NumberAxis x = new NumberAxis();
        x.setVisible(false);
        // The x range fits the indexes alone. The y axis keeps its default, which includes zero,
        // so heights are measured from zero.
        x.setAutoRangeIncludesZero(false);
        NumberAxis y = new NumberAxis();
        y.setVisible(false);
        // A new renderer is made for each chart, so charts never share one.
        XYPlot plot = new XYPlot(createDataset(data), x, y, createRenderer());
        plot.setInsets(RectangleInsets.ZERO_INSETS);
        plot.setDomainGridlinesVisible(false);
        plot.setRangeGridlinesVisible(false);
        plot.setOutlineVisible(false);
        plot.setBackgroundPaint(null);
        // A null title and a false legend leave only the plot.
        JFreeChart chart = new JFreeChart(null, JFreeChart.DEFAULT_TITLE_FONT, plot, false);
        chart.setBorderVisible(false);
        chart.setBackgroundPaint(Color.white);
        chart.setPadding(RectangleInsets.ZERO_INSETS);
        return chart;
    }

    private static XYDataset createDataset(double[] data) {
        XYSeries series = new XYSeries("data");
        for (int i = 0; i < data.length; i++) {
            // Data {3, 5, 2} gives the points (0,3), (1,5) and (2,2). An empty array gives an
            // empty series.
            series.add(i, data[i]);
        }
        return new XYSeriesCollection(series);
    }
}
