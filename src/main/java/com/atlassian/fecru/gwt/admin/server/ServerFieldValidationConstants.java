/*
 * Server-side form of the shared field checks, which matches patterns with java.util.regex.
 */
package com.atlassian.fecru.gwt.admin.server;

import com.atlassian.fecru.gwt.admin.shared.repositories.validation.FieldValidationConstants;

import java.util.regex.Pattern;

/**
 * The form field checks as the server runs them, with java.util.regex.
 */
public class ServerFieldValidationConstants extends FieldValidationConstants {
    /**
     * Instances come only from newInstance.
     */
    private ServerFieldValidationConstants() {
    }

    public static FieldValidationConstants newInstance() {
        return new ServerFieldValidationConstants();
    }

    /**
     * Pattern.matches needs the whole value to match, recompiles the pattern on each call, and
     * throws on a null value.
     */
    public boolean matches(String value, String pattern) {
        return Pattern.matches(pattern, value);
    }
}
