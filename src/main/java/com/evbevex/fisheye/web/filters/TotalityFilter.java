/*
 * Rewrites incoming request paths through an ordered list of rules and forwards to the result when
 * any rule changes the path; otherwise it runs setup, license, login and licensed-user checks
 * before passing the request down the chain. init builds the rule list once, and doFilter walks
 * that list for every request. While doFilter runs, a thread-local holds the wrapped request and
 * the response so the static getters can reach them, and the previous value is put back
 * afterwards. For requests that go through user detection, the detected user is pushed as the
 * effective principal around the chain call and popped when the call ends.
 */
package com.evbevex.fisheye.web.filters;

import com.atlassian.fecru.gwt.admin.client.GlobalSettingsAdminRpcService;
import com.atlassian.fecru.gwt.admin.client.RepositoryAdminRpcService;
import com.atlassian.fecru.gwt.core.client.LoggingRPCService;
import com.atlassian.fecru.license.LicenseManager;
import com.atlassian.fecru.user.EffectiveUserProvider;
import com.atlassian.fecru.user.EffectiveUserProviderImpl;
import com.atlassian.fecru.user.User;
import com.evbevex.crucible.model.Principal;
import com.evbevex.fisheye.AppConfig;
import com.evbevex.fisheye.LicensePolicyException;
import com.evbevex.fisheye.config.AdminConfig;
import com.evbevex.fisheye.config.RootConfig;
import com.evbevex.fisheye.config.SpringContext;
import com.evbevex.fisheye.license.LicenseInfo;
import com.evbevex.fisheye.logging.Logs;
import com.evbevex.fisheye.rep.DbException;
import com.evbevex.fisheye.user.UserLogin;
import com.evbevex.fisheye.user.UserManager;
import com.evbevex.fisheye.web.LoginServlet;
import com.evbevex.fisheye.web.PreferenceManager;
import com.evbevex.fisheye.web.ServletUtils;
import com.evbevex.fisheye.web.jetty.FishEyeRequestLogHandler;
import com.evbevex.fisheye.web.security.UserDetector;
import com.evbevex.fisheye.web.util.FishEyeURLEncoder;
import com.evbevex.fisheye.web.util.SessionIdUtil;
import com.evbevex.fisheye.web.util.WrappedRequest;
import com.google.common.annotations.VisibleForTesting;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.security.auth.Subject;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletRequestWrapper;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.security.DefaultUserIdentity;
import org.eclipse.jetty.security.UserAuthentication;
import org.eclipse.jetty.server.Request;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("totalityFilter")
public class TotalityFilter implements Filter {
    /**
     * Response header carrying the URI-encoded user name, or "anonymous" when no user was
     * detected.
     */
    public static final String X_AUSERNAME_HEADER = "X-AUSERNAME";
    /**
     * Response header carrying a session hash; it is left off when no hash can be produced.
     */
    public static final String X_ASESSION_HEADER = "X-ASESSIONID";

    /**
     * The elements in this list are applied in sequence - every rule that
     * matches may rewrite the URL, and the rewritten URL is passed on to the
     * following rules. A rule returns null if it matches but no rewrite
     * should take place.
     */
    private final List<RewriteRule> rules;

    /**
     * Request and response of the request currently handled by this thread.
     */
    private static final ThreadLocal<Context> context = new ThreadLocal<Context>();

    /**
     * Holds the detected login and its account for the length of the downstream chain call.
     */
    private final EffectiveUserProviderImpl effectiveUserProvider;
    private final UserManager userManager;
    /**
     * Supplies the excess user counts that trigger the license-exceeded redirect.
     */
    private final LicenseManager licenseManager;

    /**
     * Pairs the request and response stored in the thread-local; the request held here is the
     * WrappedRequest, not the container's original.
     */
    private static class Context {
        private final HttpServletRequest request;
        private final HttpServletResponse response;

        public Context(HttpServletRequest request, HttpServletResponse response) {
            this.request = request;
            this.response = response;
        }

        public HttpServletRequest getRequest() {
            return request;
        }

        public HttpServletResponse getResponse() {
            return response;
        }
    }

    /**
     * The rule list starts empty, so init must run before doFilter, or no path is ever rewritten.
     */
    @Autowired
    public TotalityFilter(EffectiveUserProviderImpl effectiveUserProvider, UserManager userManager, LicenseManager licenseManager) {
        this.rules = new ArrayList<RewriteRule>();
        this.effectiveUserProvider = effectiveUserProvider;
        this.userManager = userManager;
        this.licenseManager = licenseManager;
    }

    /**
     * Initialize the rules in this filter
     *
     * @param filterConfig a <code>FilterConfig</code> value
     */
    public void init(FilterConfig filterConfig) throws ServletException {
        // rules are executed in the sequence they are added

        rules.add(new JsonRewrite());
        rules.add(new AdminApiActionRewrite());
        rules.add(new QuickSearchRewriteRule());
        rules.add(new UserPageRewrite());
        rules.add(new CommitterRedirectRewrite());
        rules.add(new ProjectPageRewrite());
        rules.add(new ReportsRewrite());

        // Group 1, the single path segment after /avatar/, is mapped to the parameter named
        // username; "/avatar/a/b" does not match because the segment excludes slashes.
        SimpleRegexRewriteRule avatar = new SimpleRegexRewriteRule("^/avatar/([^/]*)$", "/action/avatar.do");
        avatar.addParameter(1, "username");
        rules.add(avatar);
        rules.add(new SimpleRegexRewriteRule("^/changelog/?$", "/showactivitypage"));

        rules.add(new SimpleRegexRewriteRule("^/?home/?$", "/fe/home.do"));

        // Needs at least one character after the slash, so "/users/x" matches with group 1 "/x"
        // mapped to p, while bare "/users" and "/users/" fail here and are left to the exact-match
        // rule below.
        SimpleRegexRewriteRule userListRewriteRule = new SimpleRegexRewriteRule("^/?users?(/.+)$", "/fe/listUsersForRepository.do");
        userListRewriteRule.addParameter(1, "p");
        rules.add(userListRewriteRule);


        rules.add(new SimpleRegexRewriteRule("^/?users?/?$", "/fe/listUsers.do"));
        rules.add(new SimpleRegexRewriteRule("^/?committers?/?$", "/fe/listUsers.do"));
        rules.add(new SimpleRegexRewriteRule("^/people/?$", "/fe/listUsers.do"));
        rules.add(new SimpleRegexRewriteRule("^/browse/?$", "/fe/listRepositories.do"));

        rules.add(new RepositoryPathToParametersRewrite("graph", "/fe/viewRepositoryGraph.do"));

        rules.add(new SnippetRewrite());

        rules.add(new ReviewPermaIdRewrite());
        rules.add(new ProjectPermaidRewrite());
        rules.add(new CrucibleActionRewrite());
        rules.add(new MaintenanceRewrite());

        rules.add(new RestRewriteRule());

        // Last rule: moves the rest-service-fe server endpoint to the rest-service-fecru path with
        // the same suffix, e.g. "/rest/api/1.0/rest-service-fe/server-v1.json" becomes
        // "/rest/api/1.0/rest-service-fecru/server-v1.json".
        rules.add(new RewriteRule(
                Pattern.compile("^/rest/api/1\\.0/rest-service-fe/(server-v1(.json|.xml)?)$")) {
            @Override
            public String rewrite(Matcher match, WrappedRequest req) {
                return "/rest/api/1.0/rest-service-fecru/" + match.group(1);
            }
        });
    }

    /**
     * Return the request currently handled by this thread.
     *
     * @return the current request
     * @throws IllegalStateException if called outside a request
     */
    public static HttpServletRequest getRequest() {
        return getContext().getRequest();
    }

    /**
     * Reads the same thread-local as getRequest and throws IllegalStateException outside doFilter.
     */
    public static HttpServletResponse getResponse() {
        return getContext().getResponse();
    }

    /**
     * Lets callers test for a request context without triggering the exception thrown by
     * getContext.
     */
    public static boolean isInRequest() {
        return context.get() != null;
    }

    private static Context getContext() {
        Context c = context.get();
        if (c == null) throw new IllegalStateException("Called getContext outside request");
        return c;
    }

    /**
     * unused
     */
    public void destroy() {
    }

    /**
     * Ask each filter to process the request. As soon as one filter rewrites
     * the URL the rewritten url is passed onto the rest of the filters.
     * <p/>
     * If the first filter in the chain rewrites, or any subsequent filters
     * rewrite, the rewritten URL is used.
     *
     * @param servletRequest  a <code>ServletRequest</code> value
     * @param servletResponse a <code>ServletResponse</code> value
     * @param filterChain     a <code>FilterChain</code> value
     * @throws IOException      if an error occurs
     * @throws ServletException if an error occurs
     */
    public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain filterChain) throws IOException, ServletException {
        // Non-HTTP traffic skips rewriting and every check.
        if (!(servletRequest instanceof HttpServletRequest) || !(servletResponse instanceof HttpServletResponse)) {
            filterChain.doFilter(servletRequest, servletResponse);
            return;
        }

        HttpServletRequest req = (HttpServletRequest) servletRequest;
        HttpServletResponse resp = (HttpServletResponse) servletResponse;

        // Added before any rewrite or redirect, so forwarded, redirected and normal responses all
        // carry the session hash.
        addSessionHashHeader(req, resp);

        // Rules match against the path after the context path, in its path-encoded form.
        String url = ServletUtils.getPostContextPath(req);
        url = FishEyeURLEncoder.pathEncode(url);
        // VERY IMPORTANT THAT THIS WRAPPING IS DONE IF URL REWRITING IS USED
        final WrappedRequest wr = new WrappedRequest(req);

        // Saved so the finally block restores whatever context was present before this call
        // instead of clearing it.
        final Context oldContext = context.get();
        try {
            context.set(new Context(wr, resp));

            boolean redirectRequired = false;

            // Every rule is tried against the current url in turn; a rule that matches but returns
            // null leaves url unchanged, and later rules still run.
            for (RewriteRule rule : rules) {

                Matcher matcher = rule.applyRule(url);
                if (matcher != null) {
                    String rewrite = rule.rewrite(matcher, wr);
                    if (rewrite != null) {
                        url = rewrite;
                        redirectRequired = true;
                    }
                }
            }

            // Any rewrite ends processing here, so this invocation applies no setup, license or
            // login check to the forwarded path.
            if (redirectRequired) { // a rewritten url is always forwarded
                wr.getRequestDispatcher(url).forward(wr, resp);
                return;
            }

            // Setup and static paths skip both the setup check and the license check.
            if (!isSetupUrl(url) && !isStaticContent(url)) {
                boolean requireSetup = requiresSetup();
                if (requireSetup) {
                    // Until setup is complete, only the REST, trust-certificate and
                    // applinks-manifest paths reach the chain; every other path is sent to the
                    // setup welcome page.
                    if (isRequiredByJaacs(url)) {
                        filterChain.doFilter(wr, resp);
                        return;
                    }
                    resp.sendRedirect(wr.getContextPath() + "/setup/welcome.do");
                    return;
                }

                // Licensing, login and admin GWT paths stay reachable without a valid license, so
                // the license can still be entered.
                if (!isAdminLicensingUrl(url) && missingLicenseOrGracePeriodExpired()) {
                    resp.sendRedirect(wr.getContextPath() + "/admin/editLicense-default.do");
                    return;
                }
            }

            // Static content and no-user-check paths go straight to the chain, with no user
            // detection, user header or effective principal.
            if (!isStaticContent(url) && !isNoUserCheck(url)) {
                boolean goToLoginDueToError = false;
                UserLogin user = null;
                // A LicensePolicyException becomes an errormsg attribute and a forced login
                // redirect instead of propagating; user stays null.
                try {
                    UserDetector ud = new UserDetector();
                    user = ud.process(wr, resp);
                } catch (LicensePolicyException e) {
                    Logs.APP_LOG.warn("problem authenticating user: " + e.getMessage());
                    wr.setAttribute("errormsg", e.getMessage());
                    goToLoginDueToError = true;
                }

                // Given the original request rather than wr; the method unwraps wrappers itself.
                addUserDataToRequest(req, user);

                addUsernameHeader(resp, user);

                // Login is enforced only for paths outside isOutsideLogin, so public paths
                // continue even after a detection error, with user null.
                if (goToLoginDueToError || requiresLogin(user)) {
                    if (!isOutsideLogin(url)) {
                        // Only a warning is logged here: gwt paths are still redirected to login.
                        if (url.startsWith("/gwt")) {
                            // a gwt url should not be redirected to the login page
                            Logs.APP_LOG.warn("Unexpected redirect to login for gwt url '" + url + "'");
                        }

                        LoginServlet.redirectToLogin(wr, resp);
                        return;
                    }
                }

                // If either excess user count is positive, every non-public page redirects to
                // licenseExceeded.do; that page is itself in isOutsideLogin, so it does not
                // redirect to itself.
                if (!isOutsideLogin(url)) {
                    // limit login capability to admin pages when licenses are exceeded
                    // ensure we don't redirect if we are asking for the page to fix this
                    try {
                        if (licenseManager.getExcessFEUsers() > 0 || licenseManager.getExcessCruUsers() > 0) {
                            resp.sendRedirect(wr.getContextPath() + "/fecru/licenseExceeded.do");
                            return;
                        }
                    } catch (DbException e) {
                        // Rethrown as IOException so the outer catch logs it with the request URL
                        // and referer.
                        Logs.APP_LOG.debug("Could not read users from database", e);
                        throw new IOException("Could not read users from database");
                    }
                }

                PreferenceManager.doFilter(wr, resp);

                setCachingHeaders(user, resp);
                // Setup pages run without pushing an effective principal.
                if (isSetupUrl(url)) {
                    filterChain.doFilter(wr, resp);
                } else {
                    // Looks the account up by login name; null when no user was detected.
                    User crucibleUser = getCurrentUser(user);
                    effectiveUserProvider.pushEffectivePrincipal(user, crucibleUser);
                    // The finally keeps each push paired with a pop even when the chain throws,
                    // and a failed pop is only logged, so it cannot replace the chain's own
                    // exception.
                    try {
                        filterChain.doFilter(wr, resp);
                    } finally {
                        try {
                            effectiveUserProvider.popEffectivePrincipal();
                        } catch (Exception e) {
                            Logs.APP_LOG.error("Error popping principal", e);
                        }
                    }
                }
            } else { // this url matches a no user check url.
                filterChain.doFilter(wr, resp);
                return;
            }
        }
        catch (IOException ioe) {
            // Each of these handlers logs the sanitised URL and referer, then rethrows the same
            // exception unchanged.
            logExceptionDetails(req, ioe);
            throw ioe;
        }
        catch (ServletException se) {
            logExceptionDetails(req, se);
            throw se;
        }
        catch (RuntimeException re) {
            logExceptionDetails(req, re);
            throw re;
        }
        finally {
            // Runs on every path, including the early returns, so this request's context never
            // stays on the thread.
            context.set(oldContext);
        }
    }

    /**
     * The containsHeader guard means this method never adds a second value to a response that
     * already has one.
     */
    private static void addUsernameHeader(HttpServletResponse resp, UserLogin user) {
        if (!resp.containsHeader(X_AUSERNAME_HEADER)) {
            resp.addHeader(X_AUSERNAME_HEADER, user == null ? "anonymous" : FishEyeURLEncoder.uriEncode(user.getUserName()));
        }
    }

    /**
     * Same once-only guard; a null hash means no header is written.
     */
    private static void addSessionHashHeader(HttpServletRequest req, HttpServletResponse resp) {
        if (!resp.containsHeader(X_ASESSION_HEADER)) {
            String sessionHash = SessionIdUtil.generateAtlassianSessionHash(req, resp);
            if (sessionHash != null) {
                resp.addHeader(X_ASESSION_HEADER, sessionHash);
            }
        }
    }

    /**
     * Acts only when a user exists and the request log handler's marker attribute is present; it
     * strips every ServletRequestWrapper layer to reach the Jetty Request and installs an
     * authentication with an empty Subject and no roles, using the user's auth type as the method
     * or "" when it has none.
     */
    private void addUserDataToRequest(ServletRequest req, UserLogin user) {
        if (user != null && req.getAttribute(FishEyeRequestLogHandler.IS_PRESENT) != null) {
            // this means we're running inside jetty and we need to wire up the authentication/user stuff
            // as it's not done yet (note we get the original request here)

            while (req instanceof ServletRequestWrapper) {
                req = ((ServletRequestWrapper) req).getRequest();
            }
            if (req instanceof Request) {
                String authMethod = user.getAuthType() != null ? user.getAuthType().toString() : "";
                ((Request) req).setAuthentication(new UserAuthentication(authMethod, new DefaultUserIdentity(new Subject(), user, new String[0])));
            }
        }
    }


    /**
     * Logs the message, exception class, sanitised URL and referer together with the stack trace.
     */
    private static void logExceptionDetails(HttpServletRequest req, Exception ex) {
        Logs.APP_LOG.error("Exception \"" + ex.getMessage() + "\" (" + ex.getClass().getName() + ") while processing \"" + ServletUtils.getSanitisedURL(req) + "\" (Referer:\"" + ServletUtils.getSanitisedReferer(req) + "\")", ex);
    }

    @VisibleForTesting()
    protected boolean missingLicenseOrGracePeriodExpired() {
        RootConfig rootConfig = AppConfig.getsConfig();
        LicenseInfo licenseInfo = rootConfig.getLicense();
        return licenseInfo == null || licenseInfo.isGracePeriodExpired();
    }

    private User getCurrentUser(UserLogin login) {
        if (login == null) return null;
        return userManager.getUser(login.getUsername());
    }

    /**
     * Find out whether the request has to log in: only when there is no user
     * and anonymous access is not allowed.
     *
     * @param user UserLogin
     * @return true if we require login
     */
    private boolean requiresLogin(UserLogin user) {
        if (user != null) {
            return false;
        }

        RootConfig root = AppConfig.getsConfig();
        return !root.getConfig().getSecurity().getAllowAnon();
    }

    /**
     * Only responses for a logged-in user are marked private; anonymous responses are left
     * unchanged.
     */
    private void setCachingHeaders(UserLogin user, HttpServletResponse response) {
        if (user != null) {
            response.setHeader("Cache-Control", "private");                     // only the browser is allowed to cache
        }
    }

    @VisibleForTesting()
    protected boolean requiresSetup() {
        RootConfig rootConfig = AppConfig.getsConfig();
        AdminConfig acfg = rootConfig.getAdminConfig();
        return !acfg.haveDoneInitialSetup();
    }

    /**
     * Check whether this page is a page for a user yet to login, like the login
     * page itself. This should be used to catch pages that should be publicly
     * accessible.
     *
     * @param url String
     * @return true if the url is considered a basic public url
     */
    private boolean isOutsideLogin(String url) {
        // Admin pages are matched as exactly "/admin" or by the "/admin/" prefix, so
        // "/administrator" is not public under that clause.
        return isStaticContent(url)
                || isSetupUrl(url)
                || url.startsWith("/admin/")
                || url.equals("/admin")
                || isAdminGWTService(url)
                || url.equals("/login")
                || url.startsWith("/login/")
                || url.startsWith("/download/")
                || url.startsWith("/action/avatar.do")
                || handlesOwnSecurity(url)
                || url.equals("/logout")

                || url.equals("/fecru/licenseExceeded.do") // e. g. allow user to login only as admin

        ;
    }

    /**
     * The "/api" and "/rest" checks carry no trailing slash, so paths such as "/apis" or
     * "/restful" also count as handling their own security.
     */
    private boolean handlesOwnSecurity(String url) {
        return url.startsWith("/api") ||
                url.startsWith("/rest-service/") ||
                url.startsWith("/rest-service-fe/") ||
                url.startsWith("/service/") ||
                url.startsWith("/plugins/servlet/") ||
                url.startsWith("/rest");

    }

    /**
     * Matches "/gwt/" followed by the simple class name of one of the three admin RPC interfaces.
     */
    private static boolean isAdminGWTService(String url) {
        return url.startsWith("/gwt/" + RepositoryAdminRpcService.class.getSimpleName()) ||
                url.startsWith("/gwt/" + LoggingRPCService.class.getSimpleName()) ||
                url.startsWith("/gwt/" + GlobalSettingsAdminRpcService.class.getSimpleName());
    }

    /**
     * A plain prefix test, so "/setupx" counts as a setup URL too.
     */
    public static boolean isSetupUrl(String url) {
        return url.startsWith("/setup");
    }

    /**
     * Consulted only while initial setup is incomplete, to decide which paths may still reach the
     * chain.
     */
    private boolean isRequiredByJaacs(final String url) {
        return isRestUrl(url) ||
                isRequestForTrustedAppsCertificate(url) ||
                isAppLinksRestManifestUrl(url);
    }

    private static boolean isRequestForTrustedAppsCertificate(String url) {
        return url.equals("/admin/appTrustCertificate");
    }

    private static boolean isAppLinksRestManifestUrl(String url) {
        // E.g. "/rest/applinks/1.0/manifest" matches; both the prefix and the suffix are required.
        return url.startsWith("/rest/applinks/") && url.endsWith("/manifest");
    }

    private static boolean isRestUrl(String url) {
        return url.startsWith("/api/rest") || url.startsWith("/rest/api");
    }

    /**
     * The "/login" prefix already covers "/login/..." as well as any longer path that begins with
     * "/login".
     */
    private static boolean isAdminLicensingUrl(String url) {
        return url.startsWith("/admin/editLicense") ||
                url.startsWith("/admin/login") ||
                url.startsWith("/login") ||
                isAdminGWTService(url);
    }

    /**
     * Public so other code can apply the same static-path test; it is used here for both the setup
     * and the user checks.
     */
    public static boolean isStaticContent(String url) {
        return url.startsWith("/WEB-INF/")
                || url.equals("/favicon.ico")
                || url.startsWith("/static/")
                || url.startsWith("/download/");
    }

    /**
     * Only the DB migration progress path skips user detection.
     */
    public static boolean isNoUserCheck(String url) {
        return url.startsWith("/setup/migrateDBProgressAjax");
    }

    /**
     * Looked up from the Spring context on each call rather than taken from the injected field, so
     * the static accessors below work without a filter instance.
     */
    private static EffectiveUserProvider getEffectiveUserProvider() {
        return SpringContext.getComponent(EffectiveUserProviderImpl.class, "effectiveUserProvider");
    }

    /**
     * Reads the effective user from the provider that doFilter pushes into around the chain call.
     */
    @Deprecated
    public static User getCurrentUser() {
        return getEffectiveUserProvider().getEffectiveUser();
    }

    @Deprecated
    public static Principal getCurrentPrincipal() {
        return getEffectiveUserProvider().getEffectivePrincipal();
    }
}
