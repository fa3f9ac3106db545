/*
 * Serves repository search. handleRequest builds the JSP parameter bean and turns the requested
 * path into a directory. doSearch then turns either a raw EyeQL string ("ql") or the simple-search
 * form fields into a FishQuery and runs it through the engine's SearchManager. Tabular results are
 * either streamed as CSV or attached to the bean, which is forwarded to searchresults.jsp. Parse
 * and search errors go into a list shown on the page instead of being thrown.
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
    public long computeLastModified() {
        return computeRepositoryLastModified();
    }

    /**
     * Returns null because the response has already been written, either by the JSP forward or by
     * CSV output.
     */
    public BaseAction handleRequest(BaseActionParams baseParams) throws ServletException, DbException, IOException {
        RepositoryEngine engine = getPathInfo().getEngine();
        Path lpath = getPathInfo().getLocalPath();

        SearchRepositoryServletParams params = new SearchRepositoryServletParams(baseParams,
                new FisheyeRepositoryExplorer(engine, new Path(), waybackSpec, getUserPreferences()),
                waybackSpec, FishQuery.GROUP_BY.fromString(getRequest().getParameter("groupby")));
        getRequest().setAttribute("p", params);

        RevisionCache rep = engine.getRevisionCache();

        // A file path is widened to its parent directory, for example /src/Foo.java to /src.
        // Anything that is then not a directory, such as a nonexistent path, falls back to the
        // repository root.
        if (rep.isFile(lpath)) {
            lpath = lpath.getParent();
        }
        if (!rep.isDir(lpath)) {
            lpath = new Path();
        }

        // The path as requested is kept for display as fpath, while the adjusted directory scopes
        // the search.
        doSearch(getPathInfo().getLocalPath(), lpath, params);
        return null;
    }

    private void doSearch(Path fpath, Path path, SearchRepositoryServletParams jspParams) throws ServletException, IOException, DbException {
        RepositoryConfig rcfg = getPathInfo().getRepository();
        RepositoryEngine engine = getPathInfo().getEngine();

        HttpServletRequest req = getRequest();

        Path searchPath;
        searchPath = path;

        // Advanced user may request to search entire repository
        String searchAllDirsStr = req.getParameter("searchAllDirs");
        // Only widens the query scope. searchUrl and the displayed path still use the directory.
        if (searchAllDirsStr != null && "true".equals(searchAllDirsStr)) {
            searchPath = new Path();
        }

        // The list is handed to the bean before parsing so FishQuery.parse and later steps can
        // append messages that the page shows.
        List<String> errors = new ArrayList<String>(1);
        jspParams.setErrors(errors);

        FishQuery query;

        String ql = req.getParameter("ql");

        UrlHelper searchUrl = new UrlHelper();
        searchUrl.setUrl(req.getContextPath() + "/search/" + rcfg.getName() + "/" + path.getPath());

        // Any ql parameter, even an empty one, switches to advanced mode. A blank string yields no
        // query, so the page renders with no results.
        if (ql != null) {
            jspParams.setQlStr(ql);
            jspParams.setAdvanced("true");
            searchUrl.getParams().put("ql", ql);
            if (ql.trim().length() > 0) {
                query = FishQuery.parse(ql, errors);
            } else query = null;

        } else {
            // Simple search derives the query from the form fields and adds those fields to
            // searchUrl so result links carry them.
            SimpleSearchParameters params = new SimpleSearchParameters(req);
            query = params.parseUserData(searchPath, searchUrl);

            if (query != null) { jspParams.setQlStr(query.makeQueryString()); }
        }

        if (query != null) {
            // A query without its own FROM path is confined to searchPath.
            if (query.getFromPath() == null) {
                query.setFromPath(searchPath);
            }

            try {
                SearchManager searcher = engine.getSearchManager();

                // The presence of a refresh parameter, with any value, is passed to runQuery as
                // true.
                boolean refresh = req.getParameter("refresh") != null;
                SearchResults collator = searcher.runQuery(query, refresh);

                // CSV is produced only for tabular results. Otherwise an error is recorded and the
                // normal results page is rendered instead.
                if (req.getParameter("csv") != null) {
                    if (collator.hasTabularResults()) {
                        sendAsCsv(collator);
                        return;
                    } else
                        errors.add("You need tabular data to produce it as CSV (use the 'return', 'calculate' and/or 'calculate group' EyeQL clause).");
                }


                SearchResultsExplorer results = new SearchResultsExplorer(collator);
                results.init(req, searchUrl);
                jspParams.setResults(results);

            } catch (Exception e) {
                Logs.APP_LOG.warn("error doing search", e);
                errors.add("General search term error:" + e.getMessage());
            }
        }

        jspParams.setPath(path);
        // Prefixes the repository name so the displayed path is repository-qualified.
        jspParams.setFpath(new Path(new Path(rcfg.getName()), fpath.getPath()));
        jspParams.setAuthors(getRepositoryCache().findAuthors(path));

        req.getRequestDispatcher("/WEB-INF/jsp/search/searchresults.jsp").forward(req, getResponse());
    }

    /**
     * Writes plain-text UTF-8 CSV: a header row of the return clause's column names, then one row
     * per result. Each cell is formatted by its field type, and cells that are not INTEGER, DATE
     * or array types are written as strings. The writer is closed at the end.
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

        SearchResults.TabularResultsIterator rows = results.iterateData(0);
        while (rows.hasNext()) {
            SearchResults.ResultRow row = rows.next();
            for (int c = 0; c < md.numFields(); c++) {

                ReturnClause.Field f = md.getField(c);
                switch (f.getType()) {
                    case INTEGER:
                        csv.writeInt(row.getInt(c));
                        break;
                    case DATE:
                        csv.writeDate(row.getDate(c));
                        break;
                    case STRING_ARRAY:
                        csv.writeStringArray(row.getStringArray(c));
                        break;
                    // Each map in the cell is reduced to its "id" value, and the ids are written
                    // as a string array.
                    case MAP_ARRAY:
                        Map[] maps = row.getMapArray(c);
                        String[] reviews = new String[maps.length];
                        for (int i = 0; i < row.getMapArray(c).length; i++) {
                            Map map = row.getMapArray(c)[i];
                            reviews[i] = (String) map.get("id");
                        }
                        csv.writeStringArray(reviews);
                        break;
                    default:
                        csv.writeString(row.getString(c));
                }
            }
            csv.endRow();
        }
        out.close();

    }
}
