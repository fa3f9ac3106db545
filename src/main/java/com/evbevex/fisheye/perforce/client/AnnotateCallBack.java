package com.evbevex.fisheye.perforce.client;

/**
 * Told the lines of "p4 annotate -c" output in order.
 */
public interface AnnotateCallBack {

    /**
     * A line of the file, last changed by the changelist.
     */
    void singleLine(long changeListId, String line);

    /**
     * More text of the previous line (output that did not start with a changelist number).
     */
    void continueLine(String text);
}
