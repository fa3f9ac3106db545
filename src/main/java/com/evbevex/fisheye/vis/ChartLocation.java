/*
 * Fixed chart presets, each carrying a size, the widest revision-count bar, legend on or off, a
 * line-count tick count and a line width. getParams builds a new LocChartParams and ChartDimension
 * on each call, so resizing one request's parameters through setDimension never changes the
 * preset.
 */
package com.evbevex.fisheye.vis;

/**
 * The places line-count charts are shown in, each with its own size and detail.
 */
public enum ChartLocation {
    /**
     * Only MAIN shows a legend, and the sparkline presets get the smallest size and the thinnest
     * line.
     */
    MAIN(700, 450, 6, true, 8, 2f),
    PREVIEW(350, 225, 4, false, 5, 1.5f),
    SIDEBAR(220, 120, 3, false, 3, 1.5f),
    SPARKLINE(100, 30, 2, false, 2, 1f),
    USER(450, 250, 4, false, 5, 1.5f),
    SPARKLINE_USER(100, 30, 2, false, 2, 1f),
    PROJECT(450, 250, 4, false, 5, 1.5f),
    SPARKLINE_PROJECT(100, 30, 2, false, 2, 1f);

    private final int width;
    private final int height;
    private final int maxBarWidth;
    private final boolean showLegend;
    private final int numTicksLinecount;
    private final float lineWidth;

    ChartLocation(int width, int height, int maxBarWidth, boolean showLegend, int numTicksLinecount, float lineWidth) {
        this.width = width;
        this.height = height;
        this.maxBarWidth = maxBarWidth;
        this.showLegend = showLegend;
        this.numTicksLinecount = numTicksLinecount;
        this.lineWidth = lineWidth;
    }

    /** @return new chart parameters with this location's defaults */
    public LocChartParams getParams() {
        return new LocChartParams(new ChartDimension(width, height), maxBarWidth, showLegend, numTicksLinecount, lineWidth);
    }
}
