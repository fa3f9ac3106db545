/*
 * Checks one set of repository options and reports each problem under a field name built from the
 * constructor's prefix. Each simple and advanced linker runs through its client validator and then
 * its server validator, with an index-specific prefix. Exclude globs are compiled, and the tarball
 * file limit and indexable size are range-checked. Every check adds to the same messages, so one
 * call can report many errors.
 */
package com.atlassian.fecru.gwt.admin.server.repositories.validation;

import com.atlassian.fecru.gwt.admin.server.repositories.defaults.validation.AdvancedLinkerServerValidator;
import com.atlassian.fecru.gwt.admin.server.repositories.defaults.validation.SimpleLinkerServerValidator;
import com.atlassian.fecru.gwt.admin.shared.repositories.AdvancedLinker;
import com.atlassian.fecru.gwt.admin.shared.repositories.CaseAwarePathGlob;
import com.atlassian.fecru.gwt.admin.shared.repositories.RepositoryOptions;
import com.atlassian.fecru.gwt.admin.shared.repositories.SimpleLinker;
import com.atlassian.fecru.gwt.admin.shared.repositories.defaults.validation.AdvancedLinkerClientValidator;
import com.atlassian.fecru.gwt.admin.shared.repositories.defaults.validation.SimpleLinkerClientValidator;
import com.atlassian.fecru.gwt.admin.shared.validation.ValidationMessages;
import com.atlassian.fecru.gwt.admin.shared.validation.Validator;

import java.util.List;

/**
 * Checks repository options (of the defaults or of one repository): the linkers, the exclude
 * patterns, the tarball and size limits. Field names start with the given prefix.
 */
public class RepositoryOptionsServerValidator implements Validator<RepositoryOptions> {
    /**
     * Prepended to every field name this validator reports.
     */
    private final String prefix;

    public RepositoryOptionsServerValidator(String prefix) {
        this.prefix = prefix;
    }

    public void validate(RepositoryOptions options, ValidationMessages messages) {
        List<SimpleLinker> simpleLinkers = options.getLinkersSettings().getSimpleLinkers();
        for (int i = 0; i < simpleLinkers.size(); i++) {
            // With an empty prefix, the third simple linker's regex errors land on
            // "simpleLinkers[2].regex".
            String linkerPrefix = prefix + "simpleLinkers[" + i + "].";
            // Client checks come first. The server validator compiles the regex into its own
            // message set, so errors added here do not stop it.
            new SimpleLinkerClientValidator(linkerPrefix).validate(simpleLinkers.get(i), messages);
            new SimpleLinkerServerValidator(linkerPrefix).validate(simpleLinkers.get(i), messages);
        }
        List<AdvancedLinker> advancedLinkers = options.getLinkersSettings().getAdvancedLinkers();
        for (int i = 0; i < advancedLinkers.size(); i++) {
            String linkerPrefix = prefix + "advancedLinkers[" + i + "].";
            new AdvancedLinkerClientValidator(linkerPrefix).validate(advancedLinkers.get(i), messages);
            new AdvancedLinkerServerValidator(linkerPrefix).validate(advancedLinkers.get(i), messages);
        }
        // The linker settings, allow-process settings and their lists are dereferenced without
        // null checks, so callers must supply them.
        List<CaseAwarePathGlob> excludes = options.getAllowProcessSettings().getExcludes();
        for (int i = 0; i < excludes.size(); i++) {
            // A blank glob is an error ("You must enter a pattern"), unlike a blank linker regex,
            // which is skipped.
            ServerValidationUtils.validateGlob(excludes.get(i).getGlob(), prefix + "excludes[" + i + "]", "You must enter a pattern", messages);
        }
        // Tarball settings may be absent. Zero files is accepted, and only a negative count fails.
        if (options.getTarballsSettings() != null && options.getTarballsSettings().getMaxFiles() < 0) {
            messages.addError(prefix + "tarballs.maxFiles", "The number of files must not be negative");
        }
        // A null size means not set and passes. Zero or any negative value fails.
        if (options.getMaxIndexableSize() != null && options.getMaxIndexableSize() <= 0) {
            messages.addError(prefix + "maxIndexableSize", "The size must be greater than 0");
        }
    }
}
