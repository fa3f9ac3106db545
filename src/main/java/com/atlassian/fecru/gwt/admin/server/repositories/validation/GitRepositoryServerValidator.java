package com.atlassian.fecru.gwt.admin.server.repositories.validation;

import com.atlassian.fecru.gwt.admin.shared.auth.AuthenticationStyle;
import com.atlassian.fecru.gwt.admin.shared.repositories.AuthenticationOptions;
import com.atlassian.fecru.gwt.admin.shared.repositories.GitRepositoryDetails;
import com.atlassian.fecru.gwt.admin.shared.repositories.RepositoryDetails;
import com.atlassian.fecru.gwt.admin.shared.validation.ValidationMessages;
import com.atlassian.fecru.gwt.admin.shared.validation.Validator;
import com.atlassian.fecru.security.SshKeyManager;

/**
 * A Git repository that names a stored SSH key needs that key to exist on this server. A key
 * pair generated in the admin UI is held in the session instead, and is not checked here.
 */
public class GitRepositoryServerValidator implements Validator<RepositoryDetails> {
    private final SshKeyManager sshKeyManager;

    public GitRepositoryServerValidator(SshKeyManager sshKeyManager) {
        this.sshKeyManager = sshKeyManager;
    }

    public void validate(RepositoryDetails details, ValidationMessages messages) {
        if (details instanceof GitRepositoryDetails) {
            validateKey(((GitRepositoryDetails) details).getAuthenticationOptions(), sshKeyManager, messages);
        }
    }

    static void validateKey(AuthenticationOptions auth, SshKeyManager sshKeyManager, ValidationMessages messages) {
        if (auth == null || auth.getKeyName() == null || auth.getKeyName().length() == 0) {
            return;
        }
        if ((auth.getStyle() == AuthenticationStyle.SSH_KEY_WITHOUT_PASSPHRASE || auth.getStyle() == AuthenticationStyle.SSH_KEY_WITH_PASSPHRASE)
                && !sshKeyManager.getPublicKey(auth.getKeyName()).exists()) {
            messages.addError("authentication.keyName", "There is no SSH key named " + auth.getKeyName());
        }
    }
}
