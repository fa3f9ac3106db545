/*
 * Adds file revisions to a review and removes them, collecting the revisions added, removed and
 * left in place, plus messages for the user, in lists that grow across calls on one instance.
 * Adding goes through addRevisions: it filters out metadata-only changes, groups the revisions by
 * path, then makes three passes over the groups. The first pass batch-resolves ancestor keys
 * through visitAncestors. The second batch-loads the revisions for those keys. The third settles
 * min and max for each path and hands them to addRevision, so the passes must run in this order
 * because each reads maps filled by the cleanUp of the one before. Removal updates the review,
 * logs through LogManager and publishes a ReviewItemRevisionDataChangedEventImpl.
 */
package com.evbevex.crucible.util;

import com.atlassian.crucible.event.ReviewItemRevisionDataChangedEventImpl;
import com.atlassian.crucible.explorers.CrucibleChangeSet;
import com.atlassian.crucible.spi.impl.SPIUtils;
import com.atlassian.fecru.user.User;
import com.evbevex.crucible.model.CrucibleRevision;
import com.evbevex.crucible.model.FRXRevision;
import com.evbevex.crucible.model.FileRevisionException;
import com.evbevex.crucible.model.FileRevisionExtraInfo;
import com.evbevex.crucible.model.Review;
import com.evbevex.crucible.model.discussion.DiscussionClauses;
import com.evbevex.crucible.model.discussion.FRXDiscussionBrowser;
import com.evbevex.crucible.model.managers.CommentManager;
import com.evbevex.crucible.model.managers.EventPublisherLocator;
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
 * This class knows all the rules for adding file revisions to a review in its various modes.
 */
public class ReviewCreationHelper {
    /**
     * The review that every add and remove in this helper reads and changes.
     */
    private final Review review;
    /**
     * Used for changeset lookup, ancestor search, insert indexes and ancestry checks, so most
     * operations depend on it being available.
     */
    private final Source source;

    /**
     * Strategies that addRevisions applies before grouping, to drop revisions that change only
     * metadata.
     */
    public enum MetadataFilter {
        NONE() {
            // Returns the caller's collection itself, with no copy and no filtering.
            public Collection<CrucibleRevision> filter(Source source, Collection<CrucibleRevision> revisions) {
                return revisions;
            }
        },
        // filters out revisions that are not textual changes
        ALL() {
            // Filters only for a RepositorySource; it copies the input into a new LinkedList so
            // removing through the iterator leaves the caller's collection untouched, and any
            // other source gets its input back unfiltered.
            public Collection<CrucibleRevision> filter(Source source, Collection<CrucibleRevision> revisions) {
                if (source instanceof RepositorySource) {
                    List<CrucibleRevision> filteredRevisions = new LinkedList<CrucibleRevision>(revisions);
                    Iterator<CrucibleRevision> iterator = filteredRevisions.iterator();
                    while (iterator.hasNext()) {
                        CrucibleRevision next = iterator.next();
                        if (next.isMetadataOnlyChange()) {
                            // Only the debug log depends on the stored path; the revision is
                            // removed whether or not the path is null.
                            if (next.getStoredPath() != null) {
                                Logs.APP_LOG.debug("Excluding " + next.getRevInfoKey() + " since its a metadata only change");
                            }
                            iterator.remove();
                        }
                    }
                    return filteredRevisions;
                }
                return revisions;
            }
        },
        /**
         * Throws only when filtering emptied a non-empty input: three metadata-only revisions give
         * 0 filtered against 3 given and fail, while an empty input returns empty without
         * throwing.
         */
        ALL_AND_FAIL() {
            public Collection<CrucibleRevision> filter(Source source, Collection<CrucibleRevision> revisions) {
                Collection<CrucibleRevision> filteredRevisions = ALL.filter(source, revisions);
                if (filteredRevisions.size() == 0 && revisions.size() != 0) {
                    throw new IllegalArgumentException("At least one revision being added must be a textual change");
                }
                return filteredRevisions;
            }
        };

        /**
         * Implementations may return the input collection or a new one, so callers must not count
         * on getting a copy.
         */
        public abstract Collection<CrucibleRevision> filter(Source source, Collection<CrucibleRevision> revisions);
    }

    /**
     * Filled by addRevision and read through the getters; these lists are never cleared here, so
     * results pile up across calls.
     */
    private final List<CrucibleRevision> addedItems = new LinkedList<CrucibleRevision>();
    private final List<CrucibleRevision> removedItems = new LinkedList<CrucibleRevision>();
    private final List<CrucibleRevision> unremovedItems = new LinkedList<CrucibleRevision>();
    private final List<String> messages = new LinkedList<String>();

    /**
     * Used in the second pass of addRevisions to load, in one batch, the revisions behind the
     * ancestor keys.
     */
    private ContentManager contentManager;
    private final NotificationManager notificationManager;
    private final SPIUtils spiUtils;
    /**
     * Used by removeRevision to check whether the last revision of an FRX still has comments
     * visible to all.
     */
    private final CommentManager commentManager;

    /**
     * Constructs a helper for adding items to a review.
     *
     * @param source         review source
     * @param review         review to add to
     * @param contentManager
     * @throws SourceException if the source is not available
     */
    public ReviewCreationHelper(Source source, Review review, ContentManager contentManager, NotificationManager notificationManager, SPIUtils spiUtils, CommentManager commentManager) throws SourceException {
        this.source = source;
        this.review = review;
        this.contentManager = contentManager;
        this.notificationManager = notificationManager;
        this.spiUtils = spiUtils;
        this.commentManager = commentManager;

        // Availability is checked once here, and the source's own exception is thrown; later,
        // visitAncestors handles an unavailable source by adding a message instead of throwing.
        if (!source.isAvailable()) {
            throw source.getException();
        }
    }

    /**
     * Returns the live list rather than a copy, so a caller that changes it changes the helper's
     * record.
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

    //                                  Operations
    // ----------------------------------------------------------------------------------------------------

    private interface AncestorsVisitor {
        /**
         * Called for an ancestor for which the finder found no reviews; the return value decides
         * whether the walk goes on.
         */
        boolean visitUnreviewed(RevInfoKey fr);

        /**
         * Called for an ancestor that appears in at least one review, with those reviews passed
         * in.
         */
        boolean visitReviewed(RevInfoKey fr, Collection<Review> reviews);
    }

    /**
     * When the source is unavailable, its reason goes into messages and no ancestor is visited, so
     * the visitor's fields stay null and callers map the key to null.
     */
    private void visitAncestors(RevInfoKey fr, final AncestorsVisitor v, final FileRevisionToReviewMapper finder) throws FileRevisionException {
        if (!source.isAvailable()) {
            messages.add(source.getReason());
            return;
        }
        source.searchAncestors(fr, new Predicate<RevInfoKey>() {
            public boolean apply(RevInfoKey revKey) {
                /*
                * The visitor returns true to keep walking the ancestors; the search stops once it returns false.
                */
                Collection<Review> reviews = finder.findReviewsForRevision(revKey);
                // An empty collection from the finder means no review holds this ancestor, which
                // picks the unreviewed callback.
                if (reviews.isEmpty()) {
                    return !v.visitUnreviewed(revKey);
                }
                return !v.visitReviewed(revKey, reviews);
            }
        });
    }

    // Walk back through the ancestors of each key until a revision contained in a review is found;
    // falls back to the nearest ancestor.
    public Map<RevInfoKey, RevInfoKey> firstReviewedDiffAncestors(List<RevInfoKey> keys) throws FileRevisionException {
        // One Guesser per key remembers the nearest ancestor seen and the first ancestor found in
        // a review. For key r5 with ancestors r4, r3 (reviewed) and r2, first is r4 and guess is
        // r3, so r5 maps to r3; with nothing reviewed it maps to r4; with no ancestors it maps to
        // null.
        Map<RevInfoKey, RevInfoKey> keyMap = new HashMap<RevInfoKey, RevInfoKey>();
        // A null or empty list returns an empty map without touching the source.
        if (keys == null || keys.isEmpty()) return keyMap;

        // One finder is created per batch and seeded with every key before the per-key walks, so
        // all walks share it.
        final FileRevisionToReviewMapper finder = new FileRevisionToReviewMapper(source);
        finder.seedKeys(keys);

        for (final RevInfoKey key : keys) {
            class Guesser implements AncestorsVisitor {
                RevInfoKey first, guess;

                public boolean visitUnreviewed(RevInfoKey fr) {
                    if (first == null) first = fr;
                    return true; // this will keep running down the stack
                }

                public boolean visitReviewed(RevInfoKey fr, Collection<Review> reviews) {
                    if (first == null) first = fr;
                    guess = fr;
                    return false;// this pops us out of the stack
                }
            }

            Guesser v = new Guesser();
            visitAncestors(key, v, finder);
            // A reviewed ancestor wins; otherwise the nearest ancestor is used, which may itself
            // be null.
            RevInfoKey first = v.guess != null ? v.guess : v.first;
            keyMap.put(key, first);
        }
        return keyMap;
    }

    // Walk back through the ancestors of each key until a revision is found
    // on a different branch from the nearest ancestor.
    public Map<RevInfoKey, RevInfoKey> firstBranchPointDiffAncestors(List<RevInfoKey> keys) throws FileRevisionException {
        // The walk compares each ancestor's branch with the branch of the nearest ancestor, not of
        // the key, and stops at the first difference, whether or not that ancestor is reviewed.
        // For r5 with ancestors r4 (branch B), r3 (B) and r2 (trunk), the first branch is B and r5
        // maps to r2; if the branch never changes, the key maps to null.
        Map<RevInfoKey, RevInfoKey> keyMap = new HashMap<RevInfoKey, RevInfoKey>();
        if (keys == null || keys.isEmpty()) return keyMap;

        final FileRevisionToReviewMapper finder = new FileRevisionToReviewMapper(source);
        finder.seedKeys(keys);

        for (final RevInfoKey key : keys) {
            class Guesser implements AncestorsVisitor {
                RevInfoKey first, guess;
                String firstBranch;
                RevisionCache revCache;

                public boolean visitUnreviewed(RevInfoKey fr) {
                    if (first == null) first = fr;

                    if (!getBranch(fr).equals(getFirstBranch())) {
                        guess = fr;
                        return false; // will pop us out of the stack
                    }
                    return true; // this will keep running down the stack
                }

                public boolean visitReviewed(RevInfoKey fr, Collection<Review> reviews) {
                    if (first == null) first = fr;

                    if (!getBranch(fr).equals(getFirstBranch())) {
                        guess = fr;
                        return false; // will pop us out of the stack
                    }

                    return true; // this will keep running down the stack
                }

                /**
                 * Computed lazily on the first comparison; both visit methods set first before
                 * calling this, so first is never null here.
                 */
                private String getFirstBranch() throws DbException {
                    if (firstBranch == null) {
                        firstBranch = getBranch(first);
                    }
                    return firstBranch;
                }

                /**
                 * Reads the branch from the repository's revision cache, one lookup per visited
                 * ancestor.
                 */
                private String getBranch(RevInfoKey key) throws DbException {
                    return getRevCache().getFileRevision(key).getBranch();
                }

                private RevisionCache getRevCache() {
                    if (revCache == null) {
                        // Assumes the source is a RepositorySource; the cast throws
                        // ClassCastException for any other kind. The cache is fetched once per
                        // Guesser and reused for the rest of that key's walk.
                        revCache = ((RepositorySource) source).getRepoEngine().getRevisionCache();
                    }
                    return revCache;
                }
            }

            Guesser v = new Guesser();
            visitAncestors(key, v, finder);
            // Keys whose ancestors never leave the first branch map to null, and the later passes
            // skip loading for them.
            keyMap.put(key, v.guess /*could be null*/);
        }
        return keyMap;
    }

    /**
     * For each of the given revision keys, find its nearest ancestor.
     *
     * @param keys revision keys
     * @return a Map that maps each revision key to its nearest ancestor, or null if there was none
     * @throws FileRevisionException
     */
    private Map<RevInfoKey, RevInfoKey> firstDiffAncestors(List<RevInfoKey> keys) throws FileRevisionException {
        // Each visitor stops at the first ancestor it sees, reviewed or not, so every key maps to
        // its immediate ancestor, or to null when it has none or the source is unavailable.
        Map<RevInfoKey, RevInfoKey> keyMap = new HashMap<RevInfoKey, RevInfoKey>();
        if (keys == null || keys.isEmpty()) return keyMap;

        final FileRevisionToReviewMapper finder = new FileRevisionToReviewMapper(source);
        finder.seedKeys(keys);

        for (final RevInfoKey key : keys) {
            class Guesser implements AncestorsVisitor {
                RevInfoKey first;

                public boolean visitUnreviewed(RevInfoKey fr) {
                    first = fr;
                    return false;
                }

                public boolean visitReviewed(RevInfoKey fr, Collection<Review> reviews) {
                    first = fr;
                    return false;
                }
            }
            Guesser v = new Guesser();
            visitAncestors(key, v, finder);
            keyMap.put(key, v.first);
        }
        return keyMap;
    }

    /**
     * Revisions that removeRevision refuses go to unremovedItems; a null revision counts as
     * removed and lands in neither list.
     */
    public void removeRevisions(User currentUser, Collection<CrucibleRevision> revisions, boolean removeDanglingFrom) {
        for (CrucibleRevision revision : revisions) {
            if (!removeRevision(currentUser, revision, removeDanglingFrom)) {
                unremovedItems.add(revision);
            }
        }
    }

    public boolean removeFrx(User currentUser, Integer frxId) {
        // The event and the revision list are taken from the FRX before removal is tried, and the
        // event is published only if removeFRX succeeds.
        FileRevisionExtraInfo frx = FRXManager.getById(frxId);
        CrucibleRevision fr = frx.getFileRevision();
        List<CrucibleRevision> revisions = frx.getCrucibleRevisions();
        ReviewItemRevisionDataChangedEventImpl event = createReviewItemRevisionDataRemovedEvent(frx.getFrxRevisions(), currentUser);
        boolean removed = review.removeFRX(frx);
        if (!removed) {
            messages.add("Could not remove '" + frx.getFileRevision().getPath() + ". It has already been removed or it has comments.");
            return false;
        }
        LogManager.logReviewFrxRemoved(review, currentUser, frx, revisions);
        fireReviewItemRevisionDataChangedEvent(event);

        // Only the FRX's own file revision is recorded as removed, not each of its revisions.
        removedItems.add(fr);
        return true;
    }

    public void removeAllRevisions(User currentUser) {
        // Loops over a copy, so the loop does not depend on what removeFRX does to the review's
        // own collection.
        List<FileRevisionExtraInfo> frxs = new ArrayList<FileRevisionExtraInfo>(review.getFrxs());
        // A single event collects the removed revisions of every FRX and is published once after
        // the loop, even when the review had no FRXs.
        ReviewItemRevisionDataChangedEventImpl event = new ReviewItemRevisionDataChangedEventImpl(spiUtils, review, currentUser);
        for (FileRevisionExtraInfo frx : frxs) {
            frx.getFileRevision();
            List<CrucibleRevision> frs = new ArrayList<CrucibleRevision>();
            for (FRXRevision frxRev : frx.getFrxRevisions()) {
                frs.add(frxRev.getRevision());
            }
            // Each revision of each FRX is recorded as removed before removeFRX is called, and the
            // boolean that removeFRX returns is not checked.
            removedItems.addAll(frs);

            review.removeFRX(frx);
            LogManager.logReviewFrxRemoved(review, currentUser, frx, frs);
            event.addRemovedRevisions(frx.getFrxRevisions());
        }
        fireReviewItemRevisionDataChangedEvent(event);
        frxs.clear();
    }

    /**
     * Removes a revision from the review
     *
     * @param currentUser
     * @param rev         the revision in the FileRevisionExtraInfo to remove
     * @param removeDiff  whether removing the "to" revision of a diff should also remove its "from" revision
     * @return true or false depending on whether the revision could be removed
     */
    private boolean removeRevision(User currentUser, CrucibleRevision rev, boolean removeDiff) {
        // A null revision is treated as nothing to remove and returns true.
        if (rev != null) {
            FileRevisionExtraInfo frx = review.getFRX(rev);
            FRXRevision frxRevision = frx.getFRXRevision(rev);
            // When removing the second revision (order 1) of an FRX shown as a diff, the target
            // becomes the diff's from revision. With exactly two revisions, the to revision is
            // first removed by a recursive call with removeDiff false, so the recursion cannot
            // switch again; with more revisions, only the from revision is removed. The result of
            // the recursive call is ignored.
            if (removeDiff && frxRevision.getOrder() == 1 && frx.getShowAsDiff()) {
                FRXRevision fromFrxRev = frx.getFromFRXRevision();
                CrucibleRevision fromRev = fromFrxRev.getRevision();

                if (frx.getFrxRevisions().size() == 2) {
                    removeRevision(currentUser, rev, false);
                }
                frxRevision = fromFrxRev;
                rev = fromRev;
            }

            // Captured before the removal: an FRX that held exactly two revisions has its diff
            // display turned off once a removal succeeds.
            boolean changeDiffMode = frx.getFrxRevisions().size() == 2;

            /*
             * ReviewItemRevisionDataChangedEventImpl takes FRXRevisions to know the Path and old and new revisions strs of the
             * removed revisions.
             */
            ReviewItemRevisionDataChangedEventImpl event = createReviewItemRevisionDataRemovedEvent(Collections.singleton(frxRevision), currentUser);

            boolean canDeleteFrx = true;

            // Comments block removal only when this is the FRX's last revision; revisions in
            // larger FRXs skip this check and depend on review.removeRevision alone.
            if (frx.getFrxRevisions().size() == 1) {
                FRXDiscussionBrowser comments = commentManager.comments(frx);
                if (comments.where(DiscussionClauses.visibleToAll()).count() > 0) {
                    canDeleteFrx = false;
                }
            }

            // Short-circuits, so review.removeRevision is not called when visible comments already
            // block the removal.
            if (!canDeleteFrx || !review.removeRevision(rev)) {
                messages.add("Could not remove '" + rev.getPath() + "' " + rev.getRevision() + ". It has already been removed or it has comments.");
                return false;
            }

            LogManager.logReviewRevisionRemoved(review, currentUser, frxRevision, frx);

            // When no revisions remain, the whole FRX is logged as removed as well.
            if (frx.getCrucibleRevisions().size() == 0) {
                LogManager.logReviewFrxRemoved(review, currentUser, frx, Collections.singletonList(rev));
            }

            fireReviewItemRevisionDataChangedEvent(event);

            removedItems.add(rev);

            if (changeDiffMode) {
                frx.setShowAsDiff(false);
            }

            return true;
        }
        return true;
    }

    private ReviewItemRevisionDataChangedEventImpl createReviewItemRevisionDataRemovedEvent(Collection<FRXRevision> frxRevs, User currentUser) {
        ReviewItemRevisionDataChangedEventImpl event = new ReviewItemRevisionDataChangedEventImpl(spiUtils, review, currentUser);
        event.addRemovedRevisions(frxRevs);
        return event;
    }

    /**
     * Adds the min and max revisions to the review where they are not already there.
     *
     * *This* method does all the work.
     *
     * @param currentUser          user
     * @param existingFrx          the FRX which maps to the min and max revisions
     * @param minInputFr           the earliest revision to add
     * @param maxInputFr           the latest revision to add
     * @param attachMethod @throws SourceException
     */
    private void addRevision(User currentUser, FileRevisionExtraInfo existingFrx, final CrucibleRevision minInputFr, final CrucibleRevision maxInputFr, final Review.AttachMethod attachMethod) throws SourceException {
        // hasComments can only be true for an existing FRX. prevSize stays 0 for a new FRX, so the
        // size checks below count max as added for it.
        final boolean newlyAddedFrx = existingFrx == null;
        final boolean hasComments = !newlyAddedFrx && existingFrx.isAnyPostedComments();
        CrucibleRevision min = minInputFr;
        CrucibleRevision max = maxInputFr;
        boolean minAdded = false;
        boolean maxAdded = false;

        FRXRevisionManager frxRevManager = new FRXRevisionManager();
        FileRevisionExtraInfo frx;
        List<FRXRevision> frxRevs;
        int prevSize = 0;
        if (newlyAddedFrx) {
            // creates the FRX and the max FRXRevision (and adds it properly)

            frx = review.addRevision(max);
            maxAdded = true;
        } else {
            frx = existingFrx;
            frxRevs = existingFrx.getFrxRevisions(); // these are already added properly
            prevSize = frxRevs.size();
        }

        if (attachMethod == Review.AttachMethod.SINGLE_REVISION) {
            // Only max goes in, at the position the source picks among the FRX's current
            // revisions; min is ignored in this mode.
            int maxInsertIndex = source.getInsertIndex(frx.getCrucibleRevisions(), max, null);
            frxRevs = frxRevManager.createAndAddFRXRevision(frx, maxInsertIndex, max);
            if (prevSize != frxRevs.size()) // ie A FRXRevision was added
            {
                maxAdded = true;
            }
        } else if (attachMethod == Review.AttachMethod.ITERATION || attachMethod == Review.AttachMethod.DIFF_TO_PREVIOUS || attachMethod == Review.AttachMethod.SPECIFIC_DIFF) {
            int maxInsertIndex = source.getInsertIndex(frx.getCrucibleRevisions(), max, null);

            /* 
            * We add the min revision to render a diff if:
            *
            * 1. we're adding a brand-new FRX
            * 2. we're in SPECIFIC_DIFF mode
            * 3. the max revision will be inserted at 0
            * 4. this review item is in diff mode and max is already its from-revision
            *
            * *and* min and max differ.
            */
            if ((newlyAddedFrx || attachMethod == Review.AttachMethod.SPECIFIC_DIFF || maxInsertIndex == 0 || max.equals(frx.getFromRevision()) && Boolean.TRUE.equals(frx.getShowAsDiff())) && !min.getId().equals(max.getId())) {
                // min is placed relative to max; prevSize then takes the new size, so the later
                // check on max compares against the count that already includes min.
                frxRevs = frxRevManager.createAndAddFRXRevision(frx, source.getInsertIndex(frx.getCrucibleRevisions(), min, max), min);
                if (prevSize != frxRevs.size()) // ie A FRXRevision was added
                {
                    minAdded = true;
                    prevSize = frxRevs.size();
                }
                // the insert index of max may have moved after adding min
                maxInsertIndex = source.getInsertIndex(frx.getCrucibleRevisions(), max, null);
            }
            // When min and max have the same id and the FRX is new, or the source gave -1 for max,
            // diff display is turned off; if it had been on, max is reported as added so the
            // change shows up in the notices.
            if ((newlyAddedFrx || maxInsertIndex == -1) && min.getId().equals(max.getId())) {
                if (frx.getShowAsDiff()) {
                    maxAdded = true;
                }
                frx.setShowAsDiff(false);
            }

            // max is inserted in all these modes, and is counted as added only if the FRX's
            // revision count grew.
            frxRevs = frxRevManager.createAndAddFRXRevision(frx, maxInsertIndex, max);
            if (prevSize != frxRevs.size()) // ie A FRXRevision was added
            {
                maxAdded = true;
            }
        } else if (attachMethod == Review.AttachMethod.WHOLE_FILE || max.getId().equals(min.getId())) {
            frx.setShowAsDiff(false); // could be a no-op if newly added
            frxRevManager.createAndAddFRXRevision(frx, source.getInsertIndex(frx.getCrucibleRevisions(), max, null), max);
            maxAdded = true;
        } else if (newlyAddedFrx) {
            frxRevManager.createAndAddFRXRevision(frx, 0, min);
            frxRevManager.createAndAddFRXRevision(frx, 1, max);
            minAdded = true; // sets up 2 FRXRevisions on the frx
            maxAdded = true;
        }

        // At most one notification is sent per call: min is notified only when max was not added.
        if (maxAdded) {
            addedItems.add(max);
            notify(max, frx, currentUser, notificationManager);
        }
        if (minAdded) {
            addedItems.add(min);
            if (!maxAdded)
                notify(min, frx, currentUser, notificationManager);
        }
        // A new FRX is logged and announced as a whole; an existing one gets per-revision logs and
        // an event through getUpdateMessage.
        if (newlyAddedFrx) {
            logAddingFrx(frx, currentUser);
        } else {
            if (hasComments) {
                messages.add("Note that line-based comments for " + frx.getFileRevision().getPath() + " may no longer display correctly because the revisions have been updated.");
            }

            if (!maxAdded) {
                Logs.APP_LOG.debug(max.getPath() + " " + max.getRevision() + " is already included in this review.");
            }
            if (!max.getId().equals(min.getId()) && !minAdded) {
                Logs.APP_LOG.debug(min.getPath() + " " + min.getRevision() + " is already included in this review.");
            }

            // getUpdateMessage is called for its side effects too: it logs the added revisions and
            // fires the added event before returning the text.
            messages.add(getUpdateMessage(min, minAdded, max, maxAdded, currentUser, frx));
        }
    }

    private void logAddingFrx(FileRevisionExtraInfo frx, User currentUser) {
        LogManager.logReviewFrxAdded(review, currentUser, frx);
        fireReviewItemRevisionDataAddedEvent(frx.getFrxRevisions(), currentUser);
    }

    private void notify(CrucibleRevision fr, FileRevisionExtraInfo frx, User user, NotificationManager notificationManager) {
        // Looks up the FRXRevision that wraps this revision in the FRX, so the revision must
        // already have been added there.
        FRXRevision frxRev = frx.getFRXRevision(fr);
        notificationManager.noteFRXRevisionAdded(review, frxRev, user);
    }

    /**
     * Adds the revisions of a changeset to the review.
     *
     * @param currentUser             the current logged in user
     * @param csid                    the id of a changeset to be added
     * @param attachMethod            how the revisions are attached
     * @param fromRevisionStr         for specificdiff
     * @param metadataFilter          which metadata-only changes to leave out
     * @throws SourceException
     * @throws IllegalArgumentException if the changeset does not exist
     */
    public CrucibleChangeSet addChangeSet(User currentUser, String csid, Review.AttachMethod attachMethod, String fromRevisionStr, MetadataFilter metadataFilter) throws SourceException {
        // An unknown changeset id gives IllegalArgumentException before anything is added;
        // otherwise all its revisions go through addRevisions and the changeset is returned.
        CrucibleChangeSet cs = source.getChangeSet(csid);
        if (cs == null) {
            throw new IllegalArgumentException("Changeset id '" + csid + "' does not exist in repository " + source.getName());
        }

        addRevisions(currentUser, cs.getRevisions(), attachMethod, fromRevisionStr, metadataFilter);
        return cs;
    }

    private String getUpdateMessage(CrucibleRevision min, boolean minAdded, CrucibleRevision max, boolean maxAdded, User currentUser, FileRevisionExtraInfo frx) {
        // With r3 and r5 both added the text reads "Updated path, now contains r3 and r5"; with
        // neither added it ends after "contains", and an event with an empty list is still fired.
        String msg = "Updated " + max.getPath() + ", now contains " + (minAdded ? min.getRevision() : "") + ((minAdded && maxAdded) ? " and " : "") + (maxAdded ? max.getRevision() : "");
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

    private void fireReviewItemRevisionDataAddedEvent(List<FRXRevision> frxRevs, User currentUser) {
        ReviewItemRevisionDataChangedEventImpl event = new ReviewItemRevisionDataChangedEventImpl(spiUtils, review, currentUser);
        event.addAddedRevisions(frxRevs);
        fireReviewItemRevisionDataChangedEvent(event);
    }

    private void fireReviewItemRevisionDataChangedEvent(ReviewItemRevisionDataChangedEventImpl event) {
        // Every event in this helper, whether for additions or removals, is published through this
        // one method.
        EventPublisherLocator.get().publish(event);
    }

    /**
     * Holds the inputs of one addRevisions call together with the maps the three passes hand to
     * each other; the maps stay null until the cleanUp of the matching pass fills them.
     */
    private static class AddRevisionsCalculator {
        final User currentUser;
        final Collection<CrucibleRevision> revisions;
        final Review.AttachMethod attachMethod;
        final String fromRevisionStr;
        final List<Pair<Path, List<CrucibleRevision>>> list;
        /**
         * The earliest revision key of each group maps to its immediate ancestor, or to null;
         * filled in the first pass.
         */
        Map<RevInfoKey, RevInfoKey> firstDiffAncestorsMap;
        /**
         * The latest revision key maps to the reviewed or nearest ancestor; filled in the first
         * pass for REVIEWED_DIFF.
         */
        Map<RevInfoKey, RevInfoKey> firstReviewedDiffAncestorsMap;
        /**
         * The latest revision key maps to the first ancestor on another branch, or to null; filled
         * in the first pass for LAST_BRANCH_POINT.
         */
        Map<RevInfoKey, RevInfoKey> firstBranchPointDiffAncestorsMap;
        /**
         * Loaded in the second pass from every ancestor or specified key collected there; read in
         * the third pass.
         */
        Map<RevInfoKey, CrucibleRevision> keyToRevisionMap;


        private AddRevisionsCalculator(User currentUser, Collection<CrucibleRevision> revisions, Review.AttachMethod attachMethod, String fromRevisionStr, List<Pair<Path, List<CrucibleRevision>>> list) {
            this.currentUser = currentUser;
            this.revisions = revisions;
            this.attachMethod = attachMethod;
            this.fromRevisionStr = fromRevisionStr;
            this.list = list;
        }

        /**
         * The first and last element of each group become min and max, so group [r2, r3, r5] gives
         * min r2 and max r5, and a one-element group gives min equal to max. cleanUp runs once
         * after all groups, even when there are none.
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
    }

    /**
     * Separates the handling of each attachMethod from the loop over all files in addRevisions().
     * <p/>
     * Passes over the files batch load the first ancestors / branch points for diffs, then load the
     * CrucibleRevisions for those RevInfoKeys, and finally resolve min and max and add them to the review.
     */
    private static abstract class RevisionsCalculatorOperator {
        /**
         * Each subclass is one pass over the groups, and each pass builds on the maps filled in by
         * the pass before it.
         */
        protected AddRevisionsCalculator calculator; // use inside the doLoop for access to calculator.fromRevisionStr
        // the following shortcuts are only valid within the scope of each call to doLoop
        protected CrucibleRevision min, max;
        protected Path path;

        protected RevisionsCalculatorOperator(AddRevisionsCalculator calculator) {
            this.calculator = calculator;
        }

        abstract void cleanUp() throws SourceException;

        abstract void ifNotSingleRevision();

        abstract void ifReviewedDiff();

        abstract void ifLastBranchPointDiff();

        void ifSpecificDiff() {
        }

        void loopCleanup() throws SourceException {

        }


        /**
         * SINGLE_REVISION and WHOLE_FILE skip every hook and reach only loopCleanup. Other modes
         * always get ifNotSingleRevision, then at most one mode hook; SPECIFIC_DIFF with an empty
         * from revision, ITERATION and DIFF_TO_PREVIOUS get only the first.
         */
        void doLoop(Path path, CrucibleRevision min, CrucibleRevision max) throws SourceException {
            this.min = min;
            this.max = max;
            this.path = path;
            if (calculator.attachMethod != Review.AttachMethod.SINGLE_REVISION && calculator.attachMethod != Review.AttachMethod.WHOLE_FILE) {
                ifNotSingleRevision();

                if (calculator.attachMethod == Review.AttachMethod.REVIEWED_DIFF) {
                    ifReviewedDiff();
                } else if (calculator.attachMethod == Review.AttachMethod.SPECIFIC_DIFF && !StringUtil.nullOrEmpty(calculator.fromRevisionStr)) {
                    ifSpecificDiff();
                } else if (calculator.attachMethod == Review.AttachMethod.LAST_BRANCH_POINT) {
                    ifLastBranchPointDiff();
                }
            }
            loopCleanup();
        }
    }

    public void addRevisions(User currentUser, Collection<CrucibleRevision> revisions, Review.AttachMethod attachMethod, String fromRevisionStr, MetadataFilter metadataFilter) throws SourceException {
        // A null mode defaults to ITERATION, and the review's default source is set only when it
        // has none.
        if (attachMethod == null) {
            attachMethod = Review.AttachMethod.ITERATION;
        }
        if (StringUtils.isEmpty(review.getDefaultSource())) {
            review.setDefaultSource(source.getName());
        }

        // The lookups are batched over all files in several passes.

        Collection<CrucibleRevision> textualRevisions = metadataFilter.filter(source, revisions);
        // Groups the filtered revisions per path; each group becomes one min and max pair and one
        // call to addRevision.
        List<Pair<Path, List<CrucibleRevision>>> list = source.groupFileRevisions(textualRevisions);


        final AddRevisionsCalculator addRevisionsCalculator = new AddRevisionsCalculator(currentUser, textualRevisions, attachMethod, fromRevisionStr, list);


        addRevisionsCalculator.calculate(new RevisionsCalculatorOperator(addRevisionsCalculator) {

            // Keys are only collected while looping; cleanUp then runs one ancestor search per
            // list, so each search shares one finder across all files.
            final List<RevInfoKey> firstDiffsToLoad = new ArrayList<RevInfoKey>();
            final List<RevInfoKey> firstReviewedDiffsToLoad = new ArrayList<RevInfoKey>();
            final List<RevInfoKey> firstBranchPointDiffsToLoad = new ArrayList<RevInfoKey>();


            @Override
            public void cleanUp() throws SourceException {
                calculator.firstDiffAncestorsMap = firstDiffAncestors(firstDiffsToLoad);
                calculator.firstReviewedDiffAncestorsMap = firstReviewedDiffAncestors(firstReviewedDiffsToLoad);
                calculator.firstBranchPointDiffAncestorsMap = firstBranchPointDiffAncestors(firstBranchPointDiffsToLoad);
            }

            @Override
            void ifNotSingleRevision() {
                RevInfoKey minRik = min.getRevInfoKey();
                // The earliest key of the group is used, so its ancestor becomes the diff base:
                // for a group r3 to r5 with ancestor r2, the diff runs from r2 to r5.
                firstDiffsToLoad.add(minRik);
            }

            @Override
            void ifReviewedDiff() {
                // Reviewed and branch-point searches start from the latest revision of the group
                // instead.
                firstReviewedDiffsToLoad.add(max.getRevInfoKey());
            }

            @Override
            void ifLastBranchPointDiff() {
                firstBranchPointDiffsToLoad.add(max.getRevInfoKey());
            }

            @Override
            void ifSpecificDiff() {
            }

            @Override
            void loopCleanup() {
            }
        });


        /*
        * Use the RevInfoKeys loaded above and build a list of RevInfoKeys for which to load CrucibleRevisions.
        */
        addRevisionsCalculator.calculate(new RevisionsCalculatorOperator(addRevisionsCalculator) {
            final List<RevInfoKey> revInfoKeysToLoad = new ArrayList<RevInfoKey>();


            @Override
            public void cleanUp() {
                // One batched load for every collected key; keys not found are simply absent from
                // the map, which the third pass checks for.
                calculator.keyToRevisionMap = contentManager.getLazyCrucibleRevisions(source, revInfoKeysToLoad);
            }

            @Override
            void ifNotSingleRevision() {
                RevInfoKey minRik = min.getRevInfoKey();
                RevInfoKey rik = calculator.firstDiffAncestorsMap.get(minRik);
                calculator.firstDiffAncestorsMap.put(minRik, rik);
                // A null ancestor, meaning the file has none, is not loaded, and min keeps its
                // original value in the third pass.
                if (rik != null) {
                    revInfoKeysToLoad.add(rik);
                }
            }

            @Override
            void ifReviewedDiff() {
                RevInfoKey maxRik = max.getRevInfoKey();
                RevInfoKey firstReviewedRik = calculator.firstReviewedDiffAncestorsMap.get(maxRik);
                if (firstReviewedRik != null) {
                    revInfoKeysToLoad.add(firstReviewedRik);
                    calculator.firstReviewedDiffAncestorsMap.put(maxRik, firstReviewedRik);
                }
            }

            @Override
            void ifSpecificDiff() {
                // The key is built from the group's path and the given revision string; finding it
                // again in the third pass relies on RevInfoKey equality.
                RevInfoKey specifiedRevInfoKey = new RevInfoKey(path, calculator.fromRevisionStr);
                revInfoKeysToLoad.add(specifiedRevInfoKey);
            }

            @Override
            void ifLastBranchPointDiff() {
                RevInfoKey maxRik = max.getRevInfoKey();
                RevInfoKey firstBranchPointRik = calculator.firstBranchPointDiffAncestorsMap.get(maxRik);
                if (firstBranchPointRik != null) {
                    revInfoKeysToLoad.add(firstBranchPointRik);
                    calculator.firstBranchPointDiffAncestorsMap.put(maxRik, firstBranchPointRik);
                }
            }

            @Override
            void loopCleanup() {
            }


        });

        /*
        * Resolve min and max from the loaded revisions and add them to the review.
        */
        addRevisionsCalculator.calculate(new RevisionsCalculatorOperator(addRevisionsCalculator) {

            @Override
            public void cleanUp() {
            }

            @Override
            void ifNotSingleRevision() {
                // Replaces min with the loaded immediate ancestor, so the diff takes in the
                // group's earliest revision.
                RevInfoKey rikMin = calculator.firstDiffAncestorsMap.get(min.getRevInfoKey());
                if (rikMin != null) {
                    min = calculator.keyToRevisionMap.get(rikMin);
                }
            }

            @Override
            void ifReviewedDiff() {
                // normal resolution of min
                CrucibleRevision lastReviewed = calculator.keyToRevisionMap.get(calculator.firstReviewedDiffAncestorsMap.get(max.getRevInfoKey()));
                if (lastReviewed != null) { // in some weird case its possibly not in the map.
                    min = lastReviewed;
                }
            }

            @Override
            void ifSpecificDiff() {
                RevInfoKey specifiedRevInfoKey = new RevInfoKey(path, calculator.fromRevisionStr);
                CrucibleRevision specified = calculator.keyToRevisionMap.get(specifiedRevInfoKey);
                if (specified != null) { // in some weird case its possibly not in the map.
                    // A specified revision that is not older than max becomes max; otherwise it becomes min.
                    if (specified.getCommitDate() == null || min.getCommitDate() == null || max.getCommitDate() == null || specified.getCommitDate().before(max.getCommitDate())) {
                        min = specified;
                    } else {
                        max = specified;
                    }
                }
            }


            @Override
            void ifLastBranchPointDiff() {
                CrucibleRevision lastBranchPoint = calculator.keyToRevisionMap.get(calculator.firstBranchPointDiffAncestorsMap.get(max.getRevInfoKey()));
                if (lastBranchPoint != null) { // in some weird case its possibly not in the map.
                    min = lastBranchPoint;
                } else {
                    // Setting min to max makes addRevision take its same-id path and attach max as
                    // a whole file.
                    min = max;
                }
            }

            @Override
            void loopCleanup() throws SourceException {

                /*
                * Look for an existing FRX of the same source whose revisions are on the ancestry line of min and max.
                */

                FileRevisionExtraInfo existing = null;

                // The first FRX whose source name matches and whose revisions lie on the ancestry
                // line of min and max is reused; with none found, existing stays null and
                // addRevision creates a new FRX.
                for (FileRevisionExtraInfo frx : review.getFrxs()) {
                    if (frx.getFileRevision().getSourceName().equals(max.getSourceName())) {
                        boolean isWholeFile = calculator.attachMethod.equals(Review.AttachMethod.WHOLE_FILE);
                        // For WHOLE_FILE, min is passed as null, so only max is checked against
                        // the FRX's ancestry line.
                        boolean isOnAncestryLine = source.isOnAncestryLine(frx.getCrucibleRevisions(), isWholeFile ? null : min, max);

                        if (isOnAncestryLine) {
                            existing = frx;
                            break;
                        }
                    }
                }

                // Called once per group with the min and max that the hooks of this pass resolved.
                ReviewCreationHelper.this.addRevision(calculator.currentUser,
                        existing, min, max, calculator.attachMethod);
            }

        });
    }

}
