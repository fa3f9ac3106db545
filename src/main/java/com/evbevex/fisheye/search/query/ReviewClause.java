/*
 * Query-tree node for review conditions. The visitor receives it through visitReviewClause and
 * reads the two flags, the permaid and the state set. toString writes the same fields back as
 * query text.
 */
package com.evbevex.fisheye.search.query;

import com.evbevex.crucible.model.managers.StateManager;
import com.evbevex.fisheye.search.ClauseVisitor;

import java.util.EnumSet;

/**
 * Revisions in one review (permaid) or in any review of the given meta states; "in" takes the
 * revisions in the review, "before" the earlier revisions of the same files.
 */
public class ReviewClause extends Clause {
    private final boolean in;
    private final boolean before;
    private final String permaid;
    private final EnumSet<StateManager.MetaState> metaStates;

    public ReviewClause(boolean in, boolean before, String permaid, EnumSet<StateManager.MetaState> metaStates) {
        this.in = in;
        this.before = before;
        this.permaid = permaid;
        this.metaStates = metaStates;
    }

    public boolean isIn() {
        return in;
    }

    public boolean isBefore() {
        return before;
    }

    public String getPermaid() {
        return permaid;
    }

    public EnumSet<StateManager.MetaState> getMetaStates() {
        return metaStates;
    }

    public void accept(ClauseVisitor visitor) {
        visitor.visitReviewClause(this);
    }

    void toString(StringBuffer buf) {
        // With in set, before chooses between "in or before" and "in". With in clear, the clause
        // prints "before" whatever before holds, so both flags clear also print "before".
        if (in) {
            buf.append(before ? "in or before " : "in ");
        } else {
            buf.append("before ");
        }
        // A permaid takes priority: when it is set, metaStates is not printed at all.
        if (permaid != null) {
            buf.append("review ");
            quoteString(permaid, buf);
        } else {
            buf.append("any ");
            // State names are written only for a set that is not the full set. A null set or the
            // full set prints just "any review". A two-state set prints "any x, y review", with
            // the names lower-cased in EnumSet's declaration order.
            if (metaStates != null && !metaStates.equals(EnumSet.allOf(StateManager.MetaState.class))) {
                // sep is empty before the first name and ", " after it, so commas fall only
                // between names.
                String sep = "";
                for (StateManager.MetaState state : metaStates) {
                    buf.append(sep).append(state.name().toLowerCase());
                    sep = ", ";
                }
                buf.append(' ');
            }
            buf.append("review");
        }
    }
}
