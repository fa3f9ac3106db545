package com.atlassian.crucible.explorers;

import com.evbevex.crucible.model.CrucibleRevision;
import com.evbevex.crucible.revision.managers.ContentManager;
import com.evbevex.crucible.revision.source.RepositorySource;
import com.evbevex.fisheye.Path;
import com.evbevex.fisheye.rep.DbException;
import com.evbevex.fisheye.rep.FileRevision;
import com.evbevex.fisheye.rep.RepositoryEngine;
import com.evbevex.fisheye.rep.RevInfoKey;
import com.evbevex.fisheye.web.CookiePreferences;
import com.evbevex.fisheye.web.FisheyeRepositoryExplorer;
import com.evbevex.fisheye.web.WaybackSpec;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Browses one directory of an indexed repository for adding files to a review. Each listed file
 * carries the id of the review revision of its latest revision, when there is one.
 */
public class RepositoryRepositoryExplorer extends FisheyeRepositoryExplorer {
    private final ContentManager contentManager;
    private final RepositorySource source;

    public RepositoryRepositoryExplorer(ContentManager contentManager, RepositorySource source, RepositoryEngine engine,
                                        Path path, WaybackSpec wb, CookiePreferences userPreferences) throws DbException {
        super(engine, path, wb, userPreferences);
        this.contentManager = contentManager;
        this.source = source;
    }

    /**
     * A file of the directory with the id of the review revision of its latest revision.
     */
    public static class CrucibleFileExplorerInfo extends FisheyeFileExplorerInfo {
        private final Integer latestRevisionCrucibleId;

        public CrucibleFileExplorerInfo(Path path, FileRevision latestRevision, Integer latestRevisionCrucibleId) {
            super(path, latestRevision);
            this.latestRevisionCrucibleId = latestRevisionCrucibleId;
        }

        @Override
        public Integer getLatestRevisionCrucibleId() {
            return latestRevisionCrucibleId;
        }
    }

    /**
     * @return the files of the directory; the review revisions of their latest revisions are
     *         looked up in one go, and a file whose latest revision has none gets a null id
     */
    @Override
    public List<FisheyeFileExplorerInfo> getFiles() throws DbException {
        List<FisheyeFileExplorerInfo> files = super.getFiles();
        List<RevInfoKey> keys = new ArrayList<RevInfoKey>();
        for (FisheyeFileExplorerInfo file : files) {
            if (file.getLatestRevision() != null) {
                keys.add(file.getLatestRevision().getRevInfoKey());
            }
        }
        Map<RevInfoKey, CrucibleRevision> revisions = contentManager.findCrucibleRevisions(source, keys);
        List<FisheyeFileExplorerInfo> result = new ArrayList<FisheyeFileExplorerInfo>(files.size());
        for (FisheyeFileExplorerInfo file : files) {
            CrucibleRevision revision = file.getLatestRevision() == null ? null : revisions.get(file.getLatestRevision().getRevInfoKey());
            result.add(new CrucibleFileExplorerInfo(file.getPath(), file.getLatestRevision(), revision == null ? null : revision.getId()));
        }
        return result;
    }
}
