package com.evbevex.fisheye.rep;

/**
 * Works out the lines of code each author owns, revision by revision, for the line-count charts.
 */
public interface LinecountCalculator {

    /**
     * Calculates the blame of every revision not yet done.
     */
    void calcBlame() throws DbException;
}
