package com.atlassian.fisheye.spi.services;

import com.atlassian.fisheye.spi.data.ChangesetDataFE;
import com.atlassian.fisheye.spi.data.FileRevisionData;

/**
 * Changesets and file revisions of the repositories the effective user may see.
 */
public interface RevisionDataService {
    ChangesetDataFE getChangeset(String repository, String csid);

    FileRevisionData getRevision(String repository, String path, String rev);
}
