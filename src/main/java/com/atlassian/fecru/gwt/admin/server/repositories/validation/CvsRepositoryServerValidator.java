/*
 * Acts on CVS details only and ignores other repository kinds, so it can run on any
 * RepositoryDetails. A given directory must exist as a directory on this server's file system, and
 * the charset goes through the shared charset check.
 */
package com.atlassian.fecru.gwt.admin.server.repositories.validation;

import com.atlassian.fecru.gwt.admin.shared.repositories.CvsRepositoryDetails;
import com.atlassian.fecru.gwt.admin.shared.repositories.RepositoryDetails;
import com.atlassian.fecru.gwt.admin.shared.validation.ValidationMessages;
import com.atlassian.fecru.gwt.admin.shared.validation.Validator;

import java.io.File;

/**
 * A CVS repository is read from a directory of this server, which must exist.
 */
public class CvsRepositoryServerValidator implements Validator<RepositoryDetails> {
    public void validate(RepositoryDetails details, ValidationMessages messages) {
        if (!(details instanceof CvsRepositoryDetails)) {
            return;
        }
        CvsRepositoryDetails cvs = (CvsRepositoryDetails) details;
        // isDirectory is false both for a missing path and for a plain file, so both cases get the
        // "does not exist" error. A blank directory is not checked.
        if (cvs.getDirectory() != null && cvs.getDirectory().trim().length() > 0 && !new File(cvs.getDirectory()).isDirectory()) {
            messages.addError("directory", "The directory " + cvs.getDirectory() + " does not exist");
        }
        // Runs even when the directory check failed, so both errors can be reported together.
        ServerValidationUtils.validateCharset(cvs.getCharset(), "charset", messages);
    }
}
