/*
 * Wraps each user from the user manager's text-prefix lookup in a quick-nav match with no
 * repository, keeping the manager's order. The repository argument is not used.
 */
package com.atlassian.fisheye.quicknav.sources;

import com.atlassian.fecru.user.User;
import com.atlassian.fisheye.quicknav.QuickNavMatch;
import com.atlassian.fisheye.quicknav.QuickNavMatchSource;
import com.evbevex.fisheye.rep.DbException;
import com.evbevex.fisheye.rep.RepositoryEngine;
import com.evbevex.fisheye.user.UserManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class UserDisplayNameQuickNavMatchSource implements QuickNavMatchSource
{
	private final UserManager userManager;

    @Autowired
	public UserDisplayNameQuickNavMatchSource(final UserManager userManager)
	{
		this.userManager = userManager;
	}

	@Override
	public List<QuickNavMatch> search(RepositoryEngine repositoryEngine, String query) throws DbException, IOException
	{
		// Which user fields are matched, and how case is handled, are decided by the user manager,
		// because the query is passed on unchanged.
		List<User> users = userManager.getUsersWithTextPrefix(query);
		List<QuickNavMatch> results = new ArrayList<QuickNavMatch>();
		for (User user : users)
		{
			// The null repository leaves these matches untied to any repository, unlike committer
			// matches.
			results.add(FEUserQuickNavMatchFactory.make(user, null));
		}
		return results;
	}
}
