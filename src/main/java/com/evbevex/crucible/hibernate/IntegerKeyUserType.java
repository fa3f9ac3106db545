/*
 * Maps an immutable value to an INTEGER column for Hibernate: reads go through fromKey and writes
 * through toKey, with SQL NULL kept as null both ways. Because values are never changed, copying,
 * caching and merging all hand back the same object.
 */
package com.evbevex.crucible.hibernate;

import java.io.Serializable;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

import org.hibernate.usertype.UserType;

/**
 * Stores an immutable value (an enum constant) as an integer key; subclasses map between the two.
 */
public abstract class IntegerKeyUserType implements UserType {
    private static final int[] SQL_TYPES = {Types.INTEGER};

    protected abstract Object fromKey(int key);

    protected abstract int toKey(Object value);

    public int[] sqlTypes() {
        return SQL_TYPES;
    }

    public boolean equals(Object x, Object y) {
        // Identity comparison relies on each distinct value being one shared instance, as enum
        // constants are.
        return x == y;
    }

    public int hashCode(Object x) {
        return x.hashCode();
    }

    public Object nullSafeGet(ResultSet rs, String[] names, Object owner) throws SQLException {
        // getInt yields 0 for a NULL column, so wasNull must be checked after it to tell NULL from
        // a real key of 0.
        int key = rs.getInt(names[0]);
        return rs.wasNull() ? null : fromKey(key);
    }

    public void nullSafeSet(PreparedStatement st, Object value, int index) throws SQLException {
        if (value == null) {
            st.setNull(index, Types.INTEGER);
        } else {
            st.setInt(index, toKey(value));
        }
    }

    public Object deepCopy(Object value) {
        return value;
    }

    public boolean isMutable() {
        return false;
    }

    public Serializable disassemble(Object value) {
        return (Serializable) value;
    }

    public Object assemble(Serializable cached, Object owner) {
        return cached;
    }

    public Object replace(Object original, Object target, Object owner) {
        return original;
    }
}
