package com.atlassian.crucible.scm;

import com.atlassian.plugin.ModuleDescriptor;

import java.util.Collection;

/**
 * An SCM plugin module: it provides repositories that reviews can take content from.
 */
public interface SCMModule {
    String getName();

    Collection<SCMRepository> getRepositories();

    ModuleDescriptor getModuleDescriptor();
}
