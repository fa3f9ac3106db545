package com.atlassian.crucible.scm;

import com.evbevex.crucible.model.Principal;

/**
 * Browses the files of an SCM plugin repository.
 */
public interface DirectoryBrowser {
    /**
     * @return the revisions of the file up to the given one
     */
    FileHistory getFileHistory(Principal principal, String path, String revision);
}
