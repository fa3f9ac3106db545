package com.atlassian.fecru.user;

import com.atlassian.crucible.spi.services.NotPermittedException;
import com.evbevex.crucible.model.Principal;
import com.evbevex.fisheye.user.UserLogin;

import java.util.TimeZone;

/**
 * Keeps a stack of principals for each thread. The top entry is the effective one, and an empty
 * stack reads as anonymous.
 */
public interface EffectiveUserProvider {

    /**
     * @return gets the effective principal for the current thread
     */
    Principal getEffectivePrincipal();

    /**
     * Returns null when the effective principal is not a UserLogin, for example when it is
     * anonymous.
     */
    UserLogin getEffectiveUserLogin();

    /**
     * Returns null when the stack is empty or the top entry was pushed without a principal.
     */
    User getEffectiveUser();

    /**
     * @return true if the currently logged in user has admin privs
     */
    boolean isAdmin();

    /**
     * @return true if the currently logged in user is anonymous
     */
    boolean isAnonymous();

    /**
     * Push a user onto the internal stack.
     * The user will be the 'current' user for all calls to the AppUser layer.
     * Be sure to pop the user after finishing the operation.
     *
     * @param principal the principal e.g. UserLogin, ApiUser or Anonymous
     * @param user      the actual user
     */
    void pushEffectivePrincipal(Principal principal, User user);

    /**
     * Pops the current user from the internal stack.
     * If no user exists on the stack, an exception will be thrown
     */
    void popEffectivePrincipal();

    /**
     * Replaces the top entry of the internal stack, or pushes when the stack is empty.
     *
     * @deprecated Use {@link #pushEffectivePrincipal} and {@link #popEffectivePrincipal}
     */
    @Deprecated
    void setEffectivePrincipal(Principal principal, User user);

    /**
     * @return the preferred timezone for the current user if it exists or the system default
     */
    TimeZone getEffectiveTimezone();

    /**
     * Ensures the currently logged in user is an administrator.
     *
     * @throws NotPermittedException if the user is not an administrator
     */
    void ensureAdminPermission() throws NotPermittedException;
}
