package com.atlassian.fisheye.bucket;

import com.evbevex.fisheye.Path;
import com.evbevex.fisheye.cache.BaseRevisionCache;
import com.evbevex.fisheye.rep.RepositoryEngine;
import com.evbevex.fisheye.testutil.ScannedRepositoryInstance;
import com.evbevex.fisheye.util.Disposer;
import com.evbevex.fisheye.vis.ChartLocation;
import com.evbevex.fisheye.vis.DefaultColourScheme;
import com.evbevex.fisheye.vis.LineCountChartArea;
import com.evbevex.fisheye.vis.LocChartParams;

import java.awt.image.BufferedImage;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.jfree.data.xy.XYSeries;
import org.junit.After;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;

import static org.junit.Assert.assertEquals;

/**
 * Line-count bucket graphs in a repository's database, written revision by revision
 * as the scan's line-count calculator writes them and read back as the line-of-code chart's
 * series. (The Git repository's own graph stays empty: the configuration turns line counts off
 * for Git and Mercurial, so this graph is read without the repository's revision cache.)
 */
public class BucketGraphTest {

    @ClassRule
    public static ScannedRepositoryInstance fe = new ScannedRepositoryInstance();

    private static final TimeZone UTC = TimeZone.getTimeZone("UTC");

    private BucketGraph graph;

    @Before
    public void setUp() throws Exception {
        Disposer.pushThreadInstance();
        RepositoryEngine engine = fe.getHandle().acquireEngine();
        BaseRevisionCache<?, ?, ?> cache = (BaseRevisionCache<?, ?, ?>) engine.getInternalRevisionCache();
        graph = new BucketGraph(cache.getInfDb(), "testrep", true, cache.getStringTables(), null);
    }

    @After
    public void tearDown() {
        Disposer.popThreadInstance();
    }

    private static Date day(int dayOfMonth) {
        Calendar c = Calendar.getInstance(UTC);
        c.clear();
        c.set(2026, Calendar.MARCH, dayOfMonth, 12, 0);
        return c.getTime();
    }

    private static int linesAtEndOf(XYSeries series, int dayOfMarch) throws Exception {
        long end = new Period(day(dayOfMarch), UTC).getEndTime();
        for (int i = 0; i < series.getItemCount(); i++) {
            if (series.getX(i).longValue() == end) {
                return series.getY(i).intValue();
            }
        }
        throw new AssertionError("no point for March " + dayOfMarch);
    }

    @Test
    public void revisionsAreTotalledByDayDirectoryAndAuthor() throws Exception {
        graph.addRevision(new Path("src/A.java"), "master", day(2), 10, "alice", true, 0L);
        graph.addRevision(new Path("src/B.java"), "master", day(4), 5, "bob", true, 0L);
        graph.addRevision(new Path("src/A.java"), "master", day(4), -3, "alice", true, 0L);
        graph.addRevision(new Path("doc/C.txt"), "topic", day(5), 7, "bob", false, 0L);

        // the trunk, day by day: none before the 2nd, 10 lines from the 2nd, 12 from the 4th
        CalculatedBucketGraphXY trunk = graph.getXYSeries(new ParameterSetQuery(), PeriodUnit.DAY);
        XYSeries series = trunk.getLinecountCollection().getSeries(0);
        assertEquals(0, linesAtEndOf(series, 1));
        assertEquals(10, linesAtEndOf(series, 3));
        assertEquals(12, linesAtEndOf(series, 4));
        BucketDataTotalled total = graph.getBuckets(new ParameterSetQuery()).getFirst();
        assertEquals(12, total.getTotalLoc());
        assertEquals(3, total.getCumulativeRevsAtBucket(0L, new Period(day(5), UTC).getBucket()));

        // a branch, a directory, one author
        assertEquals(7, graph.getBuckets(new ParameterSetQuery(Path.ROOT, "topic", null, null, null)).getFirst().getTotalLoc());
        assertEquals(12, graph.getBuckets(new ParameterSetQuery(new Path("src"), null, null, null, null)).getFirst().getTotalLoc());
        assertEquals(7, graph.getBuckets(new ParameterSetQuery(Path.ROOT, null, null, Arrays.asList("alice"), null)).getFirst().getTotalLoc());
        assertEquals(Arrays.asList(".java"), graph.getAvailableExtensions(new Path("src")));

        // a file broken down by subdirectory: its own lines, as this dir
        BucketDataCollectionTotalled file = graph.getBuckets(new ParameterSetQuery(new Path("src/A.java"), null, null, null, BreakdownOption.SUBDIR));
        assertEquals(1, file.collectionCount());
        assertEquals(7, file.getFirst().getTotalLoc());

        // drawn as the sidebar's line-of-code chart
        LocChartParams params = ChartLocation.SIDEBAR.getParams();
        params.setTimezone(UTC);
        BufferedImage image = new LineCountChartArea().renderPathHistoryImage(trunk, params, new DefaultColourScheme((java.awt.Color) null));
        assertEquals(220, image.getWidth());
    }
}
