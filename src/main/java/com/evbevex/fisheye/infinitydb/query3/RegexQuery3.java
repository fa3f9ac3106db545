/*
 * Matches a regular expression against the string table selected by stringTable and returns the
 * ids of the matching strings as a sorted int set through search. Equality is by value, so
 * separately built but identical queries compare equal.
 */
package com.evbevex.fisheye.infinitydb.query3;

import com.evbevex.fisheye.rep.DbException;
import com.evbevex.fisheye.util.bitset.SortedIntSet;
import com.evbevex.obfuscate.idbn9vw1p._EntityClass;

import java.io.IOException;
import java.util.regex.Pattern;

public class RegexQuery3 extends BaseStringMatchingQuery3
{
    private final _EntityClass stringTable;
    private final Pattern pattern;


    public RegexQuery3(_EntityClass stringTable, _EntityClass index, Pattern pattern)
    {
        super(index);
        this.stringTable = stringTable;
        this.pattern = pattern;
    }

    /**
     * Finds the table for stringTable among the context's shared string tables and lets that table
     * run the pattern; the context's source item space is not read here.
     */
    protected SortedIntSet search(QueryContext context) throws IOException, DbException
    {
        return context.getStringTables().getForId(stringTable).search(pattern);
    }

    public void toString(StringBuffer s)
    {
        s.append("RegEx(").append(stringTable).append(",");
        s.append(index).append(",");
        s.append(pattern).append(")");
    }

    /**
     * Compare for equality
     */
    public boolean equals(Object o)
    {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        RegexQuery3 that = (RegexQuery3) o;

        // Pattern does not override equals, so the pattern text and the flags are compared
        // instead; the same text compiled with different flags is not equal.
        if (!pattern.pattern().equals(that.pattern.pattern())) return false;
        if (pattern.flags() != that.pattern.flags()) return false;
        if (stringTable.getId() != that.stringTable.getId()) return false;
        if (index.getId() != that.index.getId()) return false;

        return true;
    }

    /**
     * Compute a hashcode
     */
    public int hashCode()
    {
        // Hashes only the pattern text, which equal queries always share, so hashing agrees with
        // equals.
        return pattern.pattern().hashCode();
    }
}
