package com.atlassian.fisheye.repomgmt.service;

import com.evbevex.fisheye.ScmType;

import java.util.concurrent.Future;

/**
 * Creates, forks and deletes repositories that the server hosts itself. The changes run in the
 * background; their Future fails with a RepositoryChangeException.
 */
public interface ManagedRepositoryService
{
    Future<ManagedRepositoryResult> createManaged(ScmType type, String name, String description);

    Future<ManagedRepositoryResult> forkManaged(ScmType type, String name, String forkName, String description);

    Future<ManagedRepositoryResult> deleteManaged(String name);

    boolean isManaged(String name);

    Iterable<String> listManaged();

    /**
     * The clone URL of a managed repository, null for any other.
     */
    String getUrl(String name);
}
