package com.evbevex.crucible.model;

import com.evbevex.crucible.revision.diff.DiffRevisionsInfo;
import com.evbevex.crucible.revision.diff.Directory;
import com.evbevex.crucible.revision.diff.patchDiff.PatchException;
import com.evbevex.crucible.revision.diff.unified.DiffDirectory;
import com.evbevex.crucible.revision.source.PatchRevision;
import com.evbevex.crucible.upload.UploadItem;
import com.evbevex.fisheye.Path;
import com.evbevex.fisheye.logging.Logs;

import java.io.File;
import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

/**
 * A patch uploaded to a review. Its revisions are keyed as {@link PatchRevision} writes them: the
 * patch id, the diff index, then "T" for the 'to' side or "F" for the 'from' side.
 */
public class Patch {

    // ID.
    private Integer id;

    // Review.
    private Review review;

    // Upload item (source).
    private UploadItem uploadItem;

    // FileRevisions.
    private List<CrucibleRevision> crucibleRevisions;

    // Parsed diff revisions info.
    private List<DiffRevisionsInfo> diffRevisionsInfos;

    // Anchored or not anchored?
    private boolean anchored;

    // what was the anchor-source of this patch
    private String anchorSource;
    
    // how many components to strip from filenames in this patch
    private Integer stripCount;
    
    // path the patch's files are anchored under
    private String anchorPath;

    // whether the patch's revisions have all been added to its review
    private boolean availableForAdding;


    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public Review getReview() {
        return review;
    }

    public void setReview(Review review) {
        this.review = review;
    }

    public UploadItem getUploadItem() {
        return uploadItem;
    }

    public void setUploadItem(UploadItem uploadItem) throws IOException {

        // Set the uploadItem.
        this.uploadItem = uploadItem;

        // Create new crucible revisions list for patch.
        crucibleRevisions = new LinkedList<CrucibleRevision>();
    }

    public List<CrucibleRevision> getFileRevisions() {
        return crucibleRevisions;
    }

    public void setFileRevisions(List<CrucibleRevision> crucibleRevisions) {
        this.crucibleRevisions = crucibleRevisions;
    }

    public CrucibleRevision getFileRevisionFromDRI(DiffRevisionsInfo dri) {
        String revId = new PatchRevision(this, dri, false).toString();
        for (CrucibleRevision fr : crucibleRevisions) {
            // Revision ids are matched as exact strings, such as "12:3:T".
            if (fr.getRevision().equals(revId)) {
                return fr;
            }
        }
        return null;
    }

    public CrucibleRevision getFromRevisionFromDRI(DiffRevisionsInfo dri) {
        String revId = new PatchRevision(this, dri, true).toString();
        for (CrucibleRevision fr : crucibleRevisions) {
            if (fr.getRevision().equals(revId)) {
                return fr;
            }
        }
        return null;
    }
    
    public DiffRevisionsInfo getDiffRevisionInfo(CrucibleRevision crucibleRevision) throws IOException {

        // Patch info list.
        List<DiffRevisionsInfo> dris;

        try {

            // Get the DiffRevisionsInfo list.
            dris = this.getDiffRevisions();

            // The current crucible revision patch info.
            for (DiffRevisionsInfo dri : dris) {
                // Only the index part of the revision id is compared, so both sides of one diff
                // map to the same DiffRevisionsInfo.
                if (driRevisionMatch(crucibleRevision, dri)) {
                    return dri;
                }
            }

        } catch (PatchException e) {
            // A parse failure is logged and gives null, the same as when no diff matches. An
            // IOException still propagates.
            Logs.APP_LOG.error("Problem getting patch information.", e);
        }

        return null;
    }

    private boolean driRevisionMatch(CrucibleRevision cruRev, DiffRevisionsInfo dri) {
        // Only the diff index is compared, so "12:3:T" and "12:3:F" both match diff 3.
        return PatchRevision.fromCrucibleRevision(cruRev).driIndex == dri.getIndex();
    }

    public List<DiffRevisionsInfo> getDiffRevisions() throws IOException, PatchException {

        // parse out the patch files.
        if (this.diffRevisionsInfos == null) {

            // The charset falls back to UTF-8 when the upload item gives none.
            String charSet = uploadItem.getCharset() == null ? "UTF-8" : uploadItem.getCharset();
            // Use the unified diff parser
            Directory dir = new DiffDirectory(uploadItem.getItemFile(), charSet);

            this.diffRevisionsInfos = dir.list();
        }

        return diffRevisionsInfos;
    }

    public File getPatchFile() {
        return uploadItem.getItemFile();
    }

    public String getAnchorPath() {
        return anchorPath;
    }

    public void setAnchorPath(String anchorPath) {
        this.anchorPath = anchorPath;
    }

    public Integer getStripCount() {
        // A missing strip count means nothing is stripped.
        return stripCount == null ? 0 : stripCount;
    }

    public void setStripCount(Integer stripCount) {
        this.stripCount = stripCount;
    }

    public String getAnchorSource() {
        return anchorSource;
    }

    public void setAnchorSource(String anchorSource) {
        this.anchorSource = anchorSource;
    }

    public String getAnchoredPath(String path) {
        // With strip count 1 and anchor path trunk, a/src/Foo.java becomes trunk/src/Foo.java.
        return new Path(getAnchorPath(), new Path(path).trimFirst(getStripCount())).getPath();
    }

    public Path getAnchoredPath(Path path) {
        return new Path(getAnchoredPath(path.toString()));
    }

    public void setAnchored(boolean anchored) {
        this.anchored = anchored;
    }

    public boolean isAnchored() {
        return anchored;
    }

    public void setAvailableForAdding(boolean availableForAdding) {
        this.availableForAdding = availableForAdding;
    }

    public boolean isAvailableForAdding() {
        return availableForAdding;
    }

    /**
     * @return the name of the source its revisions are read from, "PATCH:" and the patch id
     */
    public String getSourceName() {
        return "PATCH:" + id;
    }
}
