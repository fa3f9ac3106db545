/*
 * Rejects a new repository whose name matches an existing one, ignoring case. Each repository from
 * the admin service is compared with equalsIgnoreCase, and the first match adds one error on
 * "name" and stops. For example, adding "Core" when "core" exists reports "A repository named
 * 'core' already exists".
 */
package com.atlassian.fecru.gwt.admin.server.repositories.validation;

import com.atlassian.fecru.gwt.admin.shared.repositories.RepositoryDetails;
import com.atlassian.fecru.gwt.admin.shared.validation.ValidationMessages;
import com.atlassian.fecru.gwt.admin.shared.validation.Validator;
import com.atlassian.fisheye.spi.admin.data.RepositoryData;
import com.atlassian.fisheye.spi.admin.services.RepositoryAdminService;

/**
 * A new repository's name must not be in use, whatever its case.
 */
public class AddRepositoryServerValidator implements Validator<RepositoryDetails> {
    private final RepositoryAdminService repositoryAdminService;

    public AddRepositoryServerValidator(RepositoryAdminService repositoryAdminService) {
        this.repositoryAdminService = repositoryAdminService;
    }

    public void validate(RepositoryDetails details, ValidationMessages messages) {
        // With no name there is nothing to compare, and no error is added.
        if (details.getName() == null) {
            return;
        }
        for (RepositoryData repository : repositoryAdminService.getRepositories()) {
            if (repository.getName().equalsIgnoreCase(details.getName())) {
                // The message quotes the stored name in its own case, not the name that was
                // entered.
                messages.addError("name", "A repository named '" + repository.getName() + "' already exists");
                return;
            }
        }
    }
}
