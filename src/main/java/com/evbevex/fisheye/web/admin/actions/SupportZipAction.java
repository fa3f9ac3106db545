package com.evbevex.fisheye.web.admin.actions;

import com.evbevex.fisheye.config.ConfigException;
import com.evbevex.fisheye.support.FishEyeSupportUtility;
import com.opensymphony.xwork.ActionSupport;

import java.io.File;
import java.io.IOException;

/**
 * Makes a support zip under the instance's var/tmp/support holding the parts the administrator
 * chose: the logs, config.xml with its passwords blanked, the plugins' configuration and a thread
 * dump.
 */
public class SupportZipAction extends ActionSupport {
    private boolean includeLogs;
    private boolean includeConfig;
    private boolean includePlugins;
    private boolean includeThreadDumps;
    private File supportZip;

    public String execute() throws IOException, ConfigException {
        supportZip = new FishEyeSupportUtility().createSupportZip(includeLogs, includeConfig, includePlugins, includeThreadDumps);
        return SUCCESS;
    }

    public void setIncludeLogs(boolean includeLogs) {
        this.includeLogs = includeLogs;
    }

    public void setIncludeConfig(boolean includeConfig) {
        this.includeConfig = includeConfig;
    }

    public void setIncludePlugins(boolean includePlugins) {
        this.includePlugins = includePlugins;
    }

    public void setIncludeThreadDumps(boolean includeThreadDumps) {
        this.includeThreadDumps = includeThreadDumps;
    }

    public File getSupportZip() {
        return supportZip;
    }
}
