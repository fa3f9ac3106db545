package com.atlassian.crucible.scm;

/**
 * An SCM plugin repository that can list its changesets.
 */
public interface HasChangelogBrowser {
    ChangelogBrowser getChangelogBrowser();
}
