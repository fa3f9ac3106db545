/*
 * Gathers, per review id, the comments, state change logs, review participants and selected log
 * items that Hibernate saves, flushes or deletes, and whether the review itself or one of its
 * revisions changed. Each entity goes through check, which adds its id to the matching
 * ReviewChanges entry in the current Changes batch. After a commit the whole batch is passed to
 * ReviewItemIndexer and a new empty batch starts; after a rollback the batch is dropped. Changeset
 * comments are the exception: they are indexed at once, while Hibernate is still flushing.
 */
package com.evbevex.crucible.hibernate;

import com.atlassian.crucible.activity.lucene.ReviewItemIndexer;
import com.atlassian.fisheye.model.ChangesetComment;
import com.evbevex.crucible.model.Comment;
import com.evbevex.crucible.model.FRXRevision;
import com.evbevex.crucible.model.LogItem;
import com.evbevex.crucible.model.Review;
import com.evbevex.crucible.model.ReviewParticipant;
import com.evbevex.crucible.model.StateChangeLog;
import com.evbevex.crucible.model.managers.LogAction;
import com.evbevex.fisheye.config.SpringContext;
import com.evbevex.fisheye.csindex.ChangesetCommentIndexer;
import com.evbevex.fisheye.logging.Logs;
import com.evbevex.fisheye.rep.DbException;
import com.google.common.collect.ImmutableSet;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.ints.IntOpenHashSet;
import it.unimi.dsi.fastutil.ints.IntSet;

import java.io.Serializable;
import java.util.Map;
import java.util.Set;

import org.hibernate.Transaction;
import org.hibernate.type.Type;

public class ReviewItemIndexListener extends EmptyHibernateListener
{
    /**
     * Only log items whose action key is in this set are added to a batch; all other log items are
     * ignored.
     */
    public static final Set<String> INDEXED_LOGITEM_ACTIONS = ImmutableSet.<String>of(
        LogAction.REVIEW_REVIEWER_ADDED_MID_REVIEW.getKey(),
        LogAction.REVIEW_REVIEWER_REMOVED_MID_REVIEW.getKey()
    );

    /**
     * A review participant whose update touches only these properties, for example only
     * lastReadTime, is not added to a batch.
     */
    private static final ImmutableSet<String> PROPERTIES_TO_IGNORE = ImmutableSet.of("timeSpent","ruc","lastReadTime","fileReadStatus");

    /**
     * Fetched from the Spring context the first time a non-empty batch is committed.
     */
    private ReviewItemIndexer indexer;

    /**
     * The sets are keyed by entity id, so saving or flushing the same entity several times in one
     * transaction records it once.
     */
    public static class ReviewChanges {
        private IntSet commentIds = new IntOpenHashSet();
        private IntSet stateChangeLogIds = new IntOpenHashSet();
        private IntSet reviewParticipants = new IntOpenHashSet();
        private IntSet logItemIds = new IntOpenHashSet();
        private boolean reviewChanged;
        private Long lastModified;

        public IntSet getCommentIds() {
            return commentIds;
        }

        public IntSet getStateChangeLogIds() {
            return stateChangeLogIds;
        }

        public IntSet getReviewParticipants() {
            return reviewParticipants;
        }


        public boolean isReviewChanged() {
            return reviewChanged;
        }

        public void setReviewChanged(boolean reviewChanged) {
            this.reviewChanged = reviewChanged;
        }

        public IntSet getLogItemIds() {
            return logItemIds;
        }

        /**
         * The review's last logged time, or null when the indexer has to look it up itself.
         */
        public Long getLastModified() {
            return lastModified;
        }

        public void setLastModified(Long lastModified) {
            this.lastModified = lastModified;
        }

        @Override
        public String toString() {
            return "ReviewChanges{" +
                    "commentIds=" + commentIds +
                    ", stateChangeLogIds=" + stateChangeLogIds +
                    ", reviewParticipants=" + reviewParticipants +
                    ", logItemIds=" + logItemIds +
                    ", reviewChanged=" + reviewChanged +
                    '}';
        }
    }

    public static class Changes {

        private Int2ObjectMap<ReviewChanges> reviews = new Int2ObjectOpenHashMap<ReviewChanges>();

        public boolean isEmpty() {
            return reviews.isEmpty();
        }

        public Int2ObjectMap<ReviewChanges> getChangesForReviews() { return reviews; }
        /**
         * Creates and stores an empty entry when the review has none, so even a call made only to
         * read marks the batch as non-empty.
         */
        public ReviewChanges getChangesForReview(int id) {
            ReviewChanges rc = reviews.get(id);
            if (rc==null) {
                rc = new ReviewChanges();
                reviews.put(id,rc);
            }
            return rc;
        }

        @Override
        public String toString() {
            StringBuilder builder = new StringBuilder();
            builder.append("Changes{");
            for (Map.Entry<Integer,ReviewChanges> change: getChangesForReviews().entrySet()) {
                builder.append(change.getKey()).append("=>").append(change.getValue()).append("\n");
            }
            builder.append("}");
            return builder.toString();
        }
    }

    /**
     * Replaced rather than cleared after commit or rollback, so the batch passed to the indexer is
     * not changed afterwards.
     */
    private Changes changes = new Changes();

    @Override
    public void onFlushDirty(final Object entity, final Serializable id, final Object[] currentState, final Object[] previousState, final String[] propertyNames, final Type[] types) {
        check(entity, currentState, previousState, propertyNames);

    }

    @Override
    public void onDelete(final Object entity, final Serializable id, final Object[] state, final String[] propertyNames, final Type[] types) {
        // Deletes and saves pass no previous state, so a review participant is always recorded on
        // save or delete.
        check(entity, state, null, propertyNames);
    }

    @Override
    public void onSave(final Object entity, final Serializable id, final Object[] state, final String[] propertyNames, final Type[] types) {
        check(entity,state, null, propertyNames);
    }

    @Override
    public void afterTransactionCommit(final Transaction tx) {
        if (!changes.isEmpty()) {
            getIndexer().index(changes);
            // clear the changes list after reindexing
            changes = new Changes();
        }
    }

    @Override
    public void afterTransactionRollback(final Transaction tx) {
        // clear the changes list after transaction not committing
        changes = new Changes();
    }

    private ReviewItemIndexer getIndexer() {
        if (indexer == null) {
            indexer = SpringContext.getComponentByClass(ReviewItemIndexer.class);
        }
        return indexer;
    }

    /**
     * The first matching type wins; entities of any other type add nothing.
     */
    private void check(final Object entity, final Object[] currentState, final Object[] previousState, final String[] propertyNames) {
        if (entity instanceof Comment) {
            Comment c = (Comment)entity;
            changes.getChangesForReview(c.getReviewId()).getCommentIds().add(c.getId());
        } else if (entity instanceof FRXRevision) {
            FRXRevision frx = (FRXRevision)entity;
            // A revision marks the review it belongs to as changed, found through its parent's
            // review id rather than an id of its own.
            changes.getChangesForReview(frx.getFrx().getReviewId()).setReviewChanged(true);
        } else if (entity instanceof StateChangeLog) {
            StateChangeLog scl = (StateChangeLog)entity;
            int sclId = scl.getId();
            changes.getChangesForReview(scl.getReviewId()).getStateChangeLogIds().add(sclId);
        } else if (entity instanceof Review) {
            Review review = (Review)entity;
            int reviewId = review.getId();
            changes.getChangesForReview(reviewId).setReviewChanged(true);
        } else if (entity instanceof ReviewParticipant) {
            // On a dirty flush the participant is recorded only if some property outside
            // PROPERTIES_TO_IGNORE differs between the two states.
            if (previousState==null || isChangesOtherThan(currentState, previousState, propertyNames, PROPERTIES_TO_IGNORE)) {
                ReviewParticipant reviewParticipant = ((ReviewParticipant) entity);
                int rpId = reviewParticipant.getId();
                changes.getChangesForReview(reviewParticipant.getReviewId()).getReviewParticipants().add(rpId);

            }
        } else if (entity instanceof LogItem) {
            LogItem logItem = (LogItem)entity;
            if (INDEXED_LOGITEM_ACTIONS.contains(logItem.getAction())) {
                int reviewId = logItem.getReviewId();
                changes.getChangesForReview(reviewId).getLogItemIds().add(logItem.getId());
            }
        } else if (entity instanceof ChangesetComment){
            try {
                // Indexed straight away during the flush instead of being batched; a DbException
                // is logged as a warning so the flush carries on.
                ChangesetCommentIndexer changesetCommentIndexer = new ChangesetCommentIndexer(null);
                changesetCommentIndexer.indexComment((ChangesetComment)entity);
            } catch (DbException e) {
                Logs.APP_LOG.warn("Error indexing changeset comment " +entity,e);
            }

        
        }
    }

    /**
     * The state arrays run parallel to propertyNames; the method returns true at the first
     * non-ignored index whose values differ. For example, with names [role, lastReadTime] and
     * states [A, 5] versus [A, 9], only lastReadTime differs, so the result is false.
     */
    private boolean isChangesOtherThan(final Object[] currentState, final Object[] previousState, final String[] propertyNames, final Set<String> propertiesToIgnore) {
        for (int i=0; i<propertyNames.length; i++) {
            if (!propertiesToIgnore.contains(propertyNames[i])) {
                if (!equal(currentState[i],previousState[i]))
                    return true;
            }
        }
        return false;
    }

    private boolean equal(final Object o1, final Object o2) {
        // Two nulls are equal; a null and a non-null value are not, whichever side the null is on.
        return (o1==null && o2==null) || ((o1!=null && o1.equals(o2)));
    }
}
