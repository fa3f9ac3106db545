package com.atlassian.fisheye.scm;

import com.atlassian.crucible.scm.SCMModule;
import com.atlassian.crucible.scm.SCMRepository;

import java.util.Collection;

/**
 * The source control modules plugins provide, and the repositories they define.
 */
public interface SCMModuleManager {

    Collection<SCMModule> getModules();

    Collection<SCMRepository> getRepositories();

    /**
     * @return the plugin repository of that name, null when there is none
     */
    SCMRepository getRepository(String sourceName);
}
