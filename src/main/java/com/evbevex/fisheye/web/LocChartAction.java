/*
 * Serves line-of-code history charts over HTTP as a WebWork action. Request parameters arrive
 * through the setters, some into plain fields and the rest into a WaybackSpecChart; execute then
 * maps the context parameter to a ChartLocation and sends the request to one of four chart
 * builders. Each builder gathers bucket data from repositories the user may access, wraps it in a
 * calculated graph, renders it with a colour scheme and streams PNG or an HTML image map through
 * sendOutput. The "json" and "htmlLegend" output types are alternatives to the image. Most paths
 * write the response themselves and return NONE, while legend requests fill a list and return a
 * named result for a view to read through the getters.
 */
package com.evbevex.fisheye.web;

import com.atlassian.fecru.user.EffectiveUserProvider;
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
import com.atlassian.xwork.RequireSecurityToken;
import com.evbevex.crucible.model.Project;
import com.evbevex.crucible.model.managers.PermissionManager;
import com.evbevex.crucible.model.managers.ProjectManager;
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
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Multimap;
import com.google.common.collect.TreeMultimap;
import com.opensymphony.webwork.interceptor.ServletRequestAware;
import com.opensymphony.webwork.interceptor.ServletResponseAware;
import com.opensymphony.xwork.ActionSupport;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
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

/**
 * The servlet request and response are injected through the two setters before execute runs. Every
 * chart, map and JSON body is written straight to the response rather than through a view.
 */
public class LocChartAction extends ActionSupport implements ServletResponseAware, ServletRequestAware {

    private HttpServletResponse response;
    /**
     * Gathers chart options from the setters: axis type, dates, extensions, authors, branch, chart
     * and stack type, and max items. constructParams can later overwrite its authors and branch.
     */
    private WaybackSpecChart wb = new WaybackSpecChart();
    /**
     * Passed unchanged to locParams.setDimension, so it stays null when the request omits it.
     */
    private Integer w;
    private Integer h;
    private String context;
    /**
     * Recognised values are "image", "imagemap", "json" and "htmlLegend". sendOutput writes
     * nothing for any value other than the first two.
     */
    private String outputtype = "image";
    private String mapName;
    private String repname;
    private String username;
    /**
     * Starts at the repository root and setPath always replaces it with a new Path, so
     * constructParams never sees null here.
     */
    private Path path = Path.ROOT;
    /**
     * Parsed from request strings. The sidebar chart draws a date range marker only when both are
     * set.
     */
    private Long markStart, markEnd;
    private String projectkey;

    /**
     * Null until setImageBackgroundColour runs. After that it is never null, because an unparsable
     * value falls back to white.
     */
    private Color imageBackgroundColour;

    @Resource private CommitterUserMappingManager committerUserMappingManager;
    @Resource protected EffectiveUserProvider effectiveUserProvider;
    @Resource private ProjectManager projectManager;
    @Resource private UserManager userManager;
    @Resource private RepositoryManager repositoryManager;
    @Resource private PermissionManager permissionManager;

    /**
     * Maps the context request parameter to a chart location. Several page contexts share SIDEBAR,
     * and each "-sparkline" context maps to one of the sparkline locations. The map is filled once
     * in the static block and only read afterwards.
     */
    private static Map<String, ChartLocation> commandMap = new HashMap<String, ChartLocation>();

    private List<UserLegendEntry> userLegend;

    static
    {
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
     * Green with alpha 96 out of 255, so the series under the marked range stays visible through
     * it.
     */
    private static final Color MARK_COLOUR = new Color(4,255,4,96);

    /**
     * Set in execute before dispatch. Each builder then reads it and may add to it, such as the
     * URL generator or the timezone.
     */
    private LocChartParams locParams;

    /**
     * Declared not to require the XWork security token.
     */
    @RequireSecurityToken (false)
    public String execute() throws Exception {
        // HashMap.get returns null for a null or unrecognised context, which leads to the debug
        // log and an empty NONE response. For example, "viewfile" gives SIDEBAR and is handled by
        // doSidebarChart.
        ChartLocation chartLocation = commandMap.get(context);

        if (chartLocation == null)
        {
            Logs.APP_LOG.debug("Unknown context: " + context + ".  Known contexts: " + commandMap.keySet());
            return NONE;
        }

        // These settings are applied before the switch, so every builder sees the same dimension,
        // background, axis type and user timezone.
        locParams = chartLocation.getParams();
        locParams.setDimension(w, h);
        locParams.setBackgroundColor(imageBackgroundColour);
        locParams.setYAxisType(wb.getAxisType());
        locParams.setTimezone(AppConfig.getUserTimeZone(request));

        // Each pair of locations shares one builder, and the sparkline variants differ only in the
        // params their ChartLocation supplies.
        switch (chartLocation)
        {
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
                return NONE;
        }
    }

    /**
     * Builds a chart with one series per repository path that the project covers. The check below
     * uses the current user of the request, while data gathering later filters repositories by the
     * effective user.
     */
    private String doProjectChart() throws IOException, DbException
    {
        Project project = projectManager.getProjectByKey(projectkey);

        boolean canViewProject = permissionManager.isProjectVisible(userManager.getCurrentUser(request), project);

        if (!canViewProject)
        {
            ServletUtils.send403(request, response, "You are not allowed to access the repository "
                    + repname);
            return NONE;
        }

        // The legend path fills projectLegend and returns a result name, so the page is rendered
        // by a view and not written here.
        if ("htmlLegend".equals(outputtype)){

            getLegendForProject(project);
            return "PROJECTLEGEND";

        } else {

            BucketDataCollectionTotalled data = getBucketDataForProject(project);

            // Sized by the number of collections. When there is more than one series it is
            // replaced by a key-locked scheme built from the data's key set, which ties each
            // colour to a key.
            ColourScheme colourSchemeChart = new DefaultColourScheme(data.collectionCount(), imageBackgroundColour);

            if (data.collectionCount() > 1){

                colourSchemeChart = new KeyLockedColourScheme(new ArrayList<String>(data.getKeySet()), imageBackgroundColour);

            }

            // Wraps every collected series in one XY graph; the dates are passed as null.
            CalculatedBucketGraphXY graphs = new CalculatedBucketGraphXY(data,false, null, null, "", locParams, 20, false, null, BreakdownOption.NONE, true, true);

            // Sets the same user timezone that execute already put on locParams.
            locParams.setTimezone(AppConfig.getUserTimeZone(request));
            BufferedImage image = new LineCountChartLine()
                    .renderPathHistoryImage(graphs, locParams, colourSchemeChart);

            // With outputtype "json" this branch writes no body, since sendOutput handles only
            // "image" and "imagemap".
            sendOutput(graphs, image);

            return NONE;

        }

    }

    /**
     * Filled only by getLegendForProject and stays null on every other path.
     */
    private ArrayList<ProjectLegendEntry> projectLegend;

    /**
     * Legend colours come from a running index that advances once per entry. For example,
     * repository A included whole, followed by repository B constrained to /z and /x, gives A at
     * the root with colour 0, B /x with colour 1 and B /z with colour 2.
     */
    private void getLegendForProject(Project project) throws DbException {

        RepositoryConstraints repositoryConstraints = ProjectUtil.generateRepositoryConstraint(project);

        projectLegend = new ArrayList<ProjectLegendEntry>();

        UserLogin user = effectiveUserProvider.getEffectiveUserLogin();

        int i = 0;

        for (String rep : repositoryConstraints.getReps()){

            RepositoryHandle repHandle = repositoryManager.getRepository(rep);

            // A skipped repository uses up no colour index, so the colours of later entries shift
            // down.
            if (repHandle==null || !repHandle.isRunning() || !userManager.hasPermissionToAccess(user, repHandle)){
                continue;
            }

            if (repositoryConstraints.isIncludeWholeRepository(rep)){

                projectLegend.add(new ProjectLegendEntry(repHandle.getName(),
                        Path.ROOT, LineCountChartUtils.getXYColour(i), repHandle.getCfg().isLocEnabled()));

                i++;

            } else {

                // Sorting a copy keeps the order stable and matches the path order used by
                // getBucketDataForProject.
                List<Path> paths = new ArrayList<Path>(repositoryConstraints.getConstraintsForRep(rep).getPaths());

                Collections.sort(paths);

                for (Path path : paths){

                    projectLegend.add(new ProjectLegendEntry(repHandle.getName(),
                            path, LineCountChartUtils.getXYColour(i), repHandle.getCfg().isLocEnabled()));

                    i++;

                }

            }

        }

    }

    /**
     * Set to true by getBucketDataForProject or getLegendForUser when any included repository has
     * LOC enabled, and never reset. The project legend path leaves it false and carries a flag on
     * each entry instead.
     */
    private boolean locEnabled = false;

    /**
     * Buckets are days in the JVM default timezone, not the user timezone set on locParams.
     * Repositories that are missing, stopped or not accessible are skipped without a message.
     */
    private BucketDataCollectionTotalled getBucketDataForProject(Project project) throws DbException {

        BucketDataCollectionTotalled data = new BucketDataCollectionTotalled(PeriodUnit.DAY,TimeZone.getDefault());

        RepositoryConstraints repositoryConstraints = ProjectUtil.generateRepositoryConstraint(project);

        UserLogin user = effectiveUserProvider.getEffectiveUserLogin();

        for (String rep : repositoryConstraints.getReps()){

            RepositoryHandle repHandle = repositoryManager.getRepository(rep);

            if (repHandle==null || !repHandle.isRunning() || !userManager.hasPermissionToAccess(user, repHandle)){
                continue;
            }

            if (repHandle.getCfg().isLocEnabled()){

                locEnabled = true;

            }

            if (repositoryConstraints.isIncludeWholeRepository(rep)){

                addData(Path.ROOT, repHandle, data);

            } else {

                List<Path> paths = new ArrayList<Path>(repositoryConstraints.getConstraintsForRep(rep).getPaths());

                Collections.sort(paths);

                for (Path path : paths){

                    addData(path, repHandle, data);

                }

            }

        }

        return data;

    }

    /**
     * Adds the first series for one path of one repository, labelled, for example, "Path /src in
     * core". When the repository reports no data, nothing is added.
     */
    private void addData(Path path, RepositoryHandle repHandle, BucketDataCollectionTotalled data) throws DbException {
        try {

            // acquireEngine can throw StateException if the repository stops. The catch below then
            // drops only this path.
            BucketGraph bucketGraph = repHandle.acquireEngine().getBucketGraph();

            ParameterSetQuery queryParams = new ParameterSetQuery();
            queryParams.setPath(path);

            BucketDataCollectionTotalled repData = bucketGraph.getBuckets(queryParams);

            if (repData.getFirst() != null)
            {
                repData.getFirst().setLabel("Path " + path.getPath() + " in " + repHandle.getName());
                data.add(repData.getFirst());
            }

        } catch (RepositoryHandle.StateException e) {
            // Logged as a warning, and the loop in the caller continues with the next path. A
            // DbException is not caught and ends the whole request.
            Logs.APP_LOG.warn("Problem getting bucket data", e);
        }
    }

    /**
     * Charts the history of every committer alias mapped to the username, with one series per
     * repository.
     */
    private String doUserChart() throws DbException, IOException {

        // TreeMultimap keeps repository keys and committer names sorted, so legend order, series
        // labels and colour keys all follow the same order.
        Multimap<String, String> mappedCommitters = TreeMultimap.<String,String>create();
        mappedCommitters.putAll(committerUserMappingManager.getAllCommittersForUser(username));

        if ("htmlLegend".equals(outputtype)){

            getLegendForUser(mappedCommitters);

            return "USERLEGEND";

        } else {

            BucketDataCollectionTotalled data = getBucketDataForUser(mappedCommitters);

            CalculatedBucketGraphXY graphs = new CalculatedBucketGraphXY(data,false, null, null, "", locParams, 20, false, null, BreakdownOption.NONE, true, true);

            // JSON exports the calculated graph itself. On any failure the error is logged at
            // debug level and a 500 is sent.
            if ("json".equals(outputtype)){
                try
                {
                    response.setContentType("application/json");

                    BucketDataExporter.writeRawDataJson(new OutputStreamWriter(response.getOutputStream()), graphs);
                }
                catch(Exception e)
                {
                    Logs.APP_LOG.debug("Error sending raw data as JSON", e);

                    response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
                }
            } else {

                // These keys use the exact format of the labels set in getBucketDataForUser, for
                // example "Committers [bob, rob] in core", so the key-locked scheme gives each
                // series its colour. Repositories later skipped for access still get a key.
                List<String> repsAndCommitters = new ArrayList<String>();
                for (Map.Entry<String, Collection<String>> e : mappedCommitters.asMap().entrySet())
                {
                    repsAndCommitters.add("Committers " + e.getValue() + " in " + e.getKey());
                }

                ColourScheme colourSchemeChart = new KeyLockedColourScheme(repsAndCommitters, imageBackgroundColour);

                BufferedImage image = new LineCountChartLine()
                        .renderPathHistoryImage(graphs, locParams, colourSchemeChart);

                sendOutput(graphs, image);

            }
            return NONE;

        }

    }

    /**
     * Builds one legend entry per accessible repository that has mapped committers. It also raises
     * locEnabled when any of those repositories has LOC enabled.
     */
    private void getLegendForUser(Multimap<String, String> mappedCommitters) throws DbException {

        UserLogin user = effectiveUserProvider.getEffectiveUserLogin();

        userLegend = new ArrayList<UserLegendEntry>();

        // Keyed by every mapped repository name, including ones skipped below. Colours are then
        // looked up by name together with the running index.
        ColourScheme colourSchemeLegend = new KeyLockedColourScheme(new ArrayList<String>(mappedCommitters.keySet()), imageBackgroundColour);

        int i = 0;

        for (Map.Entry<String, Collection<String>> e : mappedCommitters.asMap().entrySet())
        {

            String rep = e.getKey();

            Collection<String> committers = e.getValue();

            RepositoryHandle repHandle = repositoryManager.getRepository(rep);

            if (repHandle==null || !repHandle.isRunning() || !userManager.hasPermissionToAccess(user, repHandle)){
                continue;
            }

            RepositoryConfig repConfig = repHandle.getCfg();

            if (repConfig.isLocEnabled()){

                locEnabled = true;

            }

            userLegend.add(new UserLegendEntry(rep, ImmutableList.copyOf(committers), colourSchemeLegend.getBarColour(i, rep), repConfig.isLocEnabled(), repConfig.isAuthorLocEnabled()));

            i++;

        }

    }

    /**
     * Queries each accessible repository with its mapped committers as the author filter and keeps
     * only the first series returned.
     */
    private BucketDataCollectionTotalled getBucketDataForUser(Multimap<String, String> mappedCommitters) throws DbException {

        UserLogin user = effectiveUserProvider.getEffectiveUserLogin();

        BucketDataCollectionTotalled data = new BucketDataCollectionTotalled(PeriodUnit.DAY,TimeZone.getDefault());

        for (Map.Entry<String, Collection<String>> e : mappedCommitters.asMap().entrySet())
        {

            String rep = e.getKey();

            Collection<String> committers = e.getValue();

            RepositoryHandle repHandle = repositoryManager.getRepository(rep);

            if (repHandle==null || !repHandle.isRunning() || !userManager.hasPermissionToAccess(user, repHandle)) {
                continue;
            }

            try
            {

                RepositoryEngine engine = repHandle.acquireEngine();

                BucketGraph bucketGraph = engine.getBucketGraph();

                ParameterSetQuery queryParams = new ParameterSetQuery();
                queryParams.setAuthors(ImmutableList.copyOf(committers));

                BucketDataCollectionTotalled repData = bucketGraph.getBuckets(queryParams);

                BucketData first = repData.getFirst();

                if (first != null)
                {

                    // When the repository does not track LOC per author, zeroLinecount is called
                    // on the series before it is added.
                    if (! engine.getCfg().isAuthorLocEnabled()){

                        repData.getFirst().zeroLinecount();

                    }

                    // The label follows the format of the colour keys in doUserChart.
                    // setRepository also records which repository the series belongs to.
                    first.setLabel("Committers " + committers + " in " + rep);
                    first.setRepository(rep);
                    data.add(repData.getFirst());

                } else {

                    Logs.APP_LOG.debug("No BucketData found for committers " + committers);

                }
            }
            catch (RepositoryHandle.StateException e1)
            {
                // A repository that stops during the query is logged at debug level and left out;
                // the other repositories still contribute.
                Logs.APP_LOG.debug("Repository State Exception", e1);
            }

        }

        return data;

    }

    /**
     * Renders the small single-repository chart used by the sidebar and sparklines. When
     * aquireEngine has already written an error response, this returns NONE without writing
     * anything more.
     */
    private String doSidebarChart() throws DbException, IOException, ServletException {

        RepositoryEngine engine = aquireEngine();

        if (engine == null) return NONE;

        ParameterSetQuery params = constructParams(engine);

        BucketGraph bucketGraph = engine.getBucketGraph();

        CalculatedBucketGraphXY graphs = bucketGraph.getXYSeries(params);

        LineCountChart chart;

        // Mercurial repositories get a line chart and every other SCM type an area chart.
        if (engine.getCfg().getRepositoryType() == ScmType.HG) {
            chart = new LineCountChartLine();
        } else {
            chart = new LineCountChartArea();
        }

        XYURLGenerator urlGenerator = null;

        if (markStart != null && markEnd != null)
        {
            // if markStart is before the start of the graph, shift markStart to
            // the start of the graph is it will still be visible.
            if (!graphs.noGraphData())
            {
                long minX = graphs.getLowestXValue();
                markStart = Math.max(minX, markStart);
            }

            chart.addDateRangeMarker(markStart, markEnd, MARK_COLOUR);
            // Each data point links to its page with endDate set to that point's date. The last
            // point links to "?" with no date, so it leads back to the unbounded view.
            urlGenerator = new XYURLGenerator()
            {
                public String generateURL(XYDataset dataset, int series, int item)
                {
                    boolean islast = dataset.getItemCount(series) - 1 == item;
                    return islast
                        ? "?"
                        : "?wbjump&endDate=" + ExpressionUtil.escapeString(ISO8601DateHelper.toIsoDate(dataset.getX(series, item).longValue()));
                }
            };

        }

        // Stays null when either mark is missing, so no links are attached in that case.
        locParams.setUrlGenerator(urlGenerator);

        ColourScheme colourScheme = new DefaultColourScheme(graphs.getSeriesCount(), imageBackgroundColour);

        BufferedImage image = chart.renderPathHistoryImage(graphs, locParams, colourScheme);

        sendOutput(graphs, image);

        return NONE;

    }

    /**
     * Serves the main chart page. Depending on outputtype it writes raw JSON of the query or an
     * image or map.
     */
    private String doChartPageCharts() throws DbException, IOException, ServletException {


        RepositoryEngine engine = aquireEngine();

        if (engine == null) return NONE;

        ParameterSetQuery dataParams = constructParams(engine);

        if (outputtype.equals("json"))
        {
            try
            {
                response.setContentType("application/json");

                BucketDataExporter.writeRawDataJson(new OutputStreamWriter(response.getOutputStream()),
                    dataParams, engine.getBucketGraph());
            }
            catch(Exception e)
            {
                Logs.APP_LOG.debug("Error sending raw data as JSON", e);

                response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            }
        }
        else
        {
            renderChartPageCharts(dataParams, engine);
        }

        return NONE;

    }

    /**
     * The checks run in order: unknown repository gives 404, a stopped repository gives the
     * not-running page, no access gives 403, and a failed acquire gives 404. Each failure writes
     * the response itself and returns null, so callers only need to return NONE.
     */
    private RepositoryEngine aquireEngine() throws IOException, ServletException {
        RepositoryEngine engine;
        RepositoryHandle h = repositoryManager.getRepository(repname);
        if (h == null)
        {
            ServletUtils.send404(request, response, "Repository not found");
            return null;
        }
        if (!h.isRunning())
        {
            ServletUtils.sendRepositoryNotRunning(request, response, h);

            return null;
        }

        UserLogin user = effectiveUserProvider.getEffectiveUserLogin();

        if (!userManager.hasPermissionToAccess(user, h))
        {
            ServletUtils.send403(request, response, "You are not allowed to access the repository "
                    + repname);
            return null;
        }

        try
        {
            engine = h.acquireEngine();
        }
        catch (RepositoryHandle.StateException e)
        {
            ServletUtils.send404(request, response, "Repository is not running");

            return null;
        }
        return engine;
    }

    /**
     * The chart type stored in wb chooses one of four renderings. If none of them matches, graph
     * and image stay null when they reach sendOutput.
     */
    private void renderChartPageCharts(ParameterSetQuery params, RepositoryEngine engine) throws DbException, IOException {

        BucketGraph bucketGraph = engine.getBucketGraph();

        CalculatedBucketGraph graph = null;
        BufferedImage image = null;

        Multimap<String, String> displayNameMap = null;

        // Display-name mapping is fetched only when the breakdown is by user, and stays null
        // otherwise.
        if (params.getBreakdown() == BreakdownOption.USER){

            displayNameMap = committerUserMappingManager.getDisplayNameToCommitterMap(repname);
        }

        if (wb.isArea())
        {
            CalculatedBucketGraphXY graphsXY = bucketGraph.getXYSeries(params, wb.getDate1(), wb.getDate2(), locParams, wb.getMaxItems(), false, displayNameMap);

            ColourScheme colourScheme = new DefaultColourScheme(graphsXY.getSeriesCount(), imageBackgroundColour);

            image = new LineCountChartArea()
                    .renderPathHistoryImage(graphsXY, locParams, colourScheme);

            graph = graphsXY;

        }
        else if (wb.isLine())
        {
            CalculatedBucketGraphXY graphsXY = bucketGraph.getXYSeries(params, wb.getDate1(), wb.getDate2(), locParams, wb.getMaxItems(), false, displayNameMap);

            ColourScheme colourScheme = new DefaultColourScheme(graphsXY.getSeriesCount(), imageBackgroundColour);

            image = new LineCountChartLine()
                    .renderPathHistoryImage(graphsXY, locParams, colourScheme);

            graph = graphsXY;

        }
        else if (wb.isPie())
        {
            // A pie shows a single moment, so only the end date and max items are used.
            CalculatedBucketGraphPie graphsPie = bucketGraph.getPieData(params, wb.getDate2(), wb.getMaxItems(), displayNameMap);

            image = new LineCountChartPie()
                    .renderPathHistoryImage(graphsPie, locParams);

            graph = graphsPie;

        }

        else if (wb.isChange())
        {
            // The same query as the line chart, but with the flag set to true.
            CalculatedBucketGraphXY graphsXY = bucketGraph.getXYSeries(params, wb.getDate1(), wb.getDate2(), locParams, wb.getMaxItems(), true, displayNameMap);

            ColourScheme colourScheme = new DefaultColourScheme(graphsXY.getSeriesCount(), imageBackgroundColour);

            image = new LineCountChartLine()
                    .renderPathHistoryImage(graphsXY, locParams, colourScheme);

            graph = graphsXY;
        }

        sendOutput(graph, image);

    }

    /**
     * Builds the query from the path and the options in wb, and may overwrite two of those options
     * first. Because wb is overwritten, a branch implied on an earlier call is kept for later
     * calls.
     */
    private ParameterSetQuery constructParams(RepositoryEngine engine) throws DbException {
        if (!engine.getRevisionCache().isAuthorLocEnabled())
        {
            // When the repository does not track author LOC, the author filter is replaced by the
            // sentinel name used for all authors, which drops any authors from the request.
            wb.setAuthors(Arrays.asList(new String[]{"__ALL_AUTHORS__"}));
        }
        if (wb.getBranch() == null && path != null)
        {
            // An explicit br parameter wins; otherwise the branch is derived from the path.
            wb.setBranch(engine.getRevisionCache().getImpliedBranch(path));
        }
        return new ParameterSetQuery(
            path,
            wb.getBranch(),
            wb.getExtns(),
            wb.getAuthors(),
            wb.getBreakdownOption());
    }

    public void setServletResponse(HttpServletResponse r) {
        this.response = r;
    }

    private HttpServletRequest request;

    public void setServletRequest(HttpServletRequest request) {
        this.request = request;
    }

    /**
     * Writes a PNG, or the HTML image map for the rendering info kept on the graph. Any other
     * outputtype, or a map request without rendering info, writes no body.
     */
    private void sendOutput(CalculatedBucketGraph graph, BufferedImage image) throws IOException {

        if (outputtype.equals("image"))
        {
            response.setContentType(LineCountChartUtils.getImageContentType());
            ChartUtilities.writeBufferedImageAsPNG(response.getOutputStream(), image);

        }
        else if (outputtype.equals("imagemap") && graph.getChartRenderingInfo() != null)
        {
            // The map name comes from the request and is escaped because it ends up inside the
            // generated HTML.
            String imageMap = ImageMapUtilities.getImageMap(escapeHtml(mapName), graph.getChartRenderingInfo());

            response.setContentType("text/html");
            response.getOutputStream().write(imageMap.getBytes());
            response.getOutputStream().flush();

        }
    }

    /**
     * Returns null for null input. Each character is handled exactly once, so an '&' that was
     * already escaped is not escaped again: "a<b&c" becomes "a&lt;b&amp;c".
     */
    private static String escapeHtml(String s) {
        if (s == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    public void setW(Integer w) {
        this.w = w;
    }

    public void setH(Integer h) {
        this.h = h;
    }

    /**
     * Stored in wb and read by execute when it sets the Y axis type on locParams.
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
     * Any string is wrapped, so path is never null after this call.
     */
    public void setPath(String path) {
        this.path = new Path(path);
    }

    /**
     * Long.parseLong throws NumberFormatException on null or non-numeric input.
     */
    public void setMarkStart(String sstart) {
        markStart = Long.parseLong(sstart);
    }

    public void setMarkEnd(String send) {
        markEnd = Long.parseLong(send);
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setProjectkey(String projectkey) {
        this.projectkey = projectkey;
    }

    public List<UserLegendEntry> getUserLegend() {
        return userLegend;
    }

    public Color getImageBackgroundColour() {
        return imageBackgroundColour;
    }

    public ArrayList<ProjectLegendEntry> getProjectLegend() {
        return projectLegend;
    }

    /**
     * Parsing is done by Util.fromHexString; a null result falls back to white.
     */
    public void setImageBackgroundColour(String hexColour) {

        this.imageBackgroundColour = Util.fromHexString(hexColour);

        if (this.imageBackgroundColour == null)
        {
            this.imageBackgroundColour = Color.white;
        }
    }

    /**
     * Read by the legend views once the builders above have run.
     */
    public boolean isLocEnabled() {
        return locEnabled;
    }

    /**
     * One row of the user legend, holding a repository, its sorted committer aliases and the
     * series colour stored as a hex string.
     */
    public static class UserLegendEntry {

        private final String rep;
        private final List<String> committers;
        private final String colour;
        private final boolean locEnabled;
        private final boolean authorLocEnabled;

        public UserLegendEntry(String rep, List<String> committers, Color colour, boolean isLocEnabled, boolean isAuthorLocEnabled) {
            this.rep = rep;
            this.committers = committers;
            // Converted once here, so views receive the colour as a string and not as a Color.
            this.colour = Util.toHexString(colour);
            this.locEnabled = isLocEnabled;
            this.authorLocEnabled = isAuthorLocEnabled;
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

        public int getCommitterCount() {
            return committers.size();
        }

        @Override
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
     * One row of the project legend, holding a repository, one path within it, its colour as hex,
     * and that repository's LOC flag.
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

}
