/*
 * Matches strings from one string table against an Ant-style glob, and the inherited asItemSpace
 * turns the matching string ids into item ids through the index entity. The string table and the
 * index are both identified by _EntityClass values, and the pattern is fixed at construction.
 */
package com.evbevex.fisheye.infinitydb.query3;

import com.evbevex.fisheye.rep.DbException;
import com.evbevex.fisheye.util.AntGlob;
import com.evbevex.fisheye.util.bitset.SortedIntSet;
import com.evbevex.obfuscate.idbn9vw1p._EntityClass;

import java.io.IOException;

public class AntGlobQuery3 extends BaseStringMatchingQuery3 {
    private final _EntityClass stringTable;
    private final AntGlob pattern;

    public AntGlobQuery3(_EntityClass stringTable, _EntityClass index, AntGlob pattern) {
        super(index);
        this.stringTable = stringTable;
        this.pattern = pattern;
    }

    /**
     * Looks up the string table for this query's stringTable in the context and runs the glob over
     * it. The ids it returns feed the base class's scan of the index.
     */
    protected SortedIntSet search(QueryContext context) throws IOException, DbException {
        return context.getStringTables().getForId(stringTable).search(pattern);
    }

    public void toString(StringBuffer s) {
        s.append("AntGlob(").append(stringTable).append(",");
        s.append(index).append(",");
        s.append(pattern).append(")");
    }

    /**
     * The entities are compared by getId rather than by equals, so two instances naming the same
     * ids are equal.
     */
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        AntGlobQuery3 that = (AntGlobQuery3) o;

        if (!pattern.equals(that.pattern)) return false;
        if (stringTable.getId() != that.stringTable.getId()) return false;
        if (index.getId() != that.index.getId()) return false;
        return true;
    }

    /**
     * Hashing on the pattern alone stays consistent with equals, because equal queries always
     * share an equal pattern.
     */
    public int hashCode() {
        return pattern.hashCode();
    }

}
