/*
 * Gathers the revision ids that a review search starts from, as a union of index subspaces. A
 * permaid is looked up as one review and takes that review's subspace; without a permaid, each
 * requested meta state adds its own subspace. The inclusive, after and before flags go to the
 * superclass, and equals and toString include them.
 */
package com.evbevex.fisheye.search;

import com.evbevex.crucible.model.PermaIdFormatException;
import com.evbevex.crucible.model.Review;
import com.evbevex.crucible.model.managers.StateManager;
import com.evbevex.crucible.model.managers.impl.DefaultReviewManager;
import com.evbevex.fisheye.rep.DbException;
import com.evbevex.fisheye.rep.impl.CommonSchema;
import com.evbevex.obfuscate.idbn9vw1p._Cu;
import com.evbevex.obfuscate.idbn9vw1p._ItemSpace;
import com.evbevex.obfuscate.idbn9vw1p._ItemSubspace;
import com.evbevex.obfuscate.idbn9vw1p._OrSpace;

import java.util.EnumSet;

/**
 * Revisions in a review: one review by permaid, or any review in the given meta states. The
 * review index of the repository (written by ReviewInfoDAO) gives the input revisions, which are
 * widened by the before/after/inclusive flags like the other open ranges.
 */
public class ReviewQuery3 extends AbstractBeforeAfterQuery3 {
    /**
     * When permaid is set, getInputRevids uses only it and ignores metaStates.
     */
    private final String permaid;
    private final EnumSet<StateManager.MetaState> metaStates;

    public ReviewQuery3(String permaid, EnumSet<StateManager.MetaState> metaStates, boolean inclusive, boolean after, boolean before) {
        super(inclusive, after, before);
        this.permaid = permaid;
        this.metaStates = metaStates;
    }

    protected _ItemSpace getInputRevids(QueryContext context) throws DbException {
        // The union starts empty, so an unknown or malformed permaid, or a null or empty state
        // set, yields a space with no items.
        _OrSpace result = new _OrSpace();
        if (permaid != null) {
            Review review;
            try {
                review = DefaultReviewManager.get().getReviewByPermaId(permaid);
            } catch (PermaIdFormatException e) {
                // A permaid that cannot be parsed is treated like one naming no review: the result
                // stays empty and the exception does not propagate.
                review = null;
            }
            if (review != null) {
                // The subspace key is E_REVIEW_TO_REVID followed by the review's integer id; the
                // revision ids are stored under that prefix.
                result.add(new _ItemSubspace(context.getSource(),
                        _Cu.alloc().append(CommonSchema.E_REVIEW_TO_REVID).append(review.getId().intValue())));
            }
        } else if (metaStates != null) {
            // Each state is checked on its own, so {OPEN, CLOSED} adds two subspaces and the union
            // holds the revisions of both; states other than these three add nothing.
            if (metaStates.contains(StateManager.MetaState.DRAFT)) {
                result.add(new _ItemSubspace(context.getSource(), _Cu.alloc().append(CommonSchema.E_DRAFTREVIEW_REVIDS)));
            }
            if (metaStates.contains(StateManager.MetaState.OPEN)) {
                result.add(new _ItemSubspace(context.getSource(), _Cu.alloc().append(CommonSchema.E_OPENREVIEW_REVIDS)));
            }
            if (metaStates.contains(StateManager.MetaState.CLOSED)) {
                result.add(new _ItemSubspace(context.getSource(), _Cu.alloc().append(CommonSchema.E_CLOSEDREVIEW_REVIDS)));
            }
        }
        return result;
    }

    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ReviewQuery3 that = (ReviewQuery3) o;
        // Two queries are equal only when the superclass flags and both fields match, compared
        // null-safely.
        return abstractEquals(that)
                && (permaid == null ? that.permaid == null : permaid.equals(that.permaid))
                && (metaStates == null ? that.metaStates == null : metaStates.equals(that.metaStates));
    }

    public int hashCode() {
        // Only the two fields feed the hash, so queries that differ only in their flags share a
        // hash but still compare unequal.
        return (permaid != null ? permaid.hashCode() : 0) * 31 + (metaStates != null ? metaStates.hashCode() : 0);
    }

    public void toString(StringBuffer s) {
        // Prints the permaid when set, otherwise the state set's string form, such as "[OPEN]" or
        // "null".
        s.append("Review(").append(permaid != null ? permaid : String.valueOf(metaStates)).append(",");
        s.append("after=").append(after).append(",");
        s.append("inclusive=").append(inclusive).append(",");
        s.append("before=").append(before).append(")");
    }
}
