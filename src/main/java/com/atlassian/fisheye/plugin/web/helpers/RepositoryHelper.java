package com.atlassian.fisheye.plugin.web.helpers;

import com.atlassian.fisheye.spi.data.RepositoryDataFE;

/**
 * The repository of the page.
 */
public interface RepositoryHelper {
    RepositoryDataFE getRepositoryData();
}
