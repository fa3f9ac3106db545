/*
 * Resolves a string key to its numeric id through the string table selected by tableClass, then
 * returns the part of the context's source item space whose items start with entity, that id and,
 * when given, attr. A key that is absent from the table gives an empty item space instead of a
 * subspace.
 */
package com.evbevex.fisheye.infinitydb.query3;

import com.evbevex.fisheye.rep.DbException;
import com.evbevex.obfuscate.idbn9vw1p._Attribute;
import com.evbevex.obfuscate.idbn9vw1p._Cu;
import com.evbevex.obfuscate.idbn9vw1p._EmptyItemSpace;
import com.evbevex.obfuscate.idbn9vw1p._EntityClass;
import com.evbevex.obfuscate.idbn9vw1p._ItemSpace;
import com.evbevex.obfuscate.idbn9vw1p._ItemSubspace;

public class TermLookupQuery3 extends Query3
{
    private final _EntityClass entity;
    private final _EntityClass tableClass;
    private final String pk;
    private final _Attribute attr;

    public TermLookupQuery3(_EntityClass tableClass,_EntityClass entity, String pk, _Attribute attr)
    {
        this.entity = entity;
        this.tableClass = tableClass;
        this.pk = pk;
        this.attr = attr;
    }

    protected _ItemSpace asItemSpace(QueryContext context) throws DbException
    {
        // find returns -1 when pk is not in the table; a key that was never stored yields -1, and
        // the query then matches nothing without touching the source.
        long sid = context.getStringTables().getForId(tableClass).find(pk);
        if (sid == -1)
        {
            return new _EmptyItemSpace();
        }
        else
        {
            _Cu prefix = _Cu.alloc();
            prefix.append(entity);
            prefix.append(sid);

            // A null attr leaves the prefix at entity and id, so the subspace covers all items
            // under that entity and id, whatever follows them.
            if (attr != null)
            {
                prefix.append(attr);
            }

            return new _ItemSubspace(context.getSource(), prefix);
        }
    }

    public void toString(StringBuffer s)
    {
        s.append("TermLookup(").append(tableClass).append(" -> ");
        s.append(entity).append(", ").append(pk).append(", ").append(attr).append(")");
    }

    public boolean equals(Object o)
    {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        TermLookupQuery3 that = (TermLookupQuery3) o;

        boolean attrok;
        // Attributes are compared by id, and two null attributes count as equal; entity and table
        // classes are likewise compared by id, not by reference.
        if (attr == null) attrok = that.attr == null;
        else attrok = that.attr != null && attr.getId() == that.attr.getId();

        return attrok
                && entity.getId() == that.entity.getId()
                && pk.equals(that.pk)
                && tableClass.getId() == that.tableClass.getId();
    }
    ;


    public int hashCode()
    {
        // Uses only pk, which equal queries always share, so hashing agrees with equals.
        return pk.hashCode();
    }
    ;
}
