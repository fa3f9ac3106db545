package com.evbevex.crucible.model.managers;

import com.evbevex.crucible.hibernate.HibernateUtil;
import com.evbevex.crucible.model.CrucibleRevision;
import com.evbevex.crucible.model.FRXRevision;
import com.evbevex.crucible.model.FileReadStatus;
import com.evbevex.crucible.model.FileRevisionExtraInfo;
import com.evbevex.crucible.model.Review;
import com.evbevex.crucible.model.ReviewParticipant;
import com.evbevex.fisheye.config.SpringContext;

import java.util.Date;
import java.util.List;

import org.hibernate.Session;

/**
 * Unlike the other managers, this one needs an instance because it holds the UnreadFileManager,
 * which is looked up on first use.
 */
public class FRXRevisionManager {
    private UnreadFileManager unreadFileManager;
    private static Session session() {
        Session sess = HibernateUtil.currentSession();

        return sess;
    }

    public static FRXRevision getById(Integer id) {
        return (FRXRevision) session().get(FRXRevision.class, id);
    }

    /**
     * This will create a new frx revision and add it to frx if fr is not already in frx, it will add it at insertAt;
     * an insertAt outside of 0..length throws, and -1 leaves the frx unchanged.
     * <p/>
     * Should be called AFTER the crucible revision has been retrieved from a call to FileRevisionManager.
     *
     * @param frx    frx to add revision to
     * @param insertAt index to insert revision
     * @param fr     revision to add
     * @return the frx revisions of frx
     */
    public List<FRXRevision> createAndAddFRXRevision(FileRevisionExtraInfo frx, int insertAt, CrucibleRevision fr) {
        if (fr == null || frx == null) {
            throw new NullPointerException("Parameters to createAndAddFRXRevision must not be null");
        } else {
            // This runs before the -1 check, so a snippet file that already has a revision throws
            // even when insertAt is -1.
            if (frx.getReview().isSnippet() && frx.getCrucibleRevisions().isEmpty() == false) {
                throw new UnsupportedOperationException("Snippet review files can only contain 1 revision");
            }

            // -1 returns at once. It skips the unread marking and the due-date update below.
            if (insertAt == -1) {
                return frx.getFrxRevisions();
            }

            final List<FRXRevision> frxRevs = frx.getFrxRevisions();

            // insertAt may equal size, which appends. Example: with 3 revisions, 0 to 3 are
            // accepted and 4 throws.
            if (insertAt < 0 || insertAt > frxRevs.size()) {
                throw new ArrayIndexOutOfBoundsException("Cant insert into size = " + frxRevs.size() + " at index = " + insertAt);
            }

            //cache our time now, so all entities created below share the same time
            final Date frxRevCreateDate = new Date();

            // If fr is already in the frx, nothing is inserted, but participants are still marked
            // and the due date is still checked.
            FRXRevision frxRev = frx.getFRXRevision(fr);
            // Firstly, add the new frx revision
            if (frxRev == null) {
                frxRev = new FRXRevision(frx,fr, frxRevCreateDate);
                frxRev.setOrder(insertAt);
                session().save(frxRev);
                frxRevs.add(insertAt, frxRev);
                //Re-order all those after the inserted
                for (int i = insertAt + 1; i < frxRevs.size(); i++) {
                    final FRXRevision revToUpdate = frxRevs.get(i);
                    revToUpdate.setOrder(i);
                }
            }


            for (ReviewParticipant participant : frx.getReview().getParticipants()) {
                final FileReadStatus fileStatus = participant.getReadStatus(frx);
                //ok, see if not null, if is, mark unread
                if (fileStatus == null) {
                    getUnreadFileManager().markAsUnread(participant, frx, frxRevCreateDate);
                }
                else {
                    //Readstatus exists, so see how to handle
                    Boolean userWantsToBeForcedToReRead = (fileStatus.getRead() != null && fileStatus.getRead()) &&
                    				participant.getUser().getUserProfile().getUncompleteOnRevisionAdded();

                    if (userWantsToBeForcedToReRead) {
                        getUnreadFileManager().markAsUnread(participant, frx, frxRevCreateDate);
                    }
                }
            }
            //check if due date is still valid, if not, update review accordingly, using default
            //duration
            Review review = frx.getReview();
            Long dueDateTime = review.getDueDateTime();
            if (dueDateTime != null) {
                Long defaultDurationInMillis = review.getProject().getDefaultDurationInMillis();
                if (defaultDurationInMillis == null) {
                    //no default duration, so use one day
                    defaultDurationInMillis = 86400000L;
                }
                // The due date moves only when it lies more than one duration in the past. With
                // the one-day default, a due date two days ago becomes now plus one day, and one
                // that is 12 hours overdue stays as it is.
                if (dueDateTime.compareTo(System.currentTimeMillis() - defaultDurationInMillis) < 0) {
                    //check if needs updated, if it does, set a new value
                    review.setDueDateTime(System.currentTimeMillis() + defaultDurationInMillis);
                }
            }

            return frxRevs;
        }
    }

    private UnreadFileManager getUnreadFileManager() {
        if(unreadFileManager == null) {
            unreadFileManager = SpringContext.getComponentByClass(UnreadFileManager.class);
        }
        return unreadFileManager;
    }
}
