/*
 * Handles a repository search request: it builds the parameter bean the results page reads,
 * narrows the requested local path to a directory that exists, and then runs the search in
 * doSearch. The query comes from an explicit "ql" parameter or, if there is none, from the simple
 * search parameters, and is run through the engine's search manager. Tabular results can be
 * streamed back as CSV. Otherwise they are wrapped in a SearchResultsExplorer and the request is
 * forwarded to the search results JSP. Errors go into one list that both the bean and the page
 * share.
 */
package com.evbevex.fisheye.web;

import com.evbevex.fisheye.Path;
import com.evbevex.fisheye.RepositoryConfig;
import com.evbevex.fisheye.cache.RevisionCache;
import com.evbevex.fisheye.logging.Logs;
import com.evbevex.fisheye.rep.DbException;
import com.evbevex.fisheye.rep.RepositoryEngine;
import com.evbevex.fisheye.search.SearchManager;
import com.evbevex.fisheye.search.SearchResults;
import com.evbevex.fisheye.search.SimpleSearchParameters;
import com.evbevex.fisheye.search.query.FishQuery;
import com.evbevex.fisheye.search.query.ReturnClause;
import com.evbevex.fisheye.util.CsvWriter;
import com.evbevex.fisheye.web.parameterbeans.BaseActionParams;
import com.evbevex.fisheye.web.parameterbeans.SearchRepositoryServletParams;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class SearchRepositoryServlet extends BaseAction {

    /**
     * Results are treated as changed whenever the repository is, so the repository's last-modified
     * time is used.
     */
    @Override
    public long computeLastModified() {
        return computeRepositoryLastModified();
    }

    @Override
    public BaseAction handleRequest(BaseActionParams baseParams) throws ServletException, DbException, IOException {
        RepositoryEngine engine = getPathInfo().getEngine();
        Path lpath = getPathInfo().getLocalPath();

        // params lashup
        SearchRepositoryServletParams params = new SearchRepositoryServletParams(baseParams,
                new FisheyeRepositoryExplorer(engine, Path.ROOT, waybackSpec, getUserPreferences()),
                waybackSpec,
                FishQuery.GROUP_BY.fromString(getRequest().getParameter("groupby")));
        // The bean is stored under "p" so the JSP reached by the forward in doSearch can read it.
        getRequest().setAttribute("p", params);

        RevisionCache rep = engine.getRevisionCache();
        // A file path becomes its parent directory. Any path the cache still does not report as a
        // directory then falls back to root, so the search is always scoped to a directory.
        if (rep.isFile(lpath)) {
            lpath = lpath.getParent();  // clobber file names to prevent weirdness
        }
        if (!rep.isDir(lpath)) {
            lpath = Path.ROOT;
        }
        // The unnormalised local path is passed as fpath for display, while the normalised lpath
        // scopes the search and the URL.
        doSearch(getPathInfo().getLocalPath(), lpath, params);
        return null;
    }

    private void doSearch(Path fpath,
                          Path path,
                          SearchRepositoryServletParams jspParams) throws ServletException, IOException, DbException {

        // ok, lets try searching
        RepositoryConfig rcfg = getPathInfo().getRepository();
        RepositoryEngine engine = getPathInfo().getEngine();

        HttpServletRequest req = getRequest();

        Path searchPath = path;
        {
            String searchAllDirsStr = req.getParameter("searchAllDirs");
            // Only the exact value "true" widens the search to root. The URL built below still
            // uses path, not searchPath.
            if (searchAllDirsStr != null && "true".equals(searchAllDirsStr)) {
                searchPath = Path.ROOT;
            }
        }

        // The bean holds this same list, so messages added later by parsing or by the search still
        // reach the page.
        List<String> errors = new ArrayList<String>(1); // almost always 1 error only
        jspParams.setErrors(errors);

        FishQuery query = null;
        UrlHelper searchUrl = new UrlHelper();
        // For example, context "/fe", repository "core" and path "src/x" give
        // "/fe/search/core/src/x".
        searchUrl.setUrl(req.getContextPath() + "/search/" + rcfg.getName() + "/" + path.getPath());
        String ql = req.getParameter("ql");

        // Precedence will be give to the explicit "ql" parameter, if present.
        if (ql != null) {
            // we got some EyeQL!
            jspParams.setQlStr(ql);
            // The ql parameter wins even when blank. A blank value switches to advanced mode but
            // leaves query null, so the page renders with no results and no error.
            jspParams.setAdvanced("true");
            searchUrl.getParams().put("ql", ql);

            if (ql.trim().length() > 0) {
                query = FishQuery.parse(ql, errors);
            }
        } else {
            // we got the simple version
            SimpleSearchParameters params = new SimpleSearchParameters(req);
            query = params.parseUserData(searchPath, searchUrl);

            // A null query from the simple parser means there was nothing usable to search, so
            // nothing is run.
            if (query != null) {
                // lets set the QL string so we can use that in templates
                jspParams.setQlStr(query.makeQueryString());
            }
        }

        // did we have a valid query?
        if (query != null) {
            // A query with no explicit from path is scoped to searchPath, which is root when
            // searchAllDirs is set.
            if (query.getFromPath() == null) {
                query.setFromPath(searchPath);    // default to the search path
            }

            try {
                SearchManager searcher = engine.getSearchManager();
                // Only the presence of the parameter counts; its value is ignored.
                boolean refresh = req.getParameter("refresh") != null;
                SearchResults collator = searcher.runQuery(query, refresh);

                // CSV output writes the response directly and returns before the forward.
                // Non-tabular results add an error and fall through to the normal page.
                if (req.getParameter("csv") != null) {
                    if (collator.hasTabularResults()) {
                        sendAsCsv(collator);
                        return;
                    } else {
                        errors.add("You need tabular data to produce it as CSV (use the 'return', 'calculate' and/or 'calculate group' EyeQL clause).");
                    }
                }

                // package all this up ..
                SearchResultsExplorer results = new SearchResultsExplorer(collator);
                results.init(req, searchUrl);

                jspParams.setResults(results);
            } catch (Exception e) {
                // Any exception from running or packaging the search is logged and turned into a
                // page error, and the page is still rendered.
                Logs.APP_LOG.warn("error doing search", e);
                errors.add("General search term error:" + e.getMessage());
            }
        }

        jspParams.setPath(path);
        // The display path is prefixed with the repository name, e.g. "core" plus "src/x".
        jspParams.setFpath(new Path(new Path(rcfg.getName()), fpath.getPath()));  // path is always within RepName
        jspParams.setAuthors(getRepositoryCache().findAuthors(path));

        // The forward is reached on every non-CSV path, including no query and failed searches.
        req.getRequestDispatcher("/WEB-INF/jsp/search/searchresults.jsp").forward(req, getResponse());
    }


    /**
     * Writes a header from the return clause's column names, then each row, with every cell
     * written according to its field's type.
     */
    private void sendAsCsv(SearchResults results) throws IOException, DbException {
        HttpServletResponse resp = getResponse();
        resp.setContentType("text/plain");
        resp.setCharacterEncoding("UTF-8");
        Writer out = resp.getWriter();
        ReturnClause md = results.getReturnClause();
        CsvWriter csv = new CsvWriter(out);
        for (int c = 0; c < md.numFields(); c++) {
            ReturnClause.Field f = md.getField(c);
            csv.writeHeaderColumn(f.getColumnName());
        }
        csv.endHeader();
        // Iteration starts at row 0, so the CSV holds every tabular row rather than one page.
        SearchResults.TabularResultsIterator rows = results.iterateData(0);

        while (rows.hasNext()) {
            SearchResults.ResultRow row = rows.next();
            for (int c = 0; c < md.numFields(); c++) {
                ReturnClause.Field f = md.getField(c);
                switch(f.getType()) {
                    case INTEGER:
                        csv.writeInt(row.getInt(c));
                        break;
                    case DATE:
                        csv.writeDate(row.getDate(c));
                        break;
                    case STRING_ARRAY:
                        csv.writeStringArray(row.getStringArray(c));
                        break;
                    case MAP_ARRAY:
                        // Each map is collapsed to its "id" entry, cast to String. For example,
                        // two maps give a two-element array of ids.
                        Map[] maps = row.getMapArray(c);
                        // condense to review ids, since we know about 'reviews'
                        String[] reviews = new String[maps.length];
                        for (int i = 0; i < row.getMapArray(c).length; i++) {
                            Map map = row.getMapArray(c)[i];
                            reviews[i] = (String) map.get("id");
                        }
                        csv.writeStringArray(reviews);
                        break;
                    // Any other field type is written as the row's string value.
                    default:
                        csv.writeString(row.getString(c));
                }

            }
            csv.endRow();
        }
        // Closing the writer ends the response body.
        out.close();
    }


}
