package com.atlassian.crucible.spi.services;

/**
 * Group lookups for plugins.
 */
public interface GroupService {
    boolean exist(String groupName);
}
