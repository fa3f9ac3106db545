/*
 * javahl credentials callback that answers with the configured username and password. It declines
 * questions, saving and SSL trust, returning Reject for SSL trust. getPassword counts its calls
 * within a 10-second window, and prompt returns false once that count reaches 10, so the client
 * stops retrying. A stop request on RepositoryStatus makes prompt return false and getUsername and
 * getPassword throw.
 */
package com.evbevex.fisheye.svn;

import com.evbevex.fisheye.logging.Logs;
import com.evbevex.fisheye.rep.RepositoryStatus;

import org.apache.subversion.javahl.callback.UserPasswordCallback;

public class SvnPasswordSupplier implements UserPasswordCallback {
    private static final int MAX_PASSWD_REQUEST = 10;
    /**
     * Milliseconds: together with MAX_PASSWD_REQUEST, this allows 10 password fetches per 10000 ms
     * before prompt refuses.
     */
    private static final int PASSWD_REQUEST_WINDOW = 10000;

    private String username;
    private String password;
    /**
     * start opens the current counting window and count holds the fetches since then; start is 0
     * at first, so the first fetch always opens a new window.
     */
    private long start;
    private int count;

    private RepositoryStatus status;

    public SvnPasswordSupplier(String username, String password, RepositoryStatus status) {
        this.username = username;
        this.password = password;
        this.status = status;
    }

    public boolean prompt(String realm, String user, boolean maySave) {
        if (status.isStopRequested()) {
            return false;
        }

        Logs.APP_LOG.debug("prompting for realm: " + realm + " with username: " + user + ", maySave = " + maySave);
        // Credentials were requested but none are configured, so it fails instead of answering.
        if (username == null) {
            throw new RuntimeException("Subversion username and password required for " + realm + " but not provided in config.");
        }
        // A mismatch is only logged; getUsername still returns the configured name.
        if (!username.equals(user)) {
            Logs.APP_LOG.debug("System prompted for user " + user + ", which does not match configured username " +
                    username);
        }

        // Example: ten getPassword calls within 10 s leave count at 10, so this returns false.
        if (count < MAX_PASSWD_REQUEST) {
            return true;
        } else {
            Logs.APP_LOG.warn("SVN is requesting password too often for realm '" + realm + "' and user '" + user + "'");
            return false;
        }
    }

    public String askQuestion(String realm, String question, boolean showAnswer, boolean maySave) {
        return null;
    }

    public boolean userAllowedSave() {
        return false;
    }

    public int askTrustSSLServer(String info, boolean allowPermanently) {
        return Reject;
    }

    public boolean prompt(String realm, String user) {
        return false;
    }

    /**
     * Always gives the default answer.
     */
    public boolean askYesNo(String realm, String question, boolean yesIsDefault) {
        return yesIsDefault;
    }

    public String askQuestion(String realm, String question, boolean showAnswer) {
        return null;
    }

    public String getUsername() {
        if (status.isStopRequested()) {
            throw new RuntimeException("Repository is stopping");
        }
        return username;
    }

    public String getPassword() {
        Logs.APP_LOG.debug("Getting password");
        if (status.isStopRequested()) {
            throw new RuntimeException("Repository is stopping");
        }

        long now = System.currentTimeMillis();
        // A fetch inside the window adds to count; one arriving 10000 ms or more after start opens
        // a new window with count 1.
        if (now - start < PASSWD_REQUEST_WINDOW) {
            count++;
        } else {
            start = now;
            count = 1;
        }
        return password;
    }

    public void resetCount() {
        // Only count is cleared; start is kept, so the current window runs on.
        count = 0;
    }
}
