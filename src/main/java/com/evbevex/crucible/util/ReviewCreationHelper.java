/*
 * Adds file revisions to one review and removes them again, and records the outcome in lists of
 * added, removed and unremoved revisions plus user-facing messages that build up across calls.
 * addRevisions filters the input with a MetadataFilter and groups it by path through the source.
 * It then runs three passes of AddRevisionsCalculator, each with a different
 * RevisionsCalculatorOperator: the first collects keys whose ancestors must be walked, the second
 * walks them and loads the revisions found in one batch, and the third picks min and max per file
 * and calls addRevision. Ancestor walks all go through visitAncestors, which adapts an
 * AncestorsVisitor to the source's ancestor search. Removal goes through removeRevision and
 * removeFrx, which refuse to drop a file that still has comments visible to all, and which publish
 * revision-data-changed events when they succeed.
 */
package com.evbevex.crucible.util;

import com.atlassian.crucible.event.ReviewItemRevisionDataChangedEventImpl;
import com.atlassian.crucible.spi.impl.SPIUtils;
import com.atlassian.crucible.spi.services.ReviewContentTooLargeException;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.fecru.user.User;
import com.evbevex.crucible.model.CrucibleRevision;
import com.evbevex.crucible.model.FRXRevision;
import com.evbevex.crucible.model.FileRevisionException;
import com.evbevex.crucible.model.FileRevisionExtraInfo;
import com.evbevex.crucible.model.Review;
import com.evbevex.crucible.model.discussion.DiscussionClauses;
import com.evbevex.crucible.model.discussion.FRXDiscussionBrowser;
import com.evbevex.crucible.model.managers.CommentManager;
import com.evbevex.crucible.model.managers.FRXManager;
import com.evbevex.crucible.model.managers.FRXRevisionManager;
import com.evbevex.crucible.model.managers.LogManager;
import com.evbevex.crucible.notification.NotificationManager;
import com.evbevex.crucible.revision.managers.ContentManager;
import com.evbevex.crucible.revision.source.RepositorySource;
import com.evbevex.crucible.revision.source.Source;
import com.evbevex.crucible.revision.source.SourceException;
import com.evbevex.fisheye.Path;
import com.evbevex.fisheye.cache.RevisionCache;
import com.evbevex.fisheye.config.SpringContext;
import com.evbevex.fisheye.logging.Logs;
import com.evbevex.fisheye.rep.DbException;
import com.evbevex.fisheye.rep.RevInfoKey;
import com.evbevex.fisheye.util.Pair;
import com.evbevex.fisheye.util.StringUtil;
import com.google.common.base.Predicate;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * Helper class for creating a review. Provides convenience methods for adding revisions intelligently.
 */
public class ReviewCreationHelper {
    /**
     * List of revisions that were added
     */
    private final List<CrucibleRevision> addedItems = new LinkedList<CrucibleRevision>();
    /**
     * Filled by removeFrx and removeRevision, one entry per successful removal; removeFrx adds the
     * FRX's file revision rather than each of its revisions.
     */
    private final List<CrucibleRevision> removedItems = new LinkedList<CrucibleRevision>();
    /**
     * Filled only by removeRevisions, with each revision whose removeRevision call returned false;
     * removeFrx failures show up only in messages.
     */
    private final List<CrucibleRevision> unremovedItems = new LinkedList<CrucibleRevision>();

    /**
     * User-facing notes from adds and removals, in the order they happened; nothing in this class
     * ever clears the list.
     */
    private final List<String> messages = new LinkedList<String>();

    private final Review review;

    private final Source source;
    private final NotificationManager notificationManager;
    private final SPIUtils spiUtils;
    private ContentManager contentManager;
    private final CommentManager commentManager;
    private final EventPublisher eventPublisher;

    /**
     * Construction fails with the source's own exception when the source is unavailable, so a new
     * helper starts from an available source; visitAncestors checks availability again on each
     * walk.
     */
    public ReviewCreationHelper(Source source, Review review, ContentManager contentManager,
                                NotificationManager notificationManager, SPIUtils spiUtils, CommentManager commentManager, EventPublisher eventPublisher) throws SourceException {
        this.source = source;
        this.review = review;
        this.contentManager = contentManager;
        this.notificationManager = notificationManager;
        this.spiUtils = spiUtils;
        this.commentManager = commentManager;
        this.eventPublisher = eventPublisher;

        if (!source.isAvailable()) {
            throw source.getException();
        }
    }

    /**
     * Each getter returns the live list itself, so a caller holding it sees entries added by later
     * calls on this helper.
     */
    public List<CrucibleRevision> getAddedItems() {
        return addedItems;
    }

    public List<CrucibleRevision> getUnremovedItems() {
        return unremovedItems;
    }

    public List<CrucibleRevision> getRemovedItems() {
        return removedItems;
    }

    public List<String> getMessages() {
        return messages;
    }

    /**
     * Callback contract for visitAncestors; one visitor instance serves a whole batch of keys,
     * with reset called before each key so that per-key results do not leak between them.
     */
    private interface AncestorsVisitor {
        /**
         * When true, each visited revision is looked up in the mapper and sent to
         * visitReviewedRevision if it belongs to any review, otherwise to visitRevision.
         */
        boolean shouldCheckReviews();

        /**
         * @param fr
         * @return <code>true</code> to continue visiting ancestors, false to stop.
         */
        boolean visitRevision(RevInfoKey fr);

        /**
         * Invoked instead of {@link #visitRevision(RevInfoKey)} only if {@link #shouldCheckReviews()} is true and
         * the given {@code fr} has already been added to some reviews.
         *
         * @return <code>true</code> to continue visiting ancestors, false to stop.
         */
        boolean visitReviewedRevision(RevInfoKey fr, Collection<Review> reviews);


        /**
         * Clears the per-key result fields; the batch loops call it before each walk.
         */
        void reset();
    }

    /**
     * If the source has become unavailable, its reason goes into messages and no revision is
     * visited, so the visitor keeps its reset state and the caller records null for that key. The
     * visitor's continue flag is negated, so the predicate answers true when the visitor wants the
     * walk to stop.
     */
    private void visitAncestors(RevInfoKey fr, final AncestorsVisitor v, final FileRevisionToReviewMapper finder) throws FileRevisionException {
        if (!source.isAvailable()) {
            messages.add(source.getReason());
            return;
        }

        source.searchAncestors(fr, new Predicate<RevInfoKey>() {
            public boolean apply(RevInfoKey revKey) {
                if (v.shouldCheckReviews()) {
                    Collection<Review> reviews = finder.findReviewsForRevision(revKey);
                    if (reviews.isEmpty()) {
                        return !v.visitRevision(revKey);
                    } else {
                        return !v.visitReviewedRevision(revKey, reviews);
                    }
                } else {
                    return !v.visitRevision(revKey);
                }
            }
        });
    }


    /**
     * Maps each key to the first revision on its ancestor walk that already belongs to some
     * review, or failing that to the first revision visited, or to null if nothing was visited.
     * One mapper, seeded with the full key list, serves every key. Example: if the walk visits a
     * and then b, and only b is reviewed, a is stored as first, b becomes guess and stops the
     * walk, and b is the result; with neither reviewed the result is a. A null or empty list gives
     * an empty map.
     */
    public Map<RevInfoKey, RevInfoKey> firstReviewedDiffAncestors(List<RevInfoKey> keys) throws FileRevisionException {
        final Map<RevInfoKey, RevInfoKey> keyMap = new HashMap<RevInfoKey, RevInfoKey>();
        if (keys == null || keys.isEmpty())
            return keyMap;

        final FileRevisionToReviewMapper finder = new FileRevisionToReviewMapper(source);
        finder.seedKeys(keys);

        // first holds the earliest revision visited in the current walk; guess holds the reviewed
        // revision that ended it.
        class Guesser implements AncestorsVisitor {
            RevInfoKey first;
            RevInfoKey guess;

            public boolean shouldCheckReviews() {
                return true;
            }

            public boolean visitRevision(RevInfoKey fr) {
                if (first == null) {
                    first = fr;
                }
                return true;
            }

            public boolean visitReviewedRevision(RevInfoKey fr, Collection<Review> reviews) {
                if (first == null) {
                    first = fr;
                }
                guess = fr;
                return false;
            }

            public void reset() {
                first = null;
                guess = null;
            }
        }

        Guesser v = new Guesser();

        for (RevInfoKey key : keys) {
            v.reset();
            visitAncestors(key, v, finder);
            RevInfoKey first = v.guess != null
                                ? v.guess /* the first reviewed revision found in the chain */
                                : v.first; // if no reviewed revision has been found -- the first visited one
            keyMap.put(key, first);
        }
        return keyMap;
    }

    /**
     * Maps each key to the first revision on its ancestor walk whose branch differs from the
     * branch of the first revision visited; the walk stops there. Review membership is never
     * checked. Example: a walk visiting r5 and r4 on one branch, then r3 on another, yields r3. If
     * every visited revision shares one branch, or nothing is visited, the key maps to null.
     */
    public Map<RevInfoKey, RevInfoKey> firstBranchPointDiffAncestors(List<RevInfoKey> keys) throws FileRevisionException {
        final Map<RevInfoKey, RevInfoKey> keyMap = new HashMap<RevInfoKey, RevInfoKey>();
        if (keys == null || keys.isEmpty())
            return keyMap;

        final FileRevisionToReviewMapper finder = new FileRevisionToReviewMapper(source);
        finder.seedKeys(keys);

        class Guesser implements AncestorsVisitor {
            RevInfoKey first;
            RevInfoKey guess;
            String firstBranch;
            /**
             * Unlike the other fields, the cache is not cleared by reset and is shared by every
             * key in the batch.
             */
            RevisionCache revCache;

            public boolean shouldCheckReviews() {
                return false;
            }

            public boolean visitRevision(RevInfoKey fr) {
                if (first == null) {
                    first = fr;
                }
                // On the first visit first equals fr, so the comparison matches and the walk
                // always goes on past it.
                if (!getBranch(fr).equals(getFirstBranch())) {
                    guess = fr;
                    return false;
                }
                return true;
            }

            public boolean visitReviewedRevision(RevInfoKey fr, Collection<Review> reviews) {
                throw new IllegalStateException("firstBranchPointDiffAncestors should not check revisions for reviews");
            }

            public void reset() {
                first = null;
                guess = null;
                firstBranch = null;
            }

            /**
             * The reference branch is looked up once per key, from the first visited revision, and
             * then reused for every later comparison in that walk.
             */
            private String getFirstBranch() throws DbException {
                if (firstBranch == null)  {
                    firstBranch = getBranch(first);
                }
                return firstBranch;
            }

            private String getBranch(RevInfoKey key) throws DbException {
                return getRevCache().getFileRevision(key).getBranch();
            }

            /**
             * Resolved on first use by casting the source to RepositorySource and asking its
             * repository engine for the revision cache.
             */
            private RevisionCache getRevCache() {
                if (revCache == null) {
                    revCache = ((RepositorySource) source).getRepoEngine().getRevisionCache();
                }
                return revCache;
            }
        }

        Guesser v = new Guesser();

        for (RevInfoKey key : keys) {
            v.reset();
            visitAncestors(key, v, finder);
            keyMap.put(key, v.guess /* if the whole chain is on the same branch -- we'll get "null" as v.guess */);
        }
        return keyMap;
    }

    /**
     * Maps each key to the first revision its ancestor walk visits, with no review or branch
     * checks; the visitor stops after that single revision. A key maps to null when nothing is
     * visited, and a null or empty list gives an empty map.
     */
    private Map<RevInfoKey, RevInfoKey> firstDiffAncestors(List<RevInfoKey> keys) throws FileRevisionException {
        final Map<RevInfoKey, RevInfoKey> keyMap = new HashMap<RevInfoKey, RevInfoKey>();
        if (keys == null || keys.isEmpty())
            return keyMap;

        final FileRevisionToReviewMapper finder = new FileRevisionToReviewMapper(source);
        finder.seedKeys(keys);

        class Guesser implements AncestorsVisitor {
            RevInfoKey first;

            public boolean shouldCheckReviews() {
                return false;
            }

            public boolean visitRevision(RevInfoKey fr) {
                first = fr;
                return false;
            }

            public boolean visitReviewedRevision(RevInfoKey fd, Collection<Review> reviews) {
                throw new IllegalStateException("firstDiffAncestors should not check revisions for reviews");
            }

            public void reset() {
                first = null;
            }
        }

        Guesser v = new Guesser();

        for (RevInfoKey key : keys) {
            v.reset();
            visitAncestors(key, v, finder);
            keyMap.put(key, v.first);
        }
        return keyMap;
    }


    /**
     * removeDanglingFrom is passed on as removeDiff, so removing the newer end of a two-revision
     * diff also removes its from revision; every failure is added to unremovedItems, and messages
     * carries the reason.
     */
    public void removeRevisions(User currentUser, Collection<CrucibleRevision> revisions, boolean removeDanglingFrom) {
        for (CrucibleRevision revision : revisions) {
            if (!removeRevision(currentUser, revision, removeDanglingFrom)) {
                unremovedItems.add(revision);
            }
        }
    }

    /**
     * Removes a whole FRX by id. The removal event and the revision list used for logging are both
     * taken from the FRX before review.removeFRX runs. The event is published only if the removal
     * succeeds, and on failure the method adds a message and returns false.
     */
    public boolean removeFrx(User currentUser, Integer frxId) {
        FileRevisionExtraInfo frx = FRXManager.getById(frxId);
        CrucibleRevision fr = frx.getFileRevision();
        List<CrucibleRevision> revisions = frx.getCrucibleRevisions();

        ReviewItemRevisionDataChangedEventImpl event = createReviewItemRevisionDataRemovedEvent(frx.getFrxRevisions(), currentUser);
        boolean removed = review.removeFRX(frx);

        if (!removed) {
            messages.add("Could not remove '" + frx.getFileRevision().getPath() + "'. It has already been removed or it has comments.");
            return false;
        }

        LogManager.logReviewFrxRemoved(review, currentUser, frx, revisions);
        fireReviewItemRevisionDataChangedEvent(event);
        removedItems.add(fr);
        return true;
    }

    public void removeAllRevisions(User currentUser) {
        // The list is copied so that removing FRXs inside the loop does not change the collection
        // being iterated. Each file goes as removing it alone would: one with comments stays, with
        // its message.
        for (FileRevisionExtraInfo frx: new ArrayList<FileRevisionExtraInfo>(review.getFrxs())) {
            removeFrx(currentUser, frx.getId());
        }
    }

    //removes a revision from the review
    private boolean removeRevision(User currentUser, CrucibleRevision rev, boolean removeDiff) {
        // A null revision is skipped and reported as removed (true), so removeRevisions does not
        // count it as unremoved.
        if (rev != null) {
            //find FRX for this FR
            FileRevisionExtraInfo frx = review.getFRX(rev);
            if (frx == null) {
                messages.add(String.format("Could not remove '%s' %s. It has already been removed",
                        rev.getFePath(), rev.getRevision()));
                return false;
            }
            FRXRevision frxRevision = frx.getFRXRevision(rev);

            // With removeDiff set and the revision at order 1 of a diff-mode FRX, the target
            // switches to the FRX's from revision. Example: for an FRX holding exactly r3 and r5
            // with r5 at order 1, the recursive call removes r5 and clears diff mode, and then r3
            // is removed here, which empties the FRX.
            if (removeDiff && frxRevision.getOrder() == 1 && frx.getShowAsDiff()) {
                //removing diff
                FRXRevision fromFrxRev = frx.getFromFRXRevision();
                CrucibleRevision fromRev = fromFrxRev.getRevision();
                //removing this revision without removeDiff, otherwise it goes to this if branch again
                //there should be only two revisions to do this, otherwise we only perform remove on the from revision
                if (frx.getFrxRevisions().size() == 2) {
                    removeRevision(currentUser, rev, false);
                }
                frxRevision = fromFrxRev;
                rev = fromRev;
            }
            // Computed after any recursive removal, so it is true only when exactly two revisions
            // remain before this removal; removing one then leaves a single revision, and the FRX
            // is switched out of diff mode.
            boolean changeDiffMode = frx.getFrxRevisions().size() == 2;

            // Built before removal, while the FRXRevision is still part of the FRX, and published
            // only if the removal succeeds.
            ReviewItemRevisionDataChangedEventImpl event = createReviewItemRevisionDataRemovedEvent(Collections.singleton(frxRevision), currentUser);

            //check for comments. if there are comments in this frx, don't delete the revision/frx, but
            //to avoid a horrible exception, just return a message and leave frx and comments untouched.
            boolean canDeleteFrx = true;
            // Comments are checked only when this is the FRX's last revision, because removing it
            // would take the whole file out of the review; one comment visible to all is enough to
            // block it.
            if (frx.getFrxRevisions().size() == 1) {
                FRXDiscussionBrowser comments = commentManager.comments(frx);
               if (comments.where(DiscussionClauses.visibleToAll()).count() > 0) {
                   canDeleteFrx = false;
               }
            }

            // A refusal by review.removeRevision lands in the same else branch as a comment block,
            // so the message cannot tell which one happened.
            if (canDeleteFrx && review.removeRevision(rev)) {
                LogManager.logReviewRevisionRemoved(review, currentUser, frxRevision, frx);
                //the FR is removed with the FRX if we have removed the last FratRev
                if (frx.getCrucibleRevisions().size() == 0) {
                    LogManager.logReviewFrxRemoved(review, currentUser, frx, Collections.singletonList(rev));
                }

                fireReviewItemRevisionDataChangedEvent(event);
                removedItems.add(rev);
                // Applied only after a successful removal, so a refused removal leaves the diff
                // mode unchanged.
                if (changeDiffMode) {
                    frx.setShowAsDiff(false);
                }
                return true;
            } else {
                messages.add("Could not remove '" + rev.getPath() + "' " + rev.getRevision() + ". It has already been removed or it has comments.");
                return false;
            }
        }
        return true;
    }

    /**
     * Builds the event with the review's permanent id and the acting user's data, and records the
     * given FRXRevisions as removed.
     */
    private ReviewItemRevisionDataChangedEventImpl createReviewItemRevisionDataRemovedEvent(Collection<FRXRevision> frxRevs, User currentUser) {
        ReviewItemRevisionDataChangedEventImpl event = new ReviewItemRevisionDataChangedEventImpl(review.getPermId(), spiUtils.createUserData(currentUser), spiUtils);
        event.addRemovedRevisions(frxRevs);
        return event;
    }

    /**
     * Attaches max, and min when the attach method asks for it, to existingFrx, or to a new FRX
     * created from max when existingFrx is null. After each createAndAddFRXRevision call the FRX's
     * revision count is compared with prevSize; a larger count is taken to mean the revision was
     * really added, which sets minAdded or maxAdded. These flags decide the later notifications,
     * log entries, events and messages.
     */
    private void addRevision(User currentUser, FileRevisionExtraInfo existingFrx, CrucibleRevision min, CrucibleRevision max, Review.AttachMethod attachMethod) throws SourceException {
        boolean newlyAddedFrx = existingFrx == null;
        boolean hasComments = !newlyAddedFrx && existingFrx.isAnyPostedComments();

        boolean minAdded = false; //if min was added
        boolean maxAdded = false; //if max was added

        FRXRevisionManager frxRevManager = new FRXRevisionManager();
        int prevSize = 0;
        FileRevisionExtraInfo frx;
        // review.addRevision(max) already places max in the new FRX, so maxAdded starts out true
        // and prevSize stays 0.
        if (newlyAddedFrx) {
            frx = review.addRevision(max);
            maxAdded = true;
        } else {
            frx = existingFrx;
            List<FRXRevision> frxRevs = existingFrx.getFrxRevisions();
            prevSize = frxRevs.size();
        }

        Logs.APP_LOG.debug(" nwlyAddedFrx: " + newlyAddedFrx +
                " attachMethod: " + attachMethod +
                " source:  " + source +
                " max: " + max +
                " min: " + min +
                " frx: " + frx);

        // Only max is inserted, at the position the source picks with no lower bound.
        if (attachMethod == Review.AttachMethod.SINGLE_REVISION) {
            int maxInsertIndex = source.getInsertIndex(frx.getCrucibleRevisions(), max, null);
            List<FRXRevision> frxRevs = frxRevManager.createAndAddFRXRevision(frx, maxInsertIndex, max);

            if (prevSize != frxRevs.size()) {
                maxAdded = true;
            }
        } else if (attachMethod == Review.AttachMethod.ITERATION
            || attachMethod == Review.AttachMethod.DIFF_TO_PREVIOUS
            || attachMethod == Review.AttachMethod.SPECIFIC_DIFF) {
            int maxInsertIndex = source.getInsertIndex(frx.getCrucibleRevisions(), max, null);
            Logs.APP_LOG.debug(" maxInsertIndex: " + maxInsertIndex);
            // prevSize is updated after adding min, so the later comparison for max counts only
            // max's own insertion.
            if ((newlyAddedFrx || attachMethod == Review.AttachMethod.SPECIFIC_DIFF
                    || maxInsertIndex == 0
                    || (max.equals(frx.getFromRevision()) && Boolean.TRUE.equals(frx.getShowAsDiff())))
                    && !min.getId().equals(max.getId())) {

                //min is attached as well for a new FRX, for a specific diff, when max would be the first revision
                //or when max is the from revision of a diff-mode FRX
                List<FRXRevision> frxRevs = frxRevManager.createAndAddFRXRevision(frx, source.getInsertIndex(frx.getCrucibleRevisions(), min, max), min);
                if (prevSize != frxRevs.size()) {
                    minAdded = true;
                    prevSize = frxRevs.size();
                }
                //we need to recalculate maxInsertIndex, if min gets attached to this frx its insertIndex also changes
                maxInsertIndex = source.getInsertIndex(frx.getCrucibleRevisions(), max, null);
            }

            // This covers min and max being the same revision. Example: in ITERATION with min and
            // max both r5 added to a new FRX, diff mode is turned off, and if the FRX had been in
            // diff mode maxAdded is forced to true.
            if ((newlyAddedFrx || maxInsertIndex == -1)
                    && min.getId().equals(max.getId())) {
                if (frx.getShowAsDiff()) {
                    maxAdded = true; //max also added, forcing reindex
                }

                //detach to FRX, was in diff mode
                //we are adding to a diff mode frx a revision who's id is the same as the minimum revision in the frx
                frx.setShowAsDiff(false);
            }

            List<FRXRevision> frxRevs = frxRevManager.createAndAddFRXRevision(frx, maxInsertIndex, max);
            if (prevSize != frxRevs.size()) {
                maxAdded = true;
            }
        } else if (attachMethod == Review.AttachMethod.WHOLE_FILE
                || max.getId().equals(min.getId())) {
            frx.setShowAsDiff(false);
            frxRevManager.createAndAddFRXRevision(frx, source.getInsertIndex(frx.getCrucibleRevisions(), max, null), max);
            maxAdded = true;
        } else {
            if (newlyAddedFrx) {
                frxRevManager.createAndAddFRXRevision(frx, 0, min);
                frxRevManager.createAndAddFRXRevision(frx, 1, max);
                minAdded = true;
                maxAdded = true;
            }
        }


        // At most one notification goes out per call, for max if it was added and otherwise for
        // min.
        if (maxAdded) {
            addedItems.add(max);
            notify(max, frx, currentUser, notificationManager);
        }

        if (minAdded) {
            addedItems.add(min);
            if (!maxAdded) {
                notify(min, frx, currentUser, notificationManager);
            }
        }

        // A new FRX is logged and announced as a whole. For an existing FRX, getUpdateMessage
        // writes the per-revision log entries and fires the event as well as building the text, so
        // it has to be called even though only its return value is stored.
        if (newlyAddedFrx) {
            logAddingFrx(frx, currentUser);
        } else {
            if (hasComments) {
                messages.add("Note that line-based comments for " + frx.getFileRevision().getPath() +
                        " may no longer display correctly because the revisions have been updated.");
            }

            if (!maxAdded) {
                Logs.APP_LOG.debug(max.getPath() + " " + max.getRevision() + " is already included in this review.");
            }

            if (!max.getId().equals(min.getId()) && !minAdded) {
                Logs.APP_LOG.debug(min.getPath() + " " + min.getRevision() + " is already included in this review.");
            }

            messages.add(getUpdateMessage(min, minAdded, max, maxAdded, currentUser, frx));
        }
    }

    /**
     * Logs the new FRX and fires one added-revisions event covering every FRXRevision it holds at
     * this point.
     */
    private void logAddingFrx(FileRevisionExtraInfo frx, User currentUser) {
        LogManager.logReviewFrxAdded(review, currentUser, frx);
        fireReviewItemRevisionDataAddedEvent(frx.getFrxRevisions(), currentUser);
    }

    /**
     * Looks up the FRXRevision that now wraps fr in the FRX; the manager comes in as a parameter,
     * and addRevision passes this helper's own notificationManager.
     */
    private void notify(CrucibleRevision fr, FileRevisionExtraInfo frx, User user, NotificationManager notificationManager) {
        FRXRevision frxRev = frx.getFRXRevision(fr);
        notificationManager.noteFRXRevisionAdded(review, frxRev, user);
    }

    /**
     * Example: min r3 and max r5, both added, give "Updated <path>, now contains r3 and r5". With
     * neither added the text ends at "contains", and an event with an empty revision list is still
     * fired.
     */
    private String getUpdateMessage(CrucibleRevision min, boolean minAdded, CrucibleRevision max, boolean maxAdded, User currentUser, FileRevisionExtraInfo frx) {
        String msg = "Updated " + max.getPath() + ", now contains "
                + (minAdded ? min.getRevision() : "")
                + ((minAdded && maxAdded) ? " and " : "")
                + (maxAdded ? max.getRevision() : "");

        List<FRXRevision> frxRevs = new ArrayList<FRXRevision>();

        if (minAdded) {
            LogManager.logReviewRevisionAdded(review, currentUser, frx.getFRXRevision(min));
            frxRevs.add(frx.getFRXRevision(min));
        }

        if (maxAdded) {
            LogManager.logReviewRevisionAdded(review, currentUser, frx.getFRXRevision(max));
            frxRevs.add(frx.getFRXRevision(max));
        }
        fireReviewItemRevisionDataAddedEvent(frxRevs, currentUser);

        return msg;
    }

    /**
     * Wraps the given FRXRevisions as added in a new event tied to this review and user.
     */
    private void fireReviewItemRevisionDataAddedEvent(List<FRXRevision> frxRevs, User currentUser) {
        ReviewItemRevisionDataChangedEventImpl event = new ReviewItemRevisionDataChangedEventImpl(review.getPermId(), spiUtils.createUserData(currentUser), spiUtils);
        event.addAddedRevisions(frxRevs);
        fireReviewItemRevisionDataChangedEvent(event);
    }

    /**
     * The publisher is fetched from the Spring context under the bean name "eventPublisher" on
     * every call.
     */
    private void fireReviewItemRevisionDataChangedEvent(ReviewItemRevisionDataChangedEventImpl event) {
        SpringContext.<EventPublisher>getComponent(EventPublisher.class, "eventPublisher").publish(event);
    }

    /**
     * State shared by the three passes of addRevisions. The first pass fills the three ToLoad
     * lists in its cleanUp. The second pass triggers the lazy ancestor maps and sets
     * keyToRevisionMap in its cleanUp. The third pass only reads the maps. A map getter called
     * before its ToLoad list is set would cache an empty map, because the lookup methods return an
     * empty map for a null list, so the pass order must hold.
     */
    private class AddRevisionsCalculator {
        final User currentUser;
        final Collection<CrucibleRevision> revisions;
        final Review.AttachMethod attachMethod;
        final String fromRevisionStr;

        final List<Pair<Path, List<CrucibleRevision>>> list;
        private Map<RevInfoKey, RevInfoKey> firstDiffAncestorsMap;
        private Map<RevInfoKey, RevInfoKey> firstReviewedDiffAncestorsMap;
        private Map<RevInfoKey, RevInfoKey> firstBranchPointDiffAncestorsMap;
        Map<RevInfoKey, CrucibleRevision> keyToRevisionMap;

        public List<RevInfoKey> firstDiffsToLoad;
        public List<RevInfoKey> firstReviewedDiffsToLoad;
        public List<RevInfoKey> firstBranchPointDiffsToLoad;

        private AddRevisionsCalculator(User currentUser, Collection<CrucibleRevision> revisions, Review.AttachMethod attachMethod, String fromRevisionStr, List<Pair<Path, List<CrucibleRevision>>> list) {
            this.currentUser = currentUser;
            this.revisions = revisions;
            this.attachMethod = attachMethod;
            this.fromRevisionStr = fromRevisionStr;
            this.list = list;
        }

        /**
         * Runs the operator over each path group, taking the group's first entry as min and its
         * last as max, so every group must be non-empty. cleanUp runs once, after all groups.
         */
        void calculate(RevisionsCalculatorOperator operator) throws SourceException {
            for (Pair<Path, List<CrucibleRevision>> pair : list) {
                List<CrucibleRevision> crucibleRevisions = pair.getSecond();
                Path path = pair.getFirst();
                CrucibleRevision min = crucibleRevisions.get(0);
                CrucibleRevision max = crucibleRevisions.get(crucibleRevisions.size() - 1);

                operator.doLoop(path, min, max);
            }

            operator.cleanUp();
        }

        /**
         * Each map is computed on first request from the keys the first pass collected, and the
         * same instance is returned afterwards.
         */
        public Map<RevInfoKey, RevInfoKey> getFirstDiffAncestorsMap() throws FileRevisionException {
            if (firstDiffAncestorsMap == null) {
                firstDiffAncestorsMap = firstDiffAncestors(firstDiffsToLoad);
            }
            return firstDiffAncestorsMap;
        }

        public Map<RevInfoKey, RevInfoKey> getFirstReviewedDiffAncestorsMap() throws FileRevisionException {
            if (firstReviewedDiffAncestorsMap == null) {
                firstReviewedDiffAncestorsMap = firstReviewedDiffAncestors(firstReviewedDiffsToLoad);
            }
            return firstReviewedDiffAncestorsMap;
        }

        public Map<RevInfoKey, RevInfoKey> getFirstBranchPointDiffAncestorsMap() throws FileRevisionException {
            if (firstBranchPointDiffAncestorsMap == null) {
                firstBranchPointDiffAncestorsMap = firstBranchPointDiffAncestors(firstBranchPointDiffsToLoad);
            }
            return firstBranchPointDiffAncestorsMap;
        }

    }

    /**
     * Template for one pass. doLoop stores path, min and max in fields, then calls hooks according
     * to the attach method; the hooks may reassign min and max before loopCleanup reads them.
     * SINGLE_REVISION and WHOLE_FILE reach only loopCleanup. Every other method calls
     * ifNotSingleRevision and then at most one of the reviewed-diff, specific-diff or branch-point
     * hooks, so ITERATION and DIFF_TO_PREVIOUS get only the first-diff step.
     */
    private abstract static class RevisionsCalculatorOperator {

        protected AddRevisionsCalculator calculator;
        protected CrucibleRevision min;
        protected CrucibleRevision max;
        protected Path path;


        protected RevisionsCalculatorOperator(AddRevisionsCalculator calculator) {
            this.calculator = calculator;
        }

        abstract void cleanUp() throws SourceException;

        abstract void ifNotSingleRevision() throws SourceException;

        abstract void ifReviewedDiff() throws SourceException;

        /**
         * A no-op unless overridden; the first pass leaves it as is, because a specific diff needs
         * no ancestor walk.
         */
        void ifSpecificDiff() {}

        abstract void ifLastBranchPointDiff() throws SourceException;

        void loopCleanup() throws SourceException {}

        void doLoop(Path path, CrucibleRevision min, CrucibleRevision max) throws SourceException {
            this.min = min;
            this.max = max;
            this.path = path;

            //only calculate the "firstDiffs" if the diff-mode is not single revision
            if (!(calculator.attachMethod == Review.AttachMethod.SINGLE_REVISION) &&
                    !(calculator.attachMethod == Review.AttachMethod.WHOLE_FILE)) {
                ifNotSingleRevision();

                //only calculate reviewed diff if necessary
                if (calculator.attachMethod == Review.AttachMethod.REVIEWED_DIFF) {
                    ifReviewedDiff();
                //only calculate specific diff if really needed
                } else if (calculator.attachMethod == Review.AttachMethod.SPECIFIC_DIFF && !StringUtil.nullOrEmpty(calculator.fromRevisionStr)) {
                    ifSpecificDiff();
                } else if (calculator.attachMethod == Review.AttachMethod.LAST_BRANCH_POINT) {
                    ifLastBranchPointDiff();
                }
            }

            loopCleanup();
        }

    }

    /**
     * Nothing is added to the review until all three passes have gathered their data; each file
     * group is then added in the third pass's loopCleanup. With ALL_AND_FAIL the filter throws
     * IllegalArgumentException when every given revision is metadata-only.
     */
    public void addRevisions(final User currentUser,
                             Collection<CrucibleRevision> revisions,
                             Review.AttachMethod attachMethod,
                             final String fromRevisionStr,
                             MetadataFilter metadataFilter) throws SourceException, ReviewContentTooLargeException {

        // default value
        if (attachMethod == null) {
            attachMethod = Review.AttachMethod.ITERATION;
        }

        //Default Source of the review should be set to the first source
        if (StringUtils.isEmpty(review.getDefaultSource())) {
            // Only an empty default source is replaced, so a review keeps the first source it
            // received.
            review.setDefaultSource(source.getName());
        }

        // Called before any filtering or grouping, so the check uses the review's content as it is
        // before this call.
        review.checkRoomForMoreContentExists();

        //get textual revisions
        Collection<CrucibleRevision> textualRevisions =
                metadataFilter.filter(contentManager, source, revisions);


        final List<Pair<Path, List<CrucibleRevision>>> list = source.groupFileRevisions(textualRevisions);

        AddRevisionsCalculator addRevisionsCalculator = new AddRevisionsCalculator(currentUser, textualRevisions,
                                                                                   attachMethod, fromRevisionStr, list);


        // first pass: collect the keys whose ancestors have to be looked up
        addRevisionsCalculator.calculate(new RevisionsCalculatorOperator(addRevisionsCalculator) {
            // Keys are gathered in group order and handed to the calculator in cleanUp, so each
            // ancestor lookup runs once per batch instead of once per file.
            final List<RevInfoKey> firstDiffsToLoad = new ArrayList<RevInfoKey>();
            final List<RevInfoKey> firstReviewedDiffsToLoad = new ArrayList<RevInfoKey>();
            final List<RevInfoKey> firstBranchPointDiffsToLoad = new ArrayList<RevInfoKey>();

            @Override
            public void cleanUp() throws SourceException {
                calculator.firstDiffsToLoad = firstDiffsToLoad;
                calculator.firstReviewedDiffsToLoad = firstReviewedDiffsToLoad;
                calculator.firstBranchPointDiffsToLoad = firstBranchPointDiffsToLoad;
            }

            @Override
            void ifNotSingleRevision()  {
                // Every method that reaches this hook needs min's nearest ancestor as the default
                // lower end of the diff.
                final RevInfoKey minRik = min.getRevInfoKey();
                firstDiffsToLoad.add(minRik);
            }

            @Override
            void ifReviewedDiff() {
                // Reviewed-diff and branch-point walks start from max, not min, because they
                // search back from the newest revision in the group.
                firstReviewedDiffsToLoad.add(max.getRevInfoKey());
            }

            @Override
            void loopCleanup() {
            }

            @Override
            void ifLastBranchPointDiff() {
                firstBranchPointDiffsToLoad.add(max.getRevInfoKey());
            }
        });

        // second pass: load the revisions the diffs will be made against
        addRevisionsCalculator.calculate(new RevisionsCalculatorOperator(addRevisionsCalculator) {
            final List<RevInfoKey> revInfoKeysToLoad = new ArrayList<RevInfoKey>();

            @Override
            public void cleanUp() {
                // All ancestor revisions and specific-diff revisions found in this pass are loaded
                // in a single call; the third pass resolves them by RevInfoKey through the
                // resulting map.
                calculator.keyToRevisionMap =
                    contentManager.getLazyCrucibleRevisions(source, revInfoKeysToLoad);
            }

            @Override
            void ifNotSingleRevision() throws FileRevisionException {
                final RevInfoKey minRik = min.getRevInfoKey();
                // The first call here computes the whole first-diff map for every collected key; a
                // key maps to null when its walk visited nothing.
                final RevInfoKey rik = calculator.getFirstDiffAncestorsMap().get(minRik);
                calculator.getFirstDiffAncestorsMap().put(minRik, rik);
                if (rik != null) {
                    revInfoKeysToLoad.add(rik);
                }
            }

            @Override
            void ifReviewedDiff() throws FileRevisionException {
                final RevInfoKey maxRik = max.getRevInfoKey();
                final RevInfoKey firstReviewedRik = calculator.getFirstReviewedDiffAncestorsMap().get(maxRik);
                // A null result means no ancestor was found, and nothing is loaded for that file.
                if (firstReviewedRik != null) {
                    revInfoKeysToLoad.add(firstReviewedRik);
                    calculator.getFirstReviewedDiffAncestorsMap().put(maxRik, firstReviewedRik);
                }
            }

            @Override
            void ifSpecificDiff() {
                // The key is built from the group's path and the caller's revision string, with no
                // check that such a revision exists; if loading finds nothing, the third pass
                // finds no match and leaves min unchanged.
                final RevInfoKey specifiedRevInfoKey =
                                new RevInfoKey(path, fromRevisionStr);
                revInfoKeysToLoad.add(specifiedRevInfoKey);
            }

            @Override
            void loopCleanup() {
            }

            @Override
            void ifLastBranchPointDiff() throws FileRevisionException {
                final RevInfoKey maxRik = max.getRevInfoKey();
                final RevInfoKey firstBranchPointRik = calculator.getFirstBranchPointDiffAncestorsMap().get(maxRik);
                if (firstBranchPointRik != null) {
                    revInfoKeysToLoad.add(firstBranchPointRik);
                    calculator.getFirstBranchPointDiffAncestorsMap().put(maxRik, firstBranchPointRik);
                }
            }
        });

        // third pass: work out min and max for each file and add them
        addRevisionsCalculator.calculate(new RevisionsCalculatorOperator(addRevisionsCalculator) {
            @Override
            public void cleanUp() {
            }

            @Override
            void ifNotSingleRevision() throws FileRevisionException {
                // For every method except SINGLE_REVISION and WHOLE_FILE, min first becomes min's
                // nearest ancestor; a later hook may replace it again. Example: adding r5 to r7 of
                // a file whose walk from r5 visits r4 first gives min r4 and max r7.
                final RevInfoKey rikMin = calculator.getFirstDiffAncestorsMap().get(min.getRevInfoKey());
                if (rikMin != null) {
                    min = calculator.keyToRevisionMap.get(rikMin);
                }
            }

            @Override
            void ifReviewedDiff() throws FileRevisionException {
                // With no reviewed ancestor the inner lookup yields null, no loaded revision
                // matches, and min stays the first-diff ancestor chosen above.
                final CrucibleRevision lastReviewed =
                    calculator.keyToRevisionMap.get(calculator.getFirstReviewedDiffAncestorsMap().get(max.getRevInfoKey()));

                if (lastReviewed != null) {
                    min = lastReviewed;
                }
            }

            @Override
            void ifSpecificDiff() {
                final RevInfoKey specifiedRevInfoKey =
                                new RevInfoKey(path, fromRevisionStr);
                final CrucibleRevision specified = calculator.keyToRevisionMap.get(specifiedRevInfoKey);
                if (specified != null) {
                    // Example: with max committed on day 10 and the specified revision on day 12,
                    // the specified one becomes max and the range runs from min to it; a specified
                    // revision from day 8, or any missing date, makes it the new min instead.
                    if (specified.getCommitDate() != null
                        && min.getCommitDate() != null
                        && max.getCommitDate() != null
                        && !specified.getCommitDate().before(max.getCommitDate())) {
                        // when user attempts to set "min" date value *after* "max" one, we understand him the following way:
                        // he wants to set in his diff not a single revision but a revisions range
                        max = specified;
                    } else {
                        min = specified;
                    }
                }
            }

            @Override
            void ifLastBranchPointDiff() throws FileRevisionException {
                final CrucibleRevision lastBranchPoint = calculator.keyToRevisionMap.get(calculator.getFirstBranchPointDiffAncestorsMap().get(max.getRevInfoKey()));
                // With no branch point, min is set equal to max, which sends addRevision to the
                // same-id branch and attaches max as a whole file.
                if (lastBranchPoint != null) {
                    min = lastBranchPoint; //should generate a diff, keeping invariant found below
                } else {
                    min = max; //forcing max
                }
            }

            @Override
            void loopCleanup() throws SourceException {
                // ensure that we are not adding frs to a frx twice (on repeated calls)
                FileRevisionExtraInfo existing = null;
                // Only FRXs from the same source as max are tested, and the first whose revisions
                // lie on one ancestry line with min and max gets the new revisions. For WHOLE_FILE
                // min is left out of the test. With no match, existing stays null and addRevision
                // creates a new FRX.
                for (FileRevisionExtraInfo frx : review.getFrxs()) {
                    if (frx.getFileRevision().getSourceName().equals(max.getSourceName())) {

                        boolean isWholeFile = calculator.attachMethod.equals(Review.AttachMethod.WHOLE_FILE);
                        boolean isOnAncestryLine = source.isOnAncestryLine(frx.getCrucibleRevisions(), isWholeFile? null : min, max);

                        if (isOnAncestryLine) {
                            existing = frx;
                            break;
                        }
                    }
                }

                addRevision(calculator.currentUser, existing, min, max, calculator.attachMethod);
            }

        });

	}

    /**
     * Chooses how addRevisions drops metadata-only revisions before anything is grouped or added.
     */
    public enum MetadataFilter {
        /**
         * Do not filter anything
         */
        NONE {
            @Override
            public Collection<CrucibleRevision> filter(ContentManager contentManager, Source source, Collection<CrucibleRevision> revisions) {
                return revisions;
            }
        },

        /**
         * Filter any revision that only has metadata changes
         */
        ALL {
            @Override
            public Collection<CrucibleRevision> filter(ContentManager contentManager, Source source, Collection<CrucibleRevision> revisions) {
                // Only a RepositorySource is filtered; any other source returns the input as it
                // is. The revisions are copied into a new list first, so removing entries here
                // leaves the caller's collection untouched. Each revision's details are checked
                // synchronously before isMetadataOnlyChange is read, and the debug line is written
                // only for revisions with a stored path.
                if (source instanceof RepositorySource) {
                    List<CrucibleRevision> filteredRevisions = new LinkedList<CrucibleRevision>(revisions);
                    Iterator<CrucibleRevision> iterator = filteredRevisions.iterator();
                    while (iterator.hasNext()) {
                        CrucibleRevision next = iterator.next();
                        contentManager.checkRevisionDetailsSynchronously(next, source);
                        if (next.isMetadataOnlyChange()) {
                            if (next.getStoredPath() != null) {
                                Logs.APP_LOG.debug("Excluding " + next.getRevInfoKey() + " since its a metadata only change");
                            }
                            iterator.remove();
                        }
                    }
                    return filteredRevisions;
                } else {
                    return revisions;
                }
            }
        },

        /**
         * Filter any revision that only has metadata changes, and throw an error if we end up with no revisions
         */
        ALL_AND_FAIL {
            @Override
            public Collection<CrucibleRevision> filter(ContentManager contentManager, Source source, Collection<CrucibleRevision> revisions) {
                // Throws only when a non-empty input is filtered down to nothing; an empty input
                // comes back empty with no error.
                Collection<CrucibleRevision> filteredRevisions = ALL.filter(contentManager, source, revisions);
                if (filteredRevisions.size() == 0 && revisions.size() != 0) {
                    throw new IllegalArgumentException("At least one revision being added must be a textual change");
                }
                return filteredRevisions;
            }
        };



        /**
         * Filters out any revisions from revisions that shouldn't be added.
         *
         * @param contentManager
         * @param source source we are working off
         * @param revisions the revisions to consider adding
         * @return the revisions to add
         */
        abstract Collection<CrucibleRevision> filter(ContentManager contentManager, Source source, Collection<CrucibleRevision> revisions);
    }
}
