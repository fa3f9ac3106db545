package com.atlassian.crucible.migration;

import java.io.IOException;

/**
 * Restores one backup item from an open backup archive.
 */
public interface Restorer {
    void restore() throws IOException;
}
