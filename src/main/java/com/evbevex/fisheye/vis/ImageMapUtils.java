/*
 * Builds per-series tooltip generators for the image maps of the bucketed XY graphs.
 * CustomXYToolTipGenerator finds tooltip text by series index and then item index, so each method
 * must add its tooltip lists in the same order as the plotted series.
 */
package com.evbevex.fisheye.vis;

import com.atlassian.fisheye.bucket.CalculatedBucketGraphXY;

import org.jfree.chart.labels.CustomXYToolTipGenerator;
import org.jfree.chart.labels.XYToolTipGenerator;
import org.jfree.data.xy.CategoryTableXYDataset;

public class ImageMapUtils {

    public static XYToolTipGenerator getXYToolTipGeneratorRevcount(CalculatedBucketGraphXY graph) {
        CustomXYToolTipGenerator result = new CustomXYToolTipGenerator();

        CategoryTableXYDataset data = graph.getRevcountForStack();
        // Adds one tooltip list per stacked revision-count series, fetched by that series' key, in
        // series order.
        for (int i = 0; i < data.getSeriesCount(); i++) {
            result.addToolTipSeries(graph.getRevcountTooltips((String) data.getSeriesKey(i)));
        }
        return result;
    }

    public static XYToolTipGenerator getXYToolTipGeneratorLinecount(CalculatedBucketGraphXY graph) {
        CustomXYToolTipGenerator result = new CustomXYToolTipGenerator();

        // one tooltip series per sub branch, in the order the series are plotted
        for (CalculatedBucketGraphXY.ChartData e : graph.getChartDataCollection().values()) {
            // Same nested walk as createLineCountPlot, outer entries first and then their
            // sub-branches, so tooltip list n lines up with series n.
            for (CalculatedBucketGraphXY.ChartDataSubBranch e2 : e.getSubBranchDataCollection().values()) {
                result.addToolTipSeries(e2.getLinecountTooltips());
            }
        }
        return result;
    }

}
