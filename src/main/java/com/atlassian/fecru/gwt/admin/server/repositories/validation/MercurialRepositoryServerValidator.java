package com.atlassian.fecru.gwt.admin.server.repositories.validation;

import com.atlassian.fecru.gwt.admin.shared.repositories.MercurialRepositoryDetails;
import com.atlassian.fecru.gwt.admin.shared.repositories.RepositoryDetails;
import com.atlassian.fecru.gwt.admin.shared.validation.ValidationMessages;
import com.atlassian.fecru.gwt.admin.shared.validation.Validator;
import com.atlassian.fecru.security.SshKeyManager;

/**
 * A Mercurial repository that names a stored SSH key needs that key to exist on this server. A key
 * pair generated in the admin UI is held in the session instead, and is not checked here.
 */
public class MercurialRepositoryServerValidator implements Validator<RepositoryDetails> {
    private final SshKeyManager sshKeyManager;

    public MercurialRepositoryServerValidator(SshKeyManager sshKeyManager) {
        this.sshKeyManager = sshKeyManager;
    }

    public void validate(RepositoryDetails details, ValidationMessages messages) {
        if (details instanceof MercurialRepositoryDetails) {
            GitRepositoryServerValidator.validateKey(((MercurialRepositoryDetails) details).getAuthenticationOptions(), sshKeyManager, messages);
        }
    }
}
