/*
 * Term clauses that match revisions which are deleted or added, each bound to a CommonSchema
 * entity; the private constructor leaves the two factories as the only way to create one.
 */
package com.evbevex.fisheye.search.query;

import com.evbevex.fisheye.rep.impl.CommonSchema;
import com.evbevex.obfuscate.idbn9vw1p._Cu;
import com.evbevex.obfuscate.idbn9vw1p._EntityClass;

public class StateClause extends AbstractTermClause {

    public static StateClause isDeleted() {
        return new StateClause(CommonSchema.E_ISDELETED_TO_REVID, "deleted");
    }

    public static StateClause isAdded() {
        return new StateClause(CommonSchema.E_ISADDED_TO_REVID, "added");
    }

    private final String state;

    private StateClause(_EntityClass ec, String state) {
        super(ec, _Cu.alloc(), null);
        this.state = state;
    }

    /**
     * Renders as is deleted or is added.
     */
    void toString(StringBuffer buf) {
        buf.append("is ").append(state);
    }
}
