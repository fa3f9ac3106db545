package com.atlassian.fisheye.quicknav;

import com.evbevex.fisheye.rep.DbException;
import com.evbevex.fisheye.rep.RepositoryEngine;

import java.io.IOException;
import java.util.List;
import java.util.Set;

/**
 * Finds what the quick-nav box offers for the text typed so far.
 */
public interface QuickNavSearcher
{
	/**
	 * @param repositoryEngine the repository being browsed, or null for all repositories
	 * @return the sections to show in order, headings included; empty for a blank query
	 */
	List<Set<QuickNavMatch>> search(RepositoryEngine repositoryEngine, String query) throws DbException, IOException;
}
