package com.evbevex.fisheye.config;

import com.evbevex.fisheye.config1.ConfigDocument;
import com.evbevex.fisheye.util.MD5;

/**
 * The built-in administrator account: its password, kept as a hash in the configuration's
 * admin-hash attribute. Setting it is the initial setup; an empty hash disables the account.
 */
public class AdminConfig {

    private final ConfigDocument.Config config;

    public AdminConfig(ConfigDocument.Config config) {
        this.config = config;
    }

    public boolean haveDoneInitialSetup() {
        return config.isSetAdminHash();
    }

    public boolean isAdminEnabled() {
        return config.isSetAdminHash() && config.getAdminHash().length() > 0;
    }

    public boolean verifyAdminPassword(String password) {
        return isAdminEnabled() && password != null && MD5.hash(password).equals(config.getAdminHash());
    }

    /**
     * Changes the password in the configuration; the caller saves it.
     */
    public void updateAdminPassword(String password) {
        config.setAdminHash(MD5.hash(password));
    }
}
