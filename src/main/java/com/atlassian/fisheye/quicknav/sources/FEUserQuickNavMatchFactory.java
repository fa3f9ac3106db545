package com.atlassian.fisheye.quicknav.sources;

import com.atlassian.fecru.user.User;
import com.atlassian.fisheye.quicknav.QuickNavMatch;
import com.atlassian.fisheye.quicknav.QuickNavMatchPojo;
import com.atlassian.fisheye.quicknav.QuickNavMatchType;
import com.evbevex.fisheye.web.util.FishEyeURLEncoder;

/**
 * Makes the quick-nav match of a user: the display name, linking to the user's page.
 */
final class FEUserQuickNavMatchFactory
{
	private FEUserQuickNavMatchFactory()
	{
	}

	/**
	 * @param repositoryName the repository the user was found in as a committer, or null
	 */
	static QuickNavMatch make(final User user, final String repositoryName)
	{
		return QuickNavMatchPojo.make(user.getDisplayName(), "user/" + FishEyeURLEncoder.uriEncode(user.getUsername()), QuickNavMatchType.USER, user.getUsername(), repositoryName);
	}
}
