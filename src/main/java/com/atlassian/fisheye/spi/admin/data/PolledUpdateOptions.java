/*
 * Value object for polled updates: a single poll interval string, compared and hashed by value
 * through a values() array.
 */
package com.atlassian.fisheye.spi.admin.data;

import java.util.Arrays;

/**
 * The repository is polled at the given interval (for example "1 minute").
 */
public class PolledUpdateOptions extends UpdateOptions {
    private final String pollInterval;

    public PolledUpdateOptions(String pollInterval) {
        this.pollInterval = pollInterval;
    }

    public String getPollInterval() {
        return pollInterval;
    }

    @Override
    public boolean equals(Object o) {
        // Two instances with the same interval text are equal, and so are two whose intervals are
        // both null; hashCode uses the same array, so it agrees with this.
        return o instanceof PolledUpdateOptions && Arrays.equals(values(), ((PolledUpdateOptions) o).values());
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(values());
    }

    private Object[] values() {
        return new Object[] {pollInterval};
    }
}
