/*
 * Serves the web views of one repository file: raw downloads, a single revision with per-line
 * blame annotation, diffs between two revisions, annotation charts and their image maps, a history
 * image, and the file history page. handleRequest checks that the path is a file and sends raw
 * requests to doRawRequest. All other requests go to handleFileRequest, which reads the request
 * parameters and picks exactly one handler. Most handlers fill the ViewFileActionParams stored
 * under request attribute p and forward to a JSP. Blame results are shared between requests
 * through the Ehcache cache named blameCache. setup() must run before handleRequest, because it is
 * the only place engine is assigned.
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
import com.evbevex.fisheye.diff.Diff;
import com.evbevex.fisheye.diff.DiffInfo;
import com.evbevex.fisheye.diff.DiffOpts;
import com.evbevex.fisheye.diff.HunkList;
import com.evbevex.fisheye.diff.LineComparator;
import com.evbevex.fisheye.diff.TextFileDiffSequences;
import com.evbevex.fisheye.diff.view.FileDiffExplorer;
import com.evbevex.fisheye.io.IndexedLineReader;
import com.evbevex.fisheye.io.StringIndexedLineReader;
import com.evbevex.fisheye.logging.Logs;
import com.evbevex.fisheye.rep.Blame;
import com.evbevex.fisheye.rep.DbException;
import com.evbevex.fisheye.rep.FileHistory;
import com.evbevex.fisheye.rep.FileRevision;
import com.evbevex.fisheye.rep.RepositoryEngine;
import com.evbevex.fisheye.rep.RevInfoKey;
import com.evbevex.fisheye.syntax.LinkerService;
import com.evbevex.fisheye.syntax.RegionList;
import com.evbevex.fisheye.syntax.SyntaxDefinition;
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
import java.util.Collection;
import java.util.Collections;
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

/**
 * Reads request parameters through the BaseAction accessors and writes its results into a
 * ViewFileActionParams that the JSPs read from request attribute p.
 */
public class ViewFileAction extends BaseAction {

    /**
     * Set only by setup() from the path info and null until then; every handler reaches the
     * revision cache through it.
     */
    private RepositoryEngine engine;
    /**
     * Used by setupGutters to find the enabled gutter renderer modules.
     */
    private final PluginAccessor pluginAccessor;
    /**
     * Chooses the Content-Disposition header and the final MIME type for raw downloads.
     */
    private final ContentDispositionHeaderGuesser contentDispositionHeaderGuesser;
    private final HostileExtensionDetector hostileExtensionDetector;
    private final DownloadPolicyProvider downloadPolicyProvider;

    /**
     * Injected by the setter below; getBlame looks up blameCache in it on every call and computes
     * blame uncached when that cache is absent.
     */
    private CacheManager cacheManager;

    /**
     * Keyword expansion choices offered on the page; setupKeywordOpts passes them only for CVS
     * repositories.
     */
    private static final String[] CVS_KEYWORD_OPTS = new String[]{"kv", "k", "v", "o"};

    /**
     * Width and height passed to the chart renderers. renderAnnotateChart uses 275 by 100 for full
     * charts, and 120 by 30 (spark) or 40 by 40 (pie) for thumbnails; doImageMaps always uses the
     * full size.
     */
    private static final int CHART_HEIGHT = 100;
    private static final int CHART_WIDTH = 275;
    private static final int PIE_THUMB_HEIGHT = 40;
    private static final int PIE_THUMB_WIDTH = 40;
    private static final int SPARK_THUMB_HEIGHT = 30;
    private static final int SPARK_THUMB_WIDTH = 120;

    /**
     * Mutable holder placed in the blame cache so the cache entry can exist before its blame is
     * computed; locking on the holder lets one thread compute a key's blame while other requests
     * for the same key wait for it.
     */
    private static class BlameRecord {

        /**
         * Null until the first getBlame call for this key finishes; if getBlame throws, it stays
         * null and the next caller tries again.
         */
        private Blame blame;
    }

    /**
     * Receives the plugin accessor and the download helpers through Spring autowiring.
     */
    @Autowired
    public ViewFileAction(PluginAccessor pluginAccessor, ContentDispositionHeaderGuesser contentDispositionHeaderGuesser,
                          HostileExtensionDetector hostileExtensionDetector, DownloadPolicyProvider downloadPolicyProvider) {
        this.pluginAccessor = pluginAccessor;
        this.contentDispositionHeaderGuesser = contentDispositionHeaderGuesser;
        this.hostileExtensionDetector = hostileExtensionDetector;
        this.downloadPolicyProvider = downloadPolicyProvider;
    }

    /**
     * Spring supplies the cache manager bean named feCacheManager through this setter.
     */
    @Resource(name = "feCacheManager")
    public void setCacheManager(CacheManager cacheManager) {
        this.cacheManager = cacheManager;
    }

    /**
     * Must be called before handleRequest; it copies the repository engine from the current path
     * info into the engine field.
     */
    public void setup() {
        this.engine = getPathInfo().getEngine();
    }

    /**
     * Always returns null, so no follow-on action runs. The wayback spec is parsed first, and
     * params are stored on the request before the file check and the raw check, so every later
     * branch shares one params object.
     */
    public BaseAction handleRequest(BaseActionParams baseParams) throws ServletException, IOException, DbException {
        FishEyePathInfo pi = getPathInfo();
        Path lPath = pi.getLocalPath();
        // Fills the waybackSpec field that the explorer constructor and params below read, so it
        // has to run first.
        parseWaybackSpec();

        // The explorer is rooted at an empty Path and uses the preferences the PreferenceManager
        // reads from this request.
        FisheyeRepositoryExplorer explorer = new FisheyeRepositoryExplorer(engine, new Path(), waybackSpec, PreferenceManager.getPreferences(getRequest()));
        ViewFileActionParams params = new ViewFileActionParams(baseParams, explorer);

        getRequest().setAttribute("p", params);

        params.setWbSpec(waybackSpec);
        params.setPath(getPathInfo().getLocalPath());
        params.setFpath(getPathInfo().getFullPath());

        final RevisionCache rep = engine.getRevisionCache();
        // A path the revision cache does not report as a file gets a 404 and nothing further runs,
        // including raw downloads.
        if (!rep.isFile(lPath)) {
            send404("No such file " + lPath);
            return null;
        }

        // Raw downloads skip history loading and the rest of request parsing; doRawRequest loads
        // its own history.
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
     * Picks one response in this order: chart, chartmap, histimage, a diff or file when r1 or r2
     * is given, the revision in revstr, and otherwise the history page. For example, r=1.5
     * together with r1=1.2 goes to the diff branch and not to the view of 1.5, because r1 is
     * tested before revstr.
     */
    private void handleFileRequest(ViewFileActionParams params) throws IOException, ServletException, DbException {
        HttpServletRequest req = getRequest();
        // Any non-empty hb value asks for the head revision and overrides r below.
        boolean headOfBranch = StringUtils.isNotEmpty(req.getParameter("hb"));
        String revstr = req.getParameter("r");
        String r1str = req.getParameter("r1");
        String r2str = req.getParameter("r2");
        String chartStr = req.getParameter("chart");
        String chartMapStr = req.getParameter("chartmap");
        // A non-empty content parameter selects the fragment handlers (doFileContents, doDiffAjax,
        // doFileHistoryContents) instead of the full-page ones.
        boolean isContent = StringUtils.isNotEmpty(req.getParameter("content"));

        // store this in the request for the file header
        params.setRequiresAuth(requiresAuth());
        // Builds the changelog RSS link for this path; the URL is flagged to need authentication
        // whenever this action requires it.
        RssFeedUrlBuilder builder = new RssFeedUrlBuilder(req, "/changelog");
        builder.setAuthenticationRequired(requiresAuth());
        builder.setPathInfo(getPathInfo());
        builder.setView("fe");
        params.setRSSFeedUrl(builder.build().toString());

        setupKeywordOpts(params);

        //find the head revision number for the current file and put in revstr
        if (headOfBranch) {
            // This explorer is scoped to the file path and uses a fresh CookiePreferences, unlike
            // the one made in handleRequest.
            FisheyeRepositoryExplorer explorer = new FisheyeRepositoryExplorer(engine, params.getPath(), params.getWbSpec(), new CookiePreferences());
            List<FileRevision> files = explorer.listHeadRevisions(params.getPath());
            if (!files.isEmpty()) {
                revstr = (files.get(0)).getRevision();
            }
        }

        // When neither r nor hb gave a revision, r2 is preferred over r1, so r1=1.2 with r2=1.4
        // gives revstr 1.4; this value decides canAnnotate and which revision a chart draws.
        if (StringUtils.isEmpty(revstr)) {
            if (StringUtils.isNotEmpty(r2str)) {
                revstr = r2str;
            } else if (StringUtils.isNotEmpty(r1str)) {
                revstr = r1str;
            }
        }

        // Loads the history before canAnnotate and before any branch, and also stores it and its
        // explorer on params for the JSPs.
        FileHistory hist = loadHistory(params);
        //we now need to determine, if the revision $revstr, and the file
        //$path, can be annotated - if not, we won't show it as an option
        params.setCanAnnotate(canAnnotate(hist, params.getPath(), revstr));

        // The chart value doubles as the annotation mode (age, blame, mixed or anything else)
        // handed to the colourer factory.
        if (chartStr != null) {
            doChart(revstr, chartStr, params, hist, false);
        } else if (chartMapStr != null) {
            doChart(revstr, chartMapStr, params, hist, true);
        } else if (req.getParameterMap().containsKey("histimage")) {
            doHistImage(hist);
        } else if (StringUtils.isNotEmpty(r1str) || StringUtils.isNotEmpty(r2str)) {
            // Each revision string is resolved against this file's history; an empty string stays
            // null, meaning it was not given.
            String actualR2Str = StringUtils.isEmpty(r2str) ? null : hist.resolveRevisionFromString(params.getPath(), r2str);
            String actualR1Str = StringUtils.isEmpty(r1str) ? null : hist.resolveRevisionFromString(params.getPath(), r1str);
            // An error means a string was given but did not resolve; an absent string is never an
            // error.
            boolean r1Error = StringUtils.isNotEmpty(r1str) && actualR1Str == null;
            boolean r2Error = StringUtils.isNotEmpty(r2str) && actualR2Str == null;
            // Any failed resolution shows the history page with a message. For example, r1=bogus
            // with r2=1.3 reports only bogus, while two failures are reported together in one
            // message.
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
                handleDoFileHistoryRequest(params);

            } else if (actualR2Str != null && actualR1Str != null) {
                //when these resolved revisions is equal, we should just do a file
                if (actualR1Str.equals(actualR2Str)) {
                    handleDoFileRequest(r1str, isContent, params, hist);
                } else {
                    // The original strings are passed, and doDiff resolves them again.
                    handleDoDiffRequest(r1str, r2str, isContent, params, hist);
                }

            } else {
                // With only one revision given, the empty first argument makes the diff handlers
                // compare it with its previous revision; for example, only r2=1.4 gives a diff of
                // 1.4 against the revision before it.
                handleDoDiffRequest("", (actualR2Str != null ? actualR2Str : actualR1Str), isContent, params, hist);
            }

        } else if (revstr != null) {
            // Reached only when r1 and r2 are both empty, so revstr here came from r or from the
            // head-of-branch lookup.
            handleDoFileRequest(revstr, isContent, params, hist);
        } else if (StringUtils.isNotEmpty(r1str) && StringUtils.isEmpty(r2str)) {
            handleDoFileRequest(r1str, isContent, params, hist);
        } else {
            // With no revision at all, the history page is shown.
            handleDoFileHistoryRequest(params);
        }
    }

    /**
     * Used for either revision despite its parameter name; it only sets the message, and the
     * caller decides which page follows.
     */
    private void reportRevisionNotResolved(ViewFileActionParams params, String r2str) {
        params.setErrorMessage("Could not resolve revision " + r2str);
    }

    /**
     * The content flag chooses between the fragment response and the full file page.
     */
    private void handleDoFileRequest(String revString, boolean isContent, ViewFileActionParams params, FileHistory hist)
            throws IOException, ServletException, DbException {
        if (isContent) {
            doFileContents(revString, params, hist);
        } else {
            doFile(revString, params, hist);
        }
    }

    /**
     * The content flag chooses between the diff fragment computed here and the full diff page.
     */
    private void handleDoDiffRequest(String r1str, String r2str, boolean isContent, ViewFileActionParams params, FileHistory hist)
            throws IOException, ServletException, DbException {
        if (isContent) {
            doDiffAjax(r1str, r2str, params, hist);
        } else {
            doDiff(r1str, r2str, params, hist);
        }
    }

    /**
     * The boolean passed to getFullFileHistory is true only when the viewMode preference equals p;
     * the history and a history explorer using the current wayback spec are stored on params.
     */
    private FileHistory loadHistory(ViewFileActionParams params) throws DbException {
        RevisionCache crep = engine.getRevisionCache();
        String viewMode = getUserPreferences().getPreference("viewMode");
        FileHistory hist = crep.getFullFileHistory(params.getPath(), viewMode.equals("p"));
        params.setHist(hist);
        params.setHistExplorer(new FisheyeFileHistoryExplorer(hist, waybackSpec, getUserPreferences()));
        return hist;
    }

    /**
     * Checks the revision in three steps (resolution, history entry, non-null RevInfoKey), and
     * each failure falls back to the history page with an error. A dead revision gets the
     * deleted-file response instead. Otherwise params are filled, annotation data is added when
     * allowed, and the request is forwarded to fileView.jsp.
     */
    private void doFile(String revstr, ViewFileActionParams params, FileHistory hist)
            throws IOException, ServletException, DbException {
        final HttpServletRequest req = getRequest();
        HttpServletResponse resp = getResponse();

        String rev = hist.resolveRevisionFromString(params.getPath(), revstr);
        if (rev == null) {
            reportRevisionNotResolved(params, revstr);
            handleDoFileHistoryRequest(params);
            return;
        }

        FileRevision info = hist.getRevision(rev);
        if (info == null) {
            reportRevisionNotResolved(params, revstr);
            handleDoFileHistoryRequest(params);
            return;
        }

        // Blame, content lookups and gutters are all keyed by RevInfoKey, so a revision without
        // one cannot be shown.
        if (info.getRevInfoKey() == null) {
            // ignore this revision
            Logs.APP_LOG.debug("Revision " + revstr + " has a null RevInfoKey - unable to view file");

            reportRevisionNotResolved(params, revstr);
            handleDoFileHistoryRequest(params);
            return;
        }

        // A dead revision is a deletion, so there is no content to show and the deleted-file
        // response is sent.
        if (info.isDead()) {
            sendFileDeleted(info, params);
            return;
        }

        if (Logs.APP_LOG.isDebugEnabled())
            Logs.APP_LOG.debug("doFile: " + params.getPath() + " " + revstr + " " + info.getRevInfoKey());

        //store the parameters now
        params.setRev(rev);
        params.setRevname(revstr);
        params.setInfo(info);

        // This first call records the keyword options on params even when annotation is skipped
        // below; the later call repeats it to get the option used to load text.
        parseKeywordOpts(hist, false, params);
        addPrevAndNext(hist, info, params);

        // Safe to call here because the RevInfoKey was checked above; setupGutters reads its path
        // and revision.
        setupGutters(info, params);

        params.setViewAnnotation(true);
        // Stored as the raw string from u or the user's profile; this method does not parse it.
        params.setContextLines(getContextLines(req));
        // Whitespace and other ignore options come from the ignore parameter, but side by side and
        // soft wrap are always forced off.
        final DiffOpts diffOpts = new DiffOpts(req.getParameter("ignore"));
        diffOpts.setSideBySide(false);  // whatever they say, we don't support sidebyside for file view
        diffOpts.setSoftWrap(false);   // nor do we support soft wrap.
        params.setDiffOpts(diffOpts);
        params.setDiffOpts(diffOpts);

        //todo put this if block into a load method
        if (params.getCanAnnotate()) {
            RevisionCache crep = engine.getRevisionCache();
            // Goes through the shared blame cache, so repeat views of the same revision reuse the
            // computed blame.
            final Blame annotator = getBlame(crep, info);
            params.setAnnotator(annotator);

            // Load the file contents
            String kopt = parseKeywordOpts(hist, false, params);
            final IndexedLineReader lines = getRepositoryCache().getUnicodeTextRevision(info, kopt, revstr);
            // Reads to the end so that the line total and the end-of-line flag below are known.
            lines.scanRestOfFile();
            params.setEolTerminated(lines.isEolTerminated());

            // The history's line count, the blame's total and the text's total are expected to
            // match; a mismatch is only logged at debug level and the page still renders.
            if (lines.getTotalLines() != info.getLineCount()
                    || lines.getTotalLines() != annotator.getTotalLines()
                    || info.getLineCount() != annotator.getTotalLines()) {
                Logs.APP_LOG.debug(String.format("Unexpected linecount: info.getLineCount() = %s, annotator.getTotalLines() = %s, lines.getTotalLines() = %s",
                        info.getLineCount(), annotator.getTotalLines(), lines.getTotalLines()));
            }

            // Syntax regions are chosen from the full path and computed over the loaded text.
            SyntaxDefinitions.ParseResult synhi = AppConfig.getsConfig().getSyntaxDefinitions().
                    getRegionsForFile(params.getFpath().getPath(), lines.getCharSequence());
            RegionList regions = synhi.getRegions();

            // add links to bugs, etc
            getLinkerService().getRepositoryLinker(crep.getRepositoryName()).insertLinks(lines.getCharSequence(), regions);
            CookiePreferences userPreferences = getUserPreferences();
            String mode = userPreferences.getPreference("annotateMode");
            // The annotateMode preference picks how lines are coloured from the blame chunks.
            final AnnotationColourer colourer = AnnotationColourerFactory.create(annotator.getChunks(), mode);

            renderAnnotateChart(null, new AnnotationChart(), colourer, mode, getRequest().getParameter("thumb") != null);

            params.setRegions(regions);
            // The syntax definition's name is lowercased before it is handed to the page.
            params.setSyntaxname(synhi.getSyntaxDefinition().getName().toLowerCase());
            params.setLines(lines);
            params.setColourer(colourer);

        }

        req.getRequestDispatcher("/WEB-INF/jsp/file/fileView.jsp").forward(req, resp);
    }


    /**
     * Returns false when the revision string does not resolve or has no history entry; otherwise
     * the revision's own annotatable flag decides.
     */
    private boolean canAnnotate(final FileHistory history, final Path toAnnotate, final String revstr) throws
            DbException {
        final String rev = history.resolveRevisionFromString(toAnnotate, revstr);
        if (rev == null)
            return false;

        FileRevision info = history.getRevision(rev);
        if (info == null)
            return false;

        return info.isAnnotatable();
    }


    /**
     * Fragment version of doFile. An unresolved, missing, key-less or dead revision makes it
     * return without forwarding, so nothing is written. Annotation data, previous and next links
     * and gutters are added only when annotation is allowed, and the response format is then
     * chosen by the flags below.
     */
    private void doFileContents(String revstr, ViewFileActionParams params, FileHistory hist)
            throws IOException, ServletException, DbException {
        final HttpServletRequest req = getRequest();
        final HttpServletResponse resp = getResponse();
        final RevisionCache crep = engine.getRevisionCache();

        String rev = hist.resolveRevisionFromString(params.getPath(), revstr);
        if (rev == null)
            return;

        FileRevision info = hist.getRevision(rev);
        if (info == null || info.getRevInfoKey() == null || info.isDead()) {
            return;
        }

        params.setRev(rev);
        params.setRevname(revstr);
        params.setInfo(info);
        // toBlock is copied as a string when present and not otherwise checked here.
        if (req.getParameter("toBlock") != null) {
            params.setAnnotationBlock(req.getParameter("toBlock"));
        }
        params.setViewAnnotation(true);

        if (params.getCanAnnotate()) {
            final Blame annotator = getBlame(crep, info);
            params.setAnnotator(annotator);

            // Load the file contents
            String kopt = parseKeywordOpts(hist, false, params);
            final IndexedLineReader lines = getRepositoryCache().getUnicodeTextRevision(info, kopt, revstr);
            lines.scanRestOfFile();
            params.setEolTerminated(lines.isEolTerminated());


            SyntaxDefinitions.ParseResult synhi = AppConfig.getsConfig().getSyntaxDefinitions().
                    getRegionsForFile(params.getFpath().getPath(), lines.getCharSequence());
            RegionList regions = synhi.getRegions();

            // add links to bugs, etc
            getLinkerService().getRepositoryLinker(crep.getRepositoryName()).insertLinks(lines.getCharSequence(), regions);
            CookiePreferences userPreferences = getUserPreferences();
            String mode = userPreferences.getPreference("annotateMode");
            final AnnotationColourer colourer = AnnotationColourerFactory.create(annotator.getChunks(), mode);

            renderAnnotateChart(null, new AnnotationChart(), colourer, mode, getRequest().getParameter("thumb") != null);

            params.setRegions(regions);
            params.setSyntaxname(synhi.getSyntaxDefinition().getName().toLowerCase());
            params.setLines(lines);
            params.setColourer(colourer);
            // Unlike doFile, the previous and next links and gutters are set only inside the
            // annotation branch.
            addPrevAndNext(hist, info, params);
            setupGutters(info, params);
        }

        // An HTML fragment is sent when params already marks a diff view; otherwise JSON
        // annotation is sent, with the ajax variant when ajax=true.
        final String responseJsp;
        if (params.isViewDiff()) {
            responseJsp = "/WEB-INF/jsp/file/fileViewContentsHtmlResp.jsp";
        } else if (isAjaxRequest(req)) {
            responseJsp = "/WEB-INF/jsp/file/fileViewJsonAnnotationAjaxResp.jsp";
        } else {
            responseJsp = "/WEB-INF/jsp/file/fileViewJsonAnnotationResp.jsp";
        }
        req.getRequestDispatcher(responseJsp).forward(req, resp);
    }

    /**
     * Only the exact lowercase value true counts; a missing parameter or any other value is false.
     */
    private boolean isAjaxRequest(HttpServletRequest request) {
        String p = request.getParameter("ajax");
        return (p != null && p.equals("true"));
    }

    /**
     * The key joins the repository name, a colon and the RevInfoKey text, so identical keys in
     * different repositories do not collide. The cache monitor is held only to get or insert the
     * holder, and blame is computed under the holder's own monitor. Slow blame computations for
     * one file therefore do not block other keys, and concurrent requests for the same key compute
     * it once. Without a blameCache, blame is computed on every call.
     */
    private Blame getBlame(RevisionCache crep, FileRevision info) throws DbException, IOException {

        String key = crep.getRepositoryName() + ":" + info.getRevInfoKey().toString();
        Cache cache = cacheManager.getCache("blameCache");
        if (cache == null) {
            return crep.getBlame(info.getRevInfoKey());
        } else {
            Element element;
            synchronized (cache) {
                element = cache.get(key);
                if (element == null) {
                    BlameRecord record = new BlameRecord();
                    element = new Element(key, record);
                    cache.put(element);
                }
            }
            BlameRecord record = (BlameRecord) element.getObjectValue();
            synchronized (record) {
                if (record.blame == null) {
                    record.blame = crep.getBlame(info.getRevInfoKey());
                }
                return record.blame;
            }
        }
    }

    /**
     * Asks each enabled gutter renderer module for line decorators for this repository, path and
     * revision, and wraps each decorator in a Gutter on params. Any exception stops the loop and
     * is logged as a warning; gutters added before the failure stay on params.
     */
    private void setupGutters(FileRevision info, ViewFileActionParams params) {
        final String repname = getRepositoryCache().getRepositoryName();
        final String path = info.getRevInfoKey().getPath().getPath();
        final String rev = info.getRevInfoKey().getRev();

        try {
            Collection<? extends GutterRendererModuleDescriptor> descriptors =
                    pluginAccessor.getEnabledModuleDescriptorsByClass(GutterRendererModuleDescriptor.class);
            for (GutterRendererModuleDescriptor d : descriptors) {
                GutterRendererModuleDescriptor gutterRenderer = d;
                List<LineDecorator> decorators = gutterRenderer.getModule().getAnnotationDecorators(repname, path, rev);

                for (LineDecorator decorator : decorators) {
                    params.addGutter(new Gutter(decorator));
                }

            }
        } catch (Exception e) {
            // A misbehaving plugin shouldn't be fatal.
            Logs.APP_LOG.warn("problem getting gutter renderers, skipping", e);
        }
    }

    private enum Direction {
        EARLIER,
        LATER
    }

    /**
     * The hist argument is not read. The diff revision is returned only when it lies on the same
     * path, so after a rename or copy from another path the result is null and no earlier link is
     * shown.
     */
    protected String getPreviousRevision(FileHistory hist, FileRevision current) {
        if (current == null || current.getDiffRevision() == null) {
            return null;
        }

        // check that the diff revision is in the same filename as the current revision
        RevInfoKey revKey = current.getDiffRevision();
        if (revKey.getPath().equals(current.getPath())) {
            return current.getDiffRevision().getRev();
        } else {
            return null;
        }

    }

    /**
     * Walks the revisions in the order getRevisionsSorted returns them, looking only at the same
     * path. The first revision whose diff revision equals the current key is returned at once.
     * Otherwise the first revision listing the current key among its ancestors is used, and null
     * is returned when neither exists.
     */
    protected String getNextRevision(FileHistory hist, FileRevision current) {
        if (current == null || hist == null) {
            return null;
        }

        final RevInfoKey curKey = current.getRevInfoKey();

        // look for a file version where the current file version is the diffRevision or
        // the current file version is an ancestor

        RevInfoKey ancestorKey = null;
        for (FileRevision rev : hist.getRevisionsSorted()) {

            // only consider revisions of the same path
            if (curKey.getPath().equals(rev.getPath())) {
                // check for diffRevision first as this is the most accurate way to know if we have followed
                // the forward diff revisions
                if (curKey.equals(rev.getDiffRevision())) {
                    return rev.getRevision();
                } else {
                    // if we don't find a diff revision we should use this as a backup and return it's revision if we don't find one
                    if (ancestorKey == null && rev.getAncestors().contains(curKey)) {
                        ancestorKey = rev.getRevInfoKey();
                    }
                }
            }
        }

        return ancestorKey != null ? ancestorKey.getRev() : null;
    }

    /**
     * Both values are always set, so a missing neighbour clears any earlier link to null.
     */
    private void addPrevAndNext(FileHistory hist, FileRevision current, ViewFileActionParams params) {
        // clear or read the diff links
        params.setEarlierRev(getPreviousRevision(hist, current));
        params.setLaterRev(getNextRevision(hist, current));
    }

    /**
     * The earlier link steps back from the older revision and the later link steps forward from
     * the newer one, so the whole pair moves together.
     */
    private void addPrevAndNextDiff(FileHistory hist, FileRevision r1, FileRevision r2, ViewFileActionParams params) {
        // clear or read the diff links
        params.setEarlierDiffRev(getPreviousRevision(hist, r1));
        params.setLaterDiffRev(getNextRevision(hist, r2));
    }


    /**
     * Draws one annotation chart, or sets up its three image maps, for the revision in revstr.
     * Nothing is written when annotation is not allowed. The image branch streams the chart to the
     * response; the map branch stores the maps on params and forwards to a JSP.
     */
    private void doChart(String revstr, String chartStr, ViewFileActionParams params, FileHistory hist,
                         boolean imageMap) throws DbException, IOException {

        if (StringUtils.isEmpty(revstr)) {
            // no revision given, so send a 404
            send404("No revision specified for chart");
        }

        final HttpServletResponse resp = getResponse();
        final HttpServletRequest req = getRequest();

        if (params.getCanAnnotate()) {
            final RevisionCache crep = engine.getRevisionCache();
            final AnnotationChart vis = new AnnotationChart();
            // The image content type is set before the branch, so it is also set when image maps
            // are sent.
            resp.setContentType(vis.getImageContentType());

            String rev = hist.resolveRevisionFromString(params.getPath(), revstr);

            FileRevision info = hist.getRevision(rev);
            final Blame annotator = getBlame(crep, info);

            if (imageMap) {
                // All three modes are built so one response carries the maps for every chart the
                // page can switch between.
                AnnotationColourer age = AnnotationColourerFactory.create(annotator.getChunks(), "age");
                AnnotationColourer blame = AnnotationColourerFactory.create(annotator.getChunks(), "blame");
                AnnotationColourer mixed = AnnotationColourerFactory.create(annotator.getChunks(), "mixed");
                doImageMaps(vis, age, blame, mixed, params);
            } else {
                final AnnotationColourer colourer = AnnotationColourerFactory.create(annotator.getChunks(), chartStr);
                // A thumb parameter of any value selects the thumbnail sizes.
                renderAnnotateChart(resp.getOutputStream(), vis, colourer, chartStr, req.getParameter("thumb") != null);
            }
        }
    }

    /**
     * Resolves r2 and, when r1 is empty, uses r2's previous revision as r1, or shows r2 alone when
     * it has none. It then resolves r1, looks up both entries, orders them by date and fills
     * params. Every failure falls back to the history page with an error. The full page is
     * forwarded with the diff flag set; this method does not compute the diff.
     */
    private void doDiff(String r1str, String r2str, ViewFileActionParams params, FileHistory hist)
            throws IOException, DbException, ServletException {
        final HttpServletRequest req = getRequest();
        final HttpServletResponse resp = getResponse();

        // The unresolved strings are kept so the page can show what was requested.
        params.setOriginalR1(r1str);
        params.setOriginalR2(r2str);

        // check if the currentRev (r2 in this case) actually exists.
        String newR2str = hist.resolveRevisionFromString(params.getPath(), r2str);
        if (newR2str == null) {
            reportRevisionNotResolved(params, r2str);
            handleDoFileHistoryRequest(params);
            return;
        } else {
            r2str = newR2str;
        }

        // if an empty string was given as the first revision (r1) the user is really asking
        // for this file's previous version to be compared to the given current version (r2)
        if (r1str.equals("")) {
            FileRevision r2 = hist.getRevision(newR2str);
            if (r2 == null) {
                reportRevisionNotResolved(params, r2str);
                handleDoFileHistoryRequest(params);
                return;
            }
            r1str = getPreviousRevision(hist, r2);
            // No previous revision on the same path, for example the first revision of a file,
            // means there is nothing to diff against, so r2 is shown as a plain file.
            if (r1str == null) {
                handleDoFileRequest(r2str, false, params, hist);
                return;
            }
        }

        // check that the previous revision(r1) also exists
        String newR1str = hist.resolveRevisionFromString(params.getPath(), r1str);
        if (newR1str == null) {
            reportRevisionNotResolved(params, r1str);
            handleDoFileHistoryRequest(params);
            return;
        } else {
            r1str = newR1str;
        }

        FileRevision r1info = hist.getRevision(r1str);
        if (r1info == null) {
            reportRevisionNotResolved(params, r1str);
            handleDoFileHistoryRequest(params);
            return;
        }

        FileRevision r2info = hist.getRevision(r2str);
        if (r2info == null) {
            reportRevisionNotResolved(params, r2str);
            handleDoFileHistoryRequest(params);
            return;
        }

        // A diff is allowed only when neither side is binary or oversize.
        params.setCanDiff(!r1info.isBinaryOrOversize() && !r2info.isBinaryOrOversize());

        // if we are diffing between revision:LATER and revision:EARLIER (times), then
        // swap the two
        if (r1info.getDate() > r2info.getDate()) {
            // swap 'em
            String tmp1 = r1str;
            r1str = r2str;
            r2str = tmp1;
            FileRevision tmp2 = r1info;
            r1info = r2info;
            r2info = tmp2;
        }

        params.setR1(r1str);
        params.setR1info(r1info);
        params.setR2(r2str);
        params.setR2info(r2info);
        // After the swap this is the newer revision.
        params.setRevname(r2str);

        params.setContextLines(getContextLines(req));
        final DiffOpts diffOpts = new DiffOpts(req.getParameter("ignore"));
        diffOpts.setSideBySide(false);  // whatever they say, we don't support sidebyside for file view
        diffOpts.setSoftWrap(false);   // nor do we support soft wrap.
        params.setDiffOpts(diffOpts);

        params.setViewDiff(true);
        addPrevAndNextDiff(hist, r1info, r2info, params);
        req.getRequestDispatcher("/WEB-INF/jsp/file/fileView.jsp").forward(req, resp);
    }

    /**
     * Fragment version of doDiff that also computes the diff. Resolution failures return without
     * writing anything. The diff is built through diffRevisions when both sides are text, and the
     * response is an HTML, side-by-side or JSON block page chosen by sbsdiff and the block
     * parameters.
     */
    private void doDiffAjax(String r1str, String r2str, ViewFileActionParams params, FileHistory hist)
            throws IOException, DbException, ServletException {
        final Disposer disposer = Disposer.threadInstance();

        final HttpServletRequest req = getRequest();
        final HttpServletResponse resp = getResponse();


        // check that the currentRev (r2 in this case) actually exists.
        String newR2str = hist.resolveRevisionFromString(params.getPath(), r2str);
        if (newR2str == null) {
            return;
        } else {
            r2str = newR2str;
        }

        // if an empty string was given as the first revision (r1) the user is really asking
        // for this file's previous version to be compared to the given current version (r2)
        if (r1str.equals("")) {
            // If r2 has no history entry, getPreviousRevision receives null and returns null, so
            // this goes to the file fragment, which then returns without output.
            FileRevision r2info = hist.getRevision(r2str);
            r1str = getPreviousRevision(hist, r2info);
            if (r1str == null) {
                handleDoFileRequest(r2str, true, params, hist);
                return;
            }
        }

        // check that the previous revision(r1) also exists
        String newR1str = hist.resolveRevisionFromString(params.getPath(), r1str);
        if (newR1str == null) {
            return;
        } else {
            r1str = newR1str;
        }

        FileRevision r1info = hist.getRevision(r1str);
        FileRevision r2info = hist.getRevision(r2str);

        if (r1info == null || r2info == null) {
            return;
        }

        params.setCanDiff(!r1info.isBinaryOrOversize() && !r2info.isBinaryOrOversize());

        // if we are diffing between revision:LATER and revision:EARLIER (times), then
        // swap the two
        if (r1info.getDate() > r2info.getDate()) {
            // swap 'em
            String tmp1 = r1str;
            r1str = r2str;
            r2str = tmp1;
            FileRevision tmp2 = r1info;
            r1info = r2info;
            r2info = tmp2;
        }

        params.setR1(r1str);
        params.setR1info(r1info);
        params.setR2(r2str);
        params.setR2info(r2info);

        final String ignore = req.getParameter("ignore");
        DiffOpts diffOpts = new DiffOpts(ignore);
        diffOpts.setSideBySide(false);  // whatever they say, we don't support sidebyside for file view
        diffOpts.setSoftWrap(false);   // nor do we support soft wrap.

        FileDiffExplorer fe = null;

        // forDiff is true, so for CVS the default expansion becomes k unless it is o or b; the
        // diff then compares text with the same keyword handling on both sides.
        String kopt = parseKeywordOpts(hist, true, params);


        // fe stays null for binary or oversize revisions, and the JSP receives null diffs.
        if (params.getCanDiff()) {
            fe = diffRevisions(disposer, getRepositoryCache(), r1info, r2info, diffOpts, kopt);
        }

        String contextLines = getContextLines(req);
        params.setContextLines(contextLines);
        // A malformed u value leaves the explorer's own context setting, while params still
        // carries the raw string.
        try {

            if (fe != null) {
                fe.setContextLines(Integer.parseInt(contextLines));
            }

        } catch (NumberFormatException ignored) {
            // ignore malformed context param
        }

        params.setDiffOpts(diffOpts);

        params.setDiffs(fe);
        params.setViewDiff(true);

        // Side-by-side mode sets the explorer's context lines to -1, overriding the value set
        // above. When fromBlock or toBlock is given, the JSON block page is sent with both values
        // copied as given; otherwise both are set to 0 and the side-by-side HTML is sent.
        if (req.getParameter("sbsdiff") != null) {
            if (fe != null) {
                fe.setContextLines(-1);
                fe.getPrinter().setSideBySide(true);
            }
            if (req.getParameter("linesPerPage") != null) {
                params.setLinesPerPage(req.getParameter("linesPerPage"));
            }
            if (req.getParameter("fromBlock") != null || req.getParameter("toBlock") != null) {
                params.setFromBlock(req.getParameter("fromBlock"));
                params.setToBlock(req.getParameter("toBlock"));
                req.getRequestDispatcher("/WEB-INF/jsp/file/diffPageJson.jsp").forward(req, resp);
            } else {
                params.setFromBlock("0");
                params.setToBlock("0");
                req.getRequestDispatcher("/WEB-INF/jsp/file/fileViewSideBySideDiffHtmlResp.jsp").forward(req, resp);
            }
        } else if (params.isViewDiff()) {
            req.getRequestDispatcher("/WEB-INF/jsp/file/fileViewContentsHtmlResp.jsp").forward(req, resp);
        } else {
            req.getRequestDispatcher("/WEB-INF/jsp/file/fileViewJsonAnnotationResp.jsp").forward(req, resp);
        }
    }

    /**
     * Returns u exactly as sent; without it, the profile's context count becomes a string, so a
     * profile context of 3 gives "3".
     */
    private String getContextLines(HttpServletRequest req) {
        String contextLines = req.getParameter("u");
        if (contextLines == null) {
            contextLines = String.valueOf(getUserProfile().getContext());
        }
        return contextLines;
    }

    /**
     * Size and chart type are chosen separately. Size depends on thumbnail and colourer.isAge(): a
     * thumbnail with an age colourer gets 120 by 30, any other thumbnail gets 40 by 40, and a full
     * chart gets 275 by 100. The chart type follows annotMode: age and blame match
     * case-insensitively, mixed matches only lowercase, and any other mode, Mixed included, draws
     * the author pie.
     */
    private ChartRenderingInfo renderAnnotateChart(OutputStream out, AnnotationChart vis, AnnotationColourer colourer, String annotMode, boolean thumbnail)
            throws IOException {
        LineCountDatasetProducer lcProducer = new LineCountDatasetProducer();
        final int w = thumbnail ? (colourer.isAge() ? SPARK_THUMB_WIDTH : PIE_THUMB_WIDTH) : CHART_WIDTH;
        final int h = thumbnail ? (colourer.isAge() ? SPARK_THUMB_HEIGHT : PIE_THUMB_HEIGHT) : CHART_HEIGHT;

        final ChartRenderingInfo chartInfo;
        if ("age".equalsIgnoreCase(annotMode)) {
            XYDataset dataset = lcProducer.produceAgeLineCountDataset(colourer);
            JFreeChart chart = vis.createAgeHistogram(dataset, colourer, thumbnail);
            chartInfo = vis.renderAgeHistogram(chart, w, h, out);

        } else if ("blame".equalsIgnoreCase(annotMode)) {
            PieDataset dataset = lcProducer.produceAuthorLineCountDataset(colourer);
            chartInfo = vis.renderAuthorPieChart(dataset, w, h, thumbnail, out);

        } else if ("mixed".equals(annotMode)) {
            CategoryDataset dataset = lcProducer.produceAgeBlameLineCountDataset(colourer);
            JFreeChart chart = vis.createAgeBlameHistogram(dataset, colourer, thumbnail);
            chartInfo = vis.renderAgeHistogram(chart, w, h, out);

        } else {
            final PieDataset dataset = lcProducer.produceAuthorLineCountDataset(colourer);
            chartInfo = vis.renderAuthorPieChart(dataset, w, h, thumbnail, out);
        }

        return chartInfo;
    }

    /**
     * Builds image maps named age-map, blame-map and mixed-map at full chart size, stores them on
     * params and forwards to the map JSP.
     */
    private void doImageMaps(AnnotationChart vis, AnnotationColourer age, AnnotationColourer blame, AnnotationColourer mix, ViewFileActionParams params)
            throws IOException {
        LineCountDatasetProducer lcProducer = new LineCountDatasetProducer();
        final int w = CHART_WIDTH;
        final int h = CHART_HEIGHT;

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
     * A ServletException from the forward is logged as a warning and not thrown, so the caller
     * carries on; IOException still propagates.
     */
    private void sendMaps() throws IOException {
        try {
            getRequest().getRequestDispatcher("/WEB-INF/jsp/file/annotationChartMapAjaxResp.jsp")
                    .forward(getRequest(), getResponse());
        } catch (ServletException e) {
            Logs.APP_LOG.warn("Error sending image map for file annotation page", e);
        }
    }

    /**
     * The content parameter picks the history fragment or the full history page, the same way
     * handleFileRequest chooses.
     */
    private void handleDoFileHistoryRequest(ViewFileActionParams params)
            throws ServletException, IOException, DbException {
        final HttpServletRequest req = getRequest();
        boolean isContent = StringUtils.isNotEmpty(req.getParameter("content"));
        if (isContent) {
            doFileHistoryContents(params);
        } else {
            doFileHistory(params);
        }
    }

    /**
     * Sets whether the user watches this path at the current wayback spec, and copies focusedRev,
     * fromRev and toRev as given for the page to highlight.
     */
    private void doFileHistory(ViewFileActionParams params) throws ServletException, IOException, DbException {
        final HttpServletRequest req = getRequest();
        final HttpServletResponse resp = getResponse();

        // Put watching flag into stuff for the display page.
        params.getWatchParams().setWatching(isWatching(params.getPath(), params.getWbSpec()));
        params.setRevname(req.getParameter("focusedRev"));
        params.setR1(req.getParameter("fromRev"));
        params.setR2(req.getParameter("toRev"));
        req.getRequestDispatcher("/WEB-INF/jsp/file/fileHistory.jsp").forward(req, resp);
    }

    /**
     * Each rev value is parsed as an int into a set, so duplicates collapse; a non-numeric value
     * makes Integer.parseInt throw NumberFormatException out of this method before anything is
     * forwarded.
     */
    private void doFileHistoryContents(ViewFileActionParams params) throws ServletException, IOException, DbException {
        final HttpServletRequest req = getRequest();
        final HttpServletResponse resp = getResponse();

        Set<Integer> revisionIds = new HashSet<Integer>();

        String[] revs = req.getParameterValues("rev");
        if (revs != null) {
            for (String rev : revs) {
                Integer id = Integer.parseInt(rev);
                revisionIds.add(id);
            }
        }

        params.getMinimalRevisionTableData(revisionIds);
        params.setRevname(req.getParameter("focusedRev"));
        req.getRequestDispatcher("/WEB-INF/jsp/file/fileHistoryContentsResp.jsp").forward(req, resp);
    }

    /**
     * Keyword expansion choices are offered only for CVS repositories; for any other type params
     * are left unchanged.
     */
    private void setupKeywordOpts(ViewFileActionParams params) {
        if (getRepositoryCache().getRepositoryType() != ScmType.CVS) return;

        params.setKeywordOpts(CVS_KEYWORD_OPTS);
    }

    private void sendNoSuchRevision(String revstr) throws IOException {
        send404("No such revision " + revstr);
    }


    /**
     * Returns null for non-CVS repositories. Otherwise an explicit k request parameter wins, then
     * a k command parameter from the path, and both are also recorded as given. Without either,
     * the view uses the file's default expansion. A diff keeps the default only when it is o or b,
     * and otherwise forces k and marks it as given. The cast assumes a CVS repository yields a
     * CvsFileHistory.
     */
    private String parseKeywordOpts(FileHistory history, boolean forDiff, ViewFileActionParams params) {
        if (getRepositoryCache().getRepositoryType() != ScmType.CVS) return null;

        final HttpServletRequest req = getRequest();
        CvsFileHistory hist = (CvsFileHistory) history;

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

        KeywordExpansion defaultOverride = KeywordExpansion.KFLAG_K;
        params.setKoptGiven(defaultOverride.getName());
        params.setKopt(defaultOverride.getName());
        return defaultOverride.getName();
    }

    /**
     * Streams one revision's bytes as a download. The revision comes from the r command parameter
     * of the path, not the query string, and is looked up in getFileHistory rather than the full
     * history. A missing or unknown revision gets a 404, and a dead one the deleted-file response.
     * The output stream is closed after writing.
     */
    private void doRawRequest(ViewFileActionParams params) throws IOException, DbException, ServletException {
        final FishEyePathInfo pi = getPathInfo();
        final HttpServletResponse resp = getResponse();

        params.setFpath(pi.getFullPath());

        String r = pi.getCommandParam("r");
        if (r == null) {
            send404("No revision (r) given for raw request");
            return;
        }

        final RevisionCache crep = engine.getRevisionCache();

        // raw revision download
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

        // lookup the mime types
        String filename = params.getPath().getName();

        // The MIME type is looked up in the configured raw MIME map, then the servlet context, and
        // finally falls back to application/octet-stream for binary revisions or text/plain for
        // the rest.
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

        // The guesser sees the user agent, filename and MIME type and may change the MIME type as
        // well as choosing the Content-Disposition header.
        final String userAgent = getRequest().getHeader("User-Agent");
        String contentDispositionHeader = contentDispositionHeaderGuesser.guessContentDispositionHeader(filename, mime, userAgent);

        mime = contentDispositionHeaderGuesser.guessMIME(filename, mime, userAgent);
        resp.setHeader("Content-Disposition", contentDispositionHeader);

        final ServletOutputStream out;
        // Binary revisions are copied straight to the response; text revisions go through keyword
        // expansion using the revision's recorded encoding.
        if (info.isBinary()) {
            resp.setContentType(mime);
            out = resp.getOutputStream();
            crep.getBinaryRevision(info.getRevInfoKey(), out);
        } else {
            final Charset cs = crep.getTextEncoding(info.getRevInfoKey());
            // For example, text/plain with a UTF-8 encoding gives text/plain;charset=UTF-8.
            resp.setContentType(mime + ";charset=" + cs.name());
            out = resp.getOutputStream();
            String kopt = parseKeywordOpts(hist, false, params);
            crep.getTextRevision(info.getRevInfoKey(), out, kopt, r);
        }

        out.close();
    }

    /**
     * Loads both revisions as text, diffs them line by line with the comparator from diffOpts, and
     * wraps the hunks in a FileDiffExplorer for printing. A null revision counts as an empty file
     * numbered "0", so a null ri1 shows every line of ri2 as added. For CVS, a null kopt becomes
     * k. The disposer argument is not used here.
     */
    public static FileDiffExplorer diffRevisions(Disposer disposer, RevisionCache contentsSource, FileRevision ri1, FileRevision ri2, DiffOpts diffOpts, String kopt)
            throws IOException, DbException {
        LineComparator lc = LineComparator.fromDiffOption(diffOpts);
        if (kopt == null && contentsSource.getRepositoryType() == ScmType.CVS) {
            kopt = KeywordExpansion.KFLAG_K.getName();
        }

        String r1 = "0";
        IndexedLineReader lineReader1;
        if (ri1 != null) {
            r1 = ri1.getRevision();
            lineReader1 = contentsSource.getUnicodeTextRevision(ri1, kopt, null);
        } else {
            lineReader1 = new StringIndexedLineReader(Collections.<String>emptyList());
        }

        String r2 = "0";
        IndexedLineReader lineReader2;
        if (ri2 != null) {
            r2 = ri2.getRevision();
            lineReader2 = contentsSource.getUnicodeTextRevision(ri2, kopt, null);
        } else {
            lineReader2 = new StringIndexedLineReader(Collections.<String>emptyList());
        }

        HunkList hunks = Diff.diff(new TextFileDiffSequences(lineReader1, lineReader2, lc));

        // reset the readers for the printing
        lineReader1.seekLine(0);
        lineReader2.seekLine(0);

        // The name comes from ri1 when present, otherwise from ri2; with neither, the pass-through
        // syntax is used.
        String name = null;
        if (ri1 != null) {
            name = ri1.getPath().getName();
        } else if (ri2 != null) {
            name = ri2.getPath().getName();
        }

        SyntaxDefinitions defs = AppConfig.getsConfig().getSyntaxDefinitions();
        SyntaxDefinition def;
        if (defs != null && name != null) {
            def = defs.getSyntaxDefinitionForFile(name);
        } else {
            def = SyntaxDefinition.PASS_THRU;
        }

        DiffInfo diffInfo = new DiffInfo(contentsSource.getRepositoryName(), name,
                ri1 != null ? ri1.getPath().toString() : null, r1,
                ri2 != null ? ri2.getPath().toString() : null, r2);

        FileDiffExplorer fe = new FileDiffExplorer(lineReader1, lineReader2, hunks, diffInfo, def, diffOpts);
        return fe;
    }

    /**
     * Returns true when the two binary revisions differ. Files of different length, say 10 and 12
     * bytes, return true without reading any bytes. Equal lengths are compared one byte at a time
     * until a difference or a shared end. Both streams are handed to the disposer, which closes
     * them; this method does not close them itself.
     */
    public static boolean diffBinaryRevisions(Disposer disposer, RevisionCache rep, RevInfoKey ri1, RevInfoKey ri2) throws IOException, DbException {
        File file1 = rep.getBinaryRevision(ri1);
        File file2 = rep.getBinaryRevision(ri2);

        if (file1.length() != file2.length()) {
            return true;
        }

        InputStream in1 = new BufferedInputStream(new FileInputStream(file1));
        disposer.closeOnDispose(in1);
        InputStream in2 = new BufferedInputStream(new FileInputStream(file2));
        disposer.closeOnDispose(in2);

        for (; ; ) {
            int c1 = in1.read();
            int c2 = in2.read();

            boolean eof1 = c1 == -1;
            boolean eof2 = c2 == -1;

            if (eof1 && eof2) {
                break;
            } else if (eof1 || eof2) {
                return true;
            }
            if (c1 != c2) {
                return true;
            }
        }

        return false;
    }

    /**
     * The image content type is set before rendering. When renderImage reports that nothing was
     * drawn, the response is redirected to a spacer image under the static directory.
     */
    private void doHistImage(FileHistory hist) throws IOException, DbException {
        final HttpServletResponse resp = getResponse();

        RevisionHistVisualiser vis = new RevisionHistVisualiser(hist);
        resp.setContentType(vis.getImageContentType());

        boolean imageRendered = vis.renderImage(resp.getOutputStream());
        if (!imageRendered) {
            resp.sendRedirect(getRequest().getContextPath() + "/" + ActionDispatcherServlet.STATIC_DIR + "/images/spacerArrow.gif");
        }
    }

    /**
     * Last-modified for this action is the repository's last-modified time.
     */
    public long computeLastModified() {
        return computeRepositoryLastModified();
    }

    /**
     * Looks up the linker service from the Spring context on each call instead of keeping a field.
     */
    private LinkerService getLinkerService() {
        return SpringContext.getComponentByClass(LinkerService.class);
    }
}
