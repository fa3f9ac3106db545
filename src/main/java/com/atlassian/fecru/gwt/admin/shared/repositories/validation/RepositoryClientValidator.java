/*
 * Checks the fields every repository kind shares, and provides the required and atLeast helpers
 * that the kind validators use. Each error is recorded under a field key in the given
 * ValidationMessages. No check stops the others, so one call can report several fields.
 */
package com.atlassian.fecru.gwt.admin.shared.repositories.validation;

import com.atlassian.fecru.gwt.admin.shared.repositories.RepositoryDetails;
import com.atlassian.fecru.gwt.admin.shared.validation.ValidationMessages;
import com.atlassian.fecru.gwt.admin.shared.validation.Validator;

/**
 * Checks what every repository has: a valid name and a description of bounded length.
 */
public class RepositoryClientValidator implements Validator<RepositoryDetails> {
    protected final FieldValidationConstants constants;

    public RepositoryClientValidator(FieldValidationConstants constants) {
        this.constants = constants;
    }

    public void validate(RepositoryDetails details, ValidationMessages messages) {
        if (FieldValidationConstants.isEmpty(details.getName())) {
            messages.addError("name", "You must enter a name");
        } else if (!constants.isValidRepositoryName(details.getName())) {
            messages.addError("name", "A name must not contain '/' or '\\', nor start with '.', and has at most "
                    + FieldValidationConstants.MAX_REPOSITORY_NAME_LENGTH + " characters");
        }
        // A null description is accepted; 1024 characters pass and 1025 fail.
        if (details.getDescription() != null && details.getDescription().length() > FieldValidationConstants.MAX_DESCRIPTION_LENGTH) {
            messages.addError("description", "A description has at most " + FieldValidationConstants.MAX_DESCRIPTION_LENGTH + " characters");
        }
    }

    /**
     * Adds an error when the value is null or blank.
     */
    protected static void required(String value, String field, String message, ValidationMessages messages) {
        if (FieldValidationConstants.isEmpty(value)) {
            messages.addError(field, message);
        }
    }

    /**
     * Adds an error when a number that is set is below the minimum.
     */
    protected static void atLeast(Number value, long minimum, String field, ValidationMessages messages) {
        // A null value means unset and passes. longValue truncates toward zero, so a Float 0.5
        // checked against minimum 1 becomes 0 and fails.
        if (value != null && value.longValue() < minimum) {
            messages.addError(field, "The value must be at least " + minimum);
        }
    }
}
