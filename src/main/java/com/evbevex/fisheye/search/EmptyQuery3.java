package com.evbevex.fisheye.search;

import com.evbevex.fisheye.infinitydb.query3.Query3;
import com.evbevex.obfuscate.idbn9vw1p._ItemSpace;
import com.evbevex.obfuscate.idbn9vw1p._OrSpace;

/**
 * Matches no revision: clauses that cannot apply to this server or repository become this query.
 */
public class EmptyQuery3 extends Query3 {

    protected _ItemSpace asItemSpace(QueryContext context) {
        // an OR of nothing holds no items
        return new _OrSpace();
    }

    public void toString(StringBuffer s) {
        s.append("Empty()");
    }

    public boolean equals(Object o) {
        return o != null && o.getClass() == getClass();
    }

    public int hashCode() {
        return 0;
    }
}
