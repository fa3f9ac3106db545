/*
 * Line variant of LineCountChart: draws line-count history as plain lines, one per sub-branch, and
 * commit counts as stacked bars. It turns off the topline renderer and passes the series
 * collection on unchanged.
 */
package com.evbevex.fisheye.vis;

import com.atlassian.fisheye.bucket.CalculatedBucketGraphXY;

import it.unimi.dsi.fastutil.objects.Object2ObjectMap;

import java.awt.Color;
import java.awt.Rectangle;

import org.jfree.chart.axis.DateAxis;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.AbstractXYItemRenderer;
import org.jfree.chart.renderer.xy.StackedXYBarRenderer;
import org.jfree.chart.renderer.xy.XYLineAndShapeRenderer;
import org.jfree.data.xy.AbstractXYDataset;
import org.jfree.data.xy.XYDataset;
import org.jfree.data.xy.XYSeriesCollection;

public class LineCountChartLine extends LineCountChart {
    boolean useToplineRenderer(int seriesCount) {
        return false;
    }

    AbstractXYDataset convertData(XYSeriesCollection lineHistory) {
        return lineHistory;
    }

    /**
     * Adds each sub-branch's line-count series in turn and gives every sub-branch of one top-level
     * entry that entry's colour; series counts all sub-branches and seriesCollection counts
     * top-level entries. For example, entry A with two sub-branches and entry B with one give
     * series 0 and 1 in A's colour and series 2 in B's.
     */
    XYPlot createLineCountPlot(CalculatedBucketGraphXY lineHistory, LocChartParams params, DateAxis domainAxis, ColourScheme colourScheme) {
        XYSeriesCollection data = new XYSeriesCollection();
        final XYLineAndShapeRenderer lcRenderer = new XYLineAndShapeRenderer(true, false);
        int seriesCollection = 0;
        int series = 0;

        for (Object2ObjectMap.Entry<String, CalculatedBucketGraphXY.ChartData> e : lineHistory.getChartDataCollection().object2ObjectEntrySet()) {
            Color colour = colourScheme.getLineColour(seriesCollection, e.getKey());
            for (CalculatedBucketGraphXY.ChartDataSubBranch e2 : e.getValue().getSubBranchDataCollection().values()) {
                data.addSeries(e2.getLinecountData());
                lcRenderer.setSeriesPaint(series, colour);
                lcRenderer.setSeriesOutlinePaint(series, colour);
                series++;
            }
            seriesCollection++;
        }

        lcRenderer.setLegendLine(new Rectangle(20, 20));
        // Line series are kept out of the legend.
        lcRenderer.setBaseSeriesVisibleInLegend(false);
        lcRenderer.setBaseStroke(params.getBaseStroke());
        final NumberAxis rangeAxis = createValueAxis(params);
        // numeric for values - line count
        XYPlot plot = new XYPlot(
                data,
                domainAxis,
                rangeAxis,
                lcRenderer
        );
        // Tick spacing comes from the line-count tick count in params.
        setTickUnit(rangeAxis, params.getNumTicksLinecount());
        return plot;
    }

    /**
     * Stacked bars with zero margin, so neighbouring bars touch. Series i is coloured by its index
     * and its key in commitHistory, so seriesCount must not exceed that dataset's series count.
     */
    AbstractXYItemRenderer getCommitCountPlotRenderer(int seriesCount, boolean visibleInLegend, ColourScheme colourScheme, XYDataset commitHistory) {
        StackedXYBarRenderer volRenderer = new StackedXYBarRenderer();
        volRenderer.setMargin(0.0);
        volRenderer.setBaseSeriesVisibleInLegend(visibleInLegend);
        volRenderer.setLegendBar(new Rectangle(20, 20));
        for (int i = 0; i < seriesCount; i++) {
            volRenderer.setSeriesPaint(i, colourScheme.getBarColour(i, commitHistory.getSeriesKey(i)));
        }
        return volRenderer;
    }
}
