/*
 * Records that a file revision was added to a review, storing the FRXRevision id in ref1 and
 * reloading it through FRXRevisionManager when the cached object is absent. The body names the
 * revision's file path and display revision, or reports deletion when the revision can't be
 * resolved. Authors, moderators and reviewers are notified, and each user's profile setting
 * decides whether their completion is reset.
 */
package com.evbevex.crucible.notification;

import com.atlassian.fecru.user.User;
import com.evbevex.crucible.model.FRXRevision;
import com.evbevex.crucible.model.FileRevisionExtraInfo;
import com.evbevex.crucible.model.Review;
import com.evbevex.crucible.model.Role;
import com.evbevex.crucible.model.managers.FRXRevisionManager;
import com.evbevex.crucible.model.managers.ReviewManager;
import com.evbevex.fisheye.logging.Logs;

import java.util.LinkedList;
import java.util.List;

public class RevisionAddedNotificationEvent extends ForceCompleteStatusChangeNotificationEvent {

    private FRXRevision frxRev;

    public RevisionAddedNotificationEvent() {
    }

    public RevisionAddedNotificationEvent(User actioner, Review review, FRXRevision frxRev) {
        super(actioner, review);
        setFRXRevision(frxRev);
    }

    public FRXRevision getFRXRevision() {
        if (frxRev == null) {
            // A missing revision is logged at debug level and null is returned, so each later call
            // retries the lookup.
            frxRev = FRXRevisionManager.getById(getRef1());
            if (frxRev == null) {
                Logs.APP_LOG.debug("FRXRevision " + getRef1() + " doesn't exist.");
            }
        }
        return frxRev;
    }

    public void setFRXRevision(FRXRevision frxRev) {
        this.frxRev = frxRev;
        setRef1(frxRev.getId());
    }

    protected boolean getResetCompletionPreference(User u) {
        return u.getUserProfile().getUncompleteOnRevisionAdded();
    }

    public String getDescription() {
        return "Revision Added";
    }

    public String getBody() {
        FileRevisionExtraInfo frx = getFrx();
        // getFrx returns null when the FRXRevision can't be loaded or has no extra info, and the
        // body then reports deletion.
        if (frx == null) {
            return "File revision has been deleted.";
        }
        return "File: " + frx.getFileRevision().getPath() + "; Revision: " + frx.getFileRevision().getRevisionDisplayName();
    }

    public Integer getType() {
        return NotificationManager.TYPE_REVISION_ADDED;
    }

    public FileRevisionExtraInfo getFrx() {
        FRXRevision frxRev = getFRXRevision();
        // Chains null through, so callers see null whether the revision or its extra info is
        // missing.
        return (frxRev == null) ? null : frxRev.getFrx();
    }


    public List<Role> getRolesToNotify() {
        List<Role> l = new LinkedList<Role>();
        l.add(ReviewManager.AUTHOR);
        l.add(ReviewManager.MODERATOR);
        l.add(ReviewManager.REVIEWER);
        return l;
    }
}
