/*
 * Discovers upgrade task classes on the classpath once, when the shared instance is built, and
 * sorts them into four sets by the task interfaces they implement. It then runs them on request.
 * Pre-upgrade checks and system config and data upgrades run in ascending task-name order, and
 * background tasks go to a small thread pool. Repository upgrades follow a chain of version steps
 * built by getUpgradePath. upgradeRepository rebuilds that chain from the properties' current
 * version and checks after each step that the version reached that step's target.
 */
package com.atlassian.fecru.upgrade;

import com.atlassian.fecru.util.ClassUtils;
import com.atlassian.util.profiling.UtilTimerStack;
import com.evbevex.fisheye.ScmType;
import com.evbevex.fisheye.cache.RevisionCacheProperties;
import com.evbevex.fisheye.config.ConfigException;
import com.evbevex.fisheye.config.RootConfig;
import com.evbevex.fisheye.logging.Logs;
import com.evbevex.fisheye.rep.RepositoryEngine;
import com.evbevex.fisheye.util.ConfigurableThreadFactory;
import com.google.common.base.Function;
import com.google.common.collect.Iterables;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nullable;

public class DefaultUpgradeManager implements UpgradeManager {
    /**
     * Must stay declared above instance: static fields initialize in textual order, and this array
     * is not final, so the constructor run by instance can read it only because it is already set.
     */
    static String[] PACKAGE_LIST = new String[] { "com.atlassian.fecru", "com.atlassian.fisheye", "com.atlassian.crucible", "com.evbevex.fisheye", "com.evbevex.crucible" };

    /**
     * Orders tasks by getName(). The TreeSets below use it both for iteration order and for
     * equality, so of two tasks with the same name only the first one added is kept.
     */
    private Comparator<UpgradeTask> taskComparator = new Comparator<UpgradeTask>() {
        public int compare(UpgradeTask o1, UpgradeTask o2) {
            return o1.getName().compareTo(o2.getName());
        }
    };

    /**
     * Maps tasks to their names for the debug log lines; Iterables.transform applies it lazily,
     * when the message string is built.
     */
    private Function<UpgradeTask,String> stringifyUpgradeTask = new Function<UpgradeTask, String>() {
        public String apply(@Nullable UpgradeTask task) {
            if (task == null) {
                return null;
            }
            return task.getName();
        }
    };

    /**
     * A task that implements several task interfaces lands in every matching set. This one is a
     * HashSet, so getUpgradePath sees its tasks in unspecified order.
     */
    private Set<RepositoryVersionUpgradeTask> repoUpgradeTasks = new HashSet();
    private Set<BackgroundUpgradeTask> backgroundUpgrades = new TreeSet(taskComparator);
    private Set<SystemUpgradeTask> systemUpgradeTasks = new TreeSet(taskComparator);
    private Set<PreUpgradeTask> preUpgradeTasks = new TreeSet(taskComparator);

    /**
     * Built during class initialization, so the classpath scan in the constructor runs the first
     * time this class is used.
     */
    private static UpgradeManager instance = new DefaultUpgradeManager();

    public static UpgradeManager getInstance() {
        return instance;
    }

    private static final int BACKGROUND_POOLSIZE = 2;
    private static final String PROFILE_CLASSFIND = "Finding Upgrade Classes";

    public DefaultUpgradeManager() {
        final HashSet<Class<UpgradeTask>> upgradeClasses = new HashSet<Class<UpgradeTask>>();

        // step 1: find all UpgradeTask implementations in a set of packages
        UtilTimerStack.push(PROFILE_CLASSFIND);
        for (String packageName : PACKAGE_LIST) {
            upgradeClasses.addAll(getImplementations(packageName, UpgradeTask.class));
        }
        UtilTimerStack.pop(PROFILE_CLASSFIND);

        // step 2: initialize the upgradeTasks
        for (Class<UpgradeTask> upgradeClass : upgradeClasses) {
            try {
                // newInstance needs an accessible no-argument constructor. Any Throwable,
                // including errors from a class that cannot load, is logged at debug and that task
                // is skipped without aborting the constructor.
                UpgradeTask task = upgradeClass.newInstance();
                if (task instanceof BackgroundUpgradeTask) backgroundUpgrades.add((BackgroundUpgradeTask)task);
                if (task instanceof RepositoryVersionUpgradeTask) repoUpgradeTasks.add((RepositoryVersionUpgradeTask)task);
                if (task instanceof SystemUpgradeTask) systemUpgradeTasks.add((SystemUpgradeTask)task);
                if (task instanceof PreUpgradeTask) preUpgradeTasks.add((PreUpgradeTask)task);
            } catch (Throwable e) {
                Logs.APP_LOG.debug("Unable to instantiate upgrade task",e);
            }

        }

        // step 3: report the upgrade tasks found
        if (backgroundUpgrades.size() > 0 || repoUpgradeTasks.size() > 0 || systemUpgradeTasks.size() > 0) {
            Logs.CONSOLE.info("Starting UpgradeManager...");
        }
        if (Logs.APP_LOG.isDebugEnabled()) {
            Logs.APP_LOG.debug("Background Upgrade Tasks Found: " + Iterables.transform(backgroundUpgrades,stringifyUpgradeTask));
            Logs.APP_LOG.debug("Repository Upgrade Tasks Found: " + Iterables.transform(repoUpgradeTasks,stringifyUpgradeTask));
            Logs.APP_LOG.debug("System Upgrade Tasks Found: " + Iterables.transform(systemUpgradeTasks, stringifyUpgradeTask));
        }

    }

    private <T> Set<Class<T>> getImplementations(String packageName, Class<T> required) {
        // Prefers the thread's context class loader and falls back to the loader of this class
        // when none is set, so the scan sees the classes visible to the calling thread.
        ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
        if (classLoader == null) {
            classLoader = getClass().getClassLoader();
        }
        return ClassUtils.getImplementations(classLoader, packageName, required);
    }

    /**
     * Starts any BackgroundUpgrades
     */
    public void startBackgroundTasks() {
         if (backgroundUpgrades.size() > 0) {
            // Two fixed threads with an unbounded queue: every background task is accepted, at
            // most two run at a time, and the rest wait in the name order they were submitted in.
            ThreadPoolExecutor backgroundThreadPool = new ThreadPoolExecutor(BACKGROUND_POOLSIZE,BACKGROUND_POOLSIZE,10,TimeUnit.SECONDS,new LinkedBlockingQueue(), new ConfigurableThreadFactory("BackgroundUpdateTaskThread",false));
            for (BackgroundUpgradeTask backgroundUpgrade : backgroundUpgrades) {
                backgroundThreadPool.execute(backgroundUpgrade);
            }
            // shutdown lets queued tasks finish but refuses new ones; the method returns without
            // waiting for them.
            backgroundThreadPool.shutdown();
        }
    }

    /**
     * Runs each system task's config upgrade in name order; an unchecked exception from one task
     * propagates and skips the tasks after it.
     */
    public void upgradeRootConfig(RootConfig rootConfig) {
        for (SystemUpgradeTask task : systemUpgradeTasks) {
            task.upgradeConfig(rootConfig);
        }
    }

    public void upgradeRootData(RootConfig rootConfig) {
        for (SystemUpgradeTask task : systemUpgradeTasks) {
            task.upgradeRootData(rootConfig);
        }
    }

    /**
     * Stops at the first task that returns false, so later checks in name order are not run. With
     * no pre-upgrade tasks it returns true.
     */
    public boolean preUpgradeCheck(RootConfig rootConfig) {
        for (PreUpgradeTask task : preUpgradeTasks) {
            if (!task.preUpgradeCheck(rootConfig)) {
                return false;
            }
        }

        return true;
    }

    /**
     * Returns true if this particular repository can be upgraded via this UpgradeManager
     */
    public boolean isRepositoryUpgradable(ScmType repoType, int fromVersion, int toVersion) {
        // Upgradable means getUpgradePath found a non-empty chain of steps from fromVersion to
        // toVersion.
        List<RepositoryVersionUpgradeTask> upgradePath = getUpgradePath(repoType, fromVersion, toVersion);
        return !upgradePath.isEmpty();
    }

    /**
     * Builds the chain greedily. Each pass takes the first task, in the set's iteration order,
     * that accepts the current version and whose target does not pass toVersion, then continues
     * from that target. Example: going from 3 to 5 with tasks 3-to-4, 3-to-6 and 4-to-5, the
     * 3-to-6 task is rejected because 6 > 5, giving [3-to-4, 4-to-5]. If fromVersion already
     * equals toVersion, the loop never runs and an empty path is returned.
     */
    private List<RepositoryVersionUpgradeTask> getUpgradePath(ScmType repoType, int fromVersion, int toVersion) {
        List<RepositoryVersionUpgradeTask> path = new ArrayList<RepositoryVersionUpgradeTask>();
        int upgradeVersion = fromVersion;
        while (upgradeVersion != toVersion) {
            boolean stepAdded = false;
            for (RepositoryVersionUpgradeTask task : repoUpgradeTasks) {
                Integer targetVersion = task.canUpgrade(repoType, upgradeVersion);
                if (targetVersion != null && targetVersion <= toVersion) {
                    path.add(task);
                    upgradeVersion = targetVersion;
                    stepAdded = true;
                    break;
                }
            }

            // A dead end discards the partial path and returns an empty list. The debug message
            // reports the furthest version reached when it differs from fromVersion.
            if (!stepAdded) {
                if (Logs.APP_LOG.isDebugEnabled()) {
                    StringBuilder message = new StringBuilder();
                    message.append("Unable to find an upgrade path for ").append(repoType.getFullName());
                    message.append(" repository from ").append(fromVersion);
                    message.append(" to ").append(toVersion);
                    if (upgradeVersion != fromVersion) {
                        message.append(" - can only upgrade to ").append(upgradeVersion);
                    }
                    Logs.APP_LOG.debug(message.toString());
                }
                return Collections.emptyList();
            } else if (Logs.APP_LOG.isDebugEnabled()) {
                StringBuilder message = new StringBuilder();
                message.append("Upgrade path for ").append(repoType.getFullName());
                message.append(" repository from ").append(fromVersion);
                message.append(" to ").append(toVersion).append(": ").append(Iterables.transform(path, stringifyUpgradeTask));
                Logs.APP_LOG.debug(message.toString());
            }
        }
        return path;
    }

    /**
     * Upgrades a repository along its upgrade path to the given version
     *
     * @param engine An initialized repository engine
     * @param props the RevisionCacheProperties associated with this engine's revision cache
     * @param toVersion the version to upgrade to
     * @throws IOException
     * @throws com.evbevex.fisheye.config.ConfigException if an upgrade step does not reach its target version
     */
    public void upgradeRepository(RepositoryEngine engine, RevisionCacheProperties props, int toVersion) throws IOException, ConfigException {
        ScmType repoType = engine.getCfg().getRepositoryType();
        List<RepositoryVersionUpgradeTask> upgradePath =
                getUpgradePath(repoType, props.getVersion(), toVersion);

        // run each upgrade step in order
        for (RepositoryVersionUpgradeTask upgradeTask : upgradePath)
        {
            // Asks the task again for its target from the current version in props, since that
            // version changes as each earlier step completes.
            Integer upgradeToVersion = upgradeTask.canUpgrade(repoType, props.getVersion());

            // The step is expected to update the version held in props; the check below compares
            // it with the target.
            upgradeTask.upgradeRepository(engine,props);

            // A step that leaves props at any other version fails the whole upgrade with a
            // ConfigException, and the remaining steps are not run.
            if (upgradeToVersion != props.getVersion())
            {
                Logs.APP_LOG.error(String.format("Unable to upgrade repository %s using upgrade %s to version %d", engine.getName(), upgradeTask.getName(), upgradeToVersion));
                throw new ConfigException("Upgrade Failure");
            }
        }

        // Also logged when the path was empty, in which case it reports the unchanged version.
        Logs.APP_LOG.info(String.format("Repository %s upgraded to version %d",engine.getName(),props.getVersion()));

    }

}
