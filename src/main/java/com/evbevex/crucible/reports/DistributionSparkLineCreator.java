package com.evbevex.crucible.reports;

import org.jfree.chart.renderer.xy.StandardXYBarPainter;
import org.jfree.chart.renderer.xy.XYBarRenderer;
import org.jfree.chart.renderer.xy.XYItemRenderer;

/**
 * A sparkline of a distribution: one bar per bucket (e.g. the number of reviews that took 0, 1,
 * 2, ... days).
 */
public class DistributionSparkLineCreator extends SparkLineCreator {

    protected XYItemRenderer createRenderer() {
        XYBarRenderer renderer = new XYBarRenderer(0.1);
        renderer.setBarPainter(new StandardXYBarPainter());
        renderer.setShadowVisible(false);
        renderer.setSeriesPaint(0, LINE_COLOUR);
        return renderer;
    }
}
