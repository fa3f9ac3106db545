/*
 * Edits the Perforce client settings. getP4Config adds an empty P4 config to the stored config if
 * none exists, then gives the form a copy to fill in. execute turns an empty location into unset,
 * checks the path, stores the copy, applies the location to P4Exec and saves. Errors from the
 * check or the setup become action errors and make the result INPUT, but the config is stored and
 * saved in both cases.
 */
package com.evbevex.fisheye.web.admin.actions;

import com.atlassian.xwork.RequireSecurityToken;
import com.evbevex.fisheye.AppConfig;
import com.evbevex.fisheye.config.ConfigException;
import com.evbevex.fisheye.config1.ConfigDocument;
import com.evbevex.fisheye.config1.P4ConfigType;
import com.evbevex.fisheye.perforce.client.P4Exec;

import org.apache.commons.lang.StringUtils;

public class EditP4ConfigAction extends EditRepoConfigAction {

    private P4ConfigType p4Config;

    public P4ConfigType getP4Config() {
        if (p4Config == null) {
            ConfigDocument.Config cfg = AppConfig.getsConfig().getConfig();
            if (!cfg.isSetP4Config()) {
                // This changes the stored config even when the page is only viewed, though nothing
                // here saves it.
                cfg.addNewP4Config();
            }
            p4Config = (P4ConfigType) cfg.getP4Config().copy();
        }
        return p4Config;
    }

    public String execute() throws Exception {
        P4ConfigType editing = getP4Config();

        // Only a location that is set but empty is cleared; an unset location goes on to the check
        // below.
        if (editing.isSetP4Location() && StringUtils.isEmpty(editing.getP4Location())) {
            // Empty P4 Location is the same as unset.
            editing.unsetP4Location();
        } else {
            try {
                // Only an exception from checkFileExists produces the "Could not find" error here.
                checkFileExists(editing.getP4Location());
            } catch (Exception e) {
                addActionError("Could not find P4 executable at " + editing.getP4Location());
            }
        }


        ConfigDocument.Config cfg = AppConfig.getsConfig().getConfig();
        cfg.setP4Config(editing);

        try {
            // apply the configured executable location
            P4Exec.setupExecutable(editing.getP4Location());
        } catch (ConfigException e) {
            addActionError(e.getMessage());
        }

        // The save runs even after errors were added above, so the edited settings are kept while
        // the form is shown again.
        AppConfig.getsConfig().saveConfig();
        return hasErrors() ? INPUT : SUCCESS;
    }

    @RequireSecurityToken(false)
    public String doDefault() throws Exception {
        return super.doDefault();
    }

}
