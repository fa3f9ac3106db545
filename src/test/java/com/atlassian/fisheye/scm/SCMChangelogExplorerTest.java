/*
 * Gives SCMChangelogExplorer a fixed page of three changesets from an anonymous ChangelogBrowser
 * that ignores every paging argument, and restricts committers to ann. Only ann's two changesets
 * must come back, in the order given. The past cursor must be c7, the oldest one listed, because
 * the browser reports older changesets exist. There must be no future cursor because the browser
 * reports no newer ones. The repository stub returns null or nothing for every content request,
 * and the test reads only the changelog.
 */
package com.atlassian.fisheye.scm;

import com.atlassian.crucible.explorers.ChangeSetDO;
import com.atlassian.crucible.scm.ChangeSet;
import com.atlassian.crucible.scm.ChangelogBrowser;
import com.atlassian.crucible.scm.RevisionData;
import com.atlassian.crucible.scm.RevisionKey;
import com.atlassian.crucible.scm.SCMRepository;
import com.evbevex.crucible.model.Principal;
import com.evbevex.crucible.model.Review;
import com.evbevex.fisheye.Path;
import org.junit.Test;

import java.io.OutputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import static org.junit.Assert.assertEquals;

/**
 * A plugin repository's changelog, browsed for a review, lists only the chosen
 * committers' changesets and points at the neighbouring pages.
 */
public class SCMChangelogExplorerTest {

    /**
     * Each changeset carries the current date and one revision key for a.txt at its own id.
     */
    private static ChangeSet cs(String id, String author) {
        return new ChangeSet(id, author, "comment " + id, new Date(), Collections.singletonList(new RevisionKey("a.txt", id)));
    }

    @Test
    public void listsOnlyTheCommittersChangesetsBetweenCursors() throws Exception {
        SCMRepository repository = new SCMRepository() {
            public String getName() { return "plugin"; }
            public String getDescription() { return "plugin repository"; }
            public String getStateDescription() { return "ok"; }
            public boolean isAvailable(Principal principal) { return true; }
            public RevisionData getRevisionData(Principal principal, RevisionKey revisionKey) { return null; }
            public RevisionKey getDiffRevisionKey(Principal principal, RevisionKey revisionKey) { return null; }
            public void streamContents(Principal principal, RevisionKey revisionKey, OutputStream out) { }
        };
        ChangelogBrowser browser = new ChangelogBrowser() {
            // The path, both cursors, both include flags and maxItems are all ignored, so every
            // call yields the same three changesets.
            public ChangeSets listChanges(Principal principal, String path, String fromId, boolean includeFrom, String toId,
                                          boolean includeTo, int maxItems) {
                return new ChangeSets() {
                    public List<ChangeSet> getChangeSets() {
                        return Arrays.asList(cs("c9", "ann"), cs("c8", "bob"), cs("c7", "ann"));
                    }
                    public boolean isNewerChangeSetsExist() { return false; }
                    public boolean isOlderChangeSetsExist() { return true; }
                };
            }
        };
        // Only the repository is supplied to the source, and the remaining arguments are null.
        SCMSource source = new SCMSource(repository, null, null, null, null, null);
        SCMChangelogExplorer explorer = new SCMChangelogExplorer(source, new Path(""), null, new Review(), browser, null, null);
        // Committers are set before computeData, so the filter applies to the page it computes.
        // Here bob's c8 is dropped.
        explorer.setCommitters(Collections.singletonList("ann"));
        explorer.computeData(10);

        List<ChangeSetDO> csets = explorer.getChangesets();
        assertEquals(2, csets.size());
        assertEquals("c9", csets.get(0).getId());
        assertEquals("c7", csets.get(1).getId());
        // c7 is both the last changeset on the page and ann's oldest one.
        assertEquals("c7", explorer.getNextInPast());
        assertEquals(null, explorer.getNextInFuture());
    }
}
