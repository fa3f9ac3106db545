/*
 * Edits the Subversion section of the configuration. getSvnConfig lazily builds a copy of it, and
 * execute checks the configured JavaHL jar and native library paths. Only when no errors were
 * recorded does it store the copy, save and, if the XML changed, flag the SVN loader configuration
 * as changed. With errors, execute returns INPUT so the form is shown again.
 */
package com.evbevex.fisheye.web.admin.actions;

import com.atlassian.xwork.RequireSecurityToken;
import com.evbevex.fisheye.AppConfig;
import com.evbevex.fisheye.config1.ConfigDocument;
import com.evbevex.fisheye.config1.SvnConfigType;
import com.evbevex.fisheye.svn.util.SvnLoader;
import com.evbevex.fisheye.svn.util.SvnLoaderConfiguration;
import com.evbevex.fisheye.util.StringUtil;

import java.util.jar.JarEntry;
import java.util.jar.JarFile;

public class EditSvnConfigAction extends EditRepoConfigAction {
    private SvnConfigType svnConfig;

    public SvnConfigType getSvnConfig() {
        // Built on the first call. If the live config has no SVN section, an empty one is added to
        // it before copying, so the returned object is never null.
        if (svnConfig == null) {
            ConfigDocument.Config cfg = AppConfig.getsConfig().getConfig();
            if (!cfg.isSetSvnConfig()) cfg.addNewSvnConfig();
            svnConfig = (SvnConfigType) cfg.getSvnConfig().copy();
        }
        return svnConfig;
    }

    public String execute() throws Exception {
        SvnConfigType editing = getSvnConfig();

        // A jar field that is set but blank is removed. Otherwise the path goes through
        // checkFileExists and, when that returns true, the jar is opened to look for the JavaHL
        // ISVNClient interface class.
        if (editing.isSetJar() && StringUtil.nullOrEmpty(editing.getJar())) {
            editing.unsetJar();
        } else {
            try {
                if (checkFileExists(editing.getJar())) {
                    try (final JarFile jarFile = new JarFile(editing.getJar())) {
                        final JarEntry entry = jarFile.getJarEntry("org/apache/subversion/javahl/ISVNClient.class");
                        if (entry == null) {
                            addActionError("The jar " + editing.getJar() + " does not appear to be a 1.7 compatible JavaHL jar as it does not contain the JavaHL" +
                                    " interface class.");
                        }
                    }
                }
            } catch (Exception e) {
                // Any failure while opening or reading the jar becomes one action error, which
                // makes execute return INPUT.
                addActionError("Error loading jar - " + editing.getJar());
            }
        }

        if (editing.isSetJnilib() && StringUtil.nullOrEmpty(editing.getJnilib())) {
            editing.unsetJnilib();
        } else {
            // The returned value is not used here.
            checkFileExists(editing.getJnilib());
        }

        if (!hasErrors()) {
            ConfigDocument.Config cfg = AppConfig.getsConfig().getConfig();
            // Compares the XML text of the live and edited sections to decide whether the loader
            // is marked as changed; a missing live section counts as a change.
            if (!cfg.isSetSvnConfig() || !cfg.getSvnConfig().xmlText().equals(editing.xmlText())) {
                SvnLoader.getConfiguration().setChanged(true);
            }

            cfg.setSvnConfig(editing);
            AppConfig.getsConfig().saveConfig();

            return SUCCESS;
        } else {
            return INPUT;
        }
    }

    @RequireSecurityToken(false)
    public String doDefault() throws Exception {
        return super.doDefault();
    }

    public SvnLoaderConfiguration getSvnConfiguration() {
        return SvnLoader.getConfiguration();
    }
}
