/*
 * Pre-upgrade check that blocks startup while the configuration still holds ClearCase
 * repositories. It collects the name of every configured repository that has a ClearCase section,
 * and if there are none the check passes silently. Otherwise it writes a banner-framed warning
 * that lists those names. The outcome then depends on the fisheye.clearcase.disable system
 * property. When it is true, startup continues with those repositories disabled; otherwise the
 * check returns false, which makes the manager's preUpgradeCheck fail.
 */
package com.atlassian.fecru.upgrade;

import com.evbevex.fisheye.config.RootConfig;
import com.evbevex.fisheye.config1.RepositoryType;
import com.evbevex.fisheye.logging.Logs;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class ClearcaseRemovalUpgradeTask implements PreUpgradeTask {
    @Override
    public boolean preUpgradeCheck(RootConfig rootConfig) {
        List<String> clearCaseRepositories = new ArrayList<String>();

        // The lists printed below keep the order in which repositories appear in the
        // configuration.
        for (RepositoryType repositoryType : rootConfig.getConfig().getRepositoryArray()) {
            if (repositoryType.isSetClearcase()) {
                clearCaseRepositories.add(repositoryType.getName());
            }
        }

        if (clearCaseRepositories.isEmpty()) {
            return true;
        }

        final String productName = rootConfig.getProductName();
        // A 100-character row of asterisks, written three times at the start and three times at
        // the end to frame the warning in the log.
        final String banner = StringUtils.repeat("*", 100);

        Logs.APP_LOG.warn(banner);
        Logs.APP_LOG.warn(banner);
        Logs.APP_LOG.warn(banner);
        Logs.APP_LOG.warn("*** ClearCase repositories are no longer supported by " + productName + ". ");

        // Boolean.getBoolean is true only when the system property's value is "true", ignoring
        // case; an unset property or any other value takes the blocking branch.
        if (Boolean.getBoolean("fisheye.clearcase.disable")) {
            // The size check switches the wording between one repository and several.
            Logs.APP_LOG.warn("***   You have forced startup with " + (clearCaseRepositories.size() > 1 ? "ClearCase repositories" : "a ClearCase repository") + " present.");
            Logs.APP_LOG.warn("***   Please refer to https://docs.example/display/FISHEYE/Upgrading+from+FishEye+2.7+with+existing+ClearCase+Repositories for more information.");
            Logs.APP_LOG.warn("***");
            Logs.APP_LOG.warn("***   The following " + (clearCaseRepositories.size() > 1 ? "repositories" : "repository") +" in your configuration will not start and cannot be enabled");

            for (String repoName : clearCaseRepositories) {
                Logs.APP_LOG.warn("***       * " + repoName);
            }

            Logs.APP_LOG.warn(banner);
            Logs.APP_LOG.warn(banner);
            Logs.APP_LOG.warn(banner);

            return true;
        } else {
            Logs.APP_LOG.warn("***   You can either:");
            Logs.APP_LOG.warn("***     1. Start the old version of " + productName + " and remove the ClearCase");
            Logs.APP_LOG.warn("***        repositories, then continue with the upgrade");
            Logs.APP_LOG.warn("***          or");
            Logs.APP_LOG.warn("***     2. Start " + productName + " with the system property " + "fisheye.clearcase.disable" + " set to true.");
            Logs.APP_LOG.warn("***        You can set this by adding a java system property to the FISHEYE_OPTS environment variable:");
            Logs.APP_LOG.warn("***          -Dfisheye.clearcase.disable=true");
            Logs.APP_LOG.warn("***");
            Logs.APP_LOG.warn("***   Please refer to https://docs.example/display/FISHEYE/Upgrading+from+FishEye+2.7+with+existing+ClearCase+Repositories for more information.");
            Logs.APP_LOG.warn("***");
            Logs.APP_LOG.warn("***   You have the following ClearCase " + (clearCaseRepositories.size() > 1 ? "repositories" : "repository") +" in your configuration");

            for (String repoName : clearCaseRepositories) {
                Logs.APP_LOG.warn("***       * " + repoName);
            }

            Logs.APP_LOG.warn(banner);
            Logs.APP_LOG.warn(banner);
            Logs.APP_LOG.warn(banner);

            // Returning false stops DefaultUpgradeManager.preUpgradeCheck at this task.
            return false;
        }
    }

    @Override
    public String getName() {
        // This name fixes where the task falls in the name-sorted set of pre-upgrade checks.
        return "ClearcaseEOL";
    }
}
