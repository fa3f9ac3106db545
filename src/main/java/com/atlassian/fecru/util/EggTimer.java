package com.atlassian.fecru.util;

import java.util.concurrent.TimeUnit;

/**
 * A time limit that starts running when the timer is made.
 */
public class EggTimer {
    /** Never expires. */
    public static final EggTimer UNLIMITED_TIMER = new EggTimer(Long.MAX_VALUE, TimeUnit.NANOSECONDS);

    private final long start = System.nanoTime();
    private final long limitNanos;

    public EggTimer(long duration, TimeUnit unit) {
        this.limitNanos = unit.toNanos(duration);
    }

    public boolean isTimeExpired() {
        return limitNanos != Long.MAX_VALUE && System.nanoTime() - start >= limitNanos;
    }
}
