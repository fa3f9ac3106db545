package com.evbevex.fisheye.user;

import com.atlassian.fecru.user.User;
import com.evbevex.fisheye.rep.RepositoryHandle;
import com.evbevex.fisheye.util.Pair;

import java.io.Serializable;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * A thread safe, granular cache for the repository permission process.
 */
public abstract class AuthTok implements Serializable {




    /**
     * Maps a repository name to the time the decision was computed, in milliseconds, and the
     * decision itself. The map is null when the TTL is 0.
     */
    private final ConcurrentMap<String, Pair<Long, Boolean>> repositoryPermsCache;
    private final long repositoryPermsCacheTTL;

    // a TTL of 0 disables the permission cache
    protected AuthTok(long repositoryPermsCacheTTL) {
        this.repositoryPermsCacheTTL = repositoryPermsCacheTTL;
        if (repositoryPermsCacheTTL == 0)
            repositoryPermsCache = null;
        else
            repositoryPermsCache = new ConcurrentHashMap<String, Pair<Long, Boolean>>();
    }

    /**
     * Returns a cached decision while it is younger than the TTL, otherwise computes and caches a
     * new one. Any exception from the checker is wrapped in AuthenticationException, including one
     * that already is.
     */
    final public boolean hasPermissionToAccess(RepositoryHandle repHandle, Callable<Boolean> permissionChecker) throws AuthenticationException {
        // check for the cache being enabled
        try {
            if (repositoryPermsCache == null) {
                return permissionChecker.call();
            }
            // check for the cache entry being present and valid
            Pair<Long, Boolean> access = repositoryPermsCache.get(repHandle.getName());
            if (access != null) {
                long thenMillis = access.getFirst();
                thenMillis += repositoryPermsCacheTTL;
                // For example, a decision computed at 10000 with a TTL of 5000 is served until
                // 15000 and expires after that.
                boolean isExpired = thenMillis < System.currentTimeMillis();
                if (isExpired) {
                    // remove the expired entry and drop through to the calculation
                    repositoryPermsCache.remove(repHandle.getName(), access);
                } else {
                    return access.getSecond();
                }
            }
            // compute the decision and cache it with the current timestamp
            boolean result = permissionChecker.call();
            // Two threads can both miss and compute. The last put wins.
            repositoryPermsCache.put(repHandle.getName(), Pair.newInstance(System.currentTimeMillis(), result));
            return result;
        } catch (Exception e) {
            throw new AuthenticationException(e);
        }
    }

    public abstract String getEmail();

    public abstract String getUsername();

    /**
     * Full name of user
     *
     * @return might be null
     */
    public abstract String getDisplayName();

    public abstract User.AuthType getAuthType();
}
