/*
 * An immutable pair of a glob and a case-sensitivity flag, compared by value.
 */
package com.atlassian.fisheye.spi.admin.data;

import java.util.Arrays;

/**
 * A path pattern (glob), matched with or without case.
 */
public class CaseAwarePathGlob {
    private final String glob;
    private final boolean caseSensitive;

    public CaseAwarePathGlob(String glob, boolean caseSensitive) {
        this.glob = glob;
        this.caseSensitive = caseSensitive;
    }

    public String getGlob() {
        return glob;
    }

    public boolean isCaseSensitive() {
        return caseSensitive;
    }

    @Override
    public boolean equals(Object o) {
        // The globs are compared as exact strings whatever the flag says. Two globs that match the
        // same paths are still unequal if their text differs.
        return o instanceof CaseAwarePathGlob && Arrays.equals(values(), ((CaseAwarePathGlob) o).values());
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(values());
    }

    private Object[] values() {
        // The flag is autoboxed into the same array that both equals and hashCode use.
        return new Object[] {glob, caseSensitive};
    }
}
