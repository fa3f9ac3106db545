/*
 * An immutable pair of a path and a case-sensitivity flag, compared by value.
 */
package com.atlassian.fisheye.spi.admin.data;

import java.util.Arrays;

/**
 * A path, matched with or without case.
 */
public class CaseAwarePath {
    private final String path;
    private final boolean caseSensitive;

    public CaseAwarePath(String path, boolean caseSensitive) {
        this.path = path;
        this.caseSensitive = caseSensitive;
    }

    public String getPath() {
        return path;
    }

    public boolean isCaseSensitive() {
        return caseSensitive;
    }

    @Override
    public boolean equals(Object o) {
        // The flag does not change how the paths are compared: "Src" and "src" are unequal even
        // when both are case-insensitive. The same path with different flags is also unequal.
        return o instanceof CaseAwarePath && Arrays.equals(values(), ((CaseAwarePath) o).values());
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(values());
    }

    private Object[] values() {
        // The boolean is autoboxed so it fits in the array that equals and hashCode share.
        return new Object[] {path, caseSensitive};
    }
}
