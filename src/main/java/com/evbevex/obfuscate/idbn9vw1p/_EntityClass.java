package com.evbevex.obfuscate.idbn9vw1p;

/**
 * The class of an entity. In a cursor it is a component of its own type,
 * holding the class id, so all items of one class lie together.
 */
public class _EntityClass implements _CuAppendable {
    private final long id;
    private final _Schema schema;

    public _EntityClass(long id) {
        this(id, null);
    }

    public _EntityClass(long id, _Schema schema) {
        this.id = id;
        this.schema = schema;
        if (schema != null)
            schema.addEntityClass(this);
    }

    public long getId() {
        return id;
    }

    public void appendTo(_Cu to) {
        if (schema != null)
            schema.appendTo(to);
        to.appendEntityClass(id);
    }

    public boolean equals(Object o) {
        return o instanceof _EntityClass && ((_EntityClass) o).id == id;
    }

    public int hashCode() {
        return (int) (id ^ (id >>> 32));
    }

    public String toString() {
        return "EntityClass(" + id + ")";
    }
}
