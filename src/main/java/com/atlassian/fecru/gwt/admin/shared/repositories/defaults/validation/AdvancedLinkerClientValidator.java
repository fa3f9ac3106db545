/*
 * Reports an error under the key prefix + "syntaxDef" when the linker's syntax definition is null
 * or blank, and checks nothing else. The prefix is prepended exactly as given, with no separator
 * added, so prefix "linker." yields the key "linker.syntaxDef".
 */
package com.atlassian.fecru.gwt.admin.shared.repositories.defaults.validation;

import com.atlassian.fecru.gwt.admin.shared.repositories.AdvancedLinker;
import com.atlassian.fecru.gwt.admin.shared.repositories.validation.FieldValidationConstants;
import com.atlassian.fecru.gwt.admin.shared.validation.ValidationMessages;
import com.atlassian.fecru.gwt.admin.shared.validation.Validator;

/**
 * An advanced linker needs its syntax definition. Field names start with the given prefix.
 */
public class AdvancedLinkerClientValidator implements Validator<AdvancedLinker> {
    private final String prefix;

    public AdvancedLinkerClientValidator(String prefix) {
        this.prefix = prefix;
    }

    public void validate(AdvancedLinker linker, ValidationMessages messages) {
        if (FieldValidationConstants.isEmpty(linker.getSyntaxDef())) {
            messages.addError(prefix + "syntaxDef", "You must enter a syntax definition");
        }
    }
}
