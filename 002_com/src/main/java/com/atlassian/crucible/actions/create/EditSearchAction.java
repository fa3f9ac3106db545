/*
 * Lets a user find revisions through a repository search and add them to a review. doView renders
 * the edit page and, for an available repository source, runs a search rooted at the current
 * directory, placing the results and the query in request attributes. execute with the "addSearch"
 * command runs the stored query text and adds every matched revision in one transaction, then
 * re-renders through doView. The command, attachment settings, content manager and create helper
 * come from EditRevisionsAction.
 */
package com.atlassian.crucible.actions.create;

import com.evbevex.crucible.model.CrucibleRevision;
import com.evbevex.crucible.model.managers.LogManager;
import com.evbevex.crucible.revision.source.RepositorySource;
import com.evbevex.crucible.revision.source.Source;
import com.evbevex.crucible.util.ReviewCreationHelper;
import com.evbevex.fisheye.Path;
import com.evbevex.fisheye.logging.Logs;
import com.evbevex.fisheye.rep.DbException;
import com.evbevex.fisheye.rep.FileRevision;
import com.evbevex.fisheye.search.SearchManager;
import com.evbevex.fisheye.search.SearchResults;
import com.evbevex.fisheye.search.SimpleSearchParameters;
import com.evbevex.fisheye.search.query.FishQuery;
import com.evbevex.fisheye.util.StringUtil;
import com.evbevex.fisheye.web.SearchResultsExplorer;
import com.evbevex.fisheye.web.UrlHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

public class EditSearchAction extends EditRevisionsAction
{
    private String search;

    public String getSearch()
    {
        return search;
    }

    public void setSearch(String search)
    {
        this.search = search;
    }

    public String getEditMode()
    {
        return "search";
    }

    /**
     * Skips the search on a redirect, for a source that is not a repository, or when the
     * repository is unavailable. A file path is moved to its parent directory, and a path that is
     * still not a directory becomes the root. Search failures become action errors rather than
     * failing the page.
     */
    protected String doView()
    {
        String result = super.doView();
        if ("successRedirect".equals(result))
        {
            return result;
        }

        final Source s = getSource();
        if (!(s instanceof RepositorySource))
        {
            return result;
        }

        if (!isRepositoryAvailable())
        {
            return result;
        }

        // try to do a search in the current dir but it's not fatal if it fails
        Path lpath = getPathInfo().getLocalPath();
        final HttpServletRequest req = getRequest();

        req.setAttribute("repname", s.getName());
        try
        {
            if (s.isFile(lpath))
                lpath = lpath.getParent();
            if (!s.isDir(lpath))
                lpath = new Path();
            doSearch(lpath, req);
        }
        catch (Exception e)
        {
            addActionError(e.getMessage());
        }

        return result;
    }

    /**
     * Handles only "addSearch" with a non-empty query on a search-capable source; every other case
     * falls through to the parent's execute. The search is logged to the review before it runs,
     * and a successful add re-renders via doView instead of the parent's execute.
     */
    public String execute() throws Exception
    {
        final Source s = getSource();

        if (s == null)
        {
            addActionError("No repository has been selected.");
        }
        else if (s.isSearchCapable() && "addSearch".equals(command))
        {
            if (!StringUtil.nullOrEmpty(search))
            {
                try
                {
                    beginTx();
                    LogManager.logReviewSearchAdded(getReview(), getCurrentUser(), search);
                    final Collection<CrucibleRevision> revs = searchForRevisions(search);
                    final ReviewCreationHelper reviewCreationHelper = getCreateHelper();
                    if (reviewCreationHelper != null)
                    {
                        reviewCreationHelper.addRevisions(getCurrentUser(), revs, this.attachMethod, this.fromRevision, ReviewCreationHelper.MetadataFilter.NONE);
                    }
                    else
                    {
                        addActionError("The repository " + s.getName() + " is not available." + " The revisions could not be added to the review.");
                    }
                    commitTx();
                    return doView();
                }
                finally
                {
                    rollbackTxIfNotCommited();
                }
            }
        }
        return super.execute();
    }


    /**
     * The errors list is put in the request before any check, so the page always receives it.
     * searchAllDirs=true widens the search to the root, while the URL and the path attributes keep
     * the browsed directory. Example: context /ctx, review key K, source S and path dir give
     * /ctx/cru/K/edit-search/S/dir.
     */
    private void doSearch(Path path, HttpServletRequest req) throws DbException
    {
        List<String> errors = new ArrayList<String>(1);
        req.setAttribute("errors", errors);

        if (!isRepositoryAvailable())
        {
            Logs.APP_LOG.warn("error doing search: Repository not available. " + getSource().getReason());
            errors.add("Repository not available");
            errors.add(getSource().getReason());
            return;
        }

        Path searchPath = path;
        String searchAllDirsStr = req.getParameter("searchAllDirs");
        if (searchAllDirsStr != null && "true".equals(searchAllDirsStr))
        {
            searchPath = new Path();
        }

        String ql = req.getParameter("ql");
        UrlHelper searchUrl = new UrlHelper();
        searchUrl.setUrl(String.format("%s/cru/%s/edit-search/%s/%s", req.getContextPath(), getReview().getPermaId(), getSource().getName(), path.getPath()));

        FishQuery query;
        // An advanced query that is blank after trimming yields no query, so no search runs but
        // the path attributes are still set.
        if (ql != null) // advanced page
        {
            req.setAttribute("qlStr", ql);
            req.setAttribute("isAdvanced", "true");
            searchUrl.getParams().put("ql", ql);

            if (ql.trim().length() > 0)
            {
                query = FishQuery.parse(ql, errors);
            }
            else
            {
                query = null;
            }
        }
        else // simple page
        {
            SimpleSearchParameters params = new SimpleSearchParameters(req);
            query = params.parseUserData(searchPath, searchUrl);
            if (query != null)
            {
                req.setAttribute("qlStr", query.makeQueryString());
            }
        }

        if (query != null)
        {
            // A query that names no start path is limited to searchPath.
            if (query.getFromPath() == null)
                query.setFromPath(searchPath);

            try
            {
                SearchManager searcher = getSource().getSearchManager();
                // The refresh parameter counts when present with any value.
                boolean refresh = req.getParameter("refresh") != null;
                SearchResults collator = searcher.runQuery(query, refresh);
                SearchResultsExplorer results = new SearchResultsExplorer(collator);
                results.init(req, searchUrl);
                req.setAttribute("results", results);
            }
            catch (Exception e)
            {
                Logs.APP_LOG.warn("error doing search", e);
                errors.add("General search term error:" + e.getMessage());
            }
        }
        req.setAttribute("path", path);
        req.setAttribute("fpath", new Path(new Path(getSource().getName()), path.getPath()));
        req.setAttribute("authors", getSource().findAuthors(path));
    }

    /**
     * Parse errors become action errors and return an empty list without searching. Each hit is
     * mapped to a review revision; hits with no matching revision are reported and skipped. Any
     * failure while running the query gives an empty list, so nothing is added.
     */
    private Collection<CrucibleRevision> searchForRevisions(String eyeQL)
    {
        final SearchManager searcher = getSource().getSearchManager();
        final List<String> errors = new ArrayList<String>();
        final FishQuery query = FishQuery.parse(eyeQL, errors);
        if (!errors.isEmpty())
        {
            for (String error : errors)
            {
                addActionError(error);
            }
            return Collections.emptyList();
        }
        try
        {
            final SearchResults results = searcher.runQuery(query, false);
            final List<CrucibleRevision> revisions = new ArrayList<CrucibleRevision>(results.size());
            for (final Iterator<FileRevision> it = results.iterateRevisions(0); it.hasNext();)
            {
                final FileRevision dfr = it.next();
                final CrucibleRevision rev = contentManager.getCrucibleRevision(getSource(), dfr.getPath().getPath(), dfr.getRevision());
                if (rev != null)
                {
                    revisions.add(rev);
                }
                else
                {
                    addActionError("Couldn't find revision " + dfr.getPath().getPath() + " " + dfr.getRevision() + " in " + getSource().getDisplayName());
                }
            }
            return revisions;
        }
        catch (Exception e)
        {
            addActionError("Error executing search '" + eyeQL + "': " + e);
            return Collections.emptyList();
        }
    }
}
