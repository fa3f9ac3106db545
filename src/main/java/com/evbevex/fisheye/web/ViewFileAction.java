/*
 * Serves one repository file over HTTP: raw downloads, a single revision view, a diff between two
 * revisions, annotation charts and their image maps, a history image, and the file's history
 * listing. handleRequest first checks that the path is a file and sends the "raw" command to
 * doRawRequest; otherwise handleFileRequest reads the request parameters, resolves up to three
 * FileRevisions through the engine's RevisionCache and picks one renderer. Renderers fill a shared
 * ViewFileActionParams, which is stored as request attribute "p", and then either forward to a JSP
 * or write image or file bytes to the response directly. setup must run before handleRequest
 * because it sets engine, which every lookup uses. Blame results are shared across requests
 * through the "blameCache" of the injected CacheManager.
 */
package com.evbevex.fisheye.web;

import com.atlassian.fisheye.activity.RssFeedUrlBuilder;
import com.atlassian.fisheye.plugin.descriptor.GutterRendererModuleDescriptor;
import com.atlassian.fisheye.ui.filedecoration.LineDecorator;
import com.atlassian.plugin.PluginAccessor;
import com.evbevex.fisheye.AppConfig;
import com.evbevex.fisheye.Path;
import com.evbevex.fisheye.ScmType;
import com.evbevex.fisheye.cache.RevisionCache;
import com.evbevex.fisheye.config.SpringContext;
import com.evbevex.fisheye.config.SyntaxDefinitions;
import com.evbevex.fisheye.cvsrep.KeywordExpansion;
import com.evbevex.fisheye.cvsrep.cache.CvsFileHistory;
import com.evbevex.fisheye.diff.DiffOpts;
import com.evbevex.fisheye.diff.view.FileDiffExplorer;
import com.evbevex.fisheye.io.IndexedLineReader;
import com.evbevex.fisheye.logging.Logs;
import com.evbevex.fisheye.rep.Blame;
import com.evbevex.fisheye.rep.DbException;
import com.evbevex.fisheye.rep.FileHistory;
import com.evbevex.fisheye.rep.FileRevision;
import com.evbevex.fisheye.rep.RepositoryEngine;
import com.evbevex.fisheye.rep.RevInfoKey;
import com.evbevex.fisheye.syntax.LinkerService;
import com.evbevex.fisheye.syntax.RegionList;
import com.evbevex.fisheye.util.Disposer;
import com.evbevex.fisheye.vis.AnnotationChart;
import com.evbevex.fisheye.vis.AnnotationColourer;
import com.evbevex.fisheye.vis.AnnotationColourerFactory;
import com.evbevex.fisheye.vis.Gutter;
import com.evbevex.fisheye.vis.LineCountDatasetProducer;
import com.evbevex.fisheye.vis.RevisionHistVisualiser;
import com.evbevex.fisheye.web.mime.ContentDispositionHeaderGuesser;
import com.evbevex.fisheye.web.mime.DownloadPolicyProvider;
import com.evbevex.fisheye.web.mime.HostileExtensionDetector;
import com.evbevex.fisheye.web.parameterbeans.BaseActionParams;
import com.evbevex.fisheye.web.parameterbeans.ViewFileActionParams;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.FileNameMap;
import java.nio.charset.Charset;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.annotation.Resource;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.sf.ehcache.Cache;
import net.sf.ehcache.CacheManager;
import net.sf.ehcache.Element;

import org.apache.commons.lang.StringUtils;
import org.jfree.chart.ChartRenderingInfo;
import org.jfree.chart.JFreeChart;
import org.jfree.data.category.CategoryDataset;
import org.jfree.data.general.PieDataset;
import org.jfree.data.xy.XYDataset;
import org.springframework.beans.factory.annotation.Autowired;

public class ViewFileAction extends BaseAction {

    /**
     * Taken from the request's path info in setup; every revision, history and blame lookup in
     * this class goes through its RevisionCache.
     */
    private RepositoryEngine engine;
    private final PluginAccessor pluginAccessor;
    private final ContentDispositionHeaderGuesser contentDispositionHeaderGuesser;
    private final HostileExtensionDetector hostileExtensionDetector;
    private final DownloadPolicyProvider downloadPolicyProvider;
    /**
     * Injected through setCacheManager; getBlame looks up "blameCache" in it and computes blame
     * uncached when that cache is absent.
     */
    private CacheManager cacheManager;

    /**
     * Keyword expansion choices offered to the page; setupKeywordOpts sets them only for CVS
     * repositories.
     */
    private static final String[] CVS_KEYWORD_OPTS = new String[]{"kv", "k", "v", "o"};

    /**
     * Full-size charts are 275 wide by 100 high; renderAnnotateChart uses the thumbnail sizes
     * below only when the "thumb" parameter is present.
     */
    private static final int CHART_HEIGHT = 100;
    private static final int CHART_WIDTH = 275;
    private static final int PIE_THUMB_HEIGHT = 40;
    private static final int PIE_THUMB_WIDTH = 40;
    private static final int SPARK_THUMB_HEIGHT = 30;
    private static final int SPARK_THUMB_WIDTH = 120;

    /**
     * Mutable holder that is put into the cache before its blame is computed, so concurrent
     * requests for the same key get the same record and can lock on it; blame stays null until the
     * first of them has computed it.
     */
    private static class BlameRecord {

        private Blame blame;
    }

    /**
     * All four collaborators are supplied by Spring autowiring; the cache manager and engine are
     * set separately.
     */
    @Autowired
    public ViewFileAction(PluginAccessor pluginAccessor, ContentDispositionHeaderGuesser contentDispositionHeaderGuesser,
            HostileExtensionDetector hostileExtensionDetector, DownloadPolicyProvider downloadPolicyProvider) {
        this.pluginAccessor = pluginAccessor;
        this.contentDispositionHeaderGuesser = contentDispositionHeaderGuesser;
        this.hostileExtensionDetector = hostileExtensionDetector;
        this.downloadPolicyProvider = downloadPolicyProvider;
    }

    @Resource(name = "feCacheManager")
    public void setCacheManager(CacheManager cacheManager) {
        this.cacheManager = cacheManager;
    }

    /**
     * Runs before handleRequest, which depends on engine being set here.
     */
    @Override
    public void setup() {
        engine = getPathInfo().getEngine();
    }

    /**
     * Every path returns null; output is always produced by writing the response or forwarding to
     * a JSP.
     */
    @Override
    public BaseAction handleRequest(BaseActionParams baseParams) throws ServletException, IOException, DbException {
        FishEyePathInfo pi = getPathInfo();
        Path lPath = pi.getLocalPath();

        // Must run before the explorer is built, because the explorer captures the current
        // waybackSpec.
        parseWaybackSpec();
        FisheyeRepositoryExplorer explorer = new FisheyeRepositoryExplorer(engine, Path.ROOT, waybackSpec, PreferenceManager.getPreferences(getRequest()));

        ViewFileActionParams params = new ViewFileActionParams(baseParams, explorer);
        // Published before any branch runs, so the JSPs forwarded to later see everything the
        // renderers set on this same object.
        getRequest().setAttribute("p", params);

        params.setWbSpec(waybackSpec);
        params.setPath(getPathInfo().getLocalPath());
        params.setFpath(getPathInfo().getFullPath());
        RevisionCache rep = engine.getRevisionCache();
        // Paths the revision cache does not report as a file get a 404 before any other parameter
        // is looked at, including the raw command.
        if (!rep.isFile(lPath)) {
            send404("No such file " + lPath);
            return null;
        }

        // Raw downloads skip the parameter dispatch and revision resolution below and take their
        // revision from the path's command parameter instead.
        if ("raw".equals(pi.getCommandWord())) {
            doRawRequest(params);
            return null;
        }
        if (waybackSpec != null) {
            params.setWbSpec(waybackSpec);
        }
        handleFileRequest(params);
        return null;
    }

    /**
     * Dispatches on the request parameters:
     * <ul>
     * <li> hb -- to view the head revision of a branch
     * <li> r=rev -- to view a revision
     * <li> r1=rev1&r2=rev2 -- to diff revisions
     * </ul>
     * Without any of these the file history is shown.
     *
     * @param params the view file action parameters
     */
    private void handleFileRequest(final ViewFileActionParams params)
            throws IOException, ServletException, DbException {
        // Only presence matters for hb, content and historyDropdown (empty counts as absent),
        // while chart and chartmap count whenever the parameter exists, even if empty.
        HttpServletRequest req = getRequest();
        final boolean headOfBranch = StringUtils.isNotEmpty(req.getParameter("hb"));
        final String revstr = req.getParameter("r");
        final String r1str = req.getParameter("r1");
        final String r2str = req.getParameter("r2");
        final String chartStr = req.getParameter("chart");
        final String chartMapStr = req.getParameter("chartmap");
        final boolean isContent = StringUtils.isNotEmpty(req.getParameter("content"));
        final boolean isHistoryDropdown = StringUtils.isNotEmpty(req.getParameter("historyDropdown"));

        params.setRequiresAuth(requiresAuth());

        // The feed link points at the changelog for this same path and carries the authentication
        // requirement of the current view.
        RssFeedUrlBuilder builder = new RssFeedUrlBuilder(req, "/changelog");
        builder.setAuthenticationRequired(requiresAuth());
        builder.setPathInfo(getPathInfo());
        builder.setView("fe");
        params.setRSSFeedUrl(builder.build().toString());
        setupKeywordOpts(params);

        // Resolution order: with hb, the head of the wayback branch, else the tag, else the latest
        // revision; then r if still unresolved; r1 and r2 are resolved independently below.
        FileRevision r = null;
        if (headOfBranch) {
            WaybackSpec wbSpec = params.getWbSpec();
            if (wbSpec != null && wbSpec.getBranch() != null) {
                r = engine.getRevisionCache().getFileRevisionAtBranch(params.getPath(), wbSpec.getBranch());
            } else if (wbSpec != null && wbSpec.getTag() != null) {
                r = engine.getRevisionCache().getFileRevisionAtTag(params.getPath(), wbSpec.getTag());
            } else { // branch is null means trunk
                r = engine.getRevisionCache().getLatestFileRevision(params.getPath());
            }
        }
        if (r == null && StringUtils.isNotEmpty(revstr)) {
            r = engine.getRevisionCache().findFileRevision(params.getPath(), revstr);
        }
        FileRevision r2 = StringUtils.isEmpty(r2str)
                ? null
                : engine.getRevisionCache().findFileRevision(params.getPath(), r2str);
        FileRevision r1 =
                null;
        // When r1 and r2 are the same string, r1 reuses r2's lookup, so later r1.equals(r2) sends
        // the request to a plain file view instead of a diff.
        if (StringUtils.isEmpty(r2str) == false && r2str.equals(r1str)) {
            r1 = r2;
        } else if (StringUtils.isEmpty(r1str) == false) {
            r1 = engine.getRevisionCache().findFileRevision(params.getPath(), r1str);
        }
        // Falls back to r2, then r1, so charts and canAnnotate still have a revision when only
        // diff parameters were given; for r1=1.3&r2=1.5, r becomes the 1.5 revision.
        if (r == null) {
            if (r2 != null) {
                r = r2;
            } else if (r1 != null) {
                r = r1;
            }
        }
        // Annotation is possible only for a resolved, annotatable revision; doChart and
        // doFileContents test this flag before doing any work.
        params.setCanAnnotate(canAnnotate(r));
        // Precedence: history dropdown, chart image, chart image map, history image, then the
        // revision and diff views; each of the first four loads the history first because its
        // renderer or JSP reads it.
        if (isHistoryDropdown) {
            loadHistory(params);
            doHistoryDropdown();
        } else if (chartStr != null) {
            FileHistory hist = loadHistory(params);
            doChart(r, chartStr, params, hist, false);
        } else if (chartMapStr != null) {
            FileHistory hist = loadHistory(params);
            doChart(r, chartMapStr, params, hist, true);
        } else if (req.getParameterMap().containsKey("histimage")) {
            FileHistory hist = loadHistory(params);
            doHistImage(hist);
        } else if (StringUtils.isNotEmpty(r1str) == false && StringUtils.isNotEmpty(r2str) == false) {
            // With neither r1 nor r2, a resolved revision from hb or r is shown as a file;
            // otherwise the history listing is shown.
            if (r != null) {
                // just a revision was specified
                handleDoFileRequest(r, isContent, params);
            } else if (StringUtils.isNotEmpty(r1str) && StringUtils.isEmpty(r2str)) {
                handleDoFileRequest(r1, isContent, params);
            } else {
                // The history must be on params before the history views forward, since they
                // render from it.
                loadHistory(params);
                handleDoFileHistoryRequest(params);
            }
        } else {
            // we were given a single revision to view or r1 & r2 were given to diff
            boolean r1Error = false;
            boolean r2Error = false;
            if (StringUtils.isNotEmpty(r1str) && r1 == null) {
                // r1 was requested but could not be resolved
                r1Error = true;
            }
            if (StringUtils.isNotEmpty(r2str) && r2 == null) {
                r2Error = true;
            }
            if (r1Error || r2Error) {
                if (r1Error && r2Error) {
                    params.setErrorMessage("Could not resolve revisions " + r1str + " and " + r2str);
                } else {
                    if (r1Error) {
                        reportRevisionNotResolved(params, r1str);
                    } else {
                        reportRevisionNotResolved(params, r2str);
                    }
                }
                loadHistory(params);
                handleDoFileHistoryRequest(params);
                return;
            }

            // Both resolved: the same revision is shown as a file, different ones are diffed. With
            // only one, it is passed as the newer side with a null older side, which the diff
            // methods replace with its predecessor; r2=1.5 alone becomes a diff against the diff
            // revision of 1.5, when that is on the same path.
            if (r2 != null && r1 != null) {
                if (r1.equals(r2)) {
                    handleDoFileRequest(r1, isContent, params);
                } else {
                    handleDoDiffRequest(r1, r2, isContent, params);
                }
            } else {
                // only one of r1 and r2 was given
                handleDoDiffRequest(null, r2 != null ? r2 : r1, isContent, params);
            }
        }
    }

    /**
     * Sets only the message; the caller still chooses which view shows it.
     */
    private void reportRevisionNotResolved(final ViewFileActionParams params, final String r2str) {
        params.setErrorMessage("Could not resolve revision " + r2str);
    }

    /**
     * isContent selects the partial contents response instead of the full page, for both file
     * views and diffs.
     */
    private void handleDoFileRequest(final FileRevision rev, boolean isContent,
            ViewFileActionParams params) throws IOException, ServletException, DbException {
        if (isContent) {
            doFileContents(rev, params);
        } else {
            doFile(rev, params);
        }
    }

    private void handleDoDiffRequest(final FileRevision r1, final FileRevision r2,
            boolean isContent, ViewFileActionParams params) throws IOException, ServletException, DbException {
        if (isContent) {
            doDiffAjax(r1, r2, params);
        } else {
            doDiff(r1, r2, params);
        }
    }

    /**
     * The "viewMode" preference equal to "p" is passed as the boolean flag of getFullFileHistory.
     * parseKeywordOpts also calls this, so one request can load the history more than once, and
     * each call replaces the history and explorer on params.
     */
    private FileHistory loadHistory(ViewFileActionParams params) throws DbException {
        RevisionCache crep = engine.getRevisionCache();
        String viewMode = getUserPreferences().getPreference("viewMode");
        FileHistory hist = crep.getFullFileHistory(params.getPath(), viewMode.equals("p"));
        params.setHist(hist);
        params.setHistExplorer(new FisheyeFileHistoryExplorer(hist, waybackSpec, getUserPreferences()));
        return hist;
    }

    private void doFile(FileRevision info, ViewFileActionParams params)
            throws IOException, ServletException, DbException {
        HttpServletRequest req = getRequest();
        HttpServletResponse resp = getResponse();
        String revstr = info.getDisplayRevision();
        // A revision without a key cannot be read, so the request degrades to the history view
        // with an error instead of forwarding to the file page.
        if (info.getRevInfoKey() == null) {
            Logs.APP_LOG.debug("Revision " + revstr + " has a null RevInfoKey - unable to view file");
            reportRevisionNotResolved(params, revstr);
            handleDoFileHistoryRequest(params);
            return;
        }
        // Deleted revisions get the file-deleted response rather than the file page.
        if (info.isDead()) {
            sendFileDeleted(info, params);
            return;
        }

        if (Logs.APP_LOG.isDebugEnabled()) {
            Logs.APP_LOG.debug("doFile: " + params.getPath() + " " + revstr + " "
                    + info.getRevInfoKey());
        }

        params.setRev(revstr);
        params.setRevname(revstr);
        params.setInfo(info);
        // Called for its side effects only: it records the keyword option on params and, for CVS,
        // loads the history onto params.
        parseKeywordOpts(false, params);
        addPrevAndNext(info, params);
        setupGutters(info, params);

        params.setViewAnnotation(true);
        params.setContextLines(getContextLines(req));
        // The "ignore" parameter seeds the diff options; side-by-side and soft wrap are always off
        // for the initial page.
        DiffOpts diffOpts = new DiffOpts(req.getParameter("ignore"));
        diffOpts.setSideBySide(false);
        diffOpts.setSoftWrap(false);
        params.setDiffOpts(diffOpts);
        params.setDiffOpts(diffOpts);
        req.getRequestDispatcher("/WEB-INF/jsp/file/fileView.jsp").forward(req, resp);
    }

    /**
     * Null-safe so handleFileRequest can call it before knowing whether any revision resolved.
     */
    private boolean canAnnotate(FileRevision info) throws DbException {
        return info != null && info.isAnnotatable();
    }

    private void doFileContents(FileRevision info, ViewFileActionParams params)
            throws IOException, ServletException, DbException {
        HttpServletRequest req = getRequest();
        HttpServletResponse resp = getResponse();
        RevisionCache crep = engine.getRevisionCache();
        // Missing, keyless or deleted revisions return without forwarding, so the response is left
        // empty.
        if (info == null || info.getRevInfoKey() == null || info.isDead()) {
            return;
        } else {
            String revstr = info.getDisplayRevision();
            params.setRev(revstr);
            params.setRevname(revstr);
            params.setInfo(info);
            if (req.getParameter("toBlock") != null) {
                params.setAnnotationBlock(req.getParameter("toBlock"));
            }

            // just view the file
            params.setViewAnnotation(true);
            // Non-annotatable revisions skip blame, text, highlighting and gutters entirely but
            // still forward to a response JSP below.
            if (params.getCanAnnotate()) {
                Blame annotator = getBlame(crep, info);
                params.setAnnotator(annotator);

                // fetch text lines
                String kopt = parseKeywordOpts(false, params);
                // The same keyword option is used to fetch the text, so line contents match the
                // expansion the page reports.
                IndexedLineReader lines = getRepositoryCache().getUnicodeTextRevision(info, kopt, revstr);
                // Called before isEolTerminated is read and before the character sequence is
                // handed to syntax highlighting and linking.
                lines.scanRestOfFile();
                params.setEolTerminated(lines.isEolTerminated());

                // create syntax highlighting
                SyntaxDefinitions.ParseResult synhi = AppConfig.getsConfig().
                        getSyntaxDefinitions().getRegionsForFile(params.getFpath().getPath(), lines.getCharSequence());
                RegionList regions = synhi.getRegions();
                // Links are inserted into the same region list that is then stored on params, so
                // the page sees highlighting and links together.
                getLinkerService().getRepositoryLinker(crep.getRepositoryName())
                        .insertLinks(lines.getCharSequence(), regions);

                CookiePreferences userPreferences = getUserPreferences();
                // The "annotateMode" preference selects both the colouring and the chart type
                // rendered below.
                String mode = userPreferences.getPreference("annotateMode");
                // colourer for display
                AnnotationColourer colourer =
                        AnnotationColourerFactory.create(annotator.getChunks(), mode);

                // render the chart
                renderAnnotateChart(null, new AnnotationChart(), colourer, mode,
                        getRequest().getParameter("thumb") != null);

                params.setRegions(regions);
                params.setSyntaxname(synhi.getSyntaxDefinition().getName().toLowerCase());
                params.setLines(lines);
                params.setColourer(colourer);

                // view next/prev arrows
                addPrevAndNext(info, params);
                setupGutters(info, params);
            }

            // viewDiff chooses the HTML contents response; otherwise ajax=true chooses the ajax
            // JSON annotation response and anything else the plain JSON annotation response.
            String responseJsp;
            if (params.isViewDiff()) {
                responseJsp = "/WEB-INF/jsp/file/fileViewContentsHtmlResp.jsp";
            } else {
                if (isAjaxRequest(req)) {
                    responseJsp = "/WEB-INF/jsp/file/fileViewJsonAnnotationAjaxResp.jsp";
                } else {
                    responseJsp = "/WEB-INF/jsp/file/fileViewJsonAnnotationResp.jsp";
                }
            }
            req.getRequestDispatcher(responseJsp).forward(req, resp);
        }
    }

    /**
     * Only the exact string "true" counts; "TRUE" or "1" do not.
     */
    private boolean isAjaxRequest(HttpServletRequest request) {
        final String p = request.getParameter("ajax");
        return p != null && p.equals("true");
    }

    /**
     * The key is the repository name, a colon and the revision key's string form, so the same
     * revision in two repositories never shares an entry. The cache lock covers only get-or-create
     * of the record; the slow blame computation runs under the per-record lock, so requests for
     * other revisions do not wait on it.
     */
    private Blame getBlame(RevisionCache crep, FileRevision info) throws DbException, IOException {
        String key = crep.getRepositoryName() + ":" + info.getRevInfoKey().toString();
        Cache cache = cacheManager.getCache("blameCache");
        if (cache == null) {
            return crep.getBlame(info.getRevInfoKey());
        }
        Element element;
        synchronized (cache) {
            element = cache.get(key);
            if (element == null) {
                final BlameRecord record = new BlameRecord();
                element = new Element(key, record);
                cache.put(element);
            }
        }
        final BlameRecord record = (BlameRecord) element.getObjectValue();
        synchronized (record) {
            // Only the first request for a key computes blame; later ones block on the record
            // until it is set and then return the same Blame.
            if (record.blame == null) {
                record.blame = crep.getBlame(info.getRevInfoKey());
            }
            return record.blame;
        }
    }

    /**
     * Asks each enabled gutter plugin for line decorators for this repository, path and revision,
     * and adds one Gutter per decorator. The catch is outside the loop, so an exception from one
     * plugin skips that plugin and all later ones, while gutters already added stay on params.
     */
    private void setupGutters(FileRevision info, ViewFileActionParams params) {
        String repname = getRepositoryCache().getRepositoryName();
        String path = info.getRevInfoKey().getPath().getPath();
        String rev = info.getRevInfoKey().getRev();
        try {
            List<GutterRendererModuleDescriptor> descriptors = pluginAccessor.getEnabledModuleDescriptorsByClass(GutterRendererModuleDescriptor.class);

            for (GutterRendererModuleDescriptor d : descriptors) {

                List<LineDecorator> decorators = d.getModule().getAnnotationDecorators(repname, path, rev);
                for (LineDecorator decorator : decorators) {
                    params.addGutter(new Gutter(decorator));
                }
            }
        } catch (Exception e) {
            Logs.APP_LOG.warn("problem getting gutter renderers, skipping", e);
        }
    }

    private enum Direction {
        EARLIER, LATER
    }

    protected String getPreviousRevision(FileRevision current) {
        RevInfoKey rk = getPreviousRevisionKey(current);
        if (rk != null) {
            return rk.getRev();
        }
        return null;
    }

    /**
     * The diff revision counts as the previous revision only when it lies on the same path as the
     * current one; otherwise, or when there is none, the result is null.
     */
    protected RevInfoKey getPreviousRevisionKey(FileRevision current) {
        if (current != null && current.getDiffRevision() != null) {
            RevInfoKey revKey = current.getDiffRevision();
            if (revKey.getPath().equals(current.getPath())) {
                return current.getDiffRevision();
            }
        }
        return null;
    }

    /**
     * Scans the sorted history for revisions on the current path. The first whose diff revision is
     * the current key is returned at once; failing that, the first whose ancestors contain the
     * current key is used. Null history or revision yields null.
     */
    protected String getNextRevision(FileHistory hist, FileRevision current) {
        if (current != null && hist != null) {
            RevInfoKey curKey = current.getRevInfoKey();
            RevInfoKey ancestorKey = null;

            for (FileRevision rev : hist.getRevisionsSorted()) {
                if (curKey.getPath().equals(rev.getPath())) {
                    if (curKey.equals(rev.getDiffRevision())) {
                        return rev.getRevision();
                    } else if (ancestorKey == null) {
                        if (rev.getAncestors().contains(curKey)) {
                            ancestorKey = rev.getRevInfoKey();
                        }
                    }
                }
            }
            return ancestorKey != null ? ancestorKey.getRev() : null;
        } else {
            return null;
        }
    }


    /**
     * The earlier link is the diff revision; the later link is the last successor found by the
     * cache, and none when that successor is the revision itself.
     */
    private void addPrevAndNext(FileRevision current, ViewFileActionParams params) {
        params.setEarlierRev(getPreviousRevision(current));
        final int lastSuccessorId = engine.getRevisionCache().findLastSuccessor(current.getRevID());
        FileRevision lastSuccessor =
                lastSuccessorId == current.getRevID() ? null :
                engine.getRevisionCache().getFileRevision(lastSuccessorId);
        params.setLaterRev(lastSuccessor == null ? null : lastSuccessor.getDisplayRevision());
    }

    /**
     * For a diff, the earlier link steps back from the older side r1 and the later link moves
     * forward from the newer side r2.
     */
    private void addPrevAndNextDiff(FileRevision r1, FileRevision r2, ViewFileActionParams params) {
        params.setEarlierDiffRev(getPreviousRevision(r1));
        final int lastSuccessorId = engine.getRevisionCache().findLastSuccessor(r2.getRevID());
        FileRevision lastSuccessor = lastSuccessorId == r2.getRevID() ? null :
                engine.getRevisionCache().getFileRevision(lastSuccessorId);
        params.setLaterDiffRev(lastSuccessor == null ? null : lastSuccessor.getDisplayRevision());
    }

    /**
     * The content type comes from the chart object and is set before any drawing. With imageMap,
     * colourers for all three modes feed image maps forwarded to a JSP; otherwise chartStr is both
     * the colouring mode and the chart type, and the image is written straight to the response.
     * Nothing is written when annotation is not possible.
     */
    private void doChart(FileRevision info, String chartStr, ViewFileActionParams params,
            FileHistory hist, boolean imageMap) throws DbException, IOException {
        if (info == null) {
            send404("No revision specified for chart");
        }
        HttpServletResponse resp = getResponse();
        HttpServletRequest req = getRequest();
        if (params.getCanAnnotate()) {
            RevisionCache crep = engine.getRevisionCache();
            AnnotationChart vis = new AnnotationChart();
            resp.setContentType(vis.getImageContentType());

            Blame annotator = getBlame(crep, info);

            if (imageMap) {
                // get the data for each chart
                AnnotationColourer age = AnnotationColourerFactory.create(annotator.getChunks(), "age");
                AnnotationColourer blame = AnnotationColourerFactory.create(annotator.getChunks(), "blame");
                AnnotationColourer mixed = AnnotationColourerFactory.create(annotator.getChunks(), "mixed");

                // render the image maps
                doImageMaps(vis, age, blame, mixed, params);
            } else {
                // colourer for display
                AnnotationColourer colourer =
                        AnnotationColourerFactory.create(annotator.getChunks(), chartStr);

                renderAnnotateChart(resp.getOutputStream(), vis, colourer, chartStr, req.getParameter("thumb") != null);
            }
        }
    }

    private void doDiff(FileRevision r1info, FileRevision r2info, ViewFileActionParams params)
            throws IOException, DbException, ServletException {
        HttpServletRequest req = getRequest();
        HttpServletResponse resp = getResponse();

        // The requested revisions are recorded before the predecessor substitution and date swap
        // below, so the page can show what was asked for.
        params.setOriginalR1(r1info == null ? "" : r1info.getDisplayRevision());
        params.setOriginalR2(r2info.getDisplayRevision());
        // A missing older side is replaced by the predecessor on the same path; with no
        // predecessor the diff becomes a plain file view of r2.
        if (r1info == null) {
            RevInfoKey r1Key = getPreviousRevisionKey(r2info);
            if (r1Key != null) {
                r1info = engine.getRevisionCache().getFileRevision(r1Key);
            }
            if (r1info == null) {
                handleDoFileRequest(r2info, false, params);
                return;
            }
        }

        // Orders the pair by date so r1 is always the older revision; a request for r1=1.5&r2=1.3
        // is shown as 1.3 to 1.5.
        if (r1info.getDate() > r2info.getDate()) {
            // give the revs in the right order
            FileRevision tmp2 = r1info;
            r1info = r2info;
            r2info = tmp2;
        }

        // Binary or oversize content on either side turns off both annotation and diffing for the
        // page.
        if (r1info.isBinaryOrOversize() || r2info.isBinaryOrOversize()) {
            params.setCanAnnotate(false);
            params.setCanDiff(false);
        } else {
            params.setCanAnnotate(true);
            params.setCanDiff(true);
        }

        params.setR1(r1info.getRevision());
        params.setR1info(r1info);
        params.setR2(r2info.getRevision());
        params.setR2info(r2info);
        params.setRevname(r2info.getDisplayRevision());
        params.setContextLines(getContextLines(req));

        DiffOpts diffOpts = new DiffOpts(req.getParameter("ignore"));
        diffOpts.setSideBySide(false);
        diffOpts.setSoftWrap(false);
        params.setDiffOpts(diffOpts);
        params.setViewDiff(true);

        addPrevAndNextDiff(r1info, r2info, params);

        req.getRequestDispatcher("/WEB-INF/jsp/file/fileView.jsp").forward(req, resp);
    }

    /**
     * Produces the partial diff response. It resolves the missing older side and orders the pair
     * the same way as doDiff, but builds the diff explorer only when diffing is allowed and then
     * picks a JSP for the side-by-side or unified response.
     */
    private void doDiffAjax(FileRevision r1info, FileRevision r2info, ViewFileActionParams params)
            throws IOException, DbException, ServletException {
        HttpServletRequest req = getRequest();
        HttpServletResponse resp = getResponse();

        if (r1info == null) {
            RevInfoKey r1Key = getPreviousRevisionKey(r2info);
            if (r1Key != null) {
                r1info = engine.getRevisionCache().getFileRevision(r1Key);
            }
            if (r1info == null) {
                handleDoFileRequest(r2info, true, params);
                return;
            }
        }
        if (r1info == null || r2info == null) {
            return;
        }

        if (r1info.isBinaryOrOversize() || r2info.isBinaryOrOversize()) {
            params.setCanAnnotate(false);
            params.setCanDiff(false);
        } else {
            params.setCanAnnotate(true);
            params.setCanDiff(true);
        }
        if (r1info.getDate() > r2info.getDate()) {
            // give the revs in the right order
            FileRevision tmp2 = r1info;
            r1info = r2info;
            r2info = tmp2;
        }

        params.setR1(r1info.getRevision());
        params.setR1info(r1info);
        params.setR2(r2info.getRevision());
        params.setR2info(r2info);

        String ignore = req.getParameter("ignore");
        DiffOpts diffOpts = new DiffOpts(ignore);
        diffOpts.setSideBySide(false);
        diffOpts.setSoftWrap(false);

        String kopt = parseKeywordOpts(true, params);
        // Keyword expansion for diffs defaults to "k" in CVS (see parseKeywordOpts) and is null
        // elsewhere.
        FileDiffExplorer fe = params.getCanDiff() ?
                diffRevisions(getRepositoryCache(), r1info, r2info, diffOpts, kopt) : null;

        String contextLines = getContextLines(req);
        params.setContextLines(contextLines);
        // A non-numeric "u" value leaves the explorer's own context setting in place, while the
        // raw string is still stored on params.
        try {
            if (fe != null) fe.setContextLines(Integer.parseInt(contextLines));
        } catch (NumberFormatException e) {
            // can't parse the param -- keep the explorer's context lines
        }

        params.setDiffOpts(diffOpts);
        params.setDiffs(fe);
        params.setViewDiff(true);

        // diff side-by-side
        if (req.getParameter("sbsdiff") != null) {
            // convert to side by side
            if (fe != null) {
                // Side-by-side output sets context lines to -1 before switching the printer to
                // side-by-side.
                fe.setContextLines(-1);
                fe.getPrinter().setSideBySide(true);
            }

            if (req.getParameter("linesPerPage") != null) {
                params.setLinesPerPage(req.getParameter("linesPerPage"));
            }

            // With neither block parameter the full side-by-side HTML starts at block 0; with
            // either present only the JSON for the requested block range is returned.
            if (req.getParameter("fromBlock") == null && req.getParameter("toBlock") == null) {
                params.setFromBlock("0");
                params.setToBlock("0");
                // render html
                req.getRequestDispatcher("/WEB-INF/jsp/file/fileViewSideBySideDiffHtmlResp.jsp").forward(req, resp);
            } else {
                params.setFromBlock(req.getParameter("fromBlock"));
                params.setToBlock(req.getParameter("toBlock"));
                // render just the json
                req.getRequestDispatcher("/WEB-INF/jsp/file/diffPageJson.jsp").forward(req, resp);
            }
        } else {
            if (params.isViewDiff()) {
                req.getRequestDispatcher("/WEB-INF/jsp/file/fileViewContentsHtmlResp.jsp").forward(req, resp);
            } else {
                req.getRequestDispatcher("/WEB-INF/jsp/file/fileViewJsonAnnotationResp.jsp").forward(req, resp);
            }
        }
    }

    /**
     * The "u" parameter wins over the user profile's context setting; the value is returned
     * unparsed, so callers must cope with non-numeric input.
     */
    private String getContextLines(HttpServletRequest req) {
        String contextLines = req.getParameter("u");
        if (contextLines == null) {
            contextLines = String.valueOf(getUserProfile().getContext());
        }
        return contextLines;
    }

    /**
     * Thumbnail size depends on the colourer: an age colourer gives 120x30, any other 40x40;
     * without a thumbnail it is always 275x100. Chart type depends on annotMode instead: "age" and
     * "blame" match case-insensitively, "mixed" only exactly, and anything else falls back to the
     * author pie chart. For example, a thumbnail in "age" mode with an age colourer is a 120x30
     * histogram.
     */
    private ChartRenderingInfo renderAnnotateChart(OutputStream out, AnnotationChart vis,
            AnnotationColourer colourer, String annotMode, boolean thumbnail) throws IOException {
        LineCountDatasetProducer lcProducer = new LineCountDatasetProducer();
        int w = thumbnail ? colourer.isAge() ? SPARK_THUMB_WIDTH : PIE_THUMB_WIDTH : CHART_WIDTH;
        int h = thumbnail ? colourer.isAge() ? SPARK_THUMB_HEIGHT : PIE_THUMB_HEIGHT : CHART_HEIGHT;
        ChartRenderingInfo chartInfo;

        if ("age".equalsIgnoreCase(annotMode)) {
            XYDataset dataset = lcProducer.produceAgeLineCountDataset(colourer);
            JFreeChart chart = vis.createAgeHistogram(dataset, colourer, thumbnail);
            chartInfo = vis.renderAgeHistogram(chart, w, h, out);
        } else if ("blame".equalsIgnoreCase(annotMode)) {
            PieDataset dataset = lcProducer.produceAuthorLineCountDataset(colourer);
            chartInfo = vis.renderAuthorPieChart(dataset, w, h, thumbnail, out);
        }
        else if ("mixed".equals(annotMode)) {
            CategoryDataset dataset = lcProducer.produceAgeBlameLineCountDataset(colourer);
            JFreeChart chart = vis.createAgeBlameHistogram(dataset, colourer, thumbnail);
            chartInfo = vis.renderAgeHistogram(chart, w, h, out);
        }
        else {
            PieDataset dataset = lcProducer.produceAuthorLineCountDataset(colourer);
            chartInfo = vis.renderAuthorPieChart(dataset, w, h, thumbnail, out);
        }

        return chartInfo;
    }

    /**
     * Builds the three image maps at full chart size, with names age-map, blame-map and mixed-map,
     * so one page can offer interactive areas for every mode; the same data producers as
     * renderAnnotateChart are used, so the areas line up with the rendered images.
     */
    private void doImageMaps(AnnotationChart vis, AnnotationColourer age, AnnotationColourer blame,
            AnnotationColourer mix, ViewFileActionParams params) throws IOException {
        LineCountDatasetProducer lcProducer = new LineCountDatasetProducer();
        int w = CHART_WIDTH;
        int h = CHART_HEIGHT;
        XYDataset dataset = lcProducer.produceAgeLineCountDataset(age);
        JFreeChart chart = vis.createAgeHistogram(dataset, age, false);
        params.setAgeMap(vis.renderImageMap(chart, w, h, "age-map"));

        PieDataset pieData = lcProducer.produceAuthorLineCountDataset(blame);
        params.setBlameMap(vis.renderImageMap(vis.getAuthorPieChart(pieData), w, h, "blame-map"));

        CategoryDataset categoryDataset = lcProducer.produceAgeBlameLineCountDataset(mix);
        chart = vis.createAgeBlameHistogram(categoryDataset, mix, false);
        params.setMixedMap(vis.renderImageMap(chart, w, h, "mixed-map"));

        sendMaps();

    }

    /**
     * A ServletException from the forward is logged and swallowed, while IOExceptions still reach
     * the caller.
     */
    private void sendMaps() throws IOException {
        try {
            getRequest().getRequestDispatcher("/WEB-INF/jsp/file/annotationChartMapAjaxResp.jsp").forward(getRequest(), getResponse());
        } catch (ServletException e) {
            Logs.APP_LOG.warn("Error sending image map for file annotation page", e);
        }
    }

    /**
     * Uses the same "content" test as handleFileRequest, so error fallbacks from doFile and the
     * diff branch keep the partial or full response form of the original request.
     */
    private void handleDoFileHistoryRequest(ViewFileActionParams params) throws ServletException, IOException, DbException {
        HttpServletRequest req = getRequest();
        boolean isContent = StringUtils.isNotEmpty(req.getParameter("content"));
        if (isContent) {
            doFileHistoryContents(params);
        } else {
            doFileHistory(params);
        }
    }

    /**
     * Relies on loadHistory having already put the history on params.
     */
    private void doHistoryDropdown() throws ServletException, IOException {
        final HttpServletRequest req = getRequest();
        HttpServletResponse resp = getResponse();
        req.getRequestDispatcher("/WEB-INF/jsp/file/fileHistoryRevisionsJson.jsp").forward(req, resp);
    }

    /**
     * focusedRev, fromRev and toRev are passed to the page as given, without resolving them
     * against the history.
     */
    private void doFileHistory(ViewFileActionParams params) throws ServletException, IOException, DbException {
        final HttpServletRequest req = getRequest();
        final HttpServletResponse resp = getResponse();

        params.getWatchParams().setWatching(isWatching(params.getPath(), params.getWbSpec()));

        params.setRevname(req.getParameter("focusedRev"));
        params.setR1(req.getParameter("fromRev"));
        params.setR2(req.getParameter("toRev"));
        req.getRequestDispatcher("/WEB-INF/jsp/file/fileHistory.jsp").forward(req, resp);
    }

    /**
     * Each "rev" value must be an integer revision id; Integer.parseInt throws
     * NumberFormatException for anything else, and repeated ids collapse in the set. No "rev"
     * parameter gives an empty set.
     */
    private void doFileHistoryContents(ViewFileActionParams params) throws ServletException, IOException, DbException {
        HttpServletRequest req = getRequest();
        HttpServletResponse resp = getResponse();

        final Set<Integer> revisionIds = new HashSet<Integer>();
        final String[] revs = req.getParameterValues("rev");
        if (revs != null) {
            for (String rev : revs) {
                final Integer id = Integer.parseInt(rev);
                revisionIds.add(id);
            }
        }

        params.getMinimalRevisionTableData(revisionIds);

        params.setRevname(req.getParameter("focusedRev"));
        req.getRequestDispatcher("/WEB-INF/jsp/file/fileHistoryContentsResp.jsp").forward(req, resp);
    }

    /**
     * Non-CVS repositories get no keyword options, so the page has no expansion choice to show.
     */
    private void setupKeywordOpts(ViewFileActionParams params) {
        if (getRepositoryCache().getRepositoryType() != ScmType.CVS) {
            return;
        }
        params.setKeywordOpts(CVS_KEYWORD_OPTS);
    }

    private void sendNoSuchRevision(String revstr) throws IOException {
        send404("No such revision " + revstr);
    }

    /**
     * Returns null for non-CVS repositories. Otherwise the first of request parameter k and path
     * command parameter k wins and is also recorded as explicitly given. With neither, file views
     * use the history's default expansion; diffs keep a default of o or b but force every other
     * default to k and record it as given, so a file with default kv is diffed with k.
     */
    private String parseKeywordOpts(boolean forDiff, ViewFileActionParams params) {
        if (getRepositoryCache().getRepositoryType() != ScmType.CVS) {
            return null;
        }

        HttpServletRequest req = getRequest();
        CvsFileHistory hist = (CvsFileHistory) loadHistory(params);
        String kr = req.getParameter("k");
        if (kr != null) {
            params.setKoptGiven(kr);
            params.setKopt(kr);
            return kr;
        }
        String kp = getPathInfo().getCommandParam("k");
        if (kp != null) {
            params.setKoptGiven(kp);
            params.setKopt(kp);
            return kp;
        }

        KeywordExpansion defaultKw = hist.getExpand();
        if (!forDiff) {
            params.setKopt(defaultKw.getName());
            return defaultKw.getName();
        }

        if (defaultKw == KeywordExpansion.KFLAG_O || defaultKw == KeywordExpansion.KFLAG_B) {
            params.setKopt(defaultKw.getName());
            return defaultKw.getName();
        }

        final KeywordExpansion defaultOverride = KeywordExpansion.KFLAG_K;
        params.setKoptGiven(defaultOverride.getName());
        params.setKopt(defaultOverride.getName());
        return defaultOverride.getName();
    }

    /**
     * Serves the bytes of one revision. The revision comes from the "r" path command parameter and
     * is resolved through the file history; a missing parameter, an unresolvable revision or a
     * deleted file stops with a 404 or the deleted-file response.
     */
    private void doRawRequest(ViewFileActionParams params)
            throws IOException, DbException, ServletException {

        FishEyePathInfo pi = getPathInfo();
        final HttpServletResponse resp = getResponse();
        params.setFpath(pi.getFullPath());

        String r = pi.getCommandParam("r");
        if (r == null) {
            send404("No revision (r) given for raw request");
            return;
        }
        final RevisionCache crep = engine.getRevisionCache();
        FileHistory hist = crep.getFileHistory(params.getPath());
        String rev = hist.resolveRevisionFromString(params.getPath(), r);
        if (rev == null) {
            send404("No revision found " + r);
            return;
        }
        FileRevision info = hist.getRevision(rev);
        if (info == null) {
            send404("No revision found " + r);
            return;
        }

        if (info.isDead()) {
            sendFileDeleted(info, params);
            return;
        }
        final String filename = params.getPath().getName();
        // MIME lookup order: the configured raw MIME map by file name, then the servlet container,
        // then octet-stream for binary or text/plain for text content.
        FileNameMap fnm = AppConfig.getsConfig().getRawMimeMap();
        String mime = fnm.getContentTypeFor(filename);
        if (mime == null) {
            mime = getServletContext().getMimeType(filename);
        }
        if (mime == null) {
            if (info.isBinary()) {
                mime = "application/octet-stream";
            } else {
                mime = "text/plain";
            }
        }
        // The guesser sees the user agent and may change both the Content-Disposition header and
        // the final MIME type before any body bytes are written.
        final String userAgent = getRequest().getHeader("User-Agent");
        final String contentDispositionHeader =
                contentDispositionHeaderGuesser.guessContentDispositionHeader(filename, mime, userAgent);
        mime = contentDispositionHeaderGuesser.guessMIME(filename, mime, userAgent);
        resp.setHeader("Content-Disposition", contentDispositionHeader);

        ServletOutputStream out;
        // Binary content is streamed unchanged; text gets the repository's stored encoding in the
        // content type, for example text/plain;charset=UTF-8 when the encoding is UTF-8, and is
        // expanded with the CVS keyword option.
        if (info.isBinary()) {
            resp.setContentType(mime);
            out = resp.getOutputStream();
            crep.getBinaryRevision(info.getRevInfoKey(), out);
        } else {
            Charset cs = crep.getTextEncoding(info.getRevInfoKey());
            resp.setContentType(mime + ";charset=" + cs.name());
            out = resp.getOutputStream();
            String kopt = parseKeywordOpts(false, params);
            crep.getTextRevision(info.getRevInfoKey(), out, kopt, r);
        }
        out.close();
    }

    /**
     * Static so it can be called without an action instance; kopt may be null for repositories
     * without keyword expansion.
     */
    public static FileDiffExplorer diffRevisions(RevisionCache contentsSource,
            FileRevision ri1, FileRevision ri2, DiffOpts diffOpts, String kopt) throws IOException {
        return FileDiffExplorer.buildDiffExplorer(contentsSource, ri1, ri2, diffOpts, kopt);
    }

    /**
     * Return true if the two binary files are different.
     */
    public static boolean diffBinaryRevisions(Disposer disposer, RevisionCache rep,
            RevInfoKey ri1, RevInfoKey ri2) throws IOException, DbException {
        final File file1 = rep.getBinaryRevision(ri1);
        final File file2 = rep.getBinaryRevision(ri2);

        if (file1.length() != file2.length()) {
            return true;
        }

        final InputStream in1 = new BufferedInputStream(new FileInputStream(file1));
        disposer.closeOnDispose(in1);
        final InputStream in2 = new BufferedInputStream(new FileInputStream(file2));
        disposer.closeOnDispose(in2);
        while (true) {
            int c1 = in1.read();
            int c2 = in2.read();
            boolean eof1 = c1 == -1;
            boolean eof2 = c2 == -1;

            if (eof1 && eof2) {
                return false;
            }
            // Reaching end of one file but not the other, or any differing byte, means the files
            // differ; both ending together means every byte matched.
            if (eof1 || eof2 || (c1 != c2)) {
                return true;
            }
        }
    }

    /**
     * The image content type is set before rendering; when nothing is rendered, the response is
     * redirected to a static spacer image instead.
     */
    private void doHistImage(FileHistory hist) throws IOException, DbException {
        HttpServletResponse resp = getResponse();
        RevisionHistVisualiser vis = new RevisionHistVisualiser(hist);
        resp.setContentType(vis.getImageContentType());
        boolean imageRendered = vis.renderImage(resp.getOutputStream());
        if (!imageRendered) {
            resp.sendRedirect(getRequest().getContextPath() + "/" + ActionDispatcherServlet.STATIC_DIR + "/images/spacerArrow.gif");
        }
    }

    /**
     * Delegates to the repository-wide value, so a view of this file is treated as changed
     * whenever anything in the repository changes.
     */
    @Override
    public long computeLastModified() {
        return computeRepositoryLastModified();
    }

    /**
     * Fetched from the Spring context on every call rather than injected through the constructor.
     */
    private LinkerService getLinkerService() {
        return SpringContext.getComponentByClass(LinkerService.class);
    }
}
