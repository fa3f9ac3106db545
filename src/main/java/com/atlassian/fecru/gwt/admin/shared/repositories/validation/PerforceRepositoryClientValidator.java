/*
 * Checks Perforce details: a server, a port from 1 to MAX_PORT, a depot path beginning with //,
 * and lower bounds on the numeric settings. Optional numbers are checked only when set. Any other
 * kind returns at once.
 */
package com.atlassian.fecru.gwt.admin.shared.repositories.validation;

import com.atlassian.fecru.gwt.admin.shared.repositories.PerforceRepositoryDetails;
import com.atlassian.fecru.gwt.admin.shared.repositories.RepositoryDetails;
import com.atlassian.fecru.gwt.admin.shared.validation.ValidationMessages;

/**
 * Checks the settings of a Perforce repository; other kinds pass.
 */
public class PerforceRepositoryClientValidator extends RepositoryClientValidator {
    public PerforceRepositoryClientValidator(FieldValidationConstants constants) {
        super(constants);
    }

    public void validate(RepositoryDetails details, ValidationMessages messages) {
        if (!(details instanceof PerforceRepositoryDetails)) {
            return;
        }
        PerforceRepositoryDetails p4 = (PerforceRepositoryDetails) details;
        required(p4.getServer(), "server", "You must enter the Perforce server", messages);
        // An unset port passes; 0 or 70000 fails, while 1 and 65535 pass.
        if (p4.getPort() != null && (p4.getPort() < 1 || p4.getPort() > FieldValidationConstants.MAX_PORT)) {
            messages.addError("port", "The port must be between 1 and " + FieldValidationConstants.MAX_PORT);
        }
        required(p4.getPath(), "path", "You must enter the depot path", messages);
        // A blank path already has the required error, so this test skips it. "depot/main" fails
        // here and "//depot/main" passes; both errors use the same "path" key.
        if (!FieldValidationConstants.isEmpty(p4.getPath()) && !p4.getPath().startsWith("//")) {
            messages.addError("path", "A depot path starts with //");
        }
        atLeast(p4.getBlockSize(), 1, "blockSize", messages);
        atLeast(p4.getFileLogLimit(), 1, "fileLogLimit", messages);
        // Unlike the other bounds, zero is allowed for the start revision.
        atLeast(p4.getStartRevision(), 0, "startRevision", messages);
        if (p4.getConnectionsPerSecond() != null && p4.getConnectionsPerSecond() <= 0) {
            messages.addError("connectionsPerSecond", "The value must be greater than 0");
        }
    }
}
