/*
 * Finds the sources visible to the current principal whose names contain a word that starts with
 * the query text, for an autocomplete list. setQ must run before execute, because execute tests
 * every source against the compiled pattern. getMatches then sorts the collected sources and trims
 * them to the limit, caching the result on its first call.
 */
package com.atlassian.crucible.actions.search.ajax;

import com.atlassian.crucible.actions.BaseAction;
import com.evbevex.crucible.revision.source.Source;
import com.evbevex.fisheye.util.SortedList;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.regex.Pattern;

public class CrucibleSourceFinderAjaxAction extends BaseAction implements AjaxAutocompleter {
    private Pattern pattern;
    private int limit = 10;
    private Collection<Source> matchedSources = new ArrayList<Source>();
    private String editMode;

    private List<Source> matches = null;

    public String execute() throws Exception {
        for (Source source : sourceFactory.getSources(getPrincipal())) {
            if (sourceMatches(source)) {
                matchedSources.add(source);
            }
        }

        return "success";
    }

    private boolean sourceMatches(Source source) {
        return pattern.matcher(source.getName()).find();
    }

    public void setQ(String q) {
        // Quoting keeps regex characters in q literal, and because the pattern is used with find()
        // the query matches at any word start, ignoring case: "core" hits "app-Core" but not
        // "hardcore".
        pattern = Pattern.compile("\\b" + Pattern.quote(q) + ".*", Pattern.CASE_INSENSITIVE);
    }

    public void setLimit(int limit) {
        this.limit = limit;
    }

    public Collection<Source> getMatches() throws Exception {
        // The list is built only once, so calling setLimit or execute again afterwards does not
        // change what is returned.
        if (matches == null) {
            matches = new SortedList<Source>(matchedSources, Source.COMPARATOR);

            if (limit < matches.size()) {
                matches = matches.subList(0, limit);
            }
        }

        return matches;
    }

    public String getErrorMsg() {
        return "";
    }

    public boolean isWorked() {
        return true;
    }

    public String getEditMode() {
        return editMode;
    }

    public void setEditMode(String editMode) {
        this.editMode = editMode;
    }

    public boolean isNoMatches() throws Exception {

        return getMatches().isEmpty();
    }
}
