/*
 * Follows the copy history of a repository base path backwards from HEAD and returns a map from
 * the revision at which each path took effect to that path. The traverse loop and the
 * singleMessage callback share the location, path, revision and copied fields, so one instance
 * must not run two traversals at once. Each pass asks the client for a single log entry of the
 * current path up to the current revision, and the callback decides whether another pass is
 * needed.
 */
package com.evbevex.fisheye.svn;

import com.evbevex.fisheye.Path;
import com.evbevex.fisheye.rep.RepositoryClientException;

import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import org.tigris.subversion.javahl.ChangePath;
import org.tigris.subversion.javahl.LogMessageCallback;
import org.tigris.subversion.javahl.Revision;

public class RepositoryHistoryTraversal implements LogMessageCallback {
    private final SortedMap<Long,String> repositoryBaseHistory = new TreeMap<Long,String>();
    private Path location;
    private String repositoryPath;
    private Revision rev;
    private boolean copied;

    public SortedMap<Long,String> traverse(SvnThrottledClient svnClient, String repositoryURL, String repositoryBase ) {
        // The returned map is this same field, so a later traverse call clears the result handed
        // out by an earlier one.
        repositoryBaseHistory.clear();
        rev = Revision.HEAD;
        repositoryPath = repositoryBase;
        do {

            location = new Path(repositoryPath);
            String urlPath = location.getAsUrl();
            String url = repositoryURL +"/"+ urlPath;

            // The flag is reset before each log call, so the loop ends unless the callback finds a
            // copy for this location.
            copied = false;

            try {
                svnClient.logMessages(url, new Revision.Number(0L), rev, true, true, 1L, this);
            } catch (RepositoryClientException e) {
                // ignored; the traversal ends here
            }
        } while (copied);
        // The oldest path found is filed under revision 0. For example, "trunk" copied at r50 from
        // "old"@49 yields {0:"old", 50:"trunk"}.
        repositoryBaseHistory.put(0L, repositoryPath);

        return repositoryBaseHistory;
    }

    public void singleMessage(ChangePath[] changePaths, long revision, Map revisionProps, boolean hasChildren) {
        if (changePaths != null) {
            for (ChangePath changePath : changePaths) {
                Path path = new Path(changePath.getPath());
                // Only the changed path equal to the current location counts, and the first match
                // ends the scan.
                if (path.equals(location)) {
                    if (changePath.getCopySrcPath() != null) {
                        repositoryBaseHistory.put(revision, repositoryPath);
                        repositoryPath = changePath.getCopySrcPath();
                        rev = new Revision.Number(changePath.getCopySrcRevision());
                        copied = true;
                    }
                    return;
                }
            }
        }
    }
}
