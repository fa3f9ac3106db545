package com.atlassian.crucible.migration;

import java.io.Closeable;
import java.io.IOException;

/**
 * Writes a backup stream: a tree of nodes under one root.
 */
public interface NodeStreamWriter extends Closeable {
    NodeCreator addRootNode(String name) throws ParseException;

    void flush() throws IOException;
}
