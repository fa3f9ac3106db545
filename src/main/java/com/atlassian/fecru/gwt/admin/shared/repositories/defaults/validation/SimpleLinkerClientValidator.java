/*
 * Requires both a regular expression and a link in a simple linker, adding a separate error for
 * each one that is null or blank, so an empty linker gets two messages. Keys are the prefix joined
 * directly to "regex" and "href": with prefix "linker." they are "linker.regex" and "linker.href".
 */
package com.atlassian.fecru.gwt.admin.shared.repositories.defaults.validation;

import com.atlassian.fecru.gwt.admin.shared.repositories.SimpleLinker;
import com.atlassian.fecru.gwt.admin.shared.repositories.validation.FieldValidationConstants;
import com.atlassian.fecru.gwt.admin.shared.validation.ValidationMessages;
import com.atlassian.fecru.gwt.admin.shared.validation.Validator;

/**
 * A simple linker needs a regular expression and a link. Field names start with the given prefix.
 */
public class SimpleLinkerClientValidator implements Validator<SimpleLinker> {
    private final String prefix;

    public SimpleLinkerClientValidator(String prefix) {
        this.prefix = prefix;
    }

    public void validate(SimpleLinker linker, ValidationMessages messages) {
        if (FieldValidationConstants.isEmpty(linker.getRegex())) {
            messages.addError(prefix + "regex", "You must enter a regular expression");
        }
        if (FieldValidationConstants.isEmpty(linker.getHref())) {
            messages.addError(prefix + "href", "You must enter a link");
        }
    }
}
