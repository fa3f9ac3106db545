package com.atlassian.fisheye.trustedapplications;

import org.springframework.stereotype.Component;

/**
 * Tells whether failed authentications of application requests should be logged. Logging is muted
 * while the server deliberately makes requests that are expected to fail, such as when linking to
 * a JIRA server.
 */
@Component("fisheyeAuthenticationListener")
public class FisheyeAuthenticationListener {
    private volatile boolean muted = false;

    public void muteFailureLogging() {
        muted = true;
    }

    public void unmuteFailureLogging() {
        muted = false;
    }

    public boolean isFailureLoggingMuted() {
        return muted;
    }
}
