/*
 * Serves commit-activity charts and their data for one web request. The framework first calls the
 * setters with request parameters and injects the request and response; then one do* action runs,
 * builds search parameters in constructParams according to context, sets one-hour cache headers
 * and either streams JSON to the response or renders a JFreeChart through processChart as a PNG or
 * an HTML image map. Actions returning "none" have written the response themselves, while
 * doActivityCalendar's non-JSON path stores activityCalendar and returns SUCCESS so a view can
 * read it through getActivityCalendar. Chart size, background colour and output type are shared
 * fields read by every rendering path.
 */
package com.evbevex.fisheye.web;

import com.atlassian.fecru.utils.HttpUtils;
import com.atlassian.fisheye.activity.ActivityItemSearchParams;
import com.atlassian.fisheye.activity.RepositoryConstraints;
import com.atlassian.fisheye.spi.TxTemplate;
import com.evbevex.crucible.model.Project;
import com.evbevex.crucible.model.managers.ProjectManager;
import com.evbevex.fisheye.AppConfig;
import com.evbevex.fisheye.Path;
import com.evbevex.fisheye.csindex.ActivityCalendar;
import com.evbevex.fisheye.csindex.Util;
import com.evbevex.fisheye.histogram.FisheyeChartFactory;
import com.evbevex.fisheye.logging.Logs;
import com.evbevex.fisheye.model.manager.CommitterUserMappingManager;
import com.evbevex.fisheye.rep.DbException;
import com.evbevex.fisheye.rep.RepositoryHandle;
import com.google.common.collect.Multimap;
import com.evbevex.fisheye.vis.ChartDimension;
import com.evbevex.fisheye.vis.ColourScheme;
import com.evbevex.fisheye.vis.DefaultColourScheme;
import com.evbevex.fisheye.vis.KeyLockedColourScheme;
import com.evbevex.fisheye.vis.LineCountChartUtils;
import com.evbevex.fisheye.vis.SidebarChartData;
import com.evbevex.fisheye.vis.SidebarChartDataCalculator;
import com.evbevex.fisheye.web.util.RepositoryUtil;
import com.opensymphony.webwork.interceptor.ServletRequestAware;
import com.opensymphony.webwork.interceptor.ServletResponseAware;
import com.opensymphony.xwork.ActionSupport;
import com.sun.istack.Nullable;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.SortedSet;
import java.util.TimeZone;
import java.util.TreeSet;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.jfree.chart.ChartRenderingInfo;
import org.jfree.chart.ChartUtilities;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.imagemap.ImageMapUtilities;
import org.json.JSONException;

public class CommitActivityChartAction extends ActionSupport implements ServletResponseAware, ServletRequestAware {
    /**
     * Injected through ServletResponseAware and ServletRequestAware; the request supplies the
     * user's time zone and sidebar data, and the response receives every body this action writes.
     */
    private HttpServletResponse response;
    private HttpServletRequest request;

    @Resource
    private CommitterUserMappingManager committerUserMappingManager;

    @Resource
    protected TxTemplate txTemplate;

    /**
     * Chart width and height in pixels, 200 by default; setW and setH replace them only with a
     * parsed integer passed through ChartDimension.restrictDimension.
     */
    private int w = 200;
    private int h = 200;
    private String extn;
    private String committer;
    /**
     * Only the changelog context reads these; null means the search has no lower or upper date
     * bound.
     */
    private Date startDate = null;
    private Date endDate = null;
    private String br;
    /**
     * Selects both the search constraints in constructParams and the colour scheme; the values
     * compared are user, globaluserlist, committer, project, repository and changelog.
     */
    private String context;
    private String repname;
    private Path path;
    private String username;
    private String projectkey;
    /**
     * "json" selects JSON output in every action; otherwise processChart compares it with "image"
     * and "imagemap", and any other value renders the chart but writes nothing.
     */
    private String outputtype;

    /**
     * Becomes the name of the HTML image map after escapeHtmlAttribute.
     */
    private String mapName;
    @Resource
    private ProjectManager projectManager;
    private Color imageBackgroundColour;
    /**
     * Filled only by the non-JSON path of doActivityCalendar, for the view rendered after SUCCESS.
     */
    private ActivityCalendar activityCalendar;

    /**
     * Every action builds its search with this zone, so the same request can give different params
     * for users in different zones.
     */
    private TimeZone getTimeZoneForAction() {
        return AppConfig.getUserTimeZone(request);
    }

    /**
     * Builds params, sets cache headers, then writes either daily commit JSON or a daily chart
     * image; the boolean passed to the factory is true only in the project context, and "none"
     * tells the framework the response is already written.
     */
    public String doCommitChartDay() throws Exception {

        TimeZone tz = getTimeZoneForAction();
        ActivityItemSearchParams params = constructParams(tz);

        // set up incremental caching
        HttpUtils.addCacheHeadersOneHour(response);

        if ("json".equals(outputtype)) {
            response.setContentType("application/json");
            FisheyeChartFactory.outputDailyCommitJson(new OutputStreamWriter(response.getOutputStream()),
                    params,
                    txTemplate.getEffectivePrincipal(),
                    "project".equals(context),
                    getColourScheme()
            );
        } else {
            // render chart image

            JFreeChart chart = FisheyeChartFactory.createDailyCommitChart(params,
                    txTemplate.getEffectivePrincipal(),
                    getColourScheme(),
                    "project".equals(context)
            );

            processChart(chart);

        }


        return "none";
    }

    /**
     * For globaluserlist and repository, the colour scheme is keyed on the names of the
     * repositories the effective principal can see; changelog gets DefaultColourScheme with the
     * extra true flag, and every other context gets DefaultColourScheme with only the background
     * colour.
     */
    private ColourScheme getColourScheme() throws DbException {

        if ("globaluserlist".equals(context) ||
                "repository".equals(context)) {
            // The TreeSet sorts and removes duplicate names, so repositories returned as "b", "a",
            // "b" become the list ["a", "b"] whatever order RepositoryUtil yields them in.
            SortedSet<String> reps = new TreeSet<String>();
            for (RepositoryHandle rep : RepositoryUtil.repositories(txTemplate.getEffectivePrincipal())) {
                reps.add(rep.getName());
            }
            return new KeyLockedColourScheme(new ArrayList<String>(reps), imageBackgroundColour);
        } else if ("changelog".equals(context)) {
            return new DefaultColourScheme(true, imageBackgroundColour);
        } else if ("user".equals(context)) {
            return new DefaultColourScheme(imageBackgroundColour);
        } else if (repname == null && !context.equals("project")) {
            return new DefaultColourScheme(imageBackgroundColour);
        } else {
            return new DefaultColourScheme(imageBackgroundColour);
        }
    }

    /**
     * Hourly counterpart of doCommitChartDay, with the same steps and the same project flag.
     */
    public String doCommitChartHour() throws Exception {
        TimeZone tz = getTimeZoneForAction();

        ActivityItemSearchParams params = constructParams(tz);

        // set up incremental caching
        HttpUtils.addCacheHeadersOneHour(response);

        if ("json".equals(outputtype)) {
            response.setContentType("application/json");
            FisheyeChartFactory.outputHourlyCommitJson(new OutputStreamWriter(response.getOutputStream()),
                    params,
                    txTemplate.getEffectivePrincipal(),
                    "project".equals(context),
                    getColourScheme()
            );
        } else {
            // render chart image

            JFreeChart chart = FisheyeChartFactory.createHourlyCommitChart(params,
                    txTemplate.getEffectivePrincipal(),
                    getColourScheme(),
                    "project".equals(context)
            );

            processChart(chart);
        }

        return "none";
    }

    /**
     * The JSON sparkline takes no colour scheme; only the image path computes one.
     */
    public String doSparkline() throws Exception {

        TimeZone tz = getTimeZoneForAction();
        ActivityItemSearchParams params = constructParams(tz);

        // set up incremental caching
        HttpUtils.addCacheHeadersOneHour(response);

        if ("json".equals(outputtype)) {
            response.setContentType("application/json");
            FisheyeChartFactory.outputCommitSparklineJson(new OutputStreamWriter(response.getOutputStream()),
                    params,
                    txTemplate.getEffectivePrincipal(),
                    "project".equals(context)
            );
        } else {
            // render chart image

            JFreeChart chart = FisheyeChartFactory.createCommitSparkline(params,
                    txTemplate.getEffectivePrincipal(),
                    getColourScheme(),
                    "project".equals(context)
            );

            processChart(chart);
        }

        return "none";
    }

    /**
     * display a fancy (JS-enabled) activity calendar
     *
     * @return the name of the result
     *
     * @throws Exception if something has gone wrong
     */
    public String doActivityCalendar() throws Exception {

        TimeZone tz = getTimeZoneForAction();

        ActivityItemSearchParams params = constructParams(tz);
        // set up incremental caching
        HttpUtils.addCacheHeadersOneHour(response);

        // JSON is written straight to the response and ends with "none"; otherwise the calendar is
        // kept in a field and SUCCESS lets the framework render a view that reads it.
        if ("json".equals(outputtype)) {
            response.setContentType("application/json");
            FisheyeChartFactory.outputActivityCalendarJson(new OutputStreamWriter(response.getOutputStream()),
                    params,
                    txTemplate.getEffectivePrincipal(),
                    "project".equals(context)
            );
            return "none";
        } else {
            activityCalendar = FisheyeChartFactory.createActivityCalendar(params, txTemplate.getEffectivePrincipal());
            return SUCCESS;
        }
    }


    /**
     * Renders the chart at w by h pixels while collecting ChartRenderingInfo, which holds the
     * clickable areas the image map is built from; a null chart writes nothing, and callers
     * discard the returned "success".
     */
    private String processChart(JFreeChart chart) throws Exception {
        // write out the chart, unless we've failed to load the data for any reason
        if (chart != null) {

            ChartRenderingInfo info = new ChartRenderingInfo();
            BufferedImage image = chart.createBufferedImage(w, h, info);

            // The "image" type sends the PNG with the content type from LineCountChartUtils.
            if (outputtype.equals("image")) {
                response.setContentType(LineCountChartUtils.getImageContentType());
                ChartUtilities.writeBufferedImageAsPNG(response.getOutputStream(), image);
            } else if (outputtype.equals("imagemap")) {
                // grab the tooltips from the tooltip table & put in the map

                String imageMap = ImageMapUtilities.getImageMap(escapeHtmlAttribute(mapName), info);

                // The map text is written with String.getBytes, which uses the platform default
                // charset, and then flushed.
                response.getOutputStream().write(imageMap.getBytes());
                response.getOutputStream().flush();
            }

        }

        return "success";
    }

    /**
     * Escapes the five characters significant in a quoted attribute, e.g. a"b becomes a&quot;b.
     * Null comes back as null.
     */
    private static String escapeHtmlAttribute(String s) {
        // Null passes through unchanged.
        if (s == null) {
            return null;
        }
        // Sized to the input length; the builder grows when entities expand it, e.g. Tom's becomes
        // Tom&#39;s, seven characters in and eleven out.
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

    /**
     * Starts from a builder with one item, the given zone and Crucible items included, then
     * narrows it by context; a context matching none of the branches builds params with only those
     * base settings.
     */
    @Nullable
    protected ActivityItemSearchParams constructParams(TimeZone tz) throws DbException {
        ActivityItemSearchParams.Builder builder = new ActivityItemSearchParams.Builder();

        // arbitrary value for items
        builder.maxItems(1).timeZone(tz).includeCrucible();
        // User contexts constrain the search by the committer identities mapped to username; with
        // no repname every mapped repository is used, e.g. a map of repA to c1 and c2 and repB to
        // c1 adds three committer constraints.
        if (context.equals("user") || "globaluserlist".equals(context)) {
            RepositoryConstraints repConstraints = new RepositoryConstraints();
            // if no rep is given use global scope, otherwise just for a rep
            if (repname == null) {
                Multimap<String, String> committerMap = committerUserMappingManager.getAllCommittersForUser(username);
                for (Iterator<String> iterator = committerMap.keySet().iterator(); iterator.hasNext();) {
                    String rep = iterator.next();
                    for (Iterator<String> committerIter = committerMap.get(rep).iterator();
                            committerIter.hasNext();) {
                        String committer = committerIter.next();
                        repConstraints.addCommitter(rep, committer);
                    }
                }
            } else {
                List<String> committers = committerUserMappingManager.getAllCommittersForUserInRep(repname, username);
                for (Iterator<String> iterator = committers.iterator(); iterator.hasNext();) {
                    String committer = iterator.next();
                    repConstraints.addCommitter(repname, committer);
                }
                // A null constraint set for repname ends the method with null, which the actions
                // pass on to the chart factory; path and branch are applied only after this check
                // and only when a repository is named.
                if (repConstraints.getConstraintsForRep(repname) == null) {
                    return null;
                }
                if (path != null) {
                    repConstraints.addPath(repname, path.getPath());
                }
                if (br != null) {
                    builder.setBranch(br);
                }
            }
            builder.crossRepositoryConstraint(repConstraints);
        } else if (context.equals("committer")) {
            builder.repository(repname).setCompulsoryCommitter(committer);
            if (br != null) {
                builder.setBranch(br);
            }
        } else if (context.equals("project")) {
            // The project is looked up by key and the builder is scoped to it.
            Project project = projectManager.getProjectByKey(projectkey);
            builder.project(project);
        } else if (context.equals("repository")) {
            builder.repository(repname);
            if (br != null) {
                builder.setBranch(br);
            }
        } else if (context.equals("changelog")) {
            // Changelog searches the whole repository when no path is set, otherwise only that
            // path; date bounds, branch and file extension are each added only when present.
            if (path == null) {
                builder.repository(repname);
            } else {
                builder.path(repname, path);
            }
            if (startDate != null) {
                builder.minDate(startDate);
            }
            if (endDate != null) {
                builder.maxDate(endDate);
            }
            if (br != null) {
                builder.setBranch(br);
            }
            if (extn != null) {
                builder.setFileExtension(extn);
            }
        }
        return builder.build();
    }

    public void setServletResponse(HttpServletResponse response) {
        this.response = response;
    }

    public void setServletRequest(HttpServletRequest request) {
        this.request = request;
    }

    // actions cannot actually set primitive types
    public void setW(String w) {
        // A non-integer width is logged and the previous value, 200 by default, stays in place.
        try {
            this.w = ChartDimension.restrictDimension(Integer.parseInt(w));
        } catch (NumberFormatException e) {
            Logs.APP_LOG.warn("Chart width passed that isn't an integer ", e);
        }
    }

    public void setH(String h) {
        try {
            // Same parsing and bounding as setW, applied to the height.
            this.h = ChartDimension.restrictDimension(Integer.parseInt(h));
        } catch (NumberFormatException e) {
            Logs.APP_LOG.warn("Chart height passed that isn't an integer ", e);
        }
    }

    public void setExtn(String extn) {
        this.extn = extn;
    }

    public void setCommitter(String committer) {
        this.committer = committer;
    }

    public void setBr(String br) {
        this.br = br;
    }

    public void setContext(String context) {
        this.context = context;
    }

    public void setRepname(String repname) {
        this.repname = repname;
    }

    public void setPath(String path) {
        // Wraps the raw parameter in a Path; path stays null unless this setter is called.
        this.path = new Path(path);
    }

    public void setOutputtype(String outputtype) {
        this.outputtype = outputtype;
    }

    public void setMapName(String mapName) {
        this.mapName = mapName;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setImageBackgroundColour(String hexColour) {
        // When Util.fromHexString yields null, white is used; if this setter is never called the
        // field stays null and that null reaches the colour schemes.
        this.imageBackgroundColour = Util.fromHexString(hexColour);
        if (this.imageBackgroundColour == null) {
            this.imageBackgroundColour = Color.white;
        }
    }

    public Color getImageBackgroundColour() {
        return imageBackgroundColour;
    }

    public void setProjectkey(String projectkey) {
        this.projectkey = projectkey;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(String startDate) {
        // The parameter is epoch milliseconds, e.g. "1000" gives a Date one second after the
        // epoch; a non-numeric value throws NumberFormatException out of the setter.
        Long l = Long.parseLong(startDate);
        if (l != null) {
            this.startDate = new Date(l.longValue());
        } else {
            this.startDate = null;
        }
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(String endDate) {
        // Parsed the same way as setStartDate, as epoch milliseconds.
        Long l = Long.parseLong(endDate);
        if (l != null) {
            this.endDate = new Date(l.longValue());
        } else {
            this.endDate = null;
        }
    }

    public ActivityCalendar getActivityCalendar() {
        return activityCalendar;
    }

    /**
     * Writes sidebar JSON for the user context, passing username, or the committer context,
     * passing repname and committer, with w as the chart width; other contexts get the JSON
     * content type and cache headers but no body, and still return "none".
     */
    public String doSidebarChartsJson() throws DbException, IOException, JSONException {
        SidebarChartDataCalculator sidebarChartDataCalculator = new SidebarChartDataCalculator();

        response.setContentType("application/json");

        // set up incremental caching
        HttpUtils.addCacheHeadersOneHour(response);
        if ("user".equals(context)) {
            final SidebarChartData data = sidebarChartDataCalculator.getUserData(request,
                    txTemplate.getEffectivePrincipal(), w, username);
            data.writeJson(new OutputStreamWriter(response.getOutputStream()));
        } else if ("committer".equals(context)) {
            final SidebarChartData data = sidebarChartDataCalculator.getCommitterData(request,
                    txTemplate.getEffectivePrincipal(), w, repname, committer);
            data.writeJson(new OutputStreamWriter(response.getOutputStream()));
        }



        return "none";
    }

}
