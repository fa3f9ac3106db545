/*
 * Builds the data for the sidebar charts for a user, or for one committer in one repository. Both
 * public entry points describe each wanted series as a SeriesDetails: its labels, commit search
 * parameters, line-count query and repository handle. getData walks that list in order. For each
 * repository's engine it adds a weekly sparkline for the past year, commits by day and by hour,
 * calendar activity and one line-count series to a single SidebarChartData. All the line-count
 * series are then combined into one CalculatedBucketGraphXY, sized to the requested chart width.
 */
package com.evbevex.fisheye.vis;

import com.atlassian.fisheye.activity.ActivityItemSearchParams;
import com.atlassian.fisheye.bucket.BreakdownOption;
import com.atlassian.fisheye.bucket.BucketData;
import com.atlassian.fisheye.bucket.BucketDataCollectionTotalled;
import com.atlassian.fisheye.bucket.BucketDataTotalled;
import com.atlassian.fisheye.bucket.BucketGraph;
import com.atlassian.fisheye.bucket.CalculatedBucketGraphXY;
import com.atlassian.fisheye.bucket.ParameterSetQuery;
import com.atlassian.fisheye.bucket.PeriodUnit;
import com.evbevex.crucible.model.Principal;
import com.evbevex.fisheye.AppConfig;
import com.evbevex.fisheye.config.RepositoryManager;
import com.evbevex.fisheye.config.SpringContext;
import com.evbevex.fisheye.csindex.ChangesetIndexer;
import com.evbevex.fisheye.csindex.ChangesetStatsCalculator;
import com.evbevex.fisheye.logging.Logs;
import com.evbevex.fisheye.lucene.CrossRepLuceneIndexes;
import com.evbevex.fisheye.lucene.LuceneConnection;
import com.evbevex.fisheye.model.manager.CommitterUserMappingManager;
import com.evbevex.fisheye.rep.DbException;
import com.evbevex.fisheye.rep.RepositoryEngine;
import com.evbevex.fisheye.rep.RepositoryHandle;
import com.evbevex.fisheye.user.UserManager;
import com.evbevex.fisheye.util.DateHelper;
import com.evbevex.fisheye.util.StringUtil;
import com.evbevex.fisheye.util.SumMap;
import com.google.common.collect.Multimap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;

import javax.servlet.http.HttpServletRequest;

public class SidebarChartDataCalculator {
    public SidebarChartData getUserData(HttpServletRequest request, Principal currentUser, int locChartWidth, String username) throws DbException {
        TimeZone tz = AppConfig.getUserTimeZone(request);
        UserManager userManager = AppConfig.getsConfig().getUserManager();
        RepositoryManager rm = AppConfig.getsConfig().getRepositoryManager();
        CommitterUserMappingManager committerMappingManager = (CommitterUserMappingManager) SpringContext.getComponent("committerUserMappingManager");

        // The multimap is keyed by repository name, and each remaining key later becomes one
        // series.
        Multimap<String, String> committers = committerMappingManager.getAllCommittersForUser(username);

        for (RepositoryHandle rep : rm.getHandles()) {
            // Stopped repositories, and ones the current user may not access, are removed from the
            // multimap returned above, so no series is built for them. A null handle is skipped.
            if (rep != null && (!rep.isRunning() || !userManager.hasPermissionToAccess(currentUser, rep))) {
                committers.removeAll(rep.getName());
            }
        }

        List<SeriesDetails> series = new ArrayList<SeriesDetails>();

        for (String rep : committers.keySet()) {
            SeriesDetails s = new SeriesDetails();
            s.setLabelShort(rep);
            // The multimap's values are copied into a list so that the label can be built from the
            // committer names.
            s.setLabelLong(formatUserLabel(rep, new ArrayList<String>(committers.get(rep))));

            ActivityItemSearchParams.Builder builder = new ActivityItemSearchParams.Builder();

            builder.maxItems(1).timeZone(tz).includeCrucible();
            for (String committer : committers.get(rep)) {
                // Every committer name mapped for this repository goes on the same builder, so one
                // series covers all of them.
                builder.anyCommitter(rep, committer);
            }

            // getData later reads these parameters' time zone to work out the hour offset.
            s.setCommitParams(builder.build());

            ParameterSetQuery queryParams = new ParameterSetQuery();
            // The line-count query is limited to the same committer names as the commit search.
            queryParams.setAuthors(committers.get(rep));

            s.setLocParams(queryParams);
            s.setRepHandle(rm.getRepository(rep));

            series.add(s);
        }
        return getData(series, locChartWidth);
    }

    private SidebarChartData getData(List<SeriesDetails> seriesList, int locChartWidth) throws DbException {
        SidebarChartData data = new SidebarChartData();
        // Collects one line-count series per repository, in the order of seriesList.
        final BucketDataCollectionTotalled locData = new BucketDataCollectionTotalled(PeriodUnit.DAY, TimeZone.getDefault());

        for (SeriesDetails series : seriesList) {
            try {
                // If acquireEngine throws StateException, the labels below are never added and the
                // whole series is skipped, with only a debug log.
                RepositoryEngine engine = series.repHandle.acquireEngine();
                data.addSeriesLabelShort(series.labelShort);
                data.addSeriesLabelLong(series.labelLong);

                ChangesetStatsCalculator calculator = engine.makeChangesetHistoryCalculator(series.commitParams);

                LuceneConnection<CrossRepLuceneIndexes> luceneConnection = engine.getCrossRepLuceneConnection();

                SumMap<String> map = ChangesetIndexer.getEmptyWeekMapForLastYear();
                data.addSparkline(calculator.getCommitVolumeForPastYearByWeek(luceneConnection, map));
                data.addCommitsByDay(calculator.activityByDay(luceneConnection));


                TimeZone repTimeZone = DateHelper.GMT;
                // Gives the offset in hours from the repository zone, fixed to GMT here, to the
                // requested zone. For example, a user at UTC+10 gives -(0 - 36,000,000) /
                // 3,600,000 = +10.0. Raw offsets are used, so daylight saving is not counted.
                double offset = -(repTimeZone.getRawOffset() - series.commitParams.getTz().getRawOffset()) / (1000.0 * 60 * 60);
                data.addCommitsByHour(calculator.activityByHour(luceneConnection, offset));
                // Unlike the other results, the calendar is filled in place, so every series adds
                // to the one shared calendar.
                calculator.activityCalendar(luceneConnection, data.getCalendar());

                BucketGraph bucketGraph = engine.getBucketGraph();
                BucketDataCollectionTotalled repData = bucketGraph.getBuckets(series.locParams);
                BucketData first = repData.getFirst();
                if (first != null) {
                    // author line counts are not available for this repository
                    if (!engine.getCfg().isAuthorLocEnabled() && !series.locParams.isAllAuthors()) {
                        // Only a query limited to certain authors is zeroed. An all-authors query
                        // keeps its counts even when per-author counts are disabled for the
                        // repository.
                        first.zeroLinecount();
                    }
                    // A series with data is labelled with the long committer text. The empty
                    // placeholder below uses the short repository label instead.
                    first.setLabel(series.labelLong);
                    locData.add(repData.getFirst());
                } else {
                    locData.add(new BucketDataTotalled(series.labelShort)); // empty series for this repository
                }
            } catch (RepositoryHandle.StateException e) {
                Logs.APP_LOG.debug("Bad repository state", e);
            }
        }
        LocChartParams locParams = ChartLocation.SIDEBAR.getParams();
        // Only the width comes from the caller; the height is passed as null.
        locParams.setDimension(locChartWidth, null);
        // All of the repositories' series go in together, so the sidebar shows them as one
        // line-count chart.
        CalculatedBucketGraphXY graphs = new CalculatedBucketGraphXY(locData,
                false, null, null, "", locParams, 20, false, null, BreakdownOption.NONE,
                true, false);

        data.addLocData(graphs);

        return data;
    }

    /**
     * Gives "Committer" or "Committers" followed by the listed names and " in " plus the
     * repository. The plural s is added only when there is more than one committer.
     */
    private String formatUserLabel(String rep, List<String> committers) {
        final StringBuilder sb = new StringBuilder("Committer");
        if (committers.size() > 1) {
            sb.append("s");
        }
        sb.append(" ").append(StringUtil.formatList(committers));

        return sb.append(" in ").append(rep).toString();
    }

    /**
     * The single-committer form always reads "Committer <name> in <rep>".
     */
    private String formatUserLabel(String rep, String committer) {
        final StringBuilder sb = new StringBuilder("Committer ").append(committer);

        return sb.append(" in ").append(rep).toString();
    }

    public SidebarChartData getCommitterData(HttpServletRequest request, Principal currentUser, int locChartWidth, String rep, String committer) throws DbException {
        TimeZone tz = AppConfig.getUserTimeZone(request);
        RepositoryManager rm = AppConfig.getsConfig().getRepositoryManager();
        UserManager userManager = AppConfig.getsConfig().getUserManager();


        RepositoryHandle repHandle = rm.getRepository(rep);
        // Without access, an empty SidebarChartData is returned instead of an error or an
        // exception.
        if (userManager.hasPermissionToAccess(currentUser, repHandle)) {
            SeriesDetails s = new SeriesDetails();
            s.setLabelShort(rep);
            s.setLabelLong(formatUserLabel(rep, committer));

            ActivityItemSearchParams.Builder builder = new ActivityItemSearchParams.Builder();
            builder.maxItems(1).timeZone(tz).includeCrucible();

            builder.anyCommitter(rep, committer);
            s.setCommitParams(builder.build());

            ParameterSetQuery queryParams = new ParameterSetQuery();
            // Limits the line-count query to this one committer, matching the single anyCommitter
            // call above.
            queryParams.setAuthor(committer);

            s.setLocParams(queryParams);
            s.setRepHandle(repHandle);
            // Goes through the same getData path as getUserData, with a one-element series list.
            return getData(Arrays.asList(s), locChartWidth);
        }

        return new SidebarChartData();
    }

    /**
     * A mutable holder filled through its setters by the entry points. getData reads its private
     * fields directly, which the outer class is allowed to do.
     */
    private static class SeriesDetails {
        private String labelShort;
        private String labelLong;
        private ActivityItemSearchParams commitParams;
        private ParameterSetQuery locParams;
        private RepositoryHandle repHandle;

        public void setLabelShort(String labelShort) {
            this.labelShort = labelShort;
        }

        public void setLabelLong(String labelLong) {
            this.labelLong = labelLong;
        }

        public void setCommitParams(ActivityItemSearchParams commitParams) {
            this.commitParams = commitParams;
        }

        public void setLocParams(ParameterSetQuery locParams) {
            this.locParams = locParams;
        }

        public void setRepHandle(RepositoryHandle repHandle) {
            this.repHandle = repHandle;
        }
    }
}
