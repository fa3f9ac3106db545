package com.atlassian.fisheye.bucket;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

import org.jfree.chart.ChartRenderingInfo;

/**
 * Line-count data made ready for a chart, with the rendering information of the drawn chart (for
 * its image map).
 */
public abstract class CalculatedBucketGraph {
    private final BreakdownOption breakdownOption;
    private final boolean appendSeriesKeyToTooltipsByDefault;
    private ChartRenderingInfo chartRenderingInfo;

    /** The form of dates in tooltips, e.g. "12 Mar 2008". */
    protected final DateFormat tooltipDateFormat = new SimpleDateFormat("d MMM yyyy", Locale.US);

    protected CalculatedBucketGraph(BreakdownOption breakdownOption, boolean appendSeriesKeyToTooltipsByDefault) {
        this.breakdownOption = breakdownOption;
        this.appendSeriesKeyToTooltipsByDefault = appendSeriesKeyToTooltipsByDefault;
    }

    /** @return true when there is nothing to draw */
    public abstract boolean noGraphData();

    public BreakdownOption getBreakdownOption() {
        return breakdownOption;
    }

    public boolean isAppendSeriesKeyToTooltipsByDefault() {
        return appendSeriesKeyToTooltipsByDefault;
    }

    public ChartRenderingInfo getChartRenderingInfo() {
        return chartRenderingInfo;
    }

    public void setChartRenderingInfo(ChartRenderingInfo chartRenderingInfo) {
        this.chartRenderingInfo = chartRenderingInfo;
    }

    /**
     * @return the tooltip of a line-count point: the count at the end of the period, with the
     *         description of the change
     */
    protected String getLinecountTooltip(Period period, int linecount, String description, String key) {
        return breakdownOption.getLineCountTooltip(Integer.toString(linecount), tooltipDateFormat.format(period.getEndDate()), key,
                description, appendSeriesKeyToTooltipsByDefault);
    }

    /** @return the tooltip of a revision-count bar for the period */
    protected String getRevcountTooltip(Period period, int revcount, String key) {
        boolean singleDay = period.getUnit() == PeriodUnit.DAY;
        String date = singleDay ? tooltipDateFormat.format(period.getStartDate())
                : tooltipDateFormat.format(period.getStartDate()) + " and " + tooltipDateFormat.format(period.getEndDate());
        return breakdownOption.getRevCountToolTip(key, Integer.toString(revcount), date, singleDay, appendSeriesKeyToTooltipsByDefault);
    }

    /** @return the label of a series as shown, with the stored placeholders spelt out */
    protected String formatLabel(String key) {
        if ("__NO_AUTHOR__".equals(key)) {
            return "(no author)";
        }
        if ("__NO_EXTENSION__".equals(key)) {
            return "(no extension)";
        }
        return key;
    }
}
