/*
 * Declares how a plugin, named by its PluginId, runs an Operation as a given user, as its default
 * user or as a privileged action. Each of the three run methods returns the Operation's result
 * type T and declares its exception type E, so a checked failure from perform keeps its type for
 * the caller.
 */
package com.atlassian.crucible.spi.services;

import com.atlassian.crucible.spi.PluginId;
import com.atlassian.crucible.spi.data.UserData;

/**
 * Runs operations as another user on behalf of a plugin.
 */
public interface ImpersonationService {
    <T,E extends Throwable> T doAsUser(PluginId id, String userName, Operation<T, E> operation) throws E;

    <T, E extends Throwable> T doAsDefaultUser(PluginId id, Operation<T, E> operation) throws E;

    <T, E extends Throwable> T doPrivilegedAction(PluginId id, Operation<T, E> operation) throws E;

    boolean canImpersonate(PluginId id, String userName);

    boolean canDoPrivilegedAction(PluginId id);

    UserData getDefaultUser(PluginId id);

    UserData getCurrentUser(PluginId id);

    String getCurrentUserName(PluginId id);
}
