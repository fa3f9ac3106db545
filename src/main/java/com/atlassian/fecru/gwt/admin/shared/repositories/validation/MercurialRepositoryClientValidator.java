/*
 * Checks Mercurial repository details by the same three rules as Git: a non-blank location, a
 * block size of at least 1 when given, and the style-dependent authentication fields. Any other
 * kind passes untouched.
 */
package com.atlassian.fecru.gwt.admin.shared.repositories.validation;

import com.atlassian.fecru.gwt.admin.shared.repositories.MercurialRepositoryDetails;
import com.atlassian.fecru.gwt.admin.shared.repositories.RepositoryDetails;
import com.atlassian.fecru.gwt.admin.shared.validation.ValidationMessages;

/**
 * Checks the settings of a Mercurial repository; other kinds pass.
 */
public class MercurialRepositoryClientValidator extends RepositoryClientValidator {
    public MercurialRepositoryClientValidator(FieldValidationConstants constants) {
        super(constants);
    }

    public void validate(RepositoryDetails details, ValidationMessages messages) {
        if (details instanceof MercurialRepositoryDetails) {
            MercurialRepositoryDetails repository = (MercurialRepositoryDetails) details;
            required(repository.getLocation(), "location", "You must enter the repository location", messages);
            atLeast(repository.getBlockSize(), 1, "blockSize", messages);
            // Reuses the Git check, so both kinds report authentication errors under the same
            // "authentication.*" keys.
            GitRepositoryClientValidator.validateAuthentication(repository.getAuthenticationOptions(), messages);
        }
    }
}
