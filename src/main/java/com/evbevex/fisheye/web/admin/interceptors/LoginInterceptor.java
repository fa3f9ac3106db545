package com.evbevex.fisheye.web.admin.interceptors;

import com.atlassian.fecru.user.User;
import com.evbevex.fisheye.AppConfig;
import com.evbevex.fisheye.rep.DbException;
import com.evbevex.fisheye.user.UserLogin;
import com.evbevex.fisheye.web.admin.util.AdminBasicAuth;
import com.opensymphony.webwork.ServletActionContext;
import com.opensymphony.xwork.ActionInvocation;
import com.opensymphony.xwork.interceptor.AroundInterceptor;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * Guards admin actions: a request from a non-admin user gets the "login" result and the wrapped
 * action is never invoked.
 */
public class LoginInterceptor extends AroundInterceptor {
    public static final String SESSION_KEY = LoginInterceptor.class.getName() + ".user";
    public static final String SUCCESS_URL_KEY = LoginInterceptor.class.getName() + ".url";

    protected void after(ActionInvocation actionInvocation, String string) throws Exception {
        //no-op
    }

    protected void before(ActionInvocation actionInvocation) throws Exception {
        //no-op
    }

    public String intercept(ActionInvocation actionInvocation) throws Exception {

        // The check runs before invoke() so a non-admin request never reaches the action;
        // checkLogin also records where to return after login.
        if (!checkLogin(ServletActionContext.getRequest())) {
            return "login";
        }
        return actionInvocation.invoke();
    }

    /**
     * Is the current user considered an Admin user with sys admin privileges. Tests Basic auth first then tests
     * current user login against {@link UserManager#hasSysAdminPrivileges}
     * <p/>
     * Does not set the "previous" url attribute and hence shouldn't be used for a login page.
     *
     * @param request the current request
     * @return true if the user is an admin.
     * @throws DbException obviously if there is a DB failure.
     */
    public static boolean isAdminUser(HttpServletRequest request) throws DbException {
        if (AdminBasicAuth.checkRequest(request)) {
            // basic auth Admin user is always allowed access
            return true;
        }
        // getSession(false) means checking admin status never creates a session for an anonymous
        // request.
        HttpSession session = request.getSession(false);
        Object user = null;
        if (session != null) {
            user = session.getAttribute(SESSION_KEY);
        }
        return user == SESSION_KEY || AppConfig.getsConfig().getUserManager().hasSysAdminPrivileges(request);
    }

     /**
      * Only a current user whose active record uses built-in authentication can change a password;
      * no current user, or no active record for that username, gives false.
      */
     public static boolean isChangePasswordEnabled(HttpServletRequest request) throws DbException {
        UserLogin user = AppConfig.getsConfig().getUserManager().getCurrentUser(request);
        if (user != null) {
            User feu = AppConfig.getsConfig().getUserManager().getActiveUser(user.getUsername());
            return feu != null && feu.getAuthType() == User.AuthType.BUILTIN; //we cannot change password for LDAP Users..
        }

        return false;
    }

    /**
     * Checks User has proper admin privileges
     *
     * @param request the current request
     * @return true if the user is an admin.
     * @throws DbException obviously if there is a DB failure.
     */
    public static boolean checkLogin(HttpServletRequest request) throws DbException {
        if (isAdminUser(request)) {
            return true;
        }
        // Rebuilds the full requested URL so login can send the user back, e.g. URL ".../admin/x"
        // with query "a=1" is stored as ".../admin/x?a=1".
        StringBuffer successURL = request.getRequestURL();
        String query = request.getQueryString();
        if (query != null) {
            successURL.append("?").append(query);
        }
        // A session is created here if needed, because the success URL must outlive this request
        // until login completes.
        HttpSession session = request.getSession(true);
        session.setAttribute(SUCCESS_URL_KEY, successURL.toString());
        return false;
    }
}
