/*
 * Tests the authentication provider set in the configuration against a username and password typed
 * into the form. It records each step as a pass or fail result. execute attaches a temporary log
 * appender that captures debug output into the results. It then builds the provider from the
 * security settings: LDAP first, then host, then custom. doTests authenticates, reports the user's
 * details and checks access to every repository twice. Errors are turned into failed results
 * rather than error pages.
 */
package com.evbevex.fisheye.web.admin.actions.sec;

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
    private TestResults results;

    /**
     * Holds the ordered pass/fail lines and the captured debug log for one test run; execute
     * creates a new one each time.
     */
    public static class TestResults {
        final StringWriter debug = new StringWriter();
        final List<Result> results = new LinkedList<Result>();

        public List<Result> getResults() {
            return results;
        }

        public String getDebug() {
            // Flushing before reading makes sure everything the test appender wrote is in the
            // buffer.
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

    /**
     * Both overloads need results to exist, so they may only be called once execute has created
     * it; the single-argument form records a pass.
     */
    protected void addResult(String msg, boolean success) {
        results.results.add(new Result(msg, success));
    }

    protected void addResult(String msg) {
        results.results.add(new Result(msg, true));
    }

    /**
     * False until execute has run, so the page can tell a fresh form from a finished test.
     */
    public boolean getHasResults() {
        return results != null;
    }

    /**
     * The two null arguments are passed through to authenticate unchanged.
     */
    protected void doTests(Auth auth) throws AuthenticationException {
        AuthTok authTok = auth.authenticate(getUsername(), getPassword(), null, null);
        // A null token means the credentials were rejected; the remaining checks need a token, so
        // the test stops here.
        if (authTok == null) {
            addResult("username/password check failed", false);
            return;
        }
        addResult("username/password succeeded");
        if (authTok instanceof LDAPAuth.LdapAuthTok) {
            addResult("user's DN is " + ((LDAPAuth.LdapAuthTok) authTok).getDn());
        }
        addResult("user's display name is " + StringUtils.defaultIfEmpty(authTok.getDisplayName(), "[empty] (check the 'Display name' attribute is correct in the Authentication configuration)"));
        addResult("user's email is " + StringUtils.defaultIfEmpty(authTok.getEmail(), "[empty] (check the 'Email' attribute is correct in the Authentication configuration)"));

        addResult("Checking per-repository access");
        testRepositories(auth, authTok);
        // The second pass repeats the same checks so that cached permissions are exercised; a
        // result differing from the first pass shows up in the list.
        addResult("Checking per-repository a second time (tests the permission cache)");
        testRepositories(auth, authTok);
    }

    private void testRepositories(Auth auth, AuthTok authTok) throws AuthenticationException {
        for (RepositoryHandle rep : repositoryManager.getHandles()) {
            // Each repository adds one line whose success flag equals its access result, so a
            // denied repository shows as a failure.
            boolean access = auth.hasPermissionToAccess(authTok, true, rep);
            addResult("- can " + getUsername() + " access the repository " + rep.getName() + "? " + (access ? "YES" : "NO"), access);
        }
    }

    /**
     * Always returns SUCCESS, even after an exception, so the results page shows whatever was
     * recorded up to the failure.
     */
    public String execute() {
        results = new TestResults();
        Logger logger = Logs.makeAnonymousLogger();
        String ndc = "auth-test-" + System.currentTimeMillis();

        // The appender writes into the results' debug buffer and uses the NDC string to pick out
        // this run's log events; the time in the name keeps concurrent runs apart.
        Appender appender = Logs.makeTestAppender(results.debug, ndc, new HashMap<>()); // register for debug info
        try {
            logger.addAppender(appender);
            logger.debug("debug output follows");

            // Pushed before the provider is created so that log output during setup and testing
            // carries this run's marker; the finally block pops it again.
            NDC.push(ndc); // something for our appender to distinguish us
            Auth auth = makeAuth(logger);
            if (auth != null) {
                try {
                    doTests(auth);
                } finally {
                    // The provider is closed even when a test step throws; the outer handler then
                    // records the error.
                    auth.close();
                }
            }
        } catch (AuthenticationException e) {
            // The wrapped cause's message is reported when present, as it is usually more specific
            // than the wrapper.
            Throwable cause = (e.getCause() != null) ? e.getCause() : e;
            addResult("unexpected error: " + cause.getMessage(), false);
            return SUCCESS;
        } catch (Exception e) {
            addResult("unexpected error: " + e.getMessage(), false);
            return SUCCESS;
        } finally {
            logger.removeAppender(appender);
            NDC.pop();
        }

        return SUCCESS;
    }

    /**
     * The first configured type wins in the order LDAP, host, custom; the same logger is handed to
     * the provider for both of its logger arguments.
     */
    protected Auth makeAuth(Logger logger) {
        SecurityType sec = AppConfig.getsConfig().getConfig().getSecurity();

        // check each possibility in turn and create an appropriate authprovider instance
        if (sec.isSetLdap()) {
            return new LDAPAuth(sec.getLdap(), logger, logger);
        }
        if (sec.isSetHostAuth()) {
            return new HostAuth(sec.getHostAuth(), logger, logger);
        }
        if (sec.isSetCustom()) {
            return new CustomAuth(sec.getCustom(), logger, logger);
        }
        // With no matching configuration this records a failure and returns null, and execute then
        // skips the tests.
        addResult("no specific authentication configured", false);
        return null;
    }
}
