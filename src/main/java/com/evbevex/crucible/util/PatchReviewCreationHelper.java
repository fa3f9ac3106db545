package com.evbevex.crucible.util;

import com.atlassian.crucible.spi.services.ReviewContentTooLargeException;
import com.atlassian.fecru.user.User;
import com.evbevex.crucible.model.CrucibleRevision;
import com.evbevex.crucible.model.FileRevisionException;
import com.evbevex.crucible.model.FileRevisionExtraInfo;
import com.evbevex.crucible.model.Patch;
import com.evbevex.crucible.model.Review;
import com.evbevex.crucible.model.managers.FRXManager;
import com.evbevex.crucible.model.managers.FileRevisionManager;
import com.evbevex.crucible.model.managers.LogManager;
import com.evbevex.crucible.revision.diff.DiffRevisionsInfo;
import com.evbevex.crucible.revision.diff.patchDiff.PatchException;
import com.evbevex.crucible.revision.source.PatchRevision;

import java.io.IOException;
import java.util.List;

public class PatchReviewCreationHelper {

    /**
     * Adds the given patch revision to the review, next to an existing FRX for the same
     * path and source or next to its 'from' revision where one is found; otherwise it is
     * added on its own, without a diff.
     * @param toRevision patch revision to be added
     * @param review the review it's going to be added to
     * @return the FrX which holds the patch
     */
    public static FileRevisionExtraInfo addPatchRevisionToReview(CrucibleRevision toRevision, Review review) {

        // defend against adding a 'from' revision explicitly to an FRX
        if (PatchRevision.fromCrucibleRevision(toRevision).isFrom) {
            // Only 'to' revisions may be added; the from side is found or created below.
            throw new IllegalArgumentException("Trying to add a from revision explicitly");
        }

        // see if there is an FRX with the path+source specified and *something* that's not from this explicit upload
        List<FileRevisionExtraInfo> pathFrxes =
            FRXManager.getFRExtraInfos(toRevision.getPath(), review, toRevision.getSourceName());
        FileRevisionExtraInfo frxToAddTo = null;
        for (FileRevisionExtraInfo pathFrx : pathFrxes) {
            for (CrucibleRevision revision : pathFrx.getCrucibleRevisions()) {
                PatchRevision patchRevision = PatchRevision.fromCrucibleRevision(revision);
                // The inner break leaves only the inner loop, so the last qualifying FRX in list
                // order is the one used.
                if (!patchRevision.isFrom && patchRevision.patchId != PatchRevision.fromCrucibleRevision(toRevision).patchId) {
                    frxToAddTo = pathFrx;
                    break;
                }
            }
        }

        // first look for a pre-existing revision to reference.
        // it's okay to try to reference it even if it's already in the 'from' position.
        CrucibleRevision fromRevision = FileRevisionManager.findRevision(
            toRevision.getSourceName(), toRevision.getPath(),
            PatchRevision.fromCrucibleRevision(toRevision).getFromRevision().toString());

        if (fromRevision != null) {
            // A found from revision seeds a new FRX only if none was chosen above.
            if (frxToAddTo == null)
                frxToAddTo = review.addRevision(fromRevision);		// add the basic from partner

            frxToAddTo.addRevision(findFrxIndex(frxToAddTo, toRevision), toRevision);		// add the uploaded revision
        } else if (frxToAddTo == null) {
            // if that doesn't work, this is the effective 'from' revision: add it and don't look for a diff later
            frxToAddTo = review.addRevision(toRevision); // adding a created/new/added file revision
            // No from revision and no FRX: the upload stands alone and must not be shown as a
            // diff.
            frxToAddTo.setShowAsDiff(false);        // i.e. no diff!

        } else { // fromRevision null
            // a useful FrX was already found in the first pass
            frxToAddTo.addRevision(findFrxIndex(frxToAddTo, toRevision), toRevision);
        }

        return frxToAddTo;
    }

    /**
     * Determines where the uploaded revision goes in the given frx
     * @param frxToAddTo intended target frx
     * @param toRevision the revision to be added
     * @return int index into crucible revisions that this new revision should be inserted at
     */
    private static int findFrxIndex(FileRevisionExtraInfo frxToAddTo, CrucibleRevision toRevision) {
        List<CrucibleRevision> frxRevisions = frxToAddTo.getCrucibleRevisions();
        long targetId = PatchRevision.fromCrucibleRevision(toRevision).patchId;

        int index = 0;
        for (CrucibleRevision revision : frxRevisions) {
            PatchRevision patchRevision = PatchRevision.fromCrucibleRevision(revision);
            // Inserts before the first non-from revision with a larger patch id, so from revisions
            // stay ahead. For example [from, p3, p7] with target p5 gives index 2, and with no
            // larger id it appends.
            if (!patchRevision.isFrom && patchRevision.patchId > targetId) {
                break;
            }
            index++;
        }

        return index;
    }

    public static void addAllPatchRevsToReview(Patch patch, Review review, User user)
        throws FileRevisionException, ReviewContentTooLargeException {

        // Room is checked once before adding, not per revision.
        review.checkRoomForMoreContentExists();

        try {
            List<DiffRevisionsInfo> dris = patch.getDiffRevisions();
            for (DiffRevisionsInfo dri : dris) {
                FileRevisionExtraInfo frx = PatchReviewCreationHelper.addPatchRevisionToReview(patch.getFileRevisionFromDRI(dri), review);
                LogManager.logReviewFrxAdded(review, user, frx);
            }
            // Set only after every revision was added; any exception leaves it unchanged.
            patch.setAvailableForAdding(true);
        } catch (IOException ioe) {
            throw new FileRevisionException(ioe);
        } catch (PatchException e) {
            throw new FileRevisionException(e);
        }
    }
}
