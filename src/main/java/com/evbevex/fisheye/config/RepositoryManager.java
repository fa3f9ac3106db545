package com.evbevex.fisheye.config;

import com.atlassian.fisheye.StoppableVisitor;
import com.evbevex.fisheye.LicensePolicyException;
import com.evbevex.fisheye.rep.DbException;
import com.evbevex.fisheye.rep.RepositoryHandle;

import java.io.IOException;
import java.util.List;
import java.util.Map;

/**
 * The configured repositories, each as a {@link RepositoryHandle}, and their starting and stopping.
 */
public interface RepositoryManager {

    /**
     * The repository of that name (ignoring case), or null when there is none.
     */
    RepositoryHandle getRepository(String name);

    List<RepositoryHandle> getHandles();

    Map<String, RepositoryHandle> getHandleMap();

    /**
     * Visits the repositories the current user may access, until the visitor returns false.
     */
    void visitAccessibleRepositories(StoppableVisitor<RepositoryHandle> visitor);

    /**
     * Brings the handles in line with the repositories of the configuration.
     */
    void reloadList() throws ConfigException;

    boolean runRepository(String name) throws RepositoryHandle.StateException, IOException, DbException, ConfigException, LicensePolicyException;

    /**
     * Starts every enabled repository and waits for them.
     */
    void runRepositories();

    void runRepositories(boolean sync);

    int getNumberNotRunning();

    /**
     * The time of the last change to the repository, or -1 when it is unknown.
     */
    long getLastModified(String repoName);

    /**
     * Copies the index of one repository to another that is not running yet (a fork of it), so
     * the copy need not be indexed from the start. What cannot be copied is added to errors.
     */
    void copyRepositoryIndex(String fromName, String toName, List<String> errors);

    /**
     * Stops every repository and waits until they have stopped.
     */
    void fullShutdown();
}
