/*
 * Holds a syntax definition fixed at construction and a description that can change later.
 * Equality and hash code are both built from one two-value array.
 */
package com.atlassian.fisheye.spi.admin.data;

import java.util.Arrays;

/**
 * Links text by a syntax definition (advanced linker).
 */
public class AdvancedLinker {
    private final String syntaxDef;
    private String description;

    public AdvancedLinker(String syntaxDef) {
        this.syntaxDef = syntaxDef;
    }

    public String getDescription() {
        return description;
    }

    /**
     * The description takes part in equals and hashCode, so setting it changes both.
     */
    public void setDescription(String description) {
        this.description = description;
    }

    public String getSyntaxDef() {
        return syntaxDef;
    }

    @Override
    public boolean equals(Object o) {
        // Equal only when both syntax definition and description match. Arrays.equals compares
        // element by element and treats two nulls as equal.
        return o instanceof AdvancedLinker && Arrays.equals(values(), ((AdvancedLinker) o).values());
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(values());
    }

    private Object[] values() {
        return new Object[] {syntaxDef, description};
    }
}
