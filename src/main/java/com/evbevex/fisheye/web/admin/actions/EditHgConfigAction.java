/*
 * Edits the path to the Mercurial executable, in the same way as the Git action. getHgConfig
 * returns an editable copy of the stored Hg config, or a new empty one, created once per action.
 * In execute, an empty path unsets the stored config so the default is used. Any other path is
 * stored and saved only after checkFileExists accepts it and the version it reports passes
 * HgRepositoryEngine's check. A ConfigException becomes a field error on the executable, and the
 * result is INPUT.
 */
package com.evbevex.fisheye.web.admin.actions;

import com.atlassian.fisheye.hg.HgRepositoryEngine;
import com.atlassian.fisheye.hg.client.HgContext;
import com.atlassian.xwork.RequireSecurityToken;
import com.evbevex.fisheye.AppConfig;
import com.evbevex.fisheye.config.ConfigException;
import com.evbevex.fisheye.config1.ConfigDocument;
import com.evbevex.fisheye.config1.HgConfigType;
import com.evbevex.fisheye.rep.Version;

import org.apache.commons.lang.StringUtils;

public class EditHgConfigAction extends EditRepoConfigAction {

    private static final long serialVersionUID = -2687083468286520904L;
    private HgConfigType hgConfig;

    public HgConfigType getHgConfig() {
        if (hgConfig == null) {
            ConfigDocument.Config cfg = AppConfig.getsConfig().getConfig();
            if (cfg.isSetHgConfig()) {
                // The form edits a copy; the stored config changes only when execute calls
                // setHgConfig.
                hgConfig = (HgConfigType) cfg.getHgConfig().copy();
            } else {
                hgConfig = HgConfigType.Factory.newInstance();
            }
        }
        return hgConfig;
    }

    public String execute() throws Exception {
        HgConfigType editing = getHgConfig();

        ConfigDocument.Config cfg = AppConfig.getsConfig().getConfig();
        // StringUtils.isEmpty is true for both null and "", so a missing form value also means
        // "use default".
        if (StringUtils.isEmpty(editing.getHgExecutable())) {
            // The blank string means 'use default'
            if (cfg.isSetHgConfig()) {
                // Saves only when an Hg config was present, so clearing an already blank setting
                // does not write the file.
                cfg.unsetHgConfig();
                AppConfig.getsConfig().saveConfig();
            }
        } else if (checkFileExists(editing.getHgExecutable())) {
            // The version check runs the given executable. A ConfigException from the version
            // lookup, the check or the save leaves a field error, and execute returns INPUT.
            try {
                Version hgVersion = HgContext.determineHgVersion(editing.getHgExecutable());
                HgRepositoryEngine.validateHgVersion(hgVersion);
                cfg.setHgConfig(editing);
                AppConfig.getsConfig().saveConfig();
            } catch (ConfigException cex) {
                addFieldError("hgConfig.hgExecutable", "Bad hg executable: " + cex.getMessage());
            }
        }
        // An existing path that is rejected keeps the old stored config, because setHgConfig is
        // only reached after validation.
        return hasErrors() ? INPUT : SUCCESS;
    }

    @RequireSecurityToken(false)
    public String doDefault() throws Exception {
        return super.doDefault();
    }
}
