package com.evbevex.fisheye.config;

import com.evbevex.fisheye.LicenseEnforcer;
import com.evbevex.fisheye.RepositoryConfig;
import com.evbevex.fisheye.config1.RepositoryType;

/**
 * Makes the configuration of a repository, with its SCM settings, from its definition.
 */
public interface RepositoryConfigFactory {

    RepositoryConfig createRepositoryConfig(RepositoryType repositoryDef, LicenseEnforcer licenseEnforcer);
}
