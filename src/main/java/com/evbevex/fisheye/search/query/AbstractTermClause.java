/*
 * Holds an entity class, key and attribute fixed at construction and turns them into a TermQuery3;
 * visitors reach it through visitTermClause.
 */
package com.evbevex.fisheye.search.query;

import com.evbevex.fisheye.infinitydb.query3.Query3;
import com.evbevex.fisheye.infinitydb.query3.TermQuery3;
import com.evbevex.fisheye.search.ClauseVisitor;
import com.evbevex.obfuscate.idbn9vw1p._Attribute;
import com.evbevex.obfuscate.idbn9vw1p._Cu;
import com.evbevex.obfuscate.idbn9vw1p._EntityClass;

/**
 * A clause matching the revisions stored under one entity class, key and attribute.
 */
public abstract class AbstractTermClause extends Clause {
    private final _EntityClass entityClass;
    private final _Cu key;
    private final _Attribute attribute;

    /**
     * Subclasses supply all three parts.
     */
    protected AbstractTermClause(_EntityClass entityClass, _Cu key, _Attribute attribute) {
        this.entityClass = entityClass;
        this.key = key;
        this.attribute = attribute;
    }

    /**
     * Each call builds a new TermQuery3 from the same three values.
     */
    public Query3 asQuery3() {
        return new TermQuery3(entityClass, key, attribute);
    }

    public void accept(ClauseVisitor visitor) {
        visitor.visitTermClause(this);
    }
}
