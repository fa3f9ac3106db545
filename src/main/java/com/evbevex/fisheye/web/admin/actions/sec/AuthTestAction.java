/*
 * Admin action that tries a username and password against the configured LDAP, host or custom
 * authenticator and reports each step. execute creates a fresh TestResults and attaches a
 * temporary log appender that writes debug output into results.debug under an NDC tag. It then
 * builds the Auth via makeAuth and runs doTests, and finally closes the auth and detaches the
 * appender. doTests authenticates, reports details from the token and checks access to each
 * repository twice. All messages collect in results, which the page reads through getResults and
 * getHasResults.
 */
package com.evbevex.fisheye.web.admin.actions.sec;

import com.atlassian.xwork.RequireSecurityToken;
import com.evbevex.fisheye.AppConfig;
import com.evbevex.fisheye.config.RepositoryManager;
import com.evbevex.fisheye.config1.SecurityType;
import com.evbevex.fisheye.logging.Logs;
import com.evbevex.fisheye.rep.RepositoryHandle;
import com.evbevex.fisheye.user.Auth;
import com.evbevex.fisheye.user.AuthTok;
import com.evbevex.fisheye.user.AuthenticationException;
import com.evbevex.fisheye.user.CustomAuth;
import com.evbevex.fisheye.user.ldap.LDAPAuth;
import com.evbevex.fisheye.user.os.HostAuth;
import com.opensymphony.xwork.ActionSupport;

import java.io.StringWriter;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Callable;

import javax.annotation.Resource;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Appender;
import org.apache.log4j.Logger;
import org.apache.log4j.NDC;

public class AuthTestAction extends ActionSupport {
    @Resource
    private RepositoryManager repositoryManager;

    private String username;
    private String password;

    /**
     * Null until execute runs; getHasResults uses that null to tell a plain page view from a test
     * run.
     */
    private TestResults results;

    public static class TestResults {
        /**
         * Filled by the test appender with log output captured during the run.
         */
        final StringWriter debug = new StringWriter();
        final List<Result> results = new LinkedList<Result>();

        public List<Result> getResults() {
            return results;
        }

        public String getDebug() {
            debug.flush();
            return debug.getBuffer().toString();
        }

    }

    public static class Result {
        final boolean success;
        final String message;

        public Result(String message, boolean success) {
            this.success = success;
            this.message = message;
        }

        public boolean isSuccess() {
            return success;
        }

        public String getMessage() {
            return message;
        }
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public TestResults getResults() {
        return results;
    }


    protected void addResult(String msg, boolean success) {
        results.results.add(new Result(msg, success));
    }

    protected void addResult(String msg) {
        results.results.add(new Result(msg, true));
    }

    public boolean getHasResults() {
        return results != null;
    }

    /**
     * Authenticates with null for the last two arguments; a null token means the credentials were
     * rejected, and the remaining checks are skipped.
     */
    protected void doTests(final Auth auth) throws AuthenticationException {
        AuthTok authTok = auth.authenticate(getUsername(), getPassword(), null, null);
        if (authTok == null) {
            addResult("username/password check failed", false);
            return;
        }
        addResult("username/password succeeded");
        // A DN is only reported for LDAP tokens.
        if (authTok instanceof LDAPAuth.LdapAuthTok) {
            addResult("user's DN is " + ((LDAPAuth.LdapAuthTok) authTok).getDn());
        }
        // A null or empty display name or email is replaced by a hint telling the admin which
        // attribute to check.
        addResult("user's display name is " + StringUtils.defaultIfEmpty(authTok.getDisplayName(), "[empty] (check the 'Display name' attribute is correct in the Authentication configuration)"));
        addResult("user's email is " + StringUtils.defaultIfEmpty(authTok.getEmail(), "[empty] (check the 'Email' attribute is correct in the Authentication configuration)"));

        addResult("Checking per-repository access");
        testRepositories(auth, authTok);

        // Repeats the same checks on the same token, so this pass can be answered from the token's
        // permission cache.
        addResult("Checking per-repository a second time (tests the permission cache)");
        testRepositories(auth, authTok);

    }

    private void testRepositories(final Auth auth, final AuthTok authTok) throws AuthenticationException {
        for (final RepositoryHandle rep : repositoryManager.getHandles()) {
            // The token gets a Callable rather than a result, so the token decides whether to ask
            // auth or use what it already holds.
            boolean access = authTok.hasPermissionToAccess(rep, new Callable<Boolean>() {
                @Override
                public Boolean call() throws Exception {
                    return auth.hasPermissionToAccess(authTok, true, rep);
                }
            });
            // Repositories the user cannot access are recorded as failed results.
            addResult("- can " + getUsername() + " access the repository " + rep.getName() + "? " + (access ? "YES" : "NO"), access);
        }
    }

    @Override
    @RequireSecurityToken(false)
    public String doDefault() throws Exception {
        return super.doDefault();
    }

    @Override
    public String execute() {
        // Created before makeAuth, because makeAuth may itself add a result.
        results = new TestResults();

        Logger logger = Logs.makeAnonymousLogger();
        // Time-based tag passed to the appender and pushed on the NDC so this run's log lines can
        // be picked out.
        String ndc = "auth-test-" + System.currentTimeMillis();
        Appender appender = Logs.makeTestAppender(results.debug, ndc, new HashMap<String, String>());
        try {
            logger.addAppender(appender);
            logger.debug("debug output follows");
            NDC.push(ndc);

            Auth auth = makeAuth(logger);

            if (auth != null) {
                // The inner finally closes the authenticator even when doTests throws; the
                // exception then reaches the catches below.
                try {
                    doTests(auth);
                } finally {
                    auth.close();
                }
            }
        } catch (AuthenticationException e) {
            // Prefers the cause's message, since the wrapping exception's message may say less.
            Throwable cause = e.getCause() != null ? e.getCause() : e;
            Logs.APP_LOG.error("Error testing LDAP connection", e);
            addResult("unexpected error: " + cause.getMessage(), false);
            return SUCCESS;
        } catch (Exception e) {
            Logs.APP_LOG.error("Error testing LDAP connection", e);
            addResult("unexpected error: " + e.getMessage(), false);
            return SUCCESS;
        } finally {
            // Runs on every exit, so the appender never stays attached to the logger and the NDC
            // tag is popped.
            logger.removeAppender(appender);
            NDC.pop();
        }
        return SUCCESS;
    }

    /**
     * Checks LDAP, then host, then custom, and tests only the first one configured; with none
     * configured it adds a failed result and returns null, so execute skips doTests.
     */
    protected Auth makeAuth(Logger logger) {
        SecurityType sec = AppConfig.getsConfig().getConfig().getSecurity();
        if (sec.isSetLdap()) {
            return new LDAPAuth(sec.getLdap(), logger);
        }
        if (sec.isSetHostAuth()) {
            return new HostAuth(sec.getHostAuth(), logger);
        }
        if (sec.isSetCustom()) {
            return new CustomAuth(sec.getCustom(), logger);
        }
        addResult("no specific authentication configured", false);
        return null;
    }
}
