/*
 * Ends support for internally managed repositories in two phases. preUpgradeCheck runs first: when
 * any repository is flagged managed, it prints warnings and lets startup continue only if the
 * fisheye.managed.repos.convert system property is true. upgradeConfig then clears the managed
 * flag on each such repository, drops a git updater that never polls, clears the repository
 * management section and saves the configuration. getManagedRepos supplies both phases with the
 * managed repositories sorted by name, and the private warn helpers write the console text through
 * UWL.
 */
package com.atlassian.fecru.upgrade;

import com.atlassian.fecru.gwt.admin.shared.repositories.PolledUpdateOptions;
import com.evbevex.fisheye.config.RootConfig;
import com.evbevex.fisheye.config1.GitRepType;
import com.evbevex.fisheye.config1.RepositoryType;
import com.evbevex.fisheye.logging.Logs;
import com.google.common.base.Function;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;
import com.google.common.collect.Ordering;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;

public class ManagedRepoConversionUpgradeTask implements PreUpgradeTask, SystemUpgradeTask {
    /**
     * Deprecation announcement for internally managed repositories.
     */
    private static final String MNGD_REPO_END_OF_SUPPORT_ANN_LINK = "https://confluence.atlassian.com/x/vQbSEQ";
    /**
     * Further information on migrating from internally managed repositories.
     */
    public static final String MNGD_REPO_MIGRATION_GUIDE_LINK = "https://confluence.atlassian.com/x/EQhcGQ";

    /**
     * With no managed repositories the check passes without printing anything.
     */
    public boolean preUpgradeCheck(RootConfig rootConfig) {
        Collection<RepositoryType> managedRepos = getManagedRepos(rootConfig);
        if (managedRepos.isEmpty()) {
            return true;
        }

        warnHeader(rootConfig); // this warning is printed out regardless of whether or not the upgrade is forced and
        // the managed repos are removed
        boolean forced = Boolean.getBoolean("fisheye.managed.repos.convert");
        if (forced) {
            warnUpgradeForced();
        }
        else {
            warnUpgradeCancelled(rootConfig, managedRepos);
        }
        UWL.warn3Banners();

        // Returning false tells the caller to stop; the warnings have been written in either case.
        return forced;
    }

    Collection<RepositoryType> getManagedRepos(RootConfig rootConfig) {
        // A null rootConfig fails at once with a NullPointerException naming the argument.
        RepositoryType[] allRepos = Preconditions.checkNotNull(rootConfig, "rootConfig").getConfig().getRepositoryArray();
        // Keeps repositories whose managed element is present and true, then returns an immutable
        // copy sorted by name, so every message lists them alphabetically.
        return Ordering.natural().onResultOf(new Function<RepositoryType, String>() {
            public String apply(RepositoryType repo) {
                return repo.getName();
            }
        }).immutableSortedCopy(
                Collections2.filter(Arrays.asList(allRepos), new Predicate<RepositoryType>() {
                    public boolean apply(RepositoryType repo) {
                        return repo.isSetManaged() && repo.getManaged();
                    }
                }));
    }

    public void upgradeConfig(RootConfig rootConfig) {
        // Gathered before anything is changed, so the list reflects the flags as loaded.
        Collection<RepositoryType> managedRepos = getManagedRepos(rootConfig);
        // The repository management section is cleared on every run, even when no repository is
        // managed; in that case the method returns before saving.
        if (rootConfig.getConfig().isSetRepositoryManagement()) {
            rootConfig.getConfig().unsetRepositoryManagement();
        }

        if (managedRepos.isEmpty()) {
            return;
        }
        UWL.warn("  The following git internally managed repositories were converted to standard repositories:");
        for (RepositoryType managedRepo : managedRepos) {
            convertManagedRepoToStandard(managedRepo);
            warnRepoListItem(managedRepo);
        }

        UWL.warn3Banners();
        try {
            // Saving happens once, after all repositories are converted; an IOException is logged
            // as fatal and rethrown unchecked, which aborts the upgrade.
            rootConfig.saveConfig();
        } catch (IOException e) {
            String msg =
                    "Managed Repositories Conversion failed, unable to save new config file due to IO issue";
            Logs.APP_LOG.fatal(msg, e);
            throw new RuntimeException(msg, e);
        }
    }

    void convertManagedRepoToStandard(RepositoryType managedRepo) {
        // Clearing the flag is what makes the repository a standard one; repositories that are not
        // git keep their updater settings untouched.
        managedRepo.unsetManaged();

        if (managedRepo.isSetGit()) {
            GitRepType git = managedRepo.getGit();
            // drop a never-poll updater setting
            if (git.isSetUpdater() &&
                    new PolledUpdateOptions(git.getUpdater().getPollPeriod()).isNeverPoll()) {
                git.unsetUpdater();
            }
        }
        else {
            UWL.warn("Found a managed repository of type different to git, skipping poll period reset: " +
                    managedRepo.getName());
        }
    }

    public void upgradeRootData(RootConfig rootConfig) {
        // no-op
    }

    public String getName() {
        // This name is also the sort key the manager uses to order pre-upgrade and system tasks.
        return "ManagedRepoEOL";
    }


    private void warnHeader(RootConfig rootConfig) {
        UWL.warn3Banners();
        UWL.warn("Internally managed repositories are no longer supported by " + rootConfig.getProductName() + ". ");
        UWL.warn("These were deprecated in FishEye 2.8:");
        UWL.warn(MNGD_REPO_END_OF_SUPPORT_ANN_LINK);
        UWL.warn("");
    }

    private void warnUpgradeCancelled(RootConfig rootConfig, Collection<RepositoryType> managedRepos) {
        UWL.warn("  You can either:");
        UWL.warn("    1. Start the old version of " + rootConfig.getProductName() +
                " and remove all internally managed repositories,");
        UWL.warn("       then continue with the upgrade");
        UWL.warn("         or");
        UWL.warn("    2. Start " + rootConfig.getProductName() +
                " with the system property " + "fisheye.managed.repos.convert" + " set to true,");
        UWL.warn("       so all the internally managed repositories will be converted to standard repositories and");
        UWL.warn("       any git interaction with them through the " + rootConfig.getProductName() +
                " will be disabled.");
        UWL.warn("       You can set this by adding a java system property to the FISHEYE_OPTS environment variable:");
        UWL.warn("         -Dfisheye.managed.repos.convert=true");
        UWL.warn("");
        warnMoreInfoOnUpgrade();
        UWL.warn("You have the following git internally managed " +
                (managedRepos.size() > 1 ? "repositories" : "repository") +
                " in your configuration:");
        for (RepositoryType repo : managedRepos) {
            warnRepoListItem(repo);
        }
    }

    private void warnUpgradeForced() {
        UWL.warn("  You have forced startup having git internally managed repositories defined.");
        UWL.warn("  All of them will be converted to standard repositories, but");
        UWL.warn("  any git interaction with them through FishEye will be disabled.");
        UWL.warn("");
        warnMoreInfoOnUpgrade();
    }

    private void warnMoreInfoOnUpgrade() {
        UWL.warn("  Please refer to " + MNGD_REPO_MIGRATION_GUIDE_LINK + " for more information.");
        UWL.warn("");
    }


    private void warnRepoListItem(RepositoryType repo) {
        // Disabled repositories are marked so the list shows which ones were inactive.
        UWL.warn("      * " + repo.getName() + (repo.getEnabled() ? "" : " (disabled)"));
    }
}
