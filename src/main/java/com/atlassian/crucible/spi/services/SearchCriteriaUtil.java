package com.atlassian.crucible.spi.services;

/**
 * Matching shared by the search criteria.
 */
final class SearchCriteriaUtil {
    private SearchCriteriaUtil() {
    }

    /**
     * @return true when text is null, or when value contains it ignoring case
     */
    static boolean containsIgnoreCase(String value, String text) {
        return text == null || (value != null && value.toLowerCase().contains(text.toLowerCase()));
    }
}
