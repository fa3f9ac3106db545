package com.evbevex.crucible.util;

import java.util.Locale;

/**
 * The orders a list of reviews can be sorted in.
 */
public enum ReviewSort {
    STATE,
    REVIEW,
    OWNER,
    NAME,
    FILES,
    COMMENTS,
    AGE,
    DUE,
    REVIEWERS;

    /**
     * @return the sort of that name in any case, or DUE for null or an unknown name
     */
    public static ReviewSort forName(String name) {
        if (name != null) {
            try {
                return valueOf(name.toUpperCase(Locale.US));
            } catch (IllegalArgumentException e) {
                // unknown: the default below
            }
        }
        return DUE;
    }
}
