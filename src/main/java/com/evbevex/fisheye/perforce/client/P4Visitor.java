package com.evbevex.fisheye.perforce.client;

import com.atlassian.utils.process.Watchdog;
import com.atlassian.fisheye.RuntimeWrappedException;

import java.io.InputStream;

/**
 * Callbacks that take the results of p4 commands one at a time.
 */
public interface P4Visitor {

    /**
     * Reads the raw output stream of a command such as "p4 print".
     */
    interface ProcessOutputVisitor {
        void visit(Watchdog watchdog, InputStream is, String encoding) throws RuntimeWrappedException;
    }

    /**
     * Takes each file revision a command lists.
     */
    interface FileVisitor {
        void visit(P4FileSpec fileSpec) throws RuntimeWrappedException;
    }

    /**
     * Takes each label.
     */
    interface LabelVisitor {
        void visit(P4Label label);
    }
}
