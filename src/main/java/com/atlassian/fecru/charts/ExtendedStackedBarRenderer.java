/*
 * Draws stacked bars as the parent renderer does, then on vertical plots adds a thin grey tick
 * hanging below the data area at the centre of each category. The tick is drawn with the first
 * series' item in the first pass, so each category gets one. The visibility setter fires a change
 * event so that charts using this renderer repaint.
 */
package com.atlassian.fecru.charts;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;

import org.jfree.chart.axis.CategoryAxis;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.renderer.category.CategoryItemRendererState;
import org.jfree.chart.renderer.category.StackedBarRenderer;
import org.jfree.data.category.CategoryDataset;

/**
 * A stacked bar renderer that also marks each category with a short tick below its bar, so that
 * empty categories can still be told apart. The ticks can be turned off (e.g. for thumbnails).
 */
public class ExtendedStackedBarRenderer extends StackedBarRenderer {
    /**
     * Length of each tick in Java2D units, measured downward from the bottom edge of the data
     * area.
     */
    private static final double TICK_LENGTH = 4.0;

    private boolean domainTickMarksVisible = true;

    public boolean isDomainTickMarksVisible() {
        return domainTickMarksVisible;
    }

    public void setDomainTickMarksVisible(boolean domainTickMarksVisible) {
        this.domainTickMarksVisible = domainTickMarksVisible;
        fireChangeEvent();
    }

    public void drawItem(Graphics2D g2, CategoryItemRendererState state, Rectangle2D dataArea, CategoryPlot plot,
                         CategoryAxis domainAxis, ValueAxis rangeAxis, CategoryDataset dataset, int row, int column, int pass) {
        super.drawItem(g2, state, dataArea, plot, domainAxis, rangeAxis, dataset, row, column, pass);
        // Horizontal plots get no tick, because the line is laid out along x beneath the data
        // area.
        if (domainTickMarksVisible && pass == 0 && row == 0 && plot.getOrientation() == PlotOrientation.VERTICAL) {
            double x = domainAxis.getCategoryMiddle(column, getColumnCount(), dataArea, plot.getDomainAxisEdge());
            g2.setPaint(Color.GRAY);
            g2.setStroke(new BasicStroke(1.0f));
            g2.draw(new Line2D.Double(x, dataArea.getMaxY(), x, dataArea.getMaxY() + TICK_LENGTH));
        }
    }
}
