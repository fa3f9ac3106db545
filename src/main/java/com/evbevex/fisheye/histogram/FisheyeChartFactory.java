/*
 * Builds commit-activity charts (JFreeChart bar charts) and matching JSON payloads from changeset
 * statistics of the repositories a user can see. Hourly and daily charts go through getData, which
 * fills one DefaultCategoryDataset per request with a series per repository (or per repository
 * path when splitting by directory); that dataset is then either rendered by getChart and format
 * or serialised by outputCategoryDataset. Sparklines and the activity calendar instead go through
 * getChartData, which narrows the search parameters per constrained repository and passes each
 * narrowed set to a ChartCreator that accumulates results in its own fields. The ColourScheme is
 * shared state: keys are registered while data is gathered, and bar colours are looked up by
 * series index afterwards. Every JSON writer closes the stream it is given.
 */
package com.evbevex.fisheye.histogram;

import com.atlassian.fisheye.activity.ActivityItemSearchParams;
import com.atlassian.fisheye.activity.RepositoryConstraints;
import com.evbevex.crucible.model.Principal;
import com.evbevex.fisheye.AppConfig;
import com.evbevex.fisheye.Path;
import com.evbevex.fisheye.config.RepositoryManager;
import com.evbevex.fisheye.csindex.ActivityCalendar;
import com.evbevex.fisheye.csindex.ChangesetIndexer;
import com.evbevex.fisheye.csindex.ChangesetStatsCalculator;
import com.evbevex.fisheye.logging.Logs;
import com.evbevex.fisheye.lucene.CrossRepLuceneIndex;
import com.evbevex.fisheye.lucene.CrossRepLuceneIndexes;
import com.evbevex.fisheye.lucene.LuceneConnection;
import com.evbevex.fisheye.rep.DbException;
import com.evbevex.fisheye.rep.RepositoryEngine;
import com.evbevex.fisheye.rep.RepositoryHandle;
import com.evbevex.fisheye.user.UserManager;
import com.evbevex.fisheye.util.DateHelper;
import com.evbevex.fisheye.util.SumMap;
import com.evbevex.fisheye.vis.ColourScheme;
import com.evbevex.fisheye.web.util.RepositoryUtil;

import it.unimi.dsi.fastutil.objects.Object2IntMap;
import it.unimi.dsi.fastutil.objects.Object2IntOpenHashMap;

import java.awt.Color;
import java.awt.Font;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.CategoryAxis;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.labels.StandardCategoryToolTipGenerator;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.renderer.category.StackedBarRenderer;
import org.jfree.data.Range;
import org.jfree.data.category.DefaultCategoryDataset;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONWriter;

public class FisheyeChartFactory {

    /**
     * Selects which ChangesetStatsCalculator method getData uses, and whether format adds the
     * sparse hour tick labels.
     */
    public static enum ChartType {
        BY_HOUR,
        BY_DAY
    }

    public static JFreeChart createDailyCommitChart(ActivityItemSearchParams params, Principal user, final ColourScheme colourScheme, final boolean splitByDir) throws DbException {
        return createCommitChart(params, ChartType.BY_DAY, user, colourScheme, splitByDir);
    }

    /**
     * Writes the daily dataset as a JSON object and closes the writer, so the caller cannot append
     * anything after it.
     */
    public static void outputDailyCommitJson(OutputStreamWriter os, ActivityItemSearchParams params, Principal user, boolean splitByDir, ColourScheme colourScheme) throws DbException, JSONException, IOException {

        DefaultCategoryDataset dataset = getData(params, ChartType.BY_DAY, colourScheme, splitByDir, user);

        outputCategoryDataset(os, dataset);

    }

    public static void outputHourlyCommitJson(OutputStreamWriter os, ActivityItemSearchParams params, Principal user, boolean splitByDir, ColourScheme colourScheme) throws DbException, JSONException, IOException {
        DefaultCategoryDataset dataset = getData(params, ChartType.BY_HOUR, colourScheme, splitByDir, user);
        outputCategoryDataset(os, dataset);

    }

    /**
     * Serialises the dataset row by row: one series label per row, one value array per row, and
     * category labels taken only while walking row 0 so each column key appears once. If the
     * dataset has no rows, all three arrays stay empty. Cells never set for a series come back
     * from getValue as null and are put into the row as such.
     */
    private static void outputCategoryDataset(OutputStreamWriter os, DefaultCategoryDataset dataset) throws JSONException, IOException {
        JSONArray seriesLabeles = new JSONArray();
        JSONArray categoryLabels = new JSONArray();
        JSONArray dataRows = new JSONArray();

        for (int i = 0; i < dataset.getRowCount(); i++) {
            seriesLabeles.put(dataset.getRowKey(i));
            JSONArray rowValues = new JSONArray();
            for (int j = 0; j < dataset.getColumnCount(); j++) {
                if (i == 0) {
                    categoryLabels.put(dataset.getColumnKey(j));
                }
                rowValues.put(dataset.getValue(i, j));
            }
            dataRows.put(rowValues);
        }

        JSONWriter jWriter = new JSONWriter(os);
        jWriter.object();
        jWriter.key("seriesLabels").value(seriesLabeles);
        jWriter.key("categoryLabels").value(categoryLabels);
        jWriter.key("data").value(dataRows);
        jWriter.endObject();
        // The trailing newline and close end the response; nothing may write to os after this
        // call.
        os.append("\n");
        os.close();
    }

    public static JFreeChart createHourlyCommitChart(ActivityItemSearchParams params, Principal user, final ColourScheme colourScheme, final boolean splitByDir) throws DbException {
        return createCommitChart(params, ChartType.BY_HOUR, user, colourScheme, splitByDir);

    }

    /**
     * Split by directory is forced off, so getChartData makes at most one call per constrained
     * repository, and every call feeds the same calendar held by the creator.
     */
    public static ActivityCalendar createActivityCalendar(ActivityItemSearchParams p, Principal user) throws DbException {
        ActivityCalendarCreator activityCalendarCreator = new ActivityCalendarCreator();
        getChartData(p, user, activityCalendarCreator, false);
        return activityCalendarCreator.calendar;
    }

    public static void outputActivityCalendarJson(OutputStreamWriter os, ActivityItemSearchParams p, Principal user, boolean splitByDir) throws DbException, JSONException, IOException {
        ActivityCalendarCreator activityCalendarCreator = new ActivityCalendarCreator();
        getChartData(p, user, activityCalendarCreator, false);

        // Emits one year label per calendar year and, in the same order, one array of that year's
        // month counts.
        JSONArray years = new JSONArray();
        JSONArray dataRows = new JSONArray();
        for (ActivityCalendar.Year e : activityCalendarCreator.calendar.getYears()) {
            years.put(String.valueOf(e.getYear()));
            JSONArray rowValues = new JSONArray();
            for (ActivityCalendar.Month e2 : e.getMonths()) {
                rowValues.put(e2.getCount());
            }
            dataRows.put(rowValues);
        }
        JSONWriter jWriter = new JSONWriter(os);
        jWriter.object();
        jWriter.key("years").value(years);
        jWriter.key("data").value(dataRows);
        jWriter.endObject();
        os.append("\n");
        os.close();


    }

    /**
     * Series come out in the TreeMap's key order, so they are sorted by label. Category labels are
     * read from the first series' entries only, while every series contributes its own value row.
     */
    public static void outputCommitSparklineJson(OutputStreamWriter os, ActivityItemSearchParams p, Principal user, boolean splitByDir) throws DbException, JSONException, IOException {
        SparklineChartCreator sparklineChartCreator = new SparklineChartCreator(splitByDir);
        getChartData(p, user, sparklineChartCreator, splitByDir);

        JSONArray seriesLabels = new JSONArray();
        JSONArray categoryLabels = new JSONArray();
        JSONArray dataRows = new JSONArray();
        boolean first = true;
        for (Map.Entry<String, Object2IntMap<String>> e : sparklineChartCreator.result.entrySet()) {
            seriesLabels.put(e.getKey());
            JSONArray rowValues = new JSONArray();

            for (Map.Entry<String, Integer> e2 : e.getValue().entrySet()) {
                if (first) {
                    categoryLabels.put(e2.getKey());
                }
                rowValues.put(e2.getValue());
            }
            dataRows.put(rowValues);
            first = false;
        }
        JSONWriter jWriter = new JSONWriter(os);
        jWriter.object();
        jWriter.key("seriesLabels").value(seriesLabels);
        jWriter.key("categoryLabels").value(categoryLabels);
        jWriter.key("data").value(dataRows);
        jWriter.endObject();
        os.append("\n");
        os.close();
    }


    public static JFreeChart createCommitSparkline(ActivityItemSearchParams params,
                                                   Principal user,
                                                   ColourScheme colourScheme,
                                                   boolean splitByDir) throws DbException {
        // splitByDir is passed both to the creator, which decides the series label, and to
        // getChartData, which decides whether each path gets its own call.
        SparklineChartCreator sparklineChartCreator = new SparklineChartCreator(splitByDir);
        getChartData(params, user, sparklineChartCreator, splitByDir);

        DefaultCategoryDataset data = new DefaultCategoryDataset();
        for (Map.Entry<String, Object2IntMap<String>> dataSeries : sparklineChartCreator.result.entrySet()) {
            colourScheme.addKey(dataSeries.getKey());
            for (Object2IntMap.Entry<String> e : dataSeries.getValue().object2IntEntrySet()) {
                Calendar cal = Calendar.getInstance(params.getTz());
                // Each key is parsed as a number of the form year times 100 plus week: for the key
                // 123405, 123405 % 100 gives week 5 and (123405 - 5) / 100 gives year 1234.
                int week = Integer.parseInt(e.getKey()) % 100;
                int year = (Integer.parseInt(e.getKey()) - week) / 100;
                cal.set(Calendar.YEAR, year);
                // The computed calendar time, formatted as day/month/year, becomes the category
                // key, so entries from different series that resolve to the same date share one
                // column.
                cal.set(Calendar.WEEK_OF_YEAR, week - 1);
                cal.set(Calendar.DAY_OF_WEEK, 0);
                SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy");
                data.addValue(e.getIntValue(), dataSeries.getKey(), format.format(cal.getTime()));
            }
        }

        // The plot is assembled by hand rather than through ChartFactory so that gridlines,
        // outline, legend and range-axis labels are all absent.
        CategoryPlot plot = new CategoryPlot();
        plot.setDataset(data);
        plot.setDomainGridlinesVisible(false);
        plot.setRangeGridlinesVisible(false);
        plot.setOutlineVisible(false);
        NumberAxis rangeAxis = new NumberAxis();
        rangeAxis.setVisible(false);
        // The default auto range of 0 to 1 is what the axis uses when the data give it no range of
        // its own.
        rangeAxis.setDefaultAutoRange(new Range(0, 1));

        plot.setRangeAxis(rangeAxis);
        CategoryAxis domainAxis = new CategoryAxis();
        domainAxis.setVisible(true);
        domainAxis.setTickLabelsVisible(false);
        domainAxis.setAxisLineVisible(true);
        domainAxis.setAxisLinePaint(Color.LIGHT_GRAY);

        // Zero margins let the first and last bars touch the plot edges.
        domainAxis.setLowerMargin(0);
        domainAxis.setUpperMargin(0);


        plot.setDomainAxis(domainAxis);

        StackedBarRenderer renderer = new StackedBarRenderer();
        // Colours are looked up by row index after every series key has been registered with
        // addKey in the loop above.
        for (int i = 0; i < data.getRowCount(); i++) {
            renderer.setSeriesPaint(i, colourScheme.getBarColour(i, (String) data.getRowKey(i)));
        }


        // In the tooltip pattern, {0} is the series (repository label), {1} the category
        // (formatted week date) and {2} the value.
        renderer.setBaseToolTipGenerator(
                new StandardCategoryToolTipGenerator("{2} commits in {0} during week starting {1}",
                        NumberFormat.getInstance()));


        plot.setRenderer(renderer);
        plot.setBackgroundPaint(colourScheme.getBackgroundColour());
        JFreeChart chart = new JFreeChart(plot);
        chart.removeLegend();
        chart.setBackgroundPaint(colourScheme.getBackgroundColour());
        return chart;


    }

    /**
     * Fans a request out over repositories. With no parameters or no cross-repository constraints,
     * the creator is called once with p unchanged. Otherwise each repository visible to the user
     * that has a constraint gets one call with all its paths and committers. When splitting is on
     * and the constraint lists more than one path, it instead gets one call per path, each
     * carrying all the committers. Example: a repository with paths a and b and splitByDir set
     * gives two calls, which the sparkline creator labels "rep a" and "rep b".
     */
    private static void getChartData(ActivityItemSearchParams p, Principal user, ChartCreator chartCreator, boolean splitByDir) throws DbException {

        if (p != null && p.getCrossRepConstraints() != null) {
            RepositoryConstraints constraints = p.getCrossRepConstraints();

            for (RepositoryHandle repHandle : RepositoryUtil.repositories(user)) {
                RepositoryConstraints.RepositoryConstraint item = constraints.getConstraintsForRep(repHandle.getName());
                if (item != null) {
                    if (splitByDir && item.getPaths().size() > 1) {

                        for (Path path : item.getPaths()) {
                            // The builder starts from a copy of p and is narrowed to this
                            // repository, because the creators look their handle up through
                            // getRepFilter.
                            ActivityItemSearchParams.Builder builder = ActivityItemSearchParams.Builder.fromParams(p);
                            builder.repository(repHandle.getName());

                            builder.path(repHandle.getName(), path);
                            for (String committer : item.getCommitters()) {
                                builder.anyCommitter(repHandle.getName(), committer);
                            }
                            chartCreator.getData(builder.build(), user);
                        }
                    } else {

                        ActivityItemSearchParams.Builder builder = ActivityItemSearchParams.Builder.fromParams(p);
                        builder.repository(repHandle.getName());
                        for (Path path : item.getPaths()) {
                            builder.path(repHandle.getName(), path);
                        }
                        for (String committer : item.getCommitters()) {
                            builder.anyCommitter(repHandle.getName(), committer);
                        }
                        chartCreator.getData(builder.build(), user);
                    }
                }
            }
        } else {

            chartCreator.getData(p, user);

        }


    }


    /**
     * Used by both ChartCreator implementations before they read any counts, so a repository the
     * user cannot access adds nothing.
     */
    private static boolean userHasPermission(RepositoryHandle handle, Principal user) {
        UserManager um = AppConfig.getsConfig().getUserManager();
        return um.hasPermissionToAccess(user, handle);
    }

    /**
     * Gathers the data first, because format needs the finished column keys and row order to place
     * hour labels and assign series colours.
     */
    private static JFreeChart createCommitChart(ActivityItemSearchParams params, final ChartType type, Principal user, final ColourScheme colourScheme, final boolean splitByDir) throws DbException {
        DefaultCategoryDataset dataset = getData(params, type, colourScheme, splitByDir, user);

        JFreeChart chart = getChart(dataset);

        format(chart, type, dataset.getColumnKeys(), colourScheme, dataset);
        return chart;
    }

    private static DefaultCategoryDataset getData(ActivityItemSearchParams params, ChartType type, ColourScheme colourScheme, boolean splitByDir, Principal user) throws DbException {
        DefaultCategoryDataset dataset = new DefaultCategoryDataset();
        List<RepositoryHandle> repositoryHandles = RepositoryUtil.repositories(user);
        // Sorting by name, with hash code only breaking ties, makes series order, and so the
        // colour index each series receives, follow repository names.
        Collections.sort(repositoryHandles, new Comparator<RepositoryHandle>() {
            @Override
            public int compare(RepositoryHandle o1, RepositoryHandle o2) {
                int diff = o1.getName().compareTo(o2.getName());
                if (diff != 0) {
                    return diff;
                }
                return o1.hashCode() - o2.hashCode();
            }
        });
        for (RepositoryHandle repHandle : repositoryHandles) {
            try {
                // Repositories that are not running are skipped without adding a series.
                if (repHandle.isRunning()) {
                    RepositoryConstraints constraints = params.getCrossRepConstraints();
                    // Without constraints, either every repository contributes (no filter) or only
                    // the one whose name equals the filter; with constraints, only repositories
                    // that have an entry contribute.
                    if (constraints == null && (params.getRepFilter() == null || params.getRepFilter().equals(repHandle.getName()))) {
                        addData(repHandle, dataset, params, type, splitByDir);
                        colourScheme.addKey(repHandle.getName());
                    } else {

                        if (constraints != null && constraints.getConstraintsForRep(repHandle.getName()) != null) {
                            RepositoryConstraints.RepositoryConstraint item = constraints.getConstraintsForRep(repHandle.getName());
                            // As in getChartData, a constraint with several paths yields one
                            // addData call per path when splitting, so each path lands in its own
                            // series through the label rule in addData.
                            if (splitByDir && item.getPaths().size() > 1) {

                                for (Path path : item.getPaths()) {
                                    ActivityItemSearchParams.Builder builder = ActivityItemSearchParams.Builder.fromParams(params);
                                    builder.path(repHandle.getName(), path);
                                    for (String committer : item.getCommitters()) {
                                        builder.anyCommitter(repHandle.getName(), committer);
                                    }
                                    addData(repHandle, dataset, builder.build(), type, splitByDir);
                                    colourScheme.addKey(repHandle.getName());
                                }

                            } else {

                                ActivityItemSearchParams.Builder builder = ActivityItemSearchParams.Builder.fromParams(params);
                                for (Path path : item.getPaths()) {
                                    builder.path(repHandle.getName(), path);
                                }
                                for (String committer : item.getCommitters()) {
                                    builder.anyCommitter(repHandle.getName(), committer);
                                }
                                addData(repHandle, dataset, builder.build(), type, splitByDir);
                                colourScheme.addKey(repHandle.getName());


                            }

                        }

                    }
                }
            } catch (RepositoryHandle.StateException e) {
                // A repository in the wrong state is logged at debug level and skipped, and the
                // loop goes on with the remaining repositories.
                Logs.APP_LOG.debug("Error getting commit data", e);
            }
        }
        return dataset;
    }

    /**
     * Adds one repository's counts to the shared dataset, with the column taken from the
     * calculator's key. The series key is the repository name, or when splitting, the name plus "
     * root" for no paths or plus the first path. Cells already holding a value are summed rather
     * than replaced: an existing 3.0 for a series and column plus a new count of 2 stores 5.0.
     * This matters when several calls map to the same series key.
     */
    private static void addData(final RepositoryHandle handle,
                                final DefaultCategoryDataset dataset,
                                final ActivityItemSearchParams params,
                                final ChartType type,
                                boolean splitByDir) throws RepositoryHandle.StateException, DbException {
        final RepositoryEngine engine = handle.acquireEngine();

        Object2IntMap<String> moreData = getData(engine, params, type);

        String repname = handle.getName();
        for (Object2IntMap.Entry<String> e : moreData.object2IntEntrySet()) {
            String column = e.getKey();
            String seriesKey = repname;
            if (splitByDir) {
                List<Path> paths = params.getPaths();
                if (paths.isEmpty()) {
                    seriesKey = repname + " root";
                } else {
                    seriesKey = repname + " " + paths.get(0);
                }
            }

            // The column check comes first because getValue on a column the dataset does not know
            // would fail. A missing row or a null cell starts from 0.
            if (dataset.getColumnKeys().contains(column)) {
                int prevValue = 0;
                if (dataset.getRowKeys().contains(seriesKey) && dataset.getValue(seriesKey, column) != null)
                    prevValue = dataset.getValue(seriesKey, column).intValue();
                Double d = ((double) (prevValue + e.getValue()));
                dataset.addValue(d, seriesKey, column);
            } else {
                Double d = ((double) e.getValue());
                dataset.addValue(d, seriesKey, column);
            }
        }
    }

    /**
     * Asks a calculator built from params for counts keyed by time bucket, reading through the
     * engine's cross-repository index connection.
     */
    private static Object2IntMap<String> getData(final RepositoryEngine engine, final ActivityItemSearchParams params, final ChartType type) throws DbException {
        Object2IntMap<String> data;
        final ChangesetStatsCalculator calculator = engine.makeChangesetHistoryCalculator(params);
        switch (type) {
            case BY_HOUR: {
                double offset = 0;
                if (type == ChartType.BY_HOUR) {
                    TimeZone repTimeZone = DateHelper.GMT;
                    // The offset is the user's raw time-zone offset in whole hours, because the
                    // int division truncates. A zone at +5 hours gives -((0 - 18000000) / 3600000)
                    // = 5, while +5:30 also gives 5. Raw offsets leave daylight saving out.
                    offset = -((repTimeZone.getRawOffset() - params.getTz().getRawOffset()) / (1000 * 60 * 60));
                }
                data = calculator.activityByHour(engine.getCrossRepLuceneConnection(), offset);
                break;
            }
            case BY_DAY: {
                data = calculator.activityByDay(engine.getCrossRepLuceneConnection());
                break;
            }
            // Neither enum value reaches this branch; it would return an empty map.
            default:
                data = new Object2IntOpenHashMap<String>();
        }
        return data;
    }

    private static JFreeChart getChart(DefaultCategoryDataset dataset) {
        // Empty title and axis labels, vertical bars, no legend, tooltips on, no URLs.
        return ChartFactory.createBarChart("", "", "", dataset, PlotOrientation.VERTICAL, false, true, false);
    }

    /**
     * Styles the chart after creation. A fresh StackedBarRenderer replaces the default one so
     * series in the same column stack, with each bar capped at 3% of the axis width. The range
     * axis stays but shows no line, ticks or labels.
     */
    private static void format(final JFreeChart chart, final ChartType type, List<String> keys, final ColourScheme colourScheme, final DefaultCategoryDataset data) {
        chart.setBackgroundPaint(colourScheme.getBackgroundColour());
        chart.setBorderPaint(Color.WHITE);
        CategoryPlot plot = chart.getCategoryPlot();

        StackedBarRenderer renderer = new StackedBarRenderer();
        renderer.setDrawBarOutline(false);
        renderer.setMaximumBarWidth(.03);
        plot.setDomainGridlinesVisible(false);
        plot.setRangeGridlinesVisible(false);
        plot.setRangeCrosshairVisible(false);
        plot.setOutlineVisible(false);
        plot.setAnchorValue(1);
        plot.setBackgroundPaint(colourScheme.getBackgroundColour());
        ValueAxis axis = plot.getRangeAxis();
        axis.setAxisLineVisible(false);
        axis.setTickMarksVisible(false);
        axis.setTickLabelsVisible(false);
        // For hourly charts every label is first set to a 1-point white font, which hides it. Then
        // every fourth category in column order (indexes 0, 4, 8 and so on) gets a black 10-point
        // font, so with 24 hourly columns six labels show.
        if (type == ChartType.BY_HOUR) {
            int hourPeriod = 4;
            int littleSize = 1;
            int bigSize = 10;
            CategoryAxis domain = plot.getDomainAxis();
            Font labelFont = domain.getTickLabelFont(0);
            Font littleFont = new Font(labelFont.getName(), labelFont.getStyle(), littleSize);
            Font bigFont = new Font(labelFont.getName(), labelFont.getStyle(), bigSize);
            domain.setTickMarkOutsideLength(1);
            domain.setTickLabelFont(littleFont);
            domain.setTickLabelPaint(Color.WHITE);
            int i = 0;
            for (Iterator<String> iterator = keys.iterator(); iterator.hasNext(); i++) {
                String current = iterator.next();
                if (i % hourPeriod == 0) {
                    domain.setTickLabelPaint(current, Color.BLACK);
                    domain.setTickLabelFont(current, bigFont);
                }
            }


        }

        // Bar colour depends on both the row index and the series label, matching the keys getData
        // registered.
        for (int i = 0; i < data.getRowCount(); i++) {
            renderer.setSeriesPaint(i, colourScheme.getBarColour(i, (String) data.getRowKey(i)));
        }
        renderer.setBaseToolTipGenerator(new StandardCategoryToolTipGenerator("{2} commits in {0}", NumberFormat.getInstance()));
        plot.setRenderer(renderer);
    }


    /**
     * Strategy called by getChartData once per narrowed parameter set. Implementations keep their
     * results in fields that the caller reads once all calls are done.
     */
    private interface ChartCreator {
        void getData(final ActivityItemSearchParams p, final Principal user) throws DbException;
    }

    private static class SparklineChartCreator implements ChartCreator {
        /**
         * Maps a series label to week-keyed commit counts. A later call producing the same label
         * replaces the earlier entry instead of adding to it.
         */
        Map<String, Object2IntMap<String>> result = new TreeMap<String, Object2IntMap<String>>();
        private boolean splitByDir;

        public SparklineChartCreator(boolean splitByDir) {
            this.splitByDir = splitByDir;
        }

        public void getData(final ActivityItemSearchParams p, final Principal user) throws DbException {
            final SumMap<String> map;
            // Each call starts from a fresh map, so a series is still recorded, with whatever that
            // map holds, when the repository is missing, stopped or not accessible to the user.
            map = ChangesetIndexer.getEmptyWeekMapForLastYear();
            if (p != null) {
                final ChangesetStatsCalculator calculator = new ChangesetStatsCalculator(p);
                RepositoryManager rm = AppConfig.getsConfig().getRepositoryManager();
                // The handle comes from the filter set by getChartData. A null filter or unknown
                // name yields no handle, so no counts are added.
                RepositoryHandle handle = rm.getRepository(p.getRepFilter());
                if (handle != null && handle.isRunning() && userHasPermission(handle, user)) {
                    calculator.getCommitVolumeForPastYearByWeek(FisheyeChartFactory.getConnection(), map);

                }
                // Uses the same labelling rule as addData: repository name, plus " root" or the
                // first path when splitting.
                String seriesLabel = p.getRepFilter();
                if (splitByDir) {
                    if (p.getPaths().size() == 0) {
                        seriesLabel = p.getRepFilter() + " root";
                    } else {
                        seriesLabel = p.getRepFilter() + " " + p.getPaths().get(0);
                    }
                }
                result.put(seriesLabel, map.getMap());
            } else {
                // Without parameters there is a single series with an empty label.
                result.put("", map.getMap());
            }
        }
    }


    private static class ActivityCalendarCreator implements ChartCreator {
        /**
         * A single calendar is passed to every activityCalendar call, so all constrained
         * repositories feed one set of year and month counts.
         */
        ActivityCalendar calendar = new ActivityCalendar();

        public void getData(final ActivityItemSearchParams p, final Principal user) throws DbException {
            if (p != null) {
                final ChangesetStatsCalculator calculator = new ChangesetStatsCalculator(p);
                RepositoryManager rm = AppConfig.getsConfig().getRepositoryManager();
                RepositoryHandle handle = rm.getRepository(p.getRepFilter());
                if (handle != null && handle.isRunning() && userHasPermission(handle, user)) {
                    calculator.activityCalendar(FisheyeChartFactory.getConnection(), calendar);

                }
            }
        }
    }

    /**
     * Both creators read through this application-wide cross-repository index connection, while
     * getData reads through each engine's own connection.
     */
    private static LuceneConnection<CrossRepLuceneIndexes> getConnection() {
        CrossRepLuceneIndex crossRepLuceneIndex = AppConfig.getsConfig().getCrossRepLuceneIndex();
        return crossRepLuceneIndex.getConnection();
    }


}
