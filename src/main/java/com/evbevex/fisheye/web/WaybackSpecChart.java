package com.evbevex.fisheye.web;

import com.atlassian.fisheye.bucket.BreakdownOption;
import com.evbevex.fisheye.util.DateHelper;

import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * A wayback spec with the settings of a line-of-code chart: its kind ("area", the default,
 * "line", "pie" or "change"), the date range, the file extensions and authors shown, how the
 * lines are broken down ("stack type") and the number of series.
 */
public class WaybackSpecChart extends WaybackSpec {
    public static final String AREA = "area";
    public static final String LINE = "line";
    public static final String PIE = "pie";
    public static final String CHANGE = "change";
    public static final int DEFAULT_MAX_ITEMS = 10;

    private String chartType = AREA;
    private String axisType;
    private int maxItems = DEFAULT_MAX_ITEMS;
    private Collection<String> extns;
    private Collection<String> authors;
    private Date date1;
    private Date date2;
    private BreakdownOption breakdownOption = BreakdownOption.NONE;

    public void setChartType(String chartType) {
        this.chartType = chartType == null ? AREA : chartType.toLowerCase(Locale.US);
    }

    public boolean isArea() {
        return AREA.equals(chartType);
    }

    public boolean isLine() {
        return LINE.equals(chartType);
    }

    public boolean isPie() {
        return PIE.equals(chartType);
    }

    public boolean isChange() {
        return CHANGE.equals(chartType);
    }

    /** the y axis type (linear or log) */
    public String getAxisType() {
        return axisType;
    }

    public void setAxisType(String axisType) {
        this.axisType = axisType;
    }

    public int getMaxItems() {
        return maxItems;
    }

    /** null keeps the default */
    public void setMaxItems(Integer maxItems) {
        this.maxItems = maxItems == null ? DEFAULT_MAX_ITEMS : maxItems;
    }

    public Collection<String> getExtns() {
        return extns;
    }

    public void setExtns(String[] extns) {
        this.extns = extns == null ? null : Arrays.asList(extns);
    }

    public Collection<String> getAuthors() {
        return authors;
    }

    public void setAuthors(String[] authors) {
        this.authors = authors == null ? null : Arrays.asList(authors);
    }

    public void setAuthors(Collection<String> authors) {
        this.authors = authors;
    }

    /** the start of the range, or null for the first commit */
    public Date getDate1() {
        return date1;
    }

    public void setDate1(String date) {
        this.date1 = parse(date);
    }

    /** the end of the range, or null for now */
    public Date getDate2() {
        return date2;
    }

    public void setDate2(String date) {
        this.date2 = parse(date);
    }

    public BreakdownOption getBreakdownOption() {
        return breakdownOption;
    }

    /**
     * @param stackType a breakdown name ("none", "subdirectory", "author", "user", "extension");
     *                  an unknown one means none
     */
    public void setStackType(String stackType) {
        BreakdownOption option = stackType == null ? null : BreakdownOption.getBreakdownOption(stackType);
        this.breakdownOption = option == null ? BreakdownOption.NONE : option;
    }

    private static Date parse(String date) {
        Long millis = DateHelper.parseDate(date, System.currentTimeMillis(), TimeZone.getDefault());
        return millis == null ? null : new Date(millis);
    }
}
