package com.atlassian.fisheye.quicknav;

import com.evbevex.fisheye.rep.DbException;
import com.evbevex.fisheye.rep.RepositoryEngine;

import java.io.IOException;
import java.util.List;

/**
 * One kind of quick-nav match (reviews, projects, repositories, people, ...). Every source found
 * in the Spring context is asked by {@link QuickNavSearcherImpl}.
 */
public interface QuickNavMatchSource
{
	/**
	 * @param repositoryEngine the repository being browsed, or null for all repositories
	 * @param query the text typed, trimmed and not empty
	 * @return the matches, all of one type
	 */
	List<QuickNavMatch> search(RepositoryEngine repositoryEngine, String query) throws DbException, IOException;
}
