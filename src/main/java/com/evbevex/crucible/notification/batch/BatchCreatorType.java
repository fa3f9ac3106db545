/*
 * Lists the kinds of batch creator, and each constant owns one creator instance built when the
 * enum is initialised. Every use of a type therefore shares that creator and its renderer. accepts
 * delegates to the creator, so callers can test whether a new event may join a batch that began
 * with an existing event.
 */
package com.evbevex.crucible.notification.batch;

import com.evbevex.crucible.notification.NotificationEvent;
import com.evbevex.crucible.notification.batch.creators.BatchCreator;
import com.evbevex.crucible.notification.batch.creators.ChangesetCommentBatchCreator;
import com.evbevex.crucible.notification.batch.creators.CommentBatchCreator;
import com.evbevex.crucible.notification.batch.creators.GeneralBatchCreator;
import com.evbevex.crucible.notification.batch.creators.MentionUserBatchCreator;
import com.evbevex.crucible.notification.batch.creators.PluginBatchCreator;
import com.evbevex.crucible.notification.batch.creators.ReminderBatchCreator;
import com.evbevex.crucible.notification.batch.creators.ReviewerBatchCreator;
import com.evbevex.crucible.notification.batch.creators.RevisionAddedBatchCreator;
import com.evbevex.crucible.notification.batch.creators.ShareContentBatchCreator;
import com.evbevex.crucible.notification.batch.creators.StateChangeBatchCreator;

/**
 * Defines the batches to be used for each notification email message blob.
 */
public enum BatchCreatorType {
    STATE_CHANGE(new StateChangeBatchCreator()),
    GENERAL(new GeneralBatchCreator()),
    REVIEWER(new ReviewerBatchCreator()),
    COMMENT(new CommentBatchCreator()),
    REVISION_ADDED(new RevisionAddedBatchCreator()),
    CHANGESET_COMMENT(new ChangesetCommentBatchCreator()),
    PLUGIN(new PluginBatchCreator()),
    REMINDER(new ReminderBatchCreator()),
    SHARE_CONTENT(new ShareContentBatchCreator()),
    MENTION_USER (new MentionUserBatchCreator());

    private final BatchCreator creator;

    private BatchCreatorType(BatchCreator mt) {
        this.creator = mt;
    }

    public BatchCreator getMessageCreator() {
        return creator;
    }

    /**
     * existing is null when newNote would start a new batch. The changeset comment, general and
     * mention creators accept only a null existing, so each of their events forms its own batch,
     * while the comment and plugin creators also accept events that match the existing one.
     */
    public boolean accepts(NotificationEvent existing, NotificationEvent newNote)
    {
        return getMessageCreator().accepts(existing, newNote);
    }
}
