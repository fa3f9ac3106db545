package com.evbevex.crucible.model.managers;

import com.evbevex.crucible.hibernate.HibernateUtil;
import com.evbevex.crucible.model.FileReadStatus;
import com.evbevex.crucible.model.FileRevisionExtraInfo;
import com.evbevex.crucible.model.ReviewParticipant;

import java.util.ArrayList;
import java.util.Date;

import org.hibernate.Session;

/**
 * Keeps the read state of review files per participant (see {@link FileReadStatus}).
 */
public class UnreadFileManager {
    private static Session session() {
        return HibernateUtil.currentSession();
    }

    private FileReadStatus getOrCreate(ReviewParticipant participant, FileRevisionExtraInfo frx) {
        FileReadStatus status = participant.getReadStatus(frx);
        if (status == null) {
            status = new FileReadStatus(participant, frx, null);
            participant.getFileReadStatus().add(status);
            session().save(status);
        }
        return status;
    }

    public void markAsRead(ReviewParticipant participant, FileRevisionExtraInfo frx) {
        getOrCreate(participant, frx).setRead(Boolean.TRUE);
    }

    public void markAsLeaveUnread(ReviewParticipant participant, FileRevisionExtraInfo frx) {
        getOrCreate(participant, frx).setRead(Boolean.FALSE);
    }

    /**
     * Makes the file unread again for the participant, as of the given time (when a new revision
     * was added).
     */
    public void markAsUnread(ReviewParticipant participant, FileRevisionExtraInfo frx, Date since) {
        FileReadStatus status = getOrCreate(participant, frx);
        status.setRead(null);
        status.setLastUnreadDateTime(since.getTime());
    }

    public boolean isMarkedLeaveUnread(ReviewParticipant participant, FileRevisionExtraInfo frx) {
        if (participant == null) {
            return false;
        }
        FileReadStatus status = participant.getReadStatus(frx);
        return status != null && Boolean.FALSE.equals(status.getRead());
    }

    /**
     * Removes every participant's read state of the file (before the file leaves the review). Each
     * is deleted through the session: a bulk delete would flush first, while the file's deleted
     * revisions are still in its list.
     */
    public void deleteReadStatuses(FileRevisionExtraInfo frx) {
        for (ReviewParticipant participant : frx.getReview().getParticipants()) {
            for (FileReadStatus status : new ArrayList<FileReadStatus>(participant.getFileReadStatus())) {
                if (frx.equals(status.getFrx())) {
                    participant.getFileReadStatus().remove(status);
                    session().delete(status);
                }
            }
        }
    }
}
