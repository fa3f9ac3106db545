/*
 * Answers an autocomplete request for sources. execute walks every source that sourceFactory
 * returns for the principal and keeps those whose name matches the pattern built by setQ.
 * getMatches later sorts the kept sources and trims them to limit, once. setQ must run before
 * execute, because sourceMatches uses the compiled pattern.
 */
package com.atlassian.crucible.actions.search.ajax;

import com.atlassian.crucible.actions.BaseAction;
import com.atlassian.xwork.RequireSecurityToken;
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

    @RequireSecurityToken(false)
    public String execute() throws Exception {
        for (Source source : sourceFactory.getSources(getPrincipal())) {
            if (sourceMatches(source)) {
                matchedSources.add(source);
            }
        }
        return SUCCESS;
    }

    private boolean sourceMatches(Source source) {
        return pattern.matcher(source.getName()).find();
    }

    public void setQ(String q) {
        // The query is quoted so each of its characters matches literally, placed after a word
        // boundary and matched case-insensitively with find. So q "re" matches "my-Repo" but not
        // "core".
        pattern = Pattern.compile("\\b" + Pattern.quote(q) + ".*", Pattern.CASE_INSENSITIVE);
    }

    public void setLimit(int limit) {
        this.limit = limit;
    }

    public Collection<Source> getMatches() throws Exception {
        if (matches == null) {
            // Built and truncated only on the first call, and isNoMatches also triggers it. Later
            // calls return the cached list, so a limit set after that has no effect.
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

    public void setEditMode(String s) {
        editMode = s;
    }

    public boolean isNoMatches() throws Exception {
        return getMatches().isEmpty();
    }
}
