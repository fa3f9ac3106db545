package com.evbevex.fisheye.rep;

/**
 * A snapshot of how many repositories are running, how many have their database open and how
 * often databases have been closed to save memory.
 */
public class PassivationStats {

    private final int runnableRepositories;
    private final int openRepositories;
    private final long passivations;
    private final long cacheSize;

    public PassivationStats(int runnableRepositories, int openRepositories, long passivations, long cacheSize) {
        this.runnableRepositories = runnableRepositories;
        this.openRepositories = openRepositories;
        this.passivations = passivations;
        this.cacheSize = cacheSize;
    }

    public int getRunnableRepositories() {
        return runnableRepositories;
    }

    public int getOpenRepositories() {
        return openRepositories;
    }

    public long getPassivations() {
        return passivations;
    }

    /**
     * @return the database cache size each repository is given, in bytes
     */
    public long getCacheSize() {
        return cacheSize;
    }
}
