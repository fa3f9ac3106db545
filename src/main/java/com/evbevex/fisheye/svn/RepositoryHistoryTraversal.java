/*
 * Follows an SVN base path back through the copies it was made from. Each pass logs the path from
 * revision 0 up to the current peg revision with stop-on-copy and a limit of 1, so the callback
 * sees only the earliest entry. If that entry shows the base itself copied from elsewhere, the
 * pass records the copy revision and restarts at the copy source. The anonymous callback writes
 * repositoryPath, rev and copied, which is why they are fields shared with the loop. Example:
 * trunk/app copied at r50 from old/app@49 yields {0→old/app, 50→trunk/app}.
 */
package com.evbevex.fisheye.svn;

import com.atlassian.fisheye.svn.Svn2Utils;
import com.evbevex.fisheye.Path;
import com.evbevex.fisheye.config.ConfigException;
import com.evbevex.fisheye.logging.Logs;
import com.evbevex.fisheye.rep.RepositoryClientException;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

import org.apache.subversion.javahl.callback.LogMessageCallback;
import org.apache.subversion.javahl.types.ChangePath;
import org.apache.subversion.javahl.types.Revision;
import org.apache.subversion.javahl.types.RevisionRange;

public class RepositoryHistoryTraversal {
    /**
     * The same map instance is returned by every call, so a later traverse clears results handed
     * out earlier.
     */
    private final SortedMap<Long, String> repositoryBaseHistory = new TreeMap<Long, String>();
    private Path location;
    private String repositoryPath;
    private Revision rev;
    private boolean copied;

    public SortedMap<Long, String> traverse(final SvnThrottledClient svnClient, final String repositoryURL, final String repositoryBase)
            throws ConfigException {
        // Clearing is needed because the map and the cursor fields survive from any previous
        // traversal.
        this.repositoryBaseHistory.clear();
        rev = Revision.HEAD;
        repositoryPath = repositoryBase;
        do {
            // Rebuilt each pass because the callback compares changed paths against it.
            location = new Path(repositoryPath);
            String urlPath = location.getAsUrl();
            String url = repositoryURL + "/" + urlPath;
            // Reset so the loop ends unless the callback finds a copy in this pass.
            copied = false;
            try {
                List<RevisionRange> ranges = Svn2Utils.createRevisionRange(new Revision.Number(0L), rev);
                Logs.APP_LOG.debug("Getting first commit at " + location + " (" + url + ") @" + rev);
                svnClient.logMessages(url, rev, ranges, true,
                        true, false, null, 1L, new LogMessageCallback() {
                            @Override
                            public void singleMessage(Set<ChangePath> changePaths,
                                    long revision, Map<String, byte[]> revProps,
                                    boolean hasChildren) {
                                if (changePaths != null) {
                                    for (ChangePath changePath : changePaths) {
                                        // Only the entry for the base path itself matters; copies
                                        // of paths below it are ignored, and the loop stops at the
                                        // first match.
                                        if (new Path(changePath.getPath()).equals(location)) {
                                            if (changePath.getCopySrcPath() != null) {
                                                // Keyed by the copy revision: from that revision on,
                                                // the path in use is the one being replaced here.
                                                repositoryBaseHistory.put(revision, repositoryPath);
                                                repositoryPath = changePath.getCopySrcPath();
                                                rev = new Revision.Number(changePath.getCopySrcRevision());
                                                copied = true;
                                                Logs.APP_LOG.debug("Repo base was copied from " + repositoryPath + " at " + changePath.getCopySrcRevision());
                                            }
                                            break;
                                        }
                                    }
                                }
                            }
                        });
            } catch (RepositoryClientException e) {
                throw new ConfigException("Exception during repository traversal", e);
            }
        } while (copied);
        // Revision 0 maps to the oldest path found, so every revision at or after 0 has an entry.
        repositoryBaseHistory.put(0L, repositoryPath);
        return repositoryBaseHistory;
    }
}
