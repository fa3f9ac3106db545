/*
 * Requires a non-blank CVS directory when the details are CVS details, and adds nothing for any
 * other kind.
 */
package com.atlassian.fecru.gwt.admin.shared.repositories.validation;

import com.atlassian.fecru.gwt.admin.shared.repositories.CvsRepositoryDetails;
import com.atlassian.fecru.gwt.admin.shared.repositories.RepositoryDetails;
import com.atlassian.fecru.gwt.admin.shared.validation.ValidationMessages;

/**
 * Checks the settings of a CVS repository; other kinds pass.
 */
public class CvsRepositoryClientValidator extends RepositoryClientValidator {
    public CvsRepositoryClientValidator(FieldValidationConstants constants) {
        super(constants);
    }

    /**
     * Overrides the base validate without calling it, so name and description are checked only if
     * RepositoryClientValidator itself also runs on the details.
     */
    public void validate(RepositoryDetails details, ValidationMessages messages) {
        if (details instanceof CvsRepositoryDetails) {
            required(((CvsRepositoryDetails) details).getDirectory(), "directory", "You must enter the CVS repository directory", messages);
        }
    }
}
