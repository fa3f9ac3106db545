/*
 * Edits the resource limits, including the number of threads for initial and incremental indexing.
 * getResources adds a resources element to the stored config if it is missing, then returns a copy
 * for the form, with both thread elements created on that copy. execute rejects a maximum below 1
 * for either thread pool. When there are no errors, it stores and saves the copy, then passes it
 * to PingManager.setThreadConfig to apply the new thread settings.
 */
package com.evbevex.fisheye.web.admin.actions;

import com.atlassian.xwork.RequireSecurityToken;
import com.evbevex.fisheye.AppConfig;
import com.evbevex.fisheye.config1.ConfigDocument;
import com.evbevex.fisheye.config1.ResourcesType;
import com.evbevex.fisheye.rep.ping.PingManager;
import com.opensymphony.xwork.ActionSupport;

/**
 * Edit 'resources' configuration.
 */
public class EditResourceLimitsAction extends ActionSupport {

    private ResourcesType resources;

    public ResourcesType getResources() {
        if (resources == null) {
            ConfigDocument.Config cfg = AppConfig.getsConfig().getConfig();
            if (!cfg.isSetResources()) {
                cfg.addNewResources();
            }
            resources = (ResourcesType) cfg.getResources().copy();
            // Both thread elements are created on the copy so that execute's getMax calls always
            // have an element to read.
            if (!resources.isSetIncrementalIndexThreads()) {
                resources.addNewIncrementalIndexThreads();
            }
            if (!resources.isSetInitialIndexThreads()) {
                resources.addNewInitialIndexThreads();
            }
        }
        return resources;
    }

    public String execute() throws Exception {
        ResourcesType editing = getResources();

        // Both checks always run, so a maximum of 0 in both fields gives two errors; a value of 1
        // is accepted.
        if (editing.getInitialIndexThreads().getMax().intValue() < 1) {
            addActionError("The number of threads for initial indexing cannot be less than 1.");
        }

        if (editing.getIncrementalIndexThreads().getMax().intValue() < 1) {
            addActionError("The number of threads for incremental indexing cannot be less than 1.");
        }

        // The setting is stored, saved and passed to PingManager only when both limits are valid.
        if (!hasActionErrors()) {
            ConfigDocument.Config cfg = AppConfig.getsConfig().getConfig();
            cfg.setResources(editing);
            AppConfig.getsConfig().saveConfig();

            PingManager.setThreadConfig(editing);
        }
        // Any action message also gives INPUT, even when there are no errors.
        return hasActionErrors() || hasActionMessages() ? INPUT : SUCCESS;
    }

    @RequireSecurityToken(false)
    public String doDefault() throws Exception {
        return super.doDefault();
    }
}
