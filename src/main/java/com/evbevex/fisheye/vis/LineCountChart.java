package com.evbevex.fisheye.vis;

import com.atlassian.fisheye.bucket.CalculatedBucketGraphXY;

import java.awt.Color;
import java.awt.Font;
import java.awt.image.BufferedImage;

import org.jfree.chart.ChartRenderingInfo;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.DateAxis;
import org.jfree.chart.axis.LogarithmicAxis;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.axis.NumberTickUnit;
import org.jfree.chart.entity.StandardEntityCollection;
import org.jfree.chart.labels.CustomXYToolTipGenerator;
import org.jfree.chart.plot.CombinedDomainXYPlot;
import org.jfree.chart.plot.IntervalMarker;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.AbstractXYItemRenderer;
import org.jfree.chart.renderer.xy.XYItemRenderer;
import org.jfree.data.xy.AbstractXYDataset;
import org.jfree.data.xy.TableXYDataset;
import org.jfree.data.xy.XYDataset;
import org.jfree.data.xy.XYSeriesCollection;

/**
 * Draws the line-count history of a path: the lines of code over time on top, and the number of
 * revisions per period as bars below, on one date axis. The subclasses choose how the line counts
 * are drawn (lines or stacked areas).
 */
public abstract class LineCountChart {
    private static final Font AXIS_FONT = new Font("SansSerif", Font.PLAIN, 10);

    /** The date range shaded on the line-count plot; null for none */
    private IntervalMarker dateRangeMarker;

    /**
     * Shades the dates from start to end (milliseconds) on the line-count plot.
     */
    public void addDateRangeMarker(long start, long end, Color colour) {
        dateRangeMarker = new IntervalMarker(start, end, colour);
    }

    /** @return whether a line is drawn along the top of the stacked series */
    abstract boolean useToplineRenderer(int seriesCount);

    /** @return the line-count data in the form the plot draws */
    abstract AbstractXYDataset convertData(XYSeriesCollection lineHistory);

    abstract XYPlot createLineCountPlot(CalculatedBucketGraphXY lineHistory, LocChartParams params, DateAxis domainAxis, ColourScheme colourScheme);

    abstract AbstractXYItemRenderer getCommitCountPlotRenderer(int seriesCount, boolean visibleInLegend, ColourScheme colourScheme, XYDataset commitHistory);

    /**
     * Draws the chart at the size of the parameters. Its rendering information (for the image map)
     * is kept in lineHistory.
     */
    public BufferedImage renderPathHistoryImage(CalculatedBucketGraphXY lineHistory, LocChartParams params, ColourScheme colourScheme) {
        DateAxis domainAxis = new DateAxis();
        domainAxis.setTimeZone(params.getTimezone());
        domainAxis.setTickLabelFont(AXIS_FONT);
        domainAxis.setRange(lineHistory.getChartMinDate(), lineHistory.getChartMaxDate());

        XYPlot linePlot = createLineCountPlot(lineHistory, params, domainAxis, colourScheme);
        linePlot.setBackgroundPaint(colourScheme.getBackgroundColour());
        if (dateRangeMarker != null) {
            linePlot.addDomainMarker(dateRangeMarker);
        }
        XYItemRenderer lineRenderer = linePlot.getRenderer();
        CustomXYToolTipGenerator lineTips = new CustomXYToolTipGenerator();
        for (CalculatedBucketGraphXY.ChartData data : lineHistory.getChartDataCollection().values()) {
            for (CalculatedBucketGraphXY.ChartDataSubBranch subBranch : data.getSubBranchDataCollection().values()) {
                lineTips.addToolTipSeries(subBranch.getLinecountTooltips());
            }
        }
        lineRenderer.setBaseToolTipGenerator(lineTips);
        lineRenderer.setURLGenerator(params.getUrlGenerator());

        TableXYDataset commits = lineHistory.getRevcountForStack();
        NumberAxis commitAxis = new NumberAxis();
        commitAxis.setTickLabelFont(AXIS_FONT);
        commitAxis.setStandardTickUnits(NumberAxis.createIntegerTickUnits());
        AbstractXYItemRenderer commitRenderer = getCommitCountPlotRenderer(commits.getSeriesCount(), false, colourScheme, commits);
        CustomXYToolTipGenerator commitTips = new CustomXYToolTipGenerator();
        for (int i = 0; i < commits.getSeriesCount(); i++) {
            commitTips.addToolTipSeries(lineHistory.getRevcountTooltips(String.valueOf(commits.getSeriesKey(i))));
        }
        commitRenderer.setBaseToolTipGenerator(commitTips);
        XYPlot commitPlot = new XYPlot(commits, null, commitAxis, commitRenderer);
        commitPlot.setBackgroundPaint(colourScheme.getBackgroundColour());

        CombinedDomainXYPlot plot = new CombinedDomainXYPlot(domainAxis);
        plot.setGap(4.0);
        plot.add(linePlot, 3);
        plot.add(commitPlot, 1);

        JFreeChart chart = new JFreeChart(null, JFreeChart.DEFAULT_TITLE_FONT, plot, lineHistory.isShowLegend() && params.isShowLegend());
        chart.setBackgroundPaint(params.getBackgroundColor());
        ChartRenderingInfo info = new ChartRenderingInfo(new StandardEntityCollection());
        BufferedImage image = chart.createBufferedImage(params.getSize().width, params.getSize().height, info);
        lineHistory.setChartRenderingInfo(info);
        return image;
    }

    /** @return the line-count axis, logarithmic when asked for */
    NumberAxis createValueAxis(LocChartParams params) {
        NumberAxis axis = params.isLogAxis() ? new LogarithmicAxis(null) : new NumberAxis();
        axis.setTickLabelFont(AXIS_FONT);
        axis.setAutoRangeIncludesZero(!params.isLogAxis());
        return axis;
    }

    /**
     * Spaces the axis ticks so that about numTicks are shown, at whole numbers.
     */
    void setTickUnit(NumberAxis axis, int numTicks) {
        if (axis instanceof LogarithmicAxis || numTicks <= 0) {
            return;
        }
        double range = axis.getRange().getLength();
        double unit = Math.max(1, Math.ceil(range / numTicks));
        axis.setTickUnit(new NumberTickUnit(unit));
    }
}
