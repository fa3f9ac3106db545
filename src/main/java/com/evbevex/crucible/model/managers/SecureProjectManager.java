package com.evbevex.crucible.model.managers;

import com.evbevex.crucible.model.Principal;
import com.evbevex.crucible.model.Project;

import java.util.List;

/**
 * The projects a principal may see, create reviews in, or do an action in.
 */
public interface SecureProjectManager {
    List<Project> getProjectsCanCreateIn(Principal principal);

    List<Project> getVisibleProjects(Principal principal);

    List<Project> getProjectsCanDoActionIn(Principal principal, UserActionManager.Action action);

    boolean isAtLeastOneProjectCanDoActionIn(Principal principal, UserActionManager.Action action);
}
