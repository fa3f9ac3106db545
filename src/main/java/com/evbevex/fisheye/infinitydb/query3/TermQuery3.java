package com.evbevex.fisheye.infinitydb.query3;

import com.evbevex.obfuscate.idbn9vw1p._Attribute;
import com.evbevex.obfuscate.idbn9vw1p._Cu;
import com.evbevex.obfuscate.idbn9vw1p._EntityClass;
import com.evbevex.obfuscate.idbn9vw1p._ItemSpace;
import com.evbevex.obfuscate.idbn9vw1p._ItemSubspace;

/**
 * A query for a distinct term, ie an itemspace with a specific prefix, that finds all the
 * extents having the prefix
 *
 * Rely on the _Cu.append methods to dispatch to the correct underlying method.
 */
public class TermQuery3 extends Query3
{
    private final _Cu prefix;

    /**
     * The prefix is stored as given. Later appends by the caller change this query, its equality
     * and its hashCode.
     */
    public TermQuery3(_Cu prefix)
    {
        this.prefix = prefix;
    }

    /** This is a two term query, so allow some convenience ctors */
    public TermQuery3(_EntityClass entity, _Cu pk, _Attribute attr)
    {
        // The prefix is the entity, then pk, then the attribute. A null attribute leaves just
        // entity and pk.
        prefix = _Cu.alloc().append(entity).append(pk);
        append(attr);
    }
    public TermQuery3(_EntityClass entity, long pk, _Attribute attr)
    {
        prefix = _Cu.alloc().append(entity).append(pk);
        append(attr);
    }

    public TermQuery3(_EntityClass entity, String pk, _Attribute attr)
    {
        prefix = _Cu.alloc().append(entity).append(pk);
        append(attr);
    }

    public TermQuery3(_EntityClass entity, boolean pk, _Attribute attr)
    {
        prefix = _Cu.alloc().append(entity).append(pk);
        append(attr);
    }

    private void append(_Attribute attr)
    {
        if( attr != null)
            prefix.append( attr );
    }



    protected _ItemSpace asItemSpace(QueryContext context)
    {
        // Results are the items of the context source that lie under the prefix.
        return new _ItemSubspace(context.getSource(), prefix);
    }

    public void toString(StringBuffer s)
    {
        s.append("Term(").append(prefix).append(")");
    }


    /** Compare for equality */
    public boolean equals(Object o)
    {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        TermQuery3 that = (TermQuery3) o;

        // Equality and hashCode both rest on the prefix alone, so how it was built does not
        // matter.
        return prefix.equals(that.prefix);
    }

    public int hashCode()
    {
        return prefix.hashCode();
    }
}
