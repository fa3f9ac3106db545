/*
 * Renders line-count charts for one repository, for a user's committers across repositories, or
 * for a project's repositories and paths, and writes them to the HTTP response as a PNG, an HTML
 * image map or raw JSON data, or fills legend lists for a view. Request parameters reach the
 * action through the setters before execute runs, either into plain fields or into the
 * WaybackSpecChart held in wb. execute maps the context string to a ChartLocation, copies size,
 * background, axis type and time zone into that location's LocChartParams, and then hands off to
 * the chart page, sidebar, user or project flow. Each flow gathers BucketData from each
 * repository's BucketGraph, skipping repositories that are missing, stopped or not accessible. It
 * then picks a colour scheme, renders, and writes the result through sendOutput. The two legend
 * outputs return a result name so a view can read userLegend or projectLegend through the getters;
 * every other path writes to the response itself and returns "none".
 */
package com.evbevex.fisheye.web;

import com.atlassian.fisheye.activity.RepositoryConstraints;
import com.atlassian.fisheye.bucket.BreakdownOption;
import com.atlassian.fisheye.bucket.BucketData;
import com.atlassian.fisheye.bucket.BucketDataCollectionTotalled;
import com.atlassian.fisheye.bucket.BucketDataExporter;
import com.atlassian.fisheye.bucket.BucketGraph;
import com.atlassian.fisheye.bucket.CalculatedBucketGraph;
import com.atlassian.fisheye.bucket.CalculatedBucketGraphPie;
import com.atlassian.fisheye.bucket.CalculatedBucketGraphXY;
import com.atlassian.fisheye.bucket.ParameterSetQuery;
import com.atlassian.fisheye.bucket.PeriodUnit;
import com.atlassian.fisheye.spi.TxTemplate;
import com.evbevex.crucible.model.Project;
import com.evbevex.crucible.model.managers.GroupManager;
import com.evbevex.crucible.model.managers.PermissionManager;
import com.evbevex.crucible.model.managers.ProjectManager;
import com.evbevex.crucible.model.managers.UserActionManager;
import com.evbevex.crucible.tags.ProjectUtil;
import com.evbevex.fisheye.AppConfig;
import com.evbevex.fisheye.Path;
import com.evbevex.fisheye.RepositoryConfig;
import com.evbevex.fisheye.ScmType;
import com.evbevex.fisheye.config.RepositoryManager;
import com.evbevex.fisheye.csindex.Util;
import com.evbevex.fisheye.logging.Logs;
import com.evbevex.fisheye.model.manager.CommitterUserMappingManager;
import com.evbevex.fisheye.rep.DbException;
import com.evbevex.fisheye.rep.RepositoryEngine;
import com.evbevex.fisheye.rep.RepositoryHandle;
import com.evbevex.fisheye.user.UserLogin;
import com.evbevex.fisheye.user.UserManager;
import com.evbevex.fisheye.util.ISO8601DateHelper;
import com.evbevex.fisheye.util.MultiMap;
import com.evbevex.fisheye.util.SortedMultiMap;
import com.evbevex.fisheye.vis.ChartLocation;
import com.evbevex.fisheye.vis.ColourScheme;
import com.evbevex.fisheye.vis.DefaultColourScheme;
import com.evbevex.fisheye.vis.KeyLockedColourScheme;
import com.evbevex.fisheye.vis.LineCountChart;
import com.evbevex.fisheye.vis.LineCountChartArea;
import com.evbevex.fisheye.vis.LineCountChartLine;
import com.evbevex.fisheye.vis.LineCountChartPie;
import com.evbevex.fisheye.vis.LineCountChartUtils;
import com.evbevex.fisheye.vis.LocChartParams;
import com.evbevex.fisheye.web.tags.ExpressionUtil;
import com.opensymphony.webwork.interceptor.ServletRequestAware;
import com.opensymphony.webwork.interceptor.ServletResponseAware;
import com.opensymphony.xwork.ActionSupport;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import javax.annotation.Resource;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.jfree.chart.ChartUtilities;
import org.jfree.chart.imagemap.ImageMapUtilities;
import org.jfree.chart.urls.XYURLGenerator;
import org.jfree.data.xy.XYDataset;

public class LocChartAction extends ActionSupport implements ServletResponseAware, ServletRequestAware {
    /**
     * One row of the user legend: a repository name, the committer names mapped to the user there,
     * the series colour already turned into a hex string for the page, and whether that
     * repository's config has LOC and author LOC enabled.
     */
    public static class UserLegendEntry {
        private final String rep;
        private final List<String> committers;
        private final String colour;
        private final boolean locEnabled;
        private final boolean authorLocEnabled;

        public UserLegendEntry(String rep, List<String> committers, Color colour, boolean locEnabled, boolean authorLocEnabled) {
            this.rep = rep;
            this.committers = committers;
            this.colour = Util.toHexString(colour);
            this.locEnabled = locEnabled;
            this.authorLocEnabled = authorLocEnabled;
        }

        public String getRep() {
            return rep;
        }

        public List<String> getCommitters() {
            return committers;
        }

        public String getColour() {
            return colour;
        }

        /**
         * Needs a non-null committers list; getLegendForUser passes the value list of each map
         * entry.
         */
        public int getCommitterCount() {
            return committers.size();
        }

        public String toString() {
            return rep + ": " + committers + " " + colour;
        }

        public boolean isLocEnabled() {
            return locEnabled;
        }

        public boolean isAuthorLocEnabled() {
            return authorLocEnabled;
        }
    }

    /**
     * One row of the project legend, either for a whole repository (the path is then an empty
     * Path) or for one constrained path inside it; colour is stored as a hex string.
     */
    public static class ProjectLegendEntry {
        private final String rep;
        private final Path path;
        private final String colour;
        private boolean locEnabled;

        public ProjectLegendEntry(String rep, Path path, Color colour, boolean locEnabled) {
            this.rep = rep;
            this.path = path;
            this.colour = Util.toHexString(colour);
            this.locEnabled = locEnabled;
        }


        public String getRep() {
            return rep;
        }

        public Path getPath() {
            return path;
        }

        public String getColour() {
            return colour;
        }

        public boolean isLocEnabled() {
            return locEnabled;
        }
    }

    private HttpServletResponse response;
    /**
     * Collects chart settings from the request setters (axis type, dates, chart and stack type,
     * extensions, authors, branch, max items); constructParams may later overwrite its authors and
     * branch.
     */
    private WaybackSpecChart wb = new WaybackSpecChart();
    /**
     * Passed unchanged to locParams.setDimension, so they stay null when the request gives no
     * size.
     */
    private Integer w, h;
    /**
     * Key into commandMap; a value with no entry makes execute log it at debug level and return
     * "none" without writing anything.
     */
    private String context;
    /**
     * Values the code acts on are "image" (the default), "imagemap", "json" and "htmlLegend"; any
     * other value in an image flow still renders the chart, but sendOutput writes nothing.
     */
    private String outputtype = "image";
    private String mapName;
    private String repname;
    private String username;
    private Path path = new Path();
    /**
     * Both must be set for the sidebar date-range marker to be drawn; markStart may be raised to
     * the first data point before use.
     */
    private Long markStart, markEnd;
    private String projectkey;
    private Color imageBackgroundColour;
    private HttpServletRequest request;
    @Resource private CommitterUserMappingManager committerUserMappingManager;
    @Resource protected TxTemplate txTemplate;
    @Resource private ProjectManager projectManager;
    @Resource private GroupManager groupManager;
    @Resource private UserManager userManager;
    @Resource private RepositoryManager repositoryManager;
    /**
     * Stays null until getLegendForUser fills it on the user "htmlLegend" path.
     */
    private List<UserLegendEntry> userLegend;

    /**
     * Filled once by the static block and only read afterwards; several context keys share one
     * location, e.g. "viewfile" and "changelog" both give SIDEBAR.
     */
    private static Map<String, ChartLocation> commandMap = new HashMap<String, ChartLocation>();

    /**
     * Green with alpha 96 out of 255, so the marked date range tints the chart without hiding the
     * plotted area beneath it.
     */
    private final static Color MARK_COLOUR = new Color(4, 255, 4, 96);
    private LocChartParams locParams;
    private ArrayList<ProjectLegendEntry> projectLegend;

    /**
     * False by default and only ever set to true, by the project data flow or the user legend
     * flow, when an accessible repository has LOC enabled.
     */
    private boolean locEnabled = false;

    static {
        commandMap.put("main", ChartLocation.MAIN);
        commandMap.put("preview", ChartLocation.PREVIEW);
        commandMap.put("dropdown-sparkline", ChartLocation.SPARKLINE);

        commandMap.put("committerPage", ChartLocation.SIDEBAR);
        commandMap.put("viewfile", ChartLocation.SIDEBAR);
        commandMap.put("changelog", ChartLocation.SIDEBAR);

        commandMap.put("main-sparkline", ChartLocation.SPARKLINE);
        commandMap.put("committerPage-sparkline", ChartLocation.SPARKLINE);
        commandMap.put("viewfile-sparkline", ChartLocation.SPARKLINE);
        commandMap.put("changelog-sparkline", ChartLocation.SPARKLINE);

        commandMap.put("user", ChartLocation.USER);
        commandMap.put("user-sparkline", ChartLocation.SPARKLINE_USER);

        commandMap.put("project", ChartLocation.PROJECT);
        commandMap.put("project-sparkline", ChartLocation.SPARKLINE_PROJECT);
    }

    /**
     * Returns a result name; "none" means the response has already been written or nothing is to
     * be shown.
     */
    public String execute() throws Exception {
        ChartLocation chartLocation = commandMap.get(context);
        if (chartLocation == null) {
            Logs.APP_LOG.debug("Unknown context: " + context + ".  Known contexts: " + commandMap.keySet());
            return "none";
        }

        // The location supplies its own defaults, which are then overridden by the request's size,
        // background colour, axis type and the user's time zone.
        locParams = chartLocation.getParams();
        locParams.setDimension(w, h);
        locParams.setBackgroundColor(imageBackgroundColour);
        locParams.setYAxisType(wb.getAxisType());
        locParams.setTimezone(AppConfig.getUserTimeZone(request));
        // Sparklines share the code of their full-size chart: SPARKLINE goes with SIDEBAR,
        // SPARKLINE_USER with USER and SPARKLINE_PROJECT with PROJECT.
        switch (chartLocation) {
            case MAIN:
            case PREVIEW:
                return doChartPageCharts();
            case SIDEBAR:
            case SPARKLINE:
                return doSidebarChart();
            case USER:
            case SPARKLINE_USER:
                return doUserChart();
            case PROJECT:
            case SPARKLINE_PROJECT:
                return doProjectChart();
            default:
                return "none";
        }
    }

    /**
     * Checks view permission on the project's permission scheme for the current user first; on
     * refusal it sends a 403 and writes no chart.
     */
    private String doProjectChart() throws IOException, DbException {
        Project project = projectManager.getProjectByKey(projectkey);
        boolean canViewProject = PermissionManager.canPrincipalDoAction(project.getPermissionScheme(), userManager.getCurrentUser(request), null, UserActionManager.ACTION_VIEW, groupManager, null);
        if (!canViewProject) {
            ServletUtils.send403(request, response, "You are not allowed to access the repository " + repname);
            return "none";
        }

        if ("htmlLegend".equals(outputtype)) {
            getLegendForProject(project);
            return "PROJECTLEGEND";
        } else {
            BucketDataCollectionTotalled data = getBucketDataForProject(project);
            // With one series a plain DefaultColourScheme is enough; with two or more, colours are
            // locked to the series keys so each repository or path keeps the same colour on every
            // render.
            ColourScheme colourScheme = new DefaultColourScheme(data.collectionCount(), imageBackgroundColour);
            if (data.collectionCount() > 1) {
                colourScheme = new KeyLockedColourScheme(new ArrayList<String>(data.getKeySet()), imageBackgroundColour);
            }
            CalculatedBucketGraphXY graphs = new CalculatedBucketGraphXY(data, false,null,null,"", locParams, 20, false, null, BreakdownOption.NONE, true, true);
            locParams.setTimezone(AppConfig.getUserTimeZone(request));
            BufferedImage image = new LineCountChartLine().renderPathHistoryImage(graphs, locParams, colourScheme);
            sendOutput(graphs, image);
        }
        return "none";
    }

    /**
     * Builds one legend row per whole repository or per sorted constrained path, using the same
     * iteration, filtering and sorting as getBucketDataForProject. The colour index i only
     * advances for rows that are added. Example: whole repository A, then repository B with paths
     * /y and /x gives A(0), B /x(1), B /y(2).
     */
    private void getLegendForProject(Project project) throws DbException {
        RepositoryConstraints repositoryConstraints = ProjectUtil.generateRepositoryConstraint(project);
        projectLegend = new ArrayList<ProjectLegendEntry>();
        UserLogin user = txTemplate.getEffectiveUserLogin();
        int i = 0;
        for (String rep : repositoryConstraints.getReps()) {
            RepositoryHandle repHandle = repositoryManager.getRepository(rep);
            if (repHandle != null && repHandle.isRunning() && userManager.hasPermissionToAccess(user, repHandle)) {
                if (repositoryConstraints.isIncludeWholeRepository(rep)) {
                    projectLegend.add(new ProjectLegendEntry(repHandle.getName(), new Path(), LineCountChartUtils.getXYColour(i), repHandle.getCfg().isLocEnabled()));
                    i++;
                } else {
                    // Sorting a copy leaves the constraint's own path collection untouched.
                    List<Path> paths = new ArrayList<Path>(repositoryConstraints.getConstraintsForRep(rep).getPaths());
                    Collections.sort(paths);
                    for (Path path : paths) {
                        projectLegend.add(new ProjectLegendEntry(repHandle.getName(), path, LineCountChartUtils.getXYColour(i), repHandle.getCfg().isLocEnabled()));
                        i++;
                    }
                }
            }
        }
    }

    /**
     * Buckets are by day in the server's default time zone, not the user's. As a side effect it
     * sets locEnabled when any accessible repository has LOC enabled.
     */
    private BucketDataCollectionTotalled getBucketDataForProject(Project project) throws DbException {
        BucketDataCollectionTotalled data = new BucketDataCollectionTotalled(PeriodUnit.DAY, TimeZone.getDefault());
        RepositoryConstraints repositoryConstraints = ProjectUtil.generateRepositoryConstraint(project);
        UserLogin user = txTemplate.getEffectiveUserLogin();
        for (String rep : repositoryConstraints.getReps()) {
            RepositoryHandle repHandle = repositoryManager.getRepository(rep);
            if (repHandle != null && repHandle.isRunning() && userManager.hasPermissionToAccess(user, repHandle)) {
                if (repHandle.getCfg().isLocEnabled()) {
                    locEnabled = true;
                }
                if (repositoryConstraints.isIncludeWholeRepository(rep)) {
                    addData(new Path(), repHandle, data);
                } else {
                    List<Path> paths = new ArrayList<Path>(repositoryConstraints.getConstraintsForRep(rep).getPaths());
                    Collections.sort(paths);
                    for (Path path : paths) {
                        addData(path, repHandle, data);
                    }
                }
            }
        }
        return data;
    }

    /**
     * Queries the repository's bucket graph for one path and keeps only the first BucketData of
     * the result, relabelled as "Path <path> in <repository>". A StateException when acquiring the
     * engine is logged and the path is left out, so one stopped repository does not fail the whole
     * chart; a DbException still propagates.
     */
    private void addData(Path path, RepositoryHandle repHandle, BucketDataCollectionTotalled data) throws DbException {
        try {
            BucketGraph bucketGraph = repHandle.acquireEngine().getBucketGraph();
            ParameterSetQuery queryParams = new ParameterSetQuery();
            queryParams.setPath(path);
            BucketDataCollectionTotalled repData = bucketGraph.getBuckets(queryParams);
            // An empty result adds no series at all, so that path gets no line.
            if (repData.getFirst() != null) {
                repData.getFirst().setLabel("Path " + path.getPath() + " in " + repHandle.getName());
                data.add(repData.getFirst());
            }
        } catch (RepositoryHandle.StateException e) {
            Logs.APP_LOG.warn("Problem getting bucket data", e);
        }
    }

    /**
     * Looks up every committer name mapped to the user, grouped by repository, and then either
     * fills the legend, streams the raw data as JSON, or renders a line chart.
     */
    private String doUserChart() throws DbException, IOException {
        SortedMultiMap<String, String> mappedCommitters = new SortedMultiMap<String, String>();
        mappedCommitters.addAll(committerUserMappingManager.getAllCommittersForUser(username));

        if ("htmlLegend".equals(outputtype)) {
            getLegendForUser(mappedCommitters);
            return "USERLEGEND";
        } else {
            BucketDataCollectionTotalled data = getBucketDataForUser(mappedCommitters);

            CalculatedBucketGraphXY graphs = new CalculatedBucketGraphXY(data, false, null, null, "", locParams, 20, false, null, BreakdownOption.NONE, true, true);
            if ("json".equals(outputtype)) {
                try {
                    response.setContentType("application/json");
                    // If writing fails, the error is logged at debug level and a 500 is sent in
                    // place of the data.
                    BucketDataExporter.writeRawDataJson(new OutputStreamWriter(response.getOutputStream()), graphs);
                }
                catch (Exception e) {
                    Logs.APP_LOG.debug("Error sending raw data as JSON", e);
                    response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
                }
            } else {
                // These keys are built exactly as getBucketDataForUser labels its series, e.g.
                // repository "core" with committers [x, y] gives "Committers [x, y] in core", so
                // KeyLockedColourScheme ties each colour to its series. Repositories that were
                // skipped still take a key here.
                List<String> repsAndCommitters = new ArrayList<String>();
                for (Map.Entry<String, List<String>> e : mappedCommitters.entrySet()) {
                    repsAndCommitters.add("Committers " + e.getValue() + " in " + e.getKey());
                }
                ColourScheme colourSchemeChart = new KeyLockedColourScheme(repsAndCommitters, imageBackgroundColour);

                BufferedImage image = new LineCountChartLine().renderPathHistoryImage(graphs, locParams, colourSchemeChart);
                sendOutput(graphs, image);
            }
        }
        return "none";
    }

    /**
     * Locks colours to the repository names and picks each with getBarColour(i, rep), where i
     * counts only the repositories added to the legend. As a side effect it sets locEnabled when
     * an added repository has LOC enabled.
     */
    private void getLegendForUser(SortedMultiMap<String, String> mappedCommitters) throws DbException {
        UserLogin user = txTemplate.getEffectiveUserLogin();
        userLegend = new ArrayList<UserLegendEntry>();
        ColourScheme colourSchemeLegend = new KeyLockedColourScheme(new ArrayList<String>(mappedCommitters.keySet()), imageBackgroundColour);
        int i = 0;
        for (Map.Entry<String, List<String>> e : mappedCommitters.entrySet()) {
            String rep = e.getKey();
            List<String> committers = e.getValue();
            RepositoryHandle repHandle = repositoryManager.getRepository(rep);
            if (repHandle != null && repHandle.isRunning() && userManager.hasPermissionToAccess(user, repHandle)) {
                RepositoryConfig repConfig = repHandle.getCfg();
                if (repConfig.isLocEnabled()) {
                    locEnabled = true;
                }
                userLegend.add(new UserLegendEntry(rep, committers, colourSchemeLegend.getBarColour(i, rep), repConfig.isLocEnabled(), repConfig.isAuthorLocEnabled()));
                i++;
            }
        }
    }

    /**
     * For each accessible repository, queries buckets limited to that user's committer names and
     * keeps the first BucketData. It labels that series the same way doUserChart builds its colour
     * keys and tags it with the repository name. Results are day buckets in the server's default
     * time zone.
     */
    private BucketDataCollectionTotalled getBucketDataForUser(SortedMultiMap<String, String> mappedCommitters) throws DbException {
        UserLogin user = txTemplate.getEffectiveUserLogin();
        BucketDataCollectionTotalled data = new BucketDataCollectionTotalled(PeriodUnit.DAY, TimeZone.getDefault());
        for (Map.Entry<String, List<String>> e : mappedCommitters.entrySet()) {
            String rep = e.getKey();
            List<String> committers = e.getValue();
            RepositoryHandle repHandle = repositoryManager.getRepository(rep);
            if (repHandle != null && repHandle.isRunning() && userManager.hasPermissionToAccess(user, repHandle)) {
                try {
                    RepositoryEngine engine = repHandle.acquireEngine();
                    BucketGraph bucketGraph = engine.getBucketGraph();
                    ParameterSetQuery queryParams = new ParameterSetQuery();
                    queryParams.setAuthors(committers);
                    BucketDataCollectionTotalled repData = bucketGraph.getBuckets(queryParams);
                    BucketData first = repData.getFirst();
                    if (first != null) {
                        // When the repository does not have author LOC enabled, the series' line
                        // counts are zeroed, so that repository adds no per-author line counts to
                        // the chart.
                        if (!engine.getCfg().isAuthorLocEnabled()) {
                            first.zeroLinecount();
                        }
                        first.setLabel("Committers " + committers + " in " + rep);
                        first.setRepository(rep);
                        data.add(repData.getFirst());
                    } else {
                        // No data for these committers is logged at debug level and adds no
                        // series; a StateException below is handled the same way.
                        Logs.APP_LOG.debug("No BucketData found for committers " + committers);
                    }
                } catch (RepositoryHandle.StateException e1) {
                    Logs.APP_LOG.debug("Repository State Exception", e1);
                }
            }
        }
        return data;
    }

    /**
     * A null engine means aquireEngine has already sent an error response. HG repositories are
     * drawn as line charts; all other SCM types are drawn as area charts.
     */
    private String doSidebarChart() throws DbException, IOException, ServletException {

        RepositoryEngine engine = aquireEngine();
        if (engine == null) {
            return "none";
        }

        ParameterSetQuery params = constructParams(engine);
        BucketGraph bucketGraph = engine.getBucketGraph();
        CalculatedBucketGraphXY graphs = bucketGraph.getXYSeries(params);

        LineCountChart chart;
        if (engine.getCfg().getRepositoryType() == ScmType.HG) {
            chart = new LineCountChartLine();
        } else {
            chart = new LineCountChartArea();
        }

        XYURLGenerator urlGenerator = null;
        // markStart is raised to the lowest plotted x value so the marker never starts before the
        // data, e.g. markStart 100 with first point 500 gives 500. With no graph data it stays as
        // given.
        if (markStart != null && markEnd != null) {
            if (!graphs.noGraphData()) {
                long minX = graphs.getLowestXValue();
                markStart = Math.max(minX, markStart);
            }
            chart.addDateRangeMarker(markStart, markEnd, MARK_COLOUR);
            // Each point links to "?wbjump&endDate=" plus its ISO date, escaped; the last point of
            // a series links to plain "?".
            urlGenerator = new XYURLGenerator() {
                public String generateURL(XYDataset dataset, int series, int item) {
                    boolean islast = dataset.getItemCount(series) - 1 == item;
                    return islast ? "?" : "?wbjump&endDate=" + ExpressionUtil.escapeString(ISO8601DateHelper.toIsoDate(dataset.getX(series, item).longValue()));
                }
            };
        }

        // Always set, so with no marker the generator is null and no point links are made.
        locParams.setUrlGenerator(urlGenerator);

        ColourScheme colourScheme = new DefaultColourScheme(graphs.getSeriesCount(), imageBackgroundColour);

        BufferedImage image = chart.renderPathHistoryImage(graphs, locParams, colourScheme);
        sendOutput(graphs, image);

        return "none";
    }

    /**
     * The JSON branch writes the raw bucket data for the constructed query; any failure is logged
     * at debug level and answered with a 500.
     */
    private String doChartPageCharts() throws DbException, IOException, ServletException {
        RepositoryEngine engine = aquireEngine();
        if (engine == null) {
            return "none";
        }

        ParameterSetQuery dataParams = constructParams(engine);

        if (outputtype.equals("json")) {
            try {
                response.setContentType("application/json");
                BucketDataExporter.writeRawDataJson(new OutputStreamWriter(response.getOutputStream()), dataParams, engine.getBucketGraph());
            }
            catch (Exception e) {
                Logs.APP_LOG.debug("Error sending raw data as JSON", e);
                response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            }
        } else {
            renderChartPageCharts(dataParams, engine);
        }

        return "none";
    }

    /**
     * Checks run in order: unknown repository gives 404, stopped repository gives the not-running
     * page, no access gives 403. A StateException from acquireEngine also gives 404. Each failure
     * returns null after the response has been written.
     */
    private RepositoryEngine aquireEngine() throws IOException, ServletException {
        RepositoryHandle h = repositoryManager.getRepository(repname);

        if (h == null) {
            ServletUtils.send404(request, response, "Repository not found");
            return null;
        }
        if (!h.isRunning()) {
            ServletUtils.sendRepositoryNotRunning(request, response, h);
            return null;
        }
        UserLogin user = txTemplate.getEffectiveUserLogin();
        if (!userManager.hasPermissionToAccess(user, h)) {
            ServletUtils.send403(request, response, "You are not allowed to access the repository " + repname);
            return null;
        }
        try {
            return h.acquireEngine();
        } catch (RepositoryHandle.StateException e) {
            ServletUtils.send404(request, response, "Repository is not running");
            return null;
        }
    }

    /**
     * With a USER breakdown, a display-name-to-committer map for the repository is passed so
     * series can be renamed. The chart type from wb picks the data and renderer: area and line
     * draw XY series over date1..date2, pie uses only date2, and change draws XY data built with
     * the true flag as a line chart.
     */
    private void renderChartPageCharts(ParameterSetQuery params, RepositoryEngine engine) throws DbException, IOException {
        BucketGraph bucketGraph = engine.getBucketGraph();
        CalculatedBucketGraph graph = null;
        BufferedImage image = null;
        MultiMap<String, String> rename = null;
        if (params.getBreakdown() == BreakdownOption.USER) {
            rename = committerUserMappingManager.getDisplayNameToCommitterMap(repname);
        }

        if (wb.isArea()) {
            CalculatedBucketGraphXY graphsXY = bucketGraph.getXYSeries(params, wb.getDate1(), wb.getDate2(), locParams, wb.getMaxItems(), false, rename);
            ColourScheme colourScheme = new DefaultColourScheme(graphsXY.getSeriesCount(), imageBackgroundColour);
            image = new LineCountChartArea().renderPathHistoryImage(graphsXY, locParams, colourScheme);
            graph = graphsXY;
        } else if (wb.isLine()) {
            CalculatedBucketGraphXY graphsXY = bucketGraph.getXYSeries(params, wb.getDate1(), wb.getDate2(), locParams, wb.getMaxItems(), false, rename);
            ColourScheme colourScheme = new DefaultColourScheme(graphsXY.getSeriesCount(), imageBackgroundColour);
            image = new LineCountChartLine().renderPathHistoryImage(graphsXY, locParams, colourScheme);
            graph = graphsXY;
        } else if (wb.isPie()) {
            CalculatedBucketGraphPie graphsPie = bucketGraph.getPieData(params, wb.getDate2(), wb.getMaxItems(), rename);
            image = new LineCountChartPie().renderPathHistoryImage(graphsPie, locParams);
            graph = graphsPie;
        } else if (wb.isChange()) {
            CalculatedBucketGraphXY graphsXY = bucketGraph.getXYSeries(params, wb.getDate1(), wb.getDate2(), locParams, wb.getMaxItems(), true, rename);
            ColourScheme colourScheme = new DefaultColourScheme(graphsXY.getSeriesCount(), imageBackgroundColour);
            image = new LineCountChartLine().renderPathHistoryImage(graphsXY, locParams, colourScheme);
            graph = graphsXY;
        }

        sendOutput(graph, image);
    }

    /**
     * When the revision cache has author LOC disabled, any requested authors are replaced by the
     * single "__ALL_AUTHORS__" entry. When no branch was requested, it is implied from the path.
     * Both changes are written back into wb.
     */
    private ParameterSetQuery constructParams(RepositoryEngine engine) throws DbException {
        if (!engine.getRevisionCache().isAuthorLocEnabled()) {
            wb.setAuthors(Arrays.asList("__ALL_AUTHORS__"));
        }

        if (wb.getBranch() == null && path != null) {
            wb.setBranch(engine.getRevisionCache().getImpliedBranch(path));
        }
        return new ParameterSetQuery(path, wb.getBranch(), wb.getExtns(), wb.getAuthors(), wb.getBreakdownOption());
    }

    /**
     * Associates the http servlet response with this action
     *
     * @param response - the http servlet response
     */
    public void setServletResponse(HttpServletResponse response) {
        this.response = response;
    }

    public void setServletRequest(HttpServletRequest request) {
        this.request = request;
    }

    /**
     * "image" writes a PNG with the content type from LineCountChartUtils. "imagemap" writes the
     * HTML map named mapName, but only when the graph kept rendering info, and encodes it with the
     * platform default charset. Any other output type writes nothing here.
     */
    private void sendOutput(CalculatedBucketGraph graph, BufferedImage image) throws IOException {
        if (outputtype.equals("image")) {
            response.setContentType(LineCountChartUtils.getImageContentType());

            ChartUtilities.writeBufferedImageAsPNG(response.getOutputStream(), image);
        } else if (outputtype.equals("imagemap") && graph.getChartRenderingInfo() != null) {
            String imageMap = ImageMapUtilities.getImageMap(mapName, graph.getChartRenderingInfo());
            response.getOutputStream().write(imageMap.getBytes());
            response.getOutputStream().flush();
        }
    }

    public void setW(Integer w) {
        this.w = w;
    }

    public void setH(Integer h) {
        this.h = h;
    }

    /**
     * These setters pass request values straight into wb for constructParams and the chart flows
     * to read.
     */
    public void setYaxistype(String yaxistype) {
        wb.setAxisType(yaxistype);
    }

    public void setMaxitems(Integer maxitems) {
        wb.setMaxItems(maxitems);
    }

    public void setExtn(String[] extn) {
        wb.setExtns(extn);
    }

    public void setAuthor(String[] author) {
        wb.setAuthors(author);
    }

    /**
     * The end date is the upper bound of the XY date range and the only date a pie chart uses.
     */
    public void setEndDate(String endDate) {
        wb.setDate2(endDate);
    }

    public void setStartDate(String startDate) {
        wb.setDate1(startDate);
    }

    public void setCharttype(String charttype) {
        wb.setChartType(charttype);
    }

    public void setStacktype(String stacktype) {
        wb.setStackType(stacktype);
    }

    public void setBr(String br) {
        wb.setBranch(br);
    }


    public void setContext(String context) {
        this.context = context;
    }

    public void setMapName(String mapName) {
        this.mapName = mapName;
    }

    public void setOutputtype(String outputtype) {
        this.outputtype = outputtype;
    }

    public void setRepname(String repname) {
        this.repname = repname;
    }

    /**
     * Wraps the string in a Path; without this call path stays an empty Path.
     */
    public void setPath(String path) {
        this.path = new Path(path);
    }

    /**
     * Long.parseLong throws NumberFormatException for a null or non-numeric value; the same holds
     * for setMarkEnd.
     */
    public void setMarkStart(String sstart) {
        this.markStart = Long.parseLong(sstart);
    }

    public void setMarkEnd(String send) {
        this.markEnd = Long.parseLong(send);
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setProjectkey(String projectkey) {
        this.projectkey = projectkey;
    }

    /**
     * Filled only after the user "htmlLegend" flow; the view reads it after execute returns
     * "USERLEGEND".
     */
    public List<UserLegendEntry> getUserLegend() {
        return userLegend;
    }

    public Color getImageBackgroundColour() {
        return imageBackgroundColour;
    }

    /**
     * Filled only after the project "htmlLegend" flow returns "PROJECTLEGEND".
     */
    public ArrayList<ProjectLegendEntry> getProjectLegend() {
        return projectLegend;
    }

    /**
     * Falls back to white when the hex string cannot be parsed; if this setter is never called,
     * the colour stays null.
     */
    public void setImageBackgroundColour(String hexColour) {
        this.imageBackgroundColour = Util.fromHexString(hexColour);
        if (imageBackgroundColour == null) {
            imageBackgroundColour = Color.white;
        }
    }

    /**
     * Only meaningful after the project chart data or user legend flow has run, since only those
     * set the flag.
     */
    public boolean isLocEnabled() {
        return locEnabled;
    }
}
