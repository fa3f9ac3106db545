package com.evbevex.fisheye.rep;

import com.evbevex.fisheye.config1.UserPassAuthType;
import com.evbevex.fisheye.util.IntervalUtils;

/**
 * Settings of a repository reached over the network: credentials, how often to poll it and the
 * bandwidth limit (commands per second, 0 for none).
 */
public class NetworkRepositorySettings {

    /** poll period when none is configured */
    private static final long DEFAULT_POLL_PERIOD = 60000L;

    private final String username;
    private final String password;
    private final float cps;
    private long pollPeriod;

    public NetworkRepositorySettings(UserPassAuthType auth, String pollPeriod, float cps) {
        this.username = auth == null ? null : auth.getUsername();
        this.password = auth == null ? null : auth.getPassword();
        this.cps = cps;
        setPollPeriod(pollPeriod);
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    public float getCps() {
        return cps;
    }

    /**
     * @return the poll period in milliseconds
     */
    public long getPollPeriod() {
        return pollPeriod;
    }

    /**
     * @param pollPeriod an interval such as "1 minute", "never", or null for the default
     */
    public void setPollPeriod(String pollPeriod) {
        this.pollPeriod = IntervalUtils.convertStringToLongOrNever(pollPeriod, DEFAULT_POLL_PERIOD);
    }
}
