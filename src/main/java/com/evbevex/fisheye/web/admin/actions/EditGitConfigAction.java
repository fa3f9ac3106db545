/*
 * Edits the path to the Git executable. getGitConfig builds an editable copy of the stored Git
 * config, or a new empty one, once per action; the form fills it in and execute applies it. An
 * empty path removes the Git config so the default is used. A non-empty path is stored only when
 * checkFileExists accepts it and the version reported by that executable passes the Git engine's
 * version check. A ConfigException from that check becomes a field error, and the result is INPUT.
 */
package com.evbevex.fisheye.web.admin.actions;

import com.atlassian.fisheye.git.GitRepositoryEngine;
import com.atlassian.fisheye.git.client.GitContext;
import com.atlassian.xwork.RequireSecurityToken;
import com.evbevex.fisheye.AppConfig;
import com.evbevex.fisheye.config.ConfigException;
import com.evbevex.fisheye.config1.ConfigDocument;
import com.evbevex.fisheye.config1.GitConfigType;
import com.evbevex.fisheye.rep.Version;

import org.apache.commons.lang.StringUtils;

/**
 * Edit the configuration for the Git system.
 */
public class EditGitConfigAction extends EditRepoConfigAction {

    private GitConfigType gitConfig;

    public GitConfigType getGitConfig() {
        if (gitConfig == null) {
            ConfigDocument.Config cfg = AppConfig.getsConfig().getConfig();
            if (cfg.isSetGitConfig()) {
                // Edits go to a copy, so the stored config stays unchanged until execute calls
                // setGitConfig.
                gitConfig = (GitConfigType) cfg.getGitConfig().copy();
            } else {
                gitConfig = GitConfigType.Factory.newInstance();
            }
        }
        return gitConfig;
    }

    public String execute() throws Exception {
        GitConfigType editing = getGitConfig();

        ConfigDocument.Config cfg = AppConfig.getsConfig().getConfig();
        if (StringUtils.isEmpty(editing.getGitExecutable())) {
            // The blank string means 'use default'
            if (cfg.isSetGitConfig()) {
                // The config is saved only when there was something to remove, so a blank submit
                // with nothing stored writes nothing.
                cfg.unsetGitConfig();
                AppConfig.getsConfig().saveConfig();
            }
        } else if (checkFileExists(editing.getGitExecutable())) {
            // only save if it exists

            try {
                // The executable is run to get its version. Only a ConfigException from this call,
                // the check or the save is caught and shown on the field.
                Version gitVersion = GitContext.determineGitVersion(editing.getGitExecutable());
                GitRepositoryEngine.validateGitVersion(gitVersion);
                cfg.setGitConfig(editing);
                AppConfig.getsConfig().saveConfig();
            } catch(ConfigException ex) {
                addFieldError("gitConfig.gitExecutable", "Invalid git executable: " + ex.getMessage());
            }
        }
        // When checkFileExists returns false nothing is stored, and the result depends only on
        // errors recorded so far.
        return hasErrors() ? INPUT : SUCCESS;
    }

    @RequireSecurityToken(false)
    public String doDefault() throws Exception {
        return super.doDefault();
    }
}
