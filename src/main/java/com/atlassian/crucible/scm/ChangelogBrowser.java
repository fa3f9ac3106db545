package com.atlassian.crucible.scm;

import com.evbevex.crucible.model.Principal;

import java.util.List;

/**
 * Lists the changesets of an SCM plugin repository.
 */
public interface ChangelogBrowser {
    /**
     * A page of changesets, newest first.
     */
    interface ChangeSets {
        List<ChangeSet> getChangeSets();

        /**
         * @return whether changesets newer than this page exist
         */
        boolean isNewerChangeSetsExist();

        /**
         * @return whether changesets older than this page exist
         */
        boolean isOlderChangeSetsExist();
    }

    /**
     * @param path     only changesets touching this path ("" for all)
     * @param fromId   the newest changeset to list, or null for the latest
     * @param toId     the oldest changeset to list, or null for no bound
     * @param maxItems the most changesets to list
     */
    ChangeSets listChanges(Principal principal, String path, String fromId, boolean includeFrom, String toId,
                           boolean includeTo, int maxItems);
}
