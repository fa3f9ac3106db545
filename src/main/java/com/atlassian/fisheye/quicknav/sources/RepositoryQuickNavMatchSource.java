/*
 * Returns a repository match for each registered handle whose name starts with the query ignoring
 * case, that is running, and that the effective user login may access. Every handle is checked on
 * each call, and the repository argument is not used.
 */
package com.atlassian.fisheye.quicknav.sources;

import com.atlassian.fisheye.quicknav.QuickNavMatch;
import com.atlassian.fisheye.quicknav.QuickNavMatchPojo;
import com.atlassian.fisheye.quicknav.QuickNavMatchSource;
import com.atlassian.fisheye.quicknav.QuickNavMatchType;
import com.atlassian.fisheye.spi.TxTemplate;
import com.evbevex.fisheye.config.RepositoryManager;
import com.evbevex.fisheye.rep.DbException;
import com.evbevex.fisheye.rep.RepositoryEngine;
import com.evbevex.fisheye.rep.RepositoryHandle;
import com.evbevex.fisheye.user.UserManager;
import com.evbevex.fisheye.util.StringUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class RepositoryQuickNavMatchSource implements QuickNavMatchSource
{
	private final RepositoryManager repositoryManager;
    private final TxTemplate txTemplate;
    private final UserManager userManager;

    @Autowired
	public RepositoryQuickNavMatchSource(final RepositoryManager repositoryManager, final UserManager userManager, final TxTemplate txTemplate)
	{
		this.repositoryManager = repositoryManager;
        this.userManager = userManager;
        this.txTemplate = txTemplate;
	}

	@Override
	public List<QuickNavMatch> search(RepositoryEngine repositoryEngine, String query) throws DbException, IOException
	{
		// The query is lower-cased once, so each name only needs lower-casing before the prefix
		// test. For example, "Core" matches the query "CO".
		query = StringUtil.toLower(query);
		
		List<QuickNavMatch> results = new ArrayList<QuickNavMatch>();
		for (RepositoryHandle repoHandle : repositoryManager.getHandles())
		{
			// The conditions short-circuit from left to right, so null handles are skipped, and
			// the running state and permission are checked only for names that match.
			if (repoHandle != null &&
					StringUtil.toLower(repoHandle.getName()).startsWith(query) &&
					repoHandle.isRunning() && 
					userManager.hasPermissionToAccess(txTemplate.getEffectiveUserLogin(), repoHandle))
			{
				// The display text is the name followed by the state description in parentheses.
				// The link is "browse/" plus the unencoded name, and the name is also passed as
				// the match's repository.
				results.add(QuickNavMatchPojo.make(
						repoHandle.getName() + " (" + repoHandle.getStateDescription() + ")",
						"browse/" + repoHandle.getName(),
						QuickNavMatchType.REPOSITORY, 
						null, 
						repoHandle.getName()));
			}
		}
		return results;
	}
}
