package com.atlassian.crucible.actions;

import com.atlassian.crucible.activity.lucene.DefaultReviewItemIndexer;
import com.atlassian.fecru.user.EffectiveUserProvider;
import com.atlassian.fecru.user.User;
import com.atlassian.fecru.user.UserDAO;
import com.atlassian.crucible.spi.TxCallback;
import com.atlassian.fisheye.spi.TxTemplate;
import com.evbevex.crucible.model.Project;
import com.evbevex.crucible.model.managers.ProjectManager;
import com.evbevex.crucible.model.managers.ReviewManager;
import com.evbevex.crucible.model.managers.UserActionManager;
import com.evbevex.fisheye.user.AdminUserConfig;
import com.evbevex.fisheye.user.UserLogin;
import com.evbevex.fisheye.user.UserManager;
import com.evbevex.fisheye.web.PreferenceManager;
import com.evbevex.fisheye.web.WebTestServer;
import com.evbevex.fisheye.web.filters.CrucibleActionRewrite;
import com.evbevex.fisheye.web.filters.ReviewPermaIdRewrite;
import com.evbevex.fisheye.web.filters.RewriteRule;
import com.evbevex.fisheye.web.filters.SnippetRewrite;
import com.evbevex.fisheye.web.util.WrappedRequest;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.Collections;
import java.util.regex.Matcher;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.Servlet;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.transaction.TransactionStatus;

/**
 * The review pages over a started application context (e.g. the one of a
 * {@link com.evbevex.fisheye.testutil.ScannedRepositoryInstance}) served by a {@link WebTestServer},
 * behind the licence check. In the totalityFilter's place a filter does what the totalityFilter
 * does once the checks have passed: it logs in the user named by the "X-Test-User" header (made by
 * {@link #addUser} as DefaultUserManager.addUser does after its licence check), pushes that user as
 * the effective principal and applies the totalityFilter's rewrites of the review addresses. Each
 * user keeps its own cookies.
 */
public class ReviewWebServer extends WebTestServer {
    /** Header naming the user a request runs as. */
    public static final String USER_HEADER = "X-Test-User";

    private final ConfigurableApplicationContext context;

    public ReviewWebServer(ConfigurableApplicationContext context, File workDir, int port) throws Exception {
        super(context, workDir, port, Collections.<String, Servlet>emptyMap(), new LoggedInUserFilter(context));
        this.context = context;
        // what Run does once the web server is up
        DefaultReviewItemIndexer.doStart();
        // what DefaultProjectManager.afterPropertiesSet does when Hibernate is up before it (in a fresh
        // instance the database starts after that bean, so the default project is not made then)
        final ProjectManager projectManager = context.getBean(ProjectManager.class);
        context.getBean(TxTemplate.class).execute(new TxCallback<Project>() {
            public Project doInTransaction(TransactionStatus status) {
                return projectManager.getDefaultProject();
            }
        });
    }

    /** Stores an active built-in user with access to reviews, as DefaultUserManager.addUser does after its licence check. */
    public void addUser(final String username) {
        final UserDAO userDAO = context.getBean(UserDAO.class);
        context.getBean(TxTemplate.class).execute(new TxCallback<Void>() {
            public Void doInTransaction(TransactionStatus status) {
                User user = new User(username);
                user.setDisplayName(username);
                user.setEmail(username + "@example.com");
                user.setFisheyeEnabled(true);
                user.setCrucibleEnabled(true);
                userDAO.create(user);
                return null;
            }
        });
    }

    /** Makes the user a system administrator, as the admin page for sys admins does. */
    public void makeSysAdmin(String username) {
        new AdminUserConfig().addUser(username);
    }

    /**
     * Starts the review (Draft to Review) as the user, the way the review page's "Start review" call
     * does through the review manager; that call is not one of the review actions.
     */
    public void approve(final String username, final String permaId) {
        UserManager userManager = context.getBean(UserManager.class);
        final User user = userManager.getUser(username);
        final ReviewManager reviewManager = context.getBean(ReviewManager.class);
        TxTemplate txTemplate = context.getBean(TxTemplate.class);
        try {
            txTemplate.pushEffectivePrincipal(userManager.createTrustedUserLogin(username), user);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        try {
            txTemplate.execute(new TxCallback<Void>() {
                public Void doInTransaction(TransactionStatus status) throws Exception {
                    reviewManager.changeState(reviewManager.getReviewByPermaId(permaId), UserActionManager.ACTION_APPROVE, user);
                    return null;
                }
            });
        } finally {
            txTemplate.popEffectivePrincipal();
        }
    }

    @Override
    public void stop() throws Exception {
        DefaultReviewItemIndexer.doStop();
        super.stop();
    }

    /** GETs the path as the user (null: anonymous). */
    public Response getAs(String user, String path) throws IOException {
        return send(user, "GET", path, null);
    }

    /** POSTs the form parameters (name, value, name, value ...) to the path as the user. */
    public Response postAs(String user, String path, String... params) throws IOException {
        return send(user, "POST", path, form(params));
    }

    @Override
    protected void identify(HttpURLConnection connection, String user) {
        if (user != null) {
            connection.setRequestProperty(USER_HEADER, user);
        }
    }

    /** What the totalityFilter does for a request once setup, licence and login checks have passed. */
    private static class LoggedInUserFilter implements Filter {
        private final RewriteRule[] reviewRewrites = {new SnippetRewrite(), new ReviewPermaIdRewrite(), new CrucibleActionRewrite()};
        private final ConfigurableApplicationContext context;

        LoggedInUserFilter(ConfigurableApplicationContext context) {
            this.context = context;
        }

        public void init(FilterConfig filterConfig) {
        }

        public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
            HttpServletRequest req = (HttpServletRequest) request;
            String username = req.getHeader(USER_HEADER);
            UserLogin login = null;
            User user = null;
            if (username != null) {
                UserManager userManager = context.getBean(UserManager.class);
                try {
                    login = userManager.createTrustedUserLogin(username);
                } catch (Exception e) {
                    throw new ServletException(e);
                }
                user = userManager.getUser(username);
                req.setAttribute("feuser", login);
            }
            PreferenceManager.doFilter(req, (HttpServletResponse) response);
            EffectiveUserProvider provider = (EffectiveUserProvider) context.getBean("effectiveUserProvider");
            provider.pushEffectivePrincipal(login, user);
            try {
                // the totalityFilter's rewrites of the review addresses ("/cru/CR-1", "/snippet")
                String url = req.getRequestURI().substring(req.getContextPath().length());
                for (RewriteRule rule : reviewRewrites) {
                    Matcher matcher = rule.applyRule(url);
                    if (matcher != null) {
                        WrappedRequest wrapped = new WrappedRequest(req);
                        wrapped.getRequestDispatcher(rule.rewrite(matcher, wrapped)).forward(wrapped, response);
                        return;
                    }
                }
                chain.doFilter(request, response);
            } finally {
                provider.popEffectivePrincipal();
            }
        }

        public void destroy() {
        }
    }

    /** The request parameters naming review KEY (e.g. CR-1) as the /cru/KEY rewrite sets them, then MORE. */
    static String[] keyParams(String key, String... more) {
        String[] params = new String[4 + more.length];
        params[0] = "permaKeyProject";
        params[1] = key.substring(0, key.indexOf('-'));
        params[2] = "permaKeyNumber";
        params[3] = key.substring(key.indexOf('-') + 1);
        System.arraycopy(more, 0, params, 4, more.length);
        return params;
    }

    /** The same as a query string. */
    static String keyQuery(String key) {
        return "permaKeyProject=" + key.substring(0, key.indexOf('-')) + "&permaKeyNumber=" + key.substring(key.indexOf('-') + 1);
    }
}
