/*
 * Draws line counts as stacked areas above stacked revision-count bars. createLineCountPlot first
 * runs convertData, which puts every series on one shared set of times. It then colours each
 * series from the scheme by index and key. With more than one series, each layer gets a darker
 * outline.
 */
package com.evbevex.fisheye.vis;

import com.atlassian.fisheye.bucket.CalculatedBucketGraphXY;

import java.awt.Color;
import java.awt.Rectangle;

import org.jfree.chart.axis.DateAxis;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.AbstractXYItemRenderer;
import org.jfree.chart.renderer.xy.StackedXYAreaRenderer2;
import org.jfree.chart.renderer.xy.StackedXYBarRenderer;
import org.jfree.data.xy.AbstractXYDataset;
import org.jfree.data.xy.DefaultTableXYDataset;
import org.jfree.data.xy.XYDataset;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;

/**
 * Draws the line counts of the series stacked as areas.
 */
public class LineCountChartArea extends LineCountChart {

    /**
     * A top line is drawn only when areas are stacked; a single area gets no outline.
     */
    boolean useToplineRenderer(int seriesCount) {
        return seriesCount > 1;
    }

    /**
     * Stacking needs every series to have a value at every time, so each series is carried forward
     * to the times of the others.
     */
    AbstractXYDataset convertData(XYSeriesCollection lineHistory) {
        // Times are compared as doubles, so a Long 1000 and a Double 1000.0 count as one time, not
        // two.
        java.util.SortedSet<Number> times = new java.util.TreeSet<Number>(new java.util.Comparator<Number>() {
            public int compare(Number a, Number b) {
                return Double.compare(a.doubleValue(), b.doubleValue());
            }
        });
        for (int s = 0; s < lineHistory.getSeriesCount(); s++) {
            for (int i = 0; i < lineHistory.getItemCount(s); i++) {
                times.add(lineHistory.getX(s, i));
            }
        }
        DefaultTableXYDataset table = new DefaultTableXYDataset();
        for (int s = 0; s < lineHistory.getSeriesCount(); s++) {
            XYSeries source = lineHistory.getSeries(s);
            // The series is sorted and refuses duplicate x values, which is the form a
            // DefaultTableXYDataset requires.
            XYSeries filled = new XYSeries(source.getKey(), true, false);
            // Before a series' first point its value is 0, so a series that starts later adds
            // nothing to the stack until then.
            double last = 0;
            int i = 0;
            for (Number t : times) {
                // Carries forward the latest value at or before t. With points 10→5 and 30→8 and
                // shared times 10, 20, 30, the filled series is 5, 5, 8.
                while (i < source.getItemCount() && source.getX(i).doubleValue() <= t.doubleValue()) {
                    last = source.getY(i).doubleValue();
                    i++;
                }
                // Passing false skips a change event for each point while the series is built.
                filled.add(t, last, false);
            }
            table.addSeries(filled);
        }
        return table;
    }

    XYPlot createLineCountPlot(CalculatedBucketGraphXY lineHistory, LocChartParams params, DateAxis domainAxis, ColourScheme colourScheme) {
        AbstractXYDataset data = convertData(lineHistory.getLinecountCollection());
        StackedXYAreaRenderer2 renderer = new StackedXYAreaRenderer2();
        for (int i = 0; i < data.getSeriesCount(); i++) {
            Color colour = colourScheme.getLineColour(i, data.getSeriesKey(i));
            renderer.setSeriesPaint(i, colour);
            renderer.setSeriesOutlinePaint(i, useToplineRenderer(data.getSeriesCount()) ? colour.darker() : colour);
        }
        renderer.setOutline(useToplineRenderer(data.getSeriesCount()));
        renderer.setLegendArea(new Rectangle(20, 20));
        NumberAxis rangeAxis = createValueAxis(params);
        XYPlot plot = new XYPlot(data, domainAxis, rangeAxis, renderer);
        setTickUnit(rangeAxis, params.getNumTicksLinecount());
        return plot;
    }

    AbstractXYItemRenderer getCommitCountPlotRenderer(int seriesCount, boolean visibleInLegend, ColourScheme colourScheme, XYDataset commitHistory) {
        StackedXYBarRenderer renderer = new StackedXYBarRenderer();
        // A margin of 0 lets each revision bar fill its whole period.
        renderer.setMargin(0.0);
        renderer.setBaseSeriesVisibleInLegend(visibleInLegend);
        for (int i = 0; i < seriesCount; i++) {
            renderer.setSeriesPaint(i, colourScheme.getBarColour(i, commitHistory.getSeriesKey(i)));
        }
        return renderer;
    }
}
