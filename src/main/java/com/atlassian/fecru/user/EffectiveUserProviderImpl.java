/*
 * Tracks which principal and user the current thread acts as, using a per-thread stack whose head
 * is the effective entry. Callers push before an operation and pop after it. The getters read the
 * head and fall back to anonymous and a null user when the stack is empty. The admin check
 * combines the current request, the principal type and a user manager lookup, and the timezone
 * falls back to the root config.
 */
package com.atlassian.fecru.user;

import com.atlassian.crucible.filters.CrucibleFilter;
import com.atlassian.crucible.spi.services.NotPermittedException;
import com.atlassian.plugin.spring.AvailableToPlugins;
import com.evbevex.crucible.model.Principal;
import com.evbevex.fisheye.AppConfig;
import com.evbevex.fisheye.config.RootConfig;
import com.evbevex.fisheye.logging.Logs;
import com.evbevex.fisheye.rep.DbException;
import com.evbevex.fisheye.user.UserLogin;
import com.evbevex.fisheye.web.admin.interceptors.LoginInterceptor;

import java.util.LinkedList;
import java.util.TimeZone;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("effectiveUserProvider")
@AvailableToPlugins(EffectiveUserProvider.class)
public class EffectiveUserProviderImpl implements EffectiveUserProvider {

    @Autowired
    private RootConfig rootConfig;
    /**
     * Each thread gets its own list, which getStack creates lazily; the first element is the
     * current entry.
     */
    private final ThreadLocal<LinkedList<EffectiveUser>> user = new ThreadLocal<LinkedList<EffectiveUser>>();

    private static class EffectiveUser {
        final Principal principal;
        final User user;

        /**
         * A null principal is stored as the anonymous principal with a null user, and any user
         * passed with it is discarded.
         */
        private EffectiveUser(Principal principal, User user) {
            if (principal != null) {
                this.principal = principal;
                this.user = user;
            } else {
                this.principal = Principal.Anonymous.ANON;
                this.user = null;
            }
        }
    }

    @Override
    public void pushEffectivePrincipal(Principal principal, User user) {
        getStack().addFirst(new EffectiveUser(principal, user));
    }

    @Override
    public void popEffectivePrincipal() {
        LinkedList<EffectiveUser> stack = getStack();
        // An unbalanced pop throws here instead of being ignored.
        if (stack.isEmpty()) {
            throw new IllegalStateException("The effective user stack is already empty");
        }

        stack.removeFirst();
    }

    @Override
    public TimeZone getEffectiveTimezone() {
        final User user = getEffectiveUser();
        if (user != null) {
            String timezone = user.getTimezone();
            if (timezone != null) {
                // TimeZone.getTimeZone returns GMT for an unrecognised ID, so an unrecognised
                // stored value does not reach the root config fallback.
                return TimeZone.getTimeZone(timezone);
            }
        }
        return rootConfig.getTimezone();
    }

    @Override
    public void ensureAdminPermission() {
        if (!isAdmin()) {
            throw new NotPermittedException("You are not authorized to perform this operation");
        }
    }

    private LinkedList<EffectiveUser> getStack() {
        LinkedList<EffectiveUser> stack = user.get();
        if (stack == null) {
            stack = new LinkedList<EffectiveUser>();
            user.set(stack);
        }
        return stack;
    }

    /**
     * @deprecated Use {@link #pushEffectivePrincipal} and {@link #popEffectivePrincipal}
     */
    @Deprecated
    @SuppressWarnings("UnusedDeclaration")
    public void setEffectivePrincipal(Principal principal, User user) {
        LinkedList<EffectiveUser> stack = getStack();
        // Replaces the head instead of adding on top, so the stack depth stays the same unless the
        // stack was empty.
        if (!stack.isEmpty()) {
            stack.removeFirst();
        }
        stack.addFirst(new EffectiveUser(principal, user));
    }


    @Override
    public Principal getEffectivePrincipal() {
        final LinkedList<EffectiveUser> stack = getStack();
        if (!stack.isEmpty()) {
            return stack.getFirst().principal;
        }
        return Principal.Anonymous.ANON;
    }

    @Override
    public UserLogin getEffectiveUserLogin() {
        Principal effectivePrincipal = getEffectivePrincipal();
        // API users, anonymous principals and any other non-login principal give null here.
        return (effectivePrincipal instanceof UserLogin) ? (UserLogin) effectivePrincipal : null;
    }

    @Override
    public User getEffectiveUser() {
        final LinkedList<EffectiveUser> stack = getStack();
        if (!stack.isEmpty()) {
            return stack.getFirst().user;
        }
        return null;
    }

    @Override
    public boolean isAdmin() {
        UserLogin user = getEffectiveUserLogin();

        try {
            // The checks short-circuit in order. First comes the admin-password login on the
            // current request, checked only when a request context exists. Next is the super user
            // principal. Only then does the database lookup of system admin privileges run, and
            // only for a login user.
            boolean isAdminPasswordUser = CrucibleFilter.hasContext() && LoginInterceptor.isAdminUser(CrucibleFilter.getRequest());
            boolean isSuperUser = isAdminPasswordUser || Principal.SuperUser.isSuperUser(getEffectivePrincipal());
            boolean isAdminUser = isSuperUser || (user != null && AppConfig.getsConfig().getUserManager().hasSysAdminPrivileges(user.getUsername()));
            return isAdminUser;
        } catch (DbException e) {
            // A database failure denies admin rights instead of propagating the exception.
            Logs.APP_LOG.error("Error checking for admin privileges", e);
            return false;
        }
    }

    @Override
    public boolean isAnonymous() {
        return Principal.Anonymous.isAnon(getEffectivePrincipal());
    }

}
