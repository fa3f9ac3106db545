/*
 * Each call scans every project the project manager returns, tests the key and name against the
 * query, and only then runs a view permission check for the effective principal. Matching projects
 * become project-type links in the order the manager lists them. The repository argument is not
 * used.
 */
package com.atlassian.fisheye.quicknav.sources;

import com.atlassian.fisheye.quicknav.QuickNavMatch;
import com.atlassian.fisheye.quicknav.QuickNavMatchPojo;
import com.atlassian.fisheye.quicknav.QuickNavMatchSource;
import com.atlassian.fisheye.quicknav.QuickNavMatchType;
import com.atlassian.fisheye.spi.TxTemplate;
import com.evbevex.crucible.model.Project;
import com.evbevex.crucible.model.managers.GroupManager;
import com.evbevex.crucible.model.managers.PermissionManager;
import com.evbevex.crucible.model.managers.ProjectManager;
import com.evbevex.crucible.model.managers.UserActionManager;
import com.evbevex.fisheye.config.SpringContext;
import com.evbevex.fisheye.rep.DbException;
import com.evbevex.fisheye.rep.RepositoryEngine;
import com.evbevex.fisheye.util.StringUtil;
import com.evbevex.fisheye.web.util.FishEyeURLEncoder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Matches projects whose key equals the query or whose name starts with it,
 * limited to projects the current user may view.
 */
@Component
public class ProjectNameQuickNavMatchSource implements QuickNavMatchSource
{
	private final ProjectManager projectManager;
    private TxTemplate txTemplate;
    private GroupManager groupManager;

    @Autowired
    public ProjectNameQuickNavMatchSource(TxTemplate txTemplate, ProjectManager projectManager, GroupManager groupManager)
    {
        this.txTemplate = txTemplate;
		this.projectManager = projectManager;
        this.groupManager = groupManager;
    }

	@Override
	public List<QuickNavMatch> search(RepositoryEngine repositoryEngine, String query) throws DbException, IOException
	{
		List<QuickNavMatch> results = new ArrayList<QuickNavMatch>();
		for (Project p : projectManager.getAllProjects())
		{
			// The key must equal the query ignoring case, while the name only has to start with it
			// after lower-casing. For example, query "cr" matches the name "Crucible Core" but
			// does not match the key "CRU", and an empty query matches every name.
			final boolean nameMatchesQuery = p.getProjKey().equalsIgnoreCase(query) || StringUtil.toLower(p.getName()).startsWith(StringUtil.toLower(query));
            // The name test comes first, so the permission lookup runs only for projects that
            // already match.
            if (nameMatchesQuery && canViewProject(p))
			{
				// The display text is "KEY: Name", and the link uses the URL-encoded key. For
				// example, key "CR" gives "project/CR".
				results.add(QuickNavMatchPojo.make(p.getProjKey() + ": " + p.getName(), "project/" + FishEyeURLEncoder.uriEncode(p.getProjKey()), QuickNavMatchType.PROJECT, null, null));
			}
		}
		return results;
	}

    /**
     * The permission manager is fetched from the Spring context on each call rather than injected.
     * The check asks whether the effective principal from the transaction template may view all
     * reviews under the project's permission scheme.
     */
    private boolean canViewProject(Project p) {
        return SpringContext.<PermissionManager>getComponent("permissionManager").canPrincipalDoActionOnAllReviews(p.getPermissionScheme(), txTemplate.getEffectivePrincipal(), UserActionManager.ACTION_VIEW);
    }
}
