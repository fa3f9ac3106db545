/*
 * Checks Git repository details: a non-blank location, a block size of at least 1 when one is
 * given, and the authentication fields that the chosen style needs. The authentication check is a
 * package-private static method that MercurialRepositoryClientValidator also calls, so changing it
 * changes both kinds.
 */
package com.atlassian.fecru.gwt.admin.shared.repositories.validation;

import com.atlassian.fecru.gwt.admin.shared.auth.AuthenticationStyle;
import com.atlassian.fecru.gwt.admin.shared.repositories.AuthenticationOptions;
import com.atlassian.fecru.gwt.admin.shared.repositories.GitRepositoryDetails;
import com.atlassian.fecru.gwt.admin.shared.repositories.RepositoryDetails;
import com.atlassian.fecru.gwt.admin.shared.validation.ValidationMessages;

/**
 * Checks the settings of a Git repository; other kinds pass.
 */
public class GitRepositoryClientValidator extends RepositoryClientValidator {
    public GitRepositoryClientValidator(FieldValidationConstants constants) {
        super(constants);
    }

    /**
     * Does not call the base validate; name and description are checked only when
     * RepositoryClientValidator also runs.
     */
    public void validate(RepositoryDetails details, ValidationMessages messages) {
        if (details instanceof GitRepositoryDetails) {
            GitRepositoryDetails repository = (GitRepositoryDetails) details;
            required(repository.getLocation(), "location", "You must enter the repository location", messages);
            atLeast(repository.getBlockSize(), 1, "blockSize", messages);
            validateAuthentication(repository.getAuthenticationOptions(), messages);
        }
    }

    /**
     * A password style needs a password, a key style needs a key, and a key with a passphrase
     * needs the passphrase.
     */
    static void validateAuthentication(AuthenticationOptions auth, ValidationMessages messages) {
        // No options, or no style chosen, leaves nothing to check.
        if (auth == null || auth.getStyle() == null) {
            return;
        }
        if (auth.getStyle() == AuthenticationStyle.PASSWORD) {
            required(auth.getPassword(), "authentication.password", "You must enter a password", messages);
        } else if (auth.getStyle() != AuthenticationStyle.NONE) {
            required(auth.getKeyName(), "authentication.keyName", "You must provide an SSH key", messages);
            if (auth.getStyle() == AuthenticationStyle.SSH_KEY_WITH_PASSPHRASE) {
                required(auth.getPassphrase(), "authentication.passphrase", "You must enter the key's passphrase", messages);
            }
        }
    }
}
