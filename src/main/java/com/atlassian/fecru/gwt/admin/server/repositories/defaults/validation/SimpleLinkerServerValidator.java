/*
 * Validates a simple linker in two stages. First the regex is compiled into its own message set.
 * Only if that step is clean and an href is present are the rules built from the regex and href
 * parsed. Both stages report under the prefixed regex field.
 */
package com.atlassian.fecru.gwt.admin.server.repositories.defaults.validation;

import com.atlassian.fecru.gwt.admin.server.repositories.validation.ServerValidationUtils;
import com.atlassian.fecru.gwt.admin.shared.repositories.SimpleLinker;
import com.atlassian.fecru.gwt.admin.shared.validation.ValidationMessages;
import com.atlassian.fecru.gwt.admin.shared.validation.Validator;

/**
 * A simple linker's regular expression must compile, and the rule it makes must parse.
 */
public class SimpleLinkerServerValidator implements Validator<SimpleLinker> {
    private final String prefix;

    public SimpleLinkerServerValidator() {
        this("");
    }

    public SimpleLinkerServerValidator(String prefix) {
        this.prefix = prefix;
    }

    public void validate(SimpleLinker linker, ValidationMessages messages) {
        // A null or blank regex adds no error here.
        if (linker.getRegex() == null || linker.getRegex().trim().length() == 0) {
            return;
        }
        // A fresh message set is used so that only this compile step decides whether the rule
        // check runs. Errors already in messages, for example from a client-side validator, do not
        // block it.
        ValidationMessages regexMessages = ServerValidationUtils.validateRegex(linker.getRegex(), prefix + "regex", new ValidationMessages());
        messages.addAll(regexMessages);
        if (regexMessages.isEmpty() && linker.getHref() != null) {
            ServerValidationUtils.validateSimpleLinker(linker.getRegex(), linker.getHref(), prefix + "regex", messages);
        }
    }
}
