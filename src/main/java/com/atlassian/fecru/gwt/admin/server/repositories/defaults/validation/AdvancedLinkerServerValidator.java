/*
 * Server-side check for an advanced linker. A non-blank syntax definition is passed to the shared
 * linker-rule parser, and each parse error is added under the prefixed syntaxDef field.
 */
package com.atlassian.fecru.gwt.admin.server.repositories.defaults.validation;

import com.atlassian.fecru.gwt.admin.server.repositories.validation.ServerValidationUtils;
import com.atlassian.fecru.gwt.admin.shared.repositories.AdvancedLinker;
import com.atlassian.fecru.gwt.admin.shared.validation.ValidationMessages;
import com.atlassian.fecru.gwt.admin.shared.validation.Validator;

/**
 * An advanced linker's syntax definition must parse.
 */
public class AdvancedLinkerServerValidator implements Validator<AdvancedLinker> {
    /**
     * Prepended to the field name, so a prefix such as "advancedLinkers[2]." puts errors on
     * "advancedLinkers[2].syntaxDef".
     */
    private final String prefix;

    public AdvancedLinkerServerValidator() {
        this("");
    }

    public AdvancedLinkerServerValidator(String prefix) {
        this.prefix = prefix;
    }

    public void validate(AdvancedLinker linker, ValidationMessages messages) {
        // A null or blank definition is skipped, so the parser never runs on empty text.
        if (linker.getSyntaxDef() != null && linker.getSyntaxDef().trim().length() > 0) {
            ServerValidationUtils.validateLinkerRules(linker.getSyntaxDef(), prefix + "syntaxDef", messages);
        }
    }
}
