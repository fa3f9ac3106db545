/*
 * Acts on Perforce details only, passing their charset to the shared check under "charset". Other
 * kinds add nothing, and a null or blank charset also adds nothing because the shared check skips
 * it.
 */
package com.atlassian.fecru.gwt.admin.server.repositories.validation;

import com.atlassian.fecru.gwt.admin.shared.repositories.PerforceRepositoryDetails;
import com.atlassian.fecru.gwt.admin.shared.repositories.RepositoryDetails;
import com.atlassian.fecru.gwt.admin.shared.validation.ValidationMessages;
import com.atlassian.fecru.gwt.admin.shared.validation.Validator;

/**
 * A Perforce repository's charset must be known to this server.
 */
public class PerforceRepositoryServerValidator implements Validator<RepositoryDetails> {
    public void validate(RepositoryDetails details, ValidationMessages messages) {
        if (details instanceof PerforceRepositoryDetails) {
            ServerValidationUtils.validateCharset(((PerforceRepositoryDetails) details).getCharset(), "charset", messages);
        }
    }
}
