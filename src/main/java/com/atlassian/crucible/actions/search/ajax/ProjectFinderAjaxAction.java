/*
 * Autocompletes project names for the current user. execute scans either the projects
 * getProjectsCanCreateIn returns or the full project list, keeping those whose name or key
 * contains a word starting with the query. getMatches sorts them by name and cuts them to limit on
 * each call. setQ must run before execute, which uses the compiled pattern.
 */
package com.atlassian.crucible.actions.search.ajax;

import com.evbevex.crucible.model.Project;
import com.evbevex.fisheye.util.SortedList;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.regex.Pattern;

@SuppressWarnings({"unchecked"})
public class ProjectFinderAjaxAction extends BaseAutocompleteAjaxAction {
    private Pattern pattern;
    private int limit = 10;
    private Collection<Project> matchedProjects = new ArrayList<Project>();
    private boolean canCreateIn;

    public String execute() throws Exception {
        List<Project> projects = canCreateIn ? getProjectsCanCreateIn() : getProjectList();
        for (Project project : projects) {
            if (projectMatches(project))
                matchedProjects.add(project);
        }

        return "success";
    }

    private boolean projectMatches(Project project) {
        // A hit in either the name or the key is enough, so q "ab" finds a project keyed "AB"
        // whatever its name.
        return pattern.matcher(project.getName()).find()
                || pattern.matcher(project.getProjKey()).find();
    }

    public void setQ(String q) {
        pattern = Pattern.compile("\\b" + Pattern.quote(q) + ".*", Pattern.CASE_INSENSITIVE);
    }

    public void setLimit(int limit) {
        this.limit = limit;
    }

    public void setCanCreateIn(boolean canCreateIn) {
        this.canCreateIn = canCreateIn;
    }

    public Collection<Project> getMatches() throws Exception {
        SortedList<Project> matches = new SortedList<Project>(matchedProjects, new Project.NameComparator());

        if (limit < matches.size()) {
            return matches.subList(0, limit);
        } else {
            return matches;
        }
    }
}
