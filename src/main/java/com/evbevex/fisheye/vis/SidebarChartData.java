/*
 * Collects per-repository chart data for a user or committer sidebar and writes it as one JSON
 * object. Each add method appends to its own list, so callers must add labels, sparklines, weekday
 * counts and hour counts in the same series order. All series share the calendar, while the
 * line-count data is a single graph. writeJson must be the last call, because it closes the
 * writer.
 */
package com.evbevex.fisheye.vis;

import com.atlassian.fisheye.bucket.CalculatedBucketGraphXY;
import com.evbevex.fisheye.csindex.ActivityCalendar;

import it.unimi.dsi.fastutil.objects.Object2IntMap;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONWriter;

/**
 * The data of the sidebar charts of a user or committer page, one series per repository: weekly
 * commit sparkline, commits by weekday and by hour, the activity calendar, and lines of code
 * over time. It is sent to the page as JSON.
 */
public class SidebarChartData {
    private final List<String> seriesLabelsShort = new ArrayList<String>();
    private final List<String> seriesLabelsLong = new ArrayList<String>();
    private final List<Object2IntMap<String>> sparklines = new ArrayList<Object2IntMap<String>>();
    private final List<Object2IntMap<String>> commitsByDay = new ArrayList<Object2IntMap<String>>();
    private final List<Object2IntMap<String>> commitsByHour = new ArrayList<Object2IntMap<String>>();
    private final ActivityCalendar calendar = new ActivityCalendar();
    /**
     * Set by addLocData, where a later call replaces the earlier graph; if it is null, an empty
     * loc array is written.
     */
    private CalculatedBucketGraphXY locData;

    public void addSeriesLabelShort(String label) {
        seriesLabelsShort.add(label);
    }

    public void addSeriesLabelLong(String label) {
        seriesLabelsLong.add(label);
    }

    public void addSparkline(Object2IntMap<String> commitsByWeek) {
        sparklines.add(commitsByWeek);
    }

    public void addCommitsByDay(Object2IntMap<String> commits) {
        commitsByDay.add(commits);
    }

    public void addCommitsByHour(Object2IntMap<String> commits) {
        commitsByHour.add(commits);
    }

    /** @return the calendar the series add their commits to */
    public ActivityCalendar getCalendar() {
        return calendar;
    }

    public void addLocData(CalculatedBucketGraphXY locData) {
        this.locData = locData;
    }

    /**
     * Writes the data as one JSON object and closes the writer.
     */
    public void writeJson(Writer out) throws IOException, JSONException {
        JSONWriter json = new JSONWriter(out);
        json.object();
        json.key("seriesLabelsShort").value(new JSONArray(seriesLabelsShort));
        json.key("seriesLabelsLong").value(new JSONArray(seriesLabelsLong));
        writeCategories(json, "sparkline", sparklines);
        writeCategories(json, "commitsByDay", commitsByDay);
        writeCategories(json, "commitsByHour", commitsByHour);

        // The calendar becomes two parallel arrays: year labels as strings, and for each year its
        // month counts in the calendar's order.
        JSONArray years = new JSONArray();
        JSONArray months = new JSONArray();
        for (ActivityCalendar.Year year : calendar.getYears()) {
            years.put(String.valueOf(year.getYear()));
            JSONArray counts = new JSONArray();
            for (ActivityCalendar.Month month : year.getMonths()) {
                counts.put(month.getCount());
            }
            months.put(counts);
        }
        json.key("calendar").object().key("years").value(years).key("data").value(months).endObject();

        JSONArray loc = new JSONArray();
        // A missing graph, or one reporting no data, still writes the "loc" key, with an empty
        // array.
        if (locData != null && !locData.noGraphData()) {
            XYSeriesCollection lines = locData.getLinecountCollection();
            for (int s = 0; s < lines.getSeriesCount(); s++) {
                XYSeries series = lines.getSeries(s);
                JSONArray points = new JSONArray();
                for (int i = 0; i < series.getItemCount(); i++) {
                    // Each point becomes [x, y], with x as a long and y truncated to an int; for
                    // example, x 1.2E12 and y 340.7 become [1200000000000, 340].
                    points.put(new JSONArray().put(series.getX(i).longValue()).put(series.getY(i).intValue()));
                }
                loc.put(points);
            }
        }
        json.key("loc").value(loc);
        json.endObject();
        // The newline goes straight to the writer after the JSON object ends, and then the writer
        // is closed.
        out.append("\n");
        out.close();
    }

    /**
     * Writes series of counts by category as {categoryLabels: [...], data: [[...], ...]}, the
     * categories taken from the first series.
     */
    private static void writeCategories(JSONWriter json, String key, List<Object2IntMap<String>> series) throws JSONException {
        JSONArray categories = new JSONArray();
        JSONArray data = new JSONArray();
        // Category labels come only from the first series, so every other series must iterate its
        // keys in the same order for its counts to line up. An empty list gives empty labels and
        // data.
        boolean first = true;
        for (Object2IntMap<String> counts : series) {
            JSONArray row = new JSONArray();
            for (Map.Entry<String, Integer> e : counts.entrySet()) {
                if (first) {
                    categories.put(e.getKey());
                }
                row.put(e.getValue());
            }
            data.put(row);
            first = false;
        }
        // For two series this gives, for example, {"categoryLabels": ["Mon","Tue"], "data":
        // [[3,1],[0,2]]} under the key.
        json.key(key).object().key("categoryLabels").value(categories).key("data").value(data).endObject();
    }
}
