/*
 * Turns an uploaded patch into a persisted Patch attached to a review and builds CrucibleRevision
 * entries for each file it changes. createPatch saves the patch, checks its file count against the
 * content size limit, then creates revisions whose source name is "PATCH:" plus the patch id.
 * Other methods look patches up by id, by revision or by review, bulk-delete a review's patches,
 * and move an anchored patch's revisions onto an existing patch source.
 */
package com.evbevex.crucible.model.managers;

import com.atlassian.crucible.spi.services.ChangeSetContentTooLargeException;
import com.evbevex.crucible.CrucibleSysProps;
import com.evbevex.crucible.hibernate.HibernateUtil;
import com.evbevex.crucible.model.CrucibleRevision;
import com.evbevex.crucible.model.Patch;
import com.evbevex.crucible.model.Review;
import com.evbevex.crucible.revision.FileRevisionInfo;
import com.evbevex.crucible.revision.diff.DiffRevisionsInfo;
import com.evbevex.crucible.revision.diff.patchDiff.PatchException;
import com.evbevex.crucible.revision.managers.ContentManager;
import com.evbevex.crucible.revision.source.PatchRevision;
import com.evbevex.crucible.revision.source.PatchSource;
import com.evbevex.crucible.upload.UploadItem;
import com.evbevex.fisheye.config.SpringContext;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.hibernate.Query;
import org.hibernate.Session;

public class PatchManager {
    private static Session session() {
        return HibernateUtil.currentSession();
    }

    /**
     * The patch is saved first so that it has an id before createFileRevisions builds the "PATCH:"
     * + id source names; the upload and review are then set on the object the session already
     * tracks.
     */
    public static Patch createPatch(Review review, UploadItem upload) throws IOException, PatchException, ChangeSetContentTooLargeException {
        Patch p = new Patch();
        session().save(p);

        p.setUploadItem(upload);
        p.setReview(review);

        // check the content size before the file revisions are created
        checkPatchSizeAcceptable(p);
        
        PatchManager.createFileRevisions(p);
        return p;
    }

    /**
     *
     * @param p a patch to check
     * @throws ChangeSetContentTooLargeException if the patch has more files than the review content size limit
     */
    private static void checkPatchSizeAcceptable(Patch p)
            throws IOException, PatchException, ChangeSetContentTooLargeException {
        int limit = CrucibleSysProps.REVIEW_CONTENT_SIZE_LIMIT;
        // Counts diff entries, one per file. With a limit of 100, 100 files pass and 101 throw,
        // before any revision is created.
        if (p.getDiffRevisions().size() > limit) {
            throw new ChangeSetContentTooLargeException(limit);
        }
    }

    public static void createFileRevisions(Patch p) throws IOException, PatchException {
        List<DiffRevisionsInfo> files = p.getDiffRevisions();
        ContentManager contentManager = (ContentManager) SpringContext.getComponent("contentManager");
        List<CrucibleRevision> cruRevs = new ArrayList<CrucibleRevision>();
        // Each file yields a to-revision, preceded by a from-revision only when a from name
        // exists; two files where one is newly added give three revisions.
        for (DiffRevisionsInfo dri : files) {
            if (dri.getFromRevisionName() != null) {
                // this file might be created, it might not have a from file
                cruRevs.add(makeFromRevision(p, dri, contentManager));
            }
            cruRevs.add(makeToRevision(p, dri, contentManager));
        }
        p.setFileRevisions(cruRevs);
    }

    private static CrucibleRevision makeFromRevision(Patch p, DiffRevisionsInfo dri, ContentManager contentManager) {
        final FileRevisionInfo fri = PatchSource.makeFileRevisionInfo(p, dri, true, null, null);
        return contentManager.makeCrucibleRevision("PATCH:" + p.getId(), fri);
    }
    private static CrucibleRevision makeToRevision(Patch p, DiffRevisionsInfo dri, ContentManager contentManager) {
        final FileRevisionInfo fri = PatchSource.makeFileRevisionInfo(p, dri, false, null, null);
        return contentManager.makeCrucibleRevision("PATCH:" + p.getId(), fri);
    }     

    public static Patch getPatchById(Integer id) {
        return (Patch) session().get(Patch.class, id);
    }

    public static Patch findPatch(CrucibleRevision rev) {
        Patch patch = null;
        // Returns null for a null revision or for any source name not starting with "PATCH:", so
        // callers must handle revisions that come from no patch.
        if (rev != null && rev.getSourceName().startsWith("PATCH:")) {
            PatchRevision patchRevision = PatchRevision.fromCrucibleRevision(rev);
            patch = getPatchById(patchRevision.patchId);
        }
        return patch;
    }

    public static List<Patch> findReviewPatches(Review review) {
        Query q = session().createQuery("select patch from Patch patch where review = :review");
        q.setEntity("review", review);
        return HibernateUtil.typedList(q);
    }

    public static void deleteReviewPatches(Review review) {
        // A bulk HQL delete runs directly in the database, so Patch objects already loaded in this
        // session are not removed from it.
        Query q = session().createQuery("delete from Patch where review = :review");
        q.setEntity("review", review);
        q.executeUpdate();
    }

    public static void transferPatchToExistingSource(Patch patch, PatchSource existingSource) throws PatchException {
        // Does nothing unless the patch is anchored and a source is given. Both patches must be
        // anchored to the same source. Revisions then take the existing source's name, and only
        // to-revisions are renumbered: for a source already holding 2 patches, the new
        // to-revisions get the display name for number 3.
        if (patch.isAnchored() && existingSource != null) {
            int patchCount = existingSource.getPatchIds().size();
            final Patch existingPatch = existingSource.getFirstPatch();
            if (!existingPatch.isAnchored()) {
                throw new PatchException("Cannot append to an unanchored patch.");
            }
            if (!patch.getAnchorSource().equals(existingPatch.getAnchorSource())) {
                throw new PatchException("Cannot append to a patch anchored to a different repository.");
            }
            for (CrucibleRevision revision : patch.getFileRevisions()) {
                revision.setSourceName(existingSource.getName());
                if (!PatchRevision.fromCrucibleRevision(revision).isFrom) {
                    revision.setRevisionDisplayName(DiffRevisionsInfo.getToRevisionName(patchCount + 1));
                }
            }
        }
    }
}
