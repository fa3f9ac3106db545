package com.evbevex.obfuscate.idbn9vw1p;

/**
 * An attribute of an entity. In a cursor it is a component of its own type,
 * holding the attribute id; the values follow it.
 */
public class _Attribute extends _Attachment implements _CuAppendable {
    private final long id;

    public _Attribute(long id) {
        this(id, null);
    }

    public _Attribute(long id, _Schema schema) {
        this.id = id;
        attach(schema);
    }

    public long getId() {
        return id;
    }

    public void appendTo(_Cu to) {
        to.appendAttribute(id);
    }

    public boolean equals(Object o) {
        return o instanceof _Attribute && ((_Attribute) o).id == id;
    }

    public int hashCode() {
        return (int) (id ^ (id >>> 32));
    }

    public String toString() {
        return "Attribute(" + id + ")";
    }
}
