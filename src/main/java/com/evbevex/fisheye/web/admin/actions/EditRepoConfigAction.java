package com.evbevex.fisheye.web.admin.actions;

import java.io.File;

/**
 * Base of the admin actions that set up an SCM client (the location of its executable or
 * library).
 */
public abstract class EditRepoConfigAction extends BaseAdminAction {

    /**
     * @return true if the file exists; otherwise an action error names it
     */
    protected boolean checkFileExists(String path) {
        if (path != null && new File(path).exists()) {
            return true;
        }
        addActionError("The file " + path + " does not exist.");
        return false;
    }
}
