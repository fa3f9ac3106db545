/*
 * Records visits to reviews and snippets by perma id. Factory creates items of Type.REVIEW.
 * SnippetFactory inherits Factory's constructor argument and its load, but reports Type.SNIPPET
 * and creates Snippet items. Snippet is a RecentlyVisitedReview, so the cast in the inherited load
 * succeeds for both kinds, and both get their Review from ReviewManager.
 */
package com.atlassian.fisheye.user.model;

import com.evbevex.crucible.model.Review;
import com.evbevex.crucible.model.managers.ReviewManager;
import com.evbevex.fisheye.logging.Logs;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * A recently visited review, kept by perma id. Snippets are reviews too and are kept as
 * {@link Snippet}s.
 */
public class RecentlyVisitedReview extends RecentlyVisitedItem {
    /**
     * This field is transient, so a serialized item loses the loaded review and must be loaded
     * again.
     */
    private transient Review entity;

    protected RecentlyVisitedReview() {
    }

    RecentlyVisitedReview(Type type, String username, String permaId, long lastViewed) {
        super(type, username, permaId, lastViewed);
    }

    public Review getEntity() {
        return entity;
    }

    /**
     * Snippet adds no state of its own; only the entity type string passed to the base constructor
     * differs, so rows of the two types stay apart.
     */
    public static class Snippet extends RecentlyVisitedReview {
        protected Snippet() {
        }

        Snippet(String username, String permaId, long lastViewed) {
            super(Type.SNIPPET, username, permaId, lastViewed);
        }
    }

    @Component
    public static class Factory implements RecentlyVisitedItemFactory {
        protected final ReviewManager reviewManager;

        @Autowired
        public Factory(ReviewManager reviewManager) {
            this.reviewManager = reviewManager;
        }

        public Type getType() {
            return Type.REVIEW;
        }

        public RecentlyVisitedItem createItem(String username, String entityId, long lastViewed) {
            return new RecentlyVisitedReview(Type.REVIEW, username, entityId, lastViewed);
        }

        public void load(RecentlyVisitedItem item) {
            // The catch takes any exception, not only a missing review, and the failure is logged
            // at debug level only. The entity keeps its previous value, which is null for a
            // freshly created item.
            try {
                ((RecentlyVisitedReview) item).entity = reviewManager.getReviewByPermaId(item.getEntityId());
            } catch (Exception e) {
                // a review that cannot be found is left unloaded and so dropped from the history
                Logs.APP_LOG.debug("Could not load review " + item.getEntityId() + " for history", e);
            }
        }
    }

    /**
     * SnippetFactory overrides only getType and createItem, so a change to Factory.load applies to
     * snippets as well.
     */
    @Component
    public static class SnippetFactory extends Factory {

        @Autowired
        public SnippetFactory(ReviewManager reviewManager) {
            super(reviewManager);
        }

        public Type getType() {
            return Type.SNIPPET;
        }

        public RecentlyVisitedItem createItem(String username, String entityId, long lastViewed) {
            return new Snippet(username, entityId, lastViewed);
        }
    }
}
