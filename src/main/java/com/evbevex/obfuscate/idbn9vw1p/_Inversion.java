package com.evbevex.obfuscate.idbn9vw1p;

import java.io.IOException;

/**
 * A pair of attributes kept as inverses of each other: the item
 * entity class, key, attribute, value always has the inverse item
 * inverse entity class, value, inverse attribute, key.
 */
public class _Inversion extends _Attachment {
    private final _EntityClass entityClass;
    private final _Attribute attribute;
    private final _EntityClass inverseEntityClass;
    private final _Attribute inverseAttribute;
    private final _Inversion inverseInversion;

    public _Inversion(_Schema schema, _EntityClass entityClass, _Attribute attribute,
            _EntityClass inverseEntityClass, _Attribute inverseAttribute) {
        this.entityClass = entityClass;
        this.attribute = attribute;
        this.inverseEntityClass = inverseEntityClass;
        this.inverseAttribute = inverseAttribute;
        this.inverseInversion = new _Inversion(schema, this);
        attach(schema);
    }

    private _Inversion(_Schema schema, _Inversion inverse) {
        entityClass = inverse.inverseEntityClass;
        attribute = inverse.inverseAttribute;
        inverseEntityClass = inverse.entityClass;
        inverseAttribute = inverse.attribute;
        inverseInversion = inverse;
        attach(schema);
    }

    public _Inversion getInverseInversion() {
        return inverseInversion;
    }

    /**
     * Replaces every value of {@code key} with {@code value}, on both sides.
     */
    public void update(_ItemSpace db, _Cu key, _Cu value) throws IOException {
        clear(db, key);
        _Cu cu = _Cu.alloc().append(entityClass).append(key).append(attribute).append(value);
        _Cu inverse = _Cu.alloc().append(inverseEntityClass).append(value).append(inverseAttribute).append(key);
        try {
            db.insert(cu);
            db.insert(inverse);
        } finally {
            cu.dispose();
            inverse.dispose();
        }
    }

    /**
     * Deletes every value of {@code key}, with its inverse items.
     */
    public void clear(_ItemSpace db, _Cu key) throws IOException {
        _Cu cu = _Cu.alloc().append(entityClass).append(key).append(attribute);
        int pl = cu.length();
        _Cu inverse = _Cu.alloc();
        try {
            while (db.first(cu, pl)) {
                inverse.clear().append(inverseEntityClass).append(cu, pl).append(inverseAttribute).append(key);
                db.delete(inverse);
                db.delete(cu);
                cu.setLength(pl);
            }
        } finally {
            cu.dispose();
            inverse.dispose();
        }
    }

    /**
     * Moves {@code value} to the next value of {@code key}.
     *
     * @return false when there is none
     */
    public boolean next(_ItemSpace db, _Cu key, _Cu value) throws IOException {
        _Cu cu = _Cu.alloc().append(entityClass).append(key).append(attribute);
        int pl = cu.length();
        try {
            cu.append(value);
            if (!db.next(cu, pl))
                return false;
            value.copyFrom(cu, pl);
            return true;
        } finally {
            cu.dispose();
        }
    }

    public String toString() {
        return "Inversion[" + entityClass + "," + attribute + " <-> " + inverseEntityClass + "," + inverseAttribute + "]";
    }
}
