/*
 * Looks up a repository by name, either as RepositoryData or as the SCMRepository type, or lists
 * them as RepositoryData.
 */
package com.atlassian.crucible.spi.services;

import com.atlassian.crucible.scm.SCMRepository;
import com.atlassian.crucible.spi.data.RepositoryData;
import java.util.List;

/**
 * Repositories that reviews can use.
 */
public interface RepositoryService {
    List<RepositoryData> getRepositories();

    RepositoryData getRepository(String name);

    SCMRepository getSCMRepository(String name);
}
