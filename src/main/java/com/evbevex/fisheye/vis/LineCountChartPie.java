/*
 * Draws one date's line count per series as a pie, colouring section i with palette colour i. The
 * rendering information is stored on pieData for the image map.
 */
package com.evbevex.fisheye.vis;

import com.atlassian.fisheye.bucket.CalculatedBucketGraphPie;

import java.awt.Font;
import java.awt.image.BufferedImage;

import org.jfree.chart.ChartRenderingInfo;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.entity.StandardEntityCollection;
import org.jfree.chart.labels.StandardPieSectionLabelGenerator;
import org.jfree.chart.labels.StandardPieToolTipGenerator;
import org.jfree.chart.plot.PiePlot;

/**
 * Draws the line counts of the series at one date as a pie.
 */
public class LineCountChartPie {

    /**
     * Draws the pie at the size of the parameters; its rendering information is kept in pieData.
     */
    public BufferedImage renderPathHistoryImage(CalculatedBucketGraphPie pieData, LocChartParams params) {
        PiePlot plot = new PiePlot(pieData.getPieData());
        plot.setBackgroundPaint(params.getBackgroundColor());
        plot.setOutlineVisible(false);
        plot.setLabelFont(new Font("SansSerif", Font.PLAIN, 10));
        // Section labels show only the key ({0}), and only when the legend is on; with a null
        // generator no labels are drawn.
        plot.setLabelGenerator(params.isShowLegend() ? new StandardPieSectionLabelGenerator("{0}") : null);
        // Tooltips give key, value and percentage, for example "trunk: 300 lines (60%)".
        plot.setToolTipGenerator(new StandardPieToolTipGenerator("{0}: {1} lines ({2})"));
        for (int i = 0; i < pieData.getPieData().getItemCount(); i++) {
            plot.setSectionPaint(pieData.getPieData().getKey(i), LineCountChartUtils.getXYColour(i));
        }
        // The chart's own legend is always off; the section labels serve instead.
        JFreeChart chart = new JFreeChart(null, JFreeChart.DEFAULT_TITLE_FONT, plot, false);
        chart.setBackgroundPaint(params.getBackgroundColor());
        ChartRenderingInfo info = new ChartRenderingInfo(new StandardEntityCollection());
        BufferedImage image = chart.createBufferedImage(params.getSize().width, params.getSize().height, info);
        pieData.setChartRenderingInfo(info);
        return image;
    }
}
