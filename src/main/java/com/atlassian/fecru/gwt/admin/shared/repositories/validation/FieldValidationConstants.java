package com.atlassian.fecru.gwt.admin.shared.repositories.validation;

/**
 * The limits and patterns of the repository admin form fields, shared by the browser and the
 * server. Matching a pattern differs between the two, so each side provides {@link #matches}.
 */
public abstract class FieldValidationConstants {
    /** A repository name: no path separators, and not starting with a dot. */
    public static final String REPOSITORY_NAME_PATTERN = "[^./\\\\][^/\\\\]*";
    public static final int MAX_REPOSITORY_NAME_LENGTH = 255;
    public static final int MAX_DESCRIPTION_LENGTH = 1024;
    public static final int MAX_PORT = 65535;

    /**
     * @return whether the whole value matches the regular expression
     */
    public abstract boolean matches(String value, String pattern);

    public boolean isValidRepositoryName(String name) {
        return name.length() <= MAX_REPOSITORY_NAME_LENGTH && matches(name, REPOSITORY_NAME_PATTERN);
    }

    public static boolean isEmpty(String value) {
        return value == null || value.trim().length() == 0;
    }
}
