package com.evbevex.fisheye.syntax;

import com.evbevex.crucible.revision.source.Source;

/**
 * Builds the {@link Linker}s that turn issue keys, review ids and configured patterns in text into
 * links.
 */
public interface LinkerService
{
    Linker getLinker(Source source, String projectKey);

    Linker getLinker(String repositoryName, String projectKey);

    Linker getRepositoryLinker(String repositoryName);

    Linker getCrucibleLinker(String projectKey);

    Linker getDefaultLinker();

    Linker getLinker(Source source, String projectKey, Type... linkers);

    /**
     * @throws RepositoryNotFoundException when a repository name is given and no such repository exists
     */
    Linker getLinker(String repositoryName, String projectKey, Type... linkers);
}
