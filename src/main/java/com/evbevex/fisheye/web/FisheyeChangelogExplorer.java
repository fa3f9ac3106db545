package com.evbevex.fisheye.web;

import com.evbevex.fisheye.Path;
import com.evbevex.fisheye.cache.RecentChangesParams2;
import com.evbevex.fisheye.cache.RevisionCache;
import com.evbevex.fisheye.rep.ChangeSet;
import com.evbevex.fisheye.rep.DbException;

/**
 * The bounds of a changelog of a repository path: a changeset to start after (or at) going
 * forward, or to end before (or at) going back, and a latest date. generateParams turns them
 * into the search of the changesets.
 */
public class FisheyeChangelogExplorer {
    private final Path path;
    private final RevisionCache cache;
    private final WaybackSpec wbSpec;

    private String fromChangeSetId;
    private boolean fromChangeSetIdInc;
    private String toChangeSetId;
    private boolean toChangeSetIdInc;
    private String showChangeSetId;
    private Long toDate;

    public FisheyeChangelogExplorer(Path path, RevisionCache cache, WaybackSpec wbSpec) {
        this.path = path;
        this.cache = cache;
        this.wbSpec = wbSpec;
    }

    public Path getPath() {
        return path;
    }

    public WaybackSpec getWbSpec() {
        return wbSpec;
    }

    /** the changelog goes forward in time from this changeset */
    public void setFromChangeSetId(String fromChangeSetId) {
        this.fromChangeSetId = fromChangeSetId;
    }

    public void setFromChangeSetIdInc(boolean inc) {
        this.fromChangeSetIdInc = inc;
    }

    /** the changelog goes back in time from this changeset */
    public void setToChangeSetId(String toChangeSetId) {
        this.toChangeSetId = toChangeSetId;
    }

    public void setToChangeSetIdInc(boolean inc) {
        this.toChangeSetIdInc = inc;
    }

    /** the changelog goes back in time from this changeset, which it shows */
    public void setShowChangeSetId(String showChangeSetId) {
        this.showChangeSetId = showChangeSetId;
    }

    /** the changelog ends at this time (millis) */
    public void setToDate(Long toDate) {
        this.toDate = toDate;
    }

    /**
     * @return the search of the changesets within the bounds; a bounding changeset that does not
     *         exist is left out
     */
    public RecentChangesParams2 generateParams() throws DbException {
        RecentChangesParams2 params = new RecentChangesParams2();
        params.setBasePath(path);
        params.setWbFilter(wbSpec);
        if (fromChangeSetId != null) {
            ChangeSet from = cache.getChangeSet(fromChangeSetId);
            if (from != null) {
                params.setMinChangeset(from, fromChangeSetIdInc);
                params.setSearchDirection(RecentChangesParams2.SD_TOWARDS_FUTURE);
            }
        } else if (toChangeSetId != null || showChangeSetId != null) {
            ChangeSet to = cache.getChangeSet(toChangeSetId != null ? toChangeSetId : showChangeSetId);
            if (to != null) {
                params.setMaxChangeset(to, toChangeSetId == null || toChangeSetIdInc);
                params.setSearchDirection(RecentChangesParams2.SD_TOWARDS_PAST);
            }
        }
        if (toDate != null) {
            params.setMaxDate(toDate);
        }
        return params;
    }
}
