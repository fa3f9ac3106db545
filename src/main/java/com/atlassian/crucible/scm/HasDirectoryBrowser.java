package com.atlassian.crucible.scm;

/**
 * An SCM plugin repository whose files can be browsed.
 */
public interface HasDirectoryBrowser {
    DirectoryBrowser getDirectoryBrowser();
}
