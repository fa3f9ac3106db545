/*
 * Lets a review editor search a repository and add the matching file revisions to the review.
 * doView builds the search page on top of the parent view: it narrows the request path to a
 * directory, runs the query through doSearch and puts results, errors and path data on the request
 * as attributes. doAddSearch runs the stored search text under the review lock inside a
 * transaction, turns each hit into a review revision through searchForRevisions and passes them to
 * the creation helper. Both execute and doAddSearch finish by rendering doView, so the page is
 * rebuilt after an add.
 */
package com.atlassian.crucible.actions.create;

import com.atlassian.crucible.actions.ReviewLockManager;
import com.atlassian.crucible.spi.services.ChangeSetContentTooLargeException;
import com.atlassian.crucible.spi.services.ContentTooLargeException;
import com.atlassian.xwork.RequireSecurityToken;
import com.evbevex.crucible.CrucibleSysProps;
import com.evbevex.crucible.model.CrucibleRevision;
import com.evbevex.crucible.model.managers.LogManager;
import com.evbevex.crucible.revision.source.RepositorySource;
import com.evbevex.crucible.revision.source.Source;
import com.evbevex.crucible.revision.source.SourceException;
import com.evbevex.crucible.util.ReviewCreationHelper;
import com.evbevex.fisheye.Path;
import com.evbevex.fisheye.logging.Logs;
import com.evbevex.fisheye.rep.DbException;
import com.evbevex.fisheye.rep.FileRevision;
import com.evbevex.fisheye.search.SearchManager;
import com.evbevex.fisheye.search.SearchResults;
import com.evbevex.fisheye.search.SimpleSearchParameters;
import com.evbevex.fisheye.search.query.FishQuery;
import com.evbevex.fisheye.web.SearchResultsExplorer;
import com.evbevex.fisheye.web.UrlHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Callable;

import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;

public class EditSearchAction extends EditRevisionsAction {
    @Autowired
    private ReviewLockManager reviewLockManager;
    
    /**
     * Query-language text that searchForRevisions parses when doAddSearch adds revisions.
     */
    private String search;

    public String getSearch() {
        return search;
    }

    public void setSearch(String search) {
        this.search = search;
    }

    public String getEditMode() {
        return "search";
    }

    protected String doView() {
        String result = super.doView();
        // A redirect from the parent view is passed through untouched, so no search runs for a
        // page that will not render.
        if ("successRedirect".equals(result))
            return result;

        Source s = getSource();
        // Only repository sources are searched; any other source gets the plain parent view.
        if (!(s instanceof RepositorySource)) return result;

        if (!isRepositoryAvailable()) return result;

        Path lpath = getPathInfo().getLocalPath();
        HttpServletRequest req = getRequest();
        req.setAttribute("repname", s.getName());
        try {
            // A file path is widened to its parent directory, and anything that is still not a
            // directory falls back to the root; for example "src/Foo.java" becomes "src", and a
            // missing path becomes the root.
            if (s.isFile(lpath)) lpath = lpath.getParent();
            if (!s.isDir(lpath)) lpath = Path.ROOT;
            doSearch(lpath, req);
        } catch (Exception e) {
            // A failure in the path checks or the search becomes an action error, and the page
            // still renders.
            addActionError(e.getMessage());
        }

        return result;
    }

    @RequireSecurityToken(false)
    public String execute() throws Exception {
        Source s = getSource(); // need source to do search
        // A missing source only records an error; doView still runs and returns the parent's
        // result.
        if (s==null) {
            addActionError("No repository has been selected.");
        }
        return doView();
    }

    public String doAddSearch() throws Exception {
        final Source s = getSource(); // need source to do search
        if (s == null) {
            addActionError("No repository has been selected.");
        } else {
            // A source that cannot search is skipped without any message, and the view is rendered
            // unchanged.
            if (s.isSearchCapable()) {
                try {
                    // The callable begins and commits its own transaction while it holds the
                    // review lock; the outer handlers deal with what escapes it.
                    reviewLockManager.withReviewLock(getReview(), new Callable<Void>() {
                        public Void call() throws SourceException  {
                            beginTx();
                            getReview().checkRoomForMoreContentExists();
                            LogManager.logReviewSearchAdded(getReview(), getCurrentUser(), search);
                            Collection<CrucibleRevision> revs = searchForRevisions(search);

                            // add revisions to a review           
                            ReviewCreationHelper reviewCreationHelper = getCreateHelper();
                            if (reviewCreationHelper != null) {
                                // Revisions are added with the inherited attachMethod and
                                // fromRevision settings, and with no metadata filtering.
                                reviewCreationHelper.addRevisions(getCurrentUser(), revs, attachMethod, fromRevision, ReviewCreationHelper.MetadataFilter.NONE);
                            } else {
                                addActionError("The repository " + s.getName() + " is not available. The revisions could not be added to the review.");
                            }

                            commitTx();
                            return null;
                        }
                    });
                } catch (ContentTooLargeException e) {
                    // Committing here keeps any work done in the transaction before the size
                    // exception instead of rolling it back, and the exception's HTML message is
                    // shown to the user.
                    commitTx();
                    addActionErrorHtml(e.getMessageHtml());
                    Logs.APP_LOG.debug("", e);
                } finally {
                    // Rolls back only when nothing was committed, which covers any other exception
                    // before it propagates out of doAddSearch.
                    rollbackTxIfNotCommited();
                }
            }
        }
        return doView();
    }

    /**
     * Runs the query described by the request parameters and puts the outcome on the request for
     * the view. The errors list goes on the request first, so the page sees every message added
     * later.
     */
    private void doSearch(Path path, HttpServletRequest req) throws DbException {
        List<String> errors = new ArrayList<String>(1);
        req.setAttribute("errors", errors);

        if (!isRepositoryAvailable()) {
            Logs.APP_LOG.warn("error doing search: Repository not available. " + getSource().getReason());
            errors.add("Repository not available");
            errors.add(getSource().getReason());
            return;
        }

        Path searchPath = path;
        String searchAllDirsStr = req.getParameter("searchAllDirs");
        // Only the exact value "true" widens the search to the root; the URL and the path
        // attributes still use the original path.
        if (searchAllDirsStr != null && "true".equals(searchAllDirsStr)) {
            searchPath = Path.ROOT;
        }
        String ql = req.getParameter("ql");
        UrlHelper searchUrl = new UrlHelper();
        // URL of this page, passed on to the simple search parameters and the results explorer;
        // for example context "/fe", review "CR-1", repository "repo" and path "src" give
        // "/fe/cru/CR-1/edit-search/repo/src".
        searchUrl.setUrl(String.format("%s/cru/%s/edit-search/%s/%s", req.getContextPath(), getReview().getPermaId(),
                getSource().getName(), path.getPath()));
        FishQuery query;
        // When a "ql" parameter is present the page switches to advanced mode. A blank value
        // yields no query, so no search runs, but the path and author attributes are still set.
        // Parse errors go into the shared errors list.
        if (ql != null) {
            req.setAttribute("qlStr", ql);
            req.setAttribute("isAdvanced", "true");

            searchUrl.getParams().put("ql", ql);

            if (ql.trim().length() > 0) {
                query = FishQuery.parse(ql, errors);
            } else {
                query = null;
            }
        } else {
            SimpleSearchParameters params = new SimpleSearchParameters(req);
            query = params.parseUserData(searchPath, searchUrl);
            if (query != null) {
                // The query text built from the simple form is exposed as qlStr, as in advanced
                // mode.
                req.setAttribute("qlStr", query.makeQueryString());
            }
        }

        if (query != null) {
            // A query with no starting path of its own is limited to searchPath.
            if (query.getFromPath() == null) {
                query.setFromPath(searchPath);
            }

            try {
                SearchManager searcher = getSource().getSearchManager();
                // The presence of any "refresh" parameter turns on refresh, whatever its value.
                boolean refresh = req.getParameter("refresh") != null;
                SearchResults collator = searcher.runQuery(query, refresh);

                SearchResultsExplorer results = new SearchResultsExplorer(collator);
                results.init(req, searchUrl);

                req.setAttribute("results", results);
            } catch (Exception e) {
                Logs.APP_LOG.warn("error doing search", e);
                errors.add("General search term error:" + e.getMessage());
            }
        }

        req.setAttribute("path", path);
        // fpath joins the source name to the path, so the view can show the path together with its
        // repository.
        req.setAttribute("fpath", new Path(new Path(getSource().getName()), path.getPath()));
        req.setAttribute("authors", getSource().findAuthors(path));

    }

    /**
     * Parses eyeQL, runs the query and maps each matching file revision to a review revision.
     * Parse errors and other failures are reported as action errors and give an empty result; only
     * the too-large exception escapes to the caller.
     */
    private Collection<CrucibleRevision> searchForRevisions(final String eyeQL) throws ChangeSetContentTooLargeException {
        SearchManager searcher = getSource().getSearchManager();
        List<String> errors = new ArrayList<String>();
        FishQuery query = FishQuery.parse(eyeQL, errors);

        if (!errors.isEmpty()) {
            for (String error : errors) {
                addActionError(error);
            }

            return Collections.emptyList();
        }

        try {
            SearchResults results = searcher.runQuery(query, false);
            int limit = CrucibleSysProps.REVIEW_CONTENT_SIZE_LIMIT;
            // A result set larger than the limit rejects the whole add before any mapping; with a
            // limit of 500, 501 hits throw and 500 hits are mapped.
            if (results.size() > limit) {
                throw new ChangeSetContentTooLargeException(limit);
            }
            List<CrucibleRevision> revisions = new ArrayList<CrucibleRevision>(results.size());

            for (Iterator<FileRevision> iter = results.iterateRevisions(0); iter.hasNext(); ) {
                FileRevision dfr = iter.next();

                CrucibleRevision rev = contentManager.getCrucibleRevision(getSource(), dfr.getPath().getPath(), dfr.getRevision());
                if (rev != null) {
                    revisions.add(rev);
                } else {
                    // A revision that cannot be found is reported on its own and skipped, so the
                    // rest are still returned.
                    addActionError("Couldn't find revision " + dfr.getPath().getPath() + " " + dfr.getRevision() + " in " + getSource().getDisplayName());
                }
            }

            return revisions;
        } catch (ChangeSetContentTooLargeException e) {
            // Rethrown so that the general catch below does not turn it into an empty result.
            throw e;
        } catch (Exception e) {
            addActionError("Error executing search '" + eyeQL + "': " + e);
            return Collections.emptyList();
        }
    }

}
