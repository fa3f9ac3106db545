/*
 * Holds the search page's data: the query text, the advanced value, authors, errors and results,
 * plus a repository explorer and grouping fixed at construction. It also feeds the directory tree
 * through DirTreeViewParams, whose getPath comes from the copied base state.
 */
package com.evbevex.fisheye.web.parameterbeans;

import com.evbevex.fisheye.search.query.FishQuery;
import com.evbevex.fisheye.web.FisheyeRepositoryExplorer;
import com.evbevex.fisheye.web.SearchResultsExplorer;
import com.evbevex.fisheye.web.WaybackSpec;

import java.util.List;

/**
 * What the search page shows.
 */
public class SearchRepositoryServletParams extends BaseActionParams implements DirTreeViewParams {
    private String advanced;
    private List<String> authors;
    private List<String> errors;
    private String qlStr;
    private SearchResultsExplorer results;

    /**
     * Final and set once by the constructor, so neither the tree's explorer nor the grouping can
     * change afterwards.
     */
    private final FisheyeRepositoryExplorer repositoryExplorer;
    private final FishQuery.GROUP_BY groupBy;

    public SearchRepositoryServletParams(BaseActionParams base, FisheyeRepositoryExplorer repositoryExplorer,
                                         WaybackSpec wbSpec, FishQuery.GROUP_BY groupBy) {
        super(base);
        this.repositoryExplorer = repositoryExplorer;
        this.groupBy = groupBy;
        // Runs after super(base) has copied the base's wayback spec, so the wbSpec passed in
        // replaces it, even when it is null.
        setWbSpec(wbSpec);
    }

    public FisheyeRepositoryExplorer getRepositoryExplorer() {
        return repositoryExplorer;
    }

    public FishQuery.GROUP_BY getGroupBy() {
        return groupBy;
    }

    public String getAdvanced() {
        return advanced;
    }

    public void setAdvanced(String advanced) {
        this.advanced = advanced;
    }

    public List<String> getAuthors() {
        return authors;
    }

    public void setAuthors(List<String> authors) {
        this.authors = authors;
    }

    public List<String> getErrors() {
        return errors;
    }

    public void setErrors(List<String> errors) {
        this.errors = errors;
    }

    public String getQlStr() {
        return qlStr;
    }

    public void setQlStr(String qlStr) {
        this.qlStr = qlStr;
    }

    public SearchResultsExplorer getResults() {
        return results;
    }

    public void setResults(SearchResultsExplorer results) {
        this.results = results;
    }
}
