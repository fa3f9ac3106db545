package com.evbevex.fisheye.vis;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Stroke;
import java.util.TimeZone;

import org.jfree.chart.urls.XYURLGenerator;

/**
 * How a line-count chart is drawn: its size, legend, tick count and bar width, and for the
 * request its background, time zone, value axis type and point links.
 */
public class LocChartParams {
    /** The value axis types: "linear" (the default) or "log". */
    public static final String AXIS_LOG = "log";

    private final ChartDimension size;
    private final int maxBarWidth;
    private boolean showLegend;
    private int numTicksLinecount = 5;
    private float lineWidth = 1.5f;
    private Color backgroundColor = Color.white;
    private TimeZone timezone = TimeZone.getDefault();
    private String yAxisType;
    private XYURLGenerator urlGenerator;

    /**
     * @param maxBarWidth the widest a revision-count bar may be, so that the chart has at most
     *                    width / maxBarWidth buckets
     */
    public LocChartParams(ChartDimension size, int maxBarWidth) {
        this.size = size;
        this.maxBarWidth = maxBarWidth;
    }

    LocChartParams(ChartDimension size, int maxBarWidth, boolean showLegend, int numTicksLinecount, float lineWidth) {
        this(size, maxBarWidth);
        this.showLegend = showLegend;
        this.numTicksLinecount = numTicksLinecount;
        this.lineWidth = lineWidth;
    }

    public ChartDimension getSize() {
        return size;
    }

    /** Sets the size asked for; a missing or bad value keeps the default. */
    public void setDimension(Integer width, Integer height) {
        if (width != null && width > 0) {
            size.width = ChartDimension.restrictDimension(width);
        }
        if (height != null && height > 0) {
            size.height = ChartDimension.restrictDimension(height);
        }
    }

    public int getMaxBarWidth() {
        return maxBarWidth;
    }

    public boolean isShowLegend() {
        return showLegend;
    }

    public int getNumTicksLinecount() {
        return numTicksLinecount;
    }

    public Stroke getBaseStroke() {
        return new BasicStroke(lineWidth);
    }

    public Color getBackgroundColor() {
        return backgroundColor;
    }

    public void setBackgroundColor(Color backgroundColor) {
        this.backgroundColor = backgroundColor == null ? Color.white : backgroundColor;
    }

    public TimeZone getTimezone() {
        return timezone;
    }

    public void setTimezone(TimeZone timezone) {
        this.timezone = timezone;
    }

    public boolean isLogAxis() {
        return AXIS_LOG.equals(yAxisType);
    }

    public void setYAxisType(String yAxisType) {
        this.yAxisType = yAxisType;
    }

    public XYURLGenerator getUrlGenerator() {
        return urlGenerator;
    }

    public void setUrlGenerator(XYURLGenerator urlGenerator) {
        this.urlGenerator = urlGenerator;
    }
}
