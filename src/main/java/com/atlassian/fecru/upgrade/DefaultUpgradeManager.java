/*
 * Discovers upgrade tasks by scanning a fixed list of packages for concrete classes whose names
 * end in the task suffix. It instantiates each one with its no-argument constructor and files it
 * into one set per task interface it implements. Callers then drive the phases: preUpgradeCheck
 * gates startup, upgradeRootConfig applies system tasks to the configuration, getUpgradePath and
 * upgradeRepository chain repository version steps, and startBackgroundTasks hands background
 * tasks to a two-thread pool. The sets are filled only in the constructor and only read
 * afterwards. The shared instance is built when the class initialises, so the package scan runs at
 * that point.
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
import com.google.common.annotations.VisibleForTesting;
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

/**
 * Default implementation of {@link UpgradeManager}.
 */
public class DefaultUpgradeManager implements UpgradeManager {
	/**
	 * List of packages to find upgrade tasks in. The packages will be scanned for concrete classes with names that end in
	 * "<code>UpgradeTask</code>".
	 */
	static String[] PACKAGE_LIST = { "com.atlassian.fecru", "com.atlassian.fisheye", "com.atlassian.crucible", "com.evbevex.fisheye", "com.evbevex.crucible" };
	static final String UPGRADE_TASK_NAME_SUFFIX = "UpgradeTask";
	/**
	 * Orders tasks by name, so the TreeSets below iterate alphabetically; two tasks with equal
	 * names count as one and the later add is dropped.
	 */
	private Comparator<UpgradeTask> taskComparator = new Comparator<UpgradeTask>() {
		public int compare(UpgradeTask o1, UpgradeTask o2) {
			return o1.getName().compareTo(o2.getName());
		}
	};
	/**
	 * Maps tasks to their names for debug log lines; a null task yields null instead of being
	 * dereferenced.
	 */
	private Function<UpgradeTask,String> stringifyUpgradeTask = new Function<UpgradeTask,String>() {
		public String apply(@Nullable UpgradeTask task) {
			if(task == null) {
				return null;
			}
			return task.getName();
		}
	};
	/**
	 * Unlike the other sets this is a HashSet, so getUpgradePath tries repository tasks in no
	 * defined order and the first match it meets wins.
	 */
	private Set<RepositoryVersionUpgradeTask> repoUpgradeTasks = new HashSet<RepositoryVersionUpgradeTask>();
	private Set<BackgroundUpgradeTask> backgroundUpgrades = new TreeSet<BackgroundUpgradeTask>(taskComparator);
	private Set<SystemUpgradeTask> systemUpgradeTasks = new TreeSet<SystemUpgradeTask>(taskComparator);
	private Set<PreUpgradeTask> preUpgradeTasks = new TreeSet<PreUpgradeTask>(taskComparator);

	/**
	 * Package-visible and non-final so tests can swap the shared instance returned by getInstance.
	 */
	@VisibleForTesting
	static DefaultUpgradeManager instance = new DefaultUpgradeManager();

	public static UpgradeManager getInstance() {
		return instance;
	}


	public DefaultUpgradeManager() {
		HashSet<Class<UpgradeTask>> upgradeClasses = new HashSet();

		// Find Classes
		UtilTimerStack.push(PROFILE_CLASSFIND);
		for (String packageName : PACKAGE_LIST) {
			upgradeClasses.addAll(getImplementations(packageName, UPGRADE_TASK_NAME_SUFFIX, UpgradeTask.class));
		}
		UtilTimerStack.pop(PROFILE_CLASSFIND);

		// Instantiate Classes
		for (Class<UpgradeTask> upgradeClass : upgradeClasses) {
			try {
				// A class without an accessible no-argument constructor, or whose constructor
				// throws, lands in the catch below, is logged only at debug level and is left out
				// of every set.
				UpgradeTask task = upgradeClass.newInstance();
				// The checks are independent, so a class implementing several task interfaces is
				// registered as the same instance in each matching set.
				if (task instanceof BackgroundUpgradeTask) {
					backgroundUpgrades.add((BackgroundUpgradeTask) task);
				}
				if (task instanceof RepositoryVersionUpgradeTask) {
					repoUpgradeTasks.add((RepositoryVersionUpgradeTask) task);
				}
				if (task instanceof SystemUpgradeTask) {
					systemUpgradeTasks.add((SystemUpgradeTask) task);
				}
				if (task instanceof PreUpgradeTask) {
					preUpgradeTasks.add((PreUpgradeTask) task);
				}
			} catch (Throwable e) {
				Logs.APP_LOG.debug("Unable to instantiate upgrade task", e);
			}
		}

		// Pre-upgrade tasks are not counted here, so finding only those logs nothing.
		if (backgroundUpgrades.size() > 0 || repoUpgradeTasks.size() > 0 || systemUpgradeTasks.size() > 0) {
			Logs.APP_LOG.info("UpgradeManager started.");
		}

		if (Logs.APP_LOG.isDebugEnabled()) {
			Logs.APP_LOG.debug("Background Upgrade Tasks Found: " + Iterables.transform(backgroundUpgrades, stringifyUpgradeTask));
			Logs.APP_LOG.debug("Repository Upgrade Tasks Found: " + Iterables.transform(repoUpgradeTasks, stringifyUpgradeTask));
			Logs.APP_LOG.debug("System Upgrade Tasks Found: " + Iterables.transform(systemUpgradeTasks, stringifyUpgradeTask));
		}
	}

	private <T> Set<Class<T>> getImplementations(String packageName, String nameSuffix, Class<T> required) {
		// The thread's context loader is preferred; when it is null the loader that loaded this
		// class is used instead.
		ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
		if (classLoader == null) {
			classLoader = getClass().getClassLoader();
		}
		return ClassUtils.getImplementations(classLoader, packageName, nameSuffix, required);
	}


	private static final int BACKGROUND_POOLSIZE = 2;
	private static final String PROFILE_CLASSFIND = "Finding Upgrade Classes";


	public void startBackgroundTasks() {

		// Fire off background upgrade tasks on a small pool; the pool shuts down once they have all run.
		if (backgroundUpgrades.size() > 0) {
			// Core and maximum size are both two, so at most two tasks run at once and the rest
			// wait in the unbounded queue.
			ThreadPoolExecutor backgroundThreadPool = new ThreadPoolExecutor(BACKGROUND_POOLSIZE, BACKGROUND_POOLSIZE, 10, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(),
				new ConfigurableThreadFactory("BackgroundUpdateTaskThread", false));
			for (BackgroundUpgradeTask backgroundUpgrade : backgroundUpgrades) {
				backgroundThreadPool.execute(backgroundUpgrade);
			}
			// shutdown refuses new submissions but still runs every queued task; this method
			// returns without waiting for them to finish.
			backgroundThreadPool.shutdown();
		}
	}


	public void upgradeRootConfig(RootConfig rootConfig) {
		// Tasks run in name order and each changes rootConfig in place; an exception from one
		// skips all later tasks.
		for (SystemUpgradeTask task : systemUpgradeTasks) {
			task.upgradeConfig(rootConfig);
		}
	}

	/**
	 * Does nothing.
	 * @deprecated
	 */
	@Deprecated
	public void upgradeRootData(RootConfig rootConfig) {
	}

	public boolean preUpgradeCheck(RootConfig rootConfig) {
		// Checks run in name order and the first false ends the loop, so the remaining checks
		// never run.
		for (PreUpgradeTask task : preUpgradeTasks) {
			if (!task.preUpgradeCheck(rootConfig)) {
				return false;
			}
		}
		return true;
	}

	public boolean isRepositoryUpgradable(final ScmType repoType, int fromVersion, int toVersion) {
		List<RepositoryVersionUpgradeTask> upgradePath = getUpgradePath(repoType, fromVersion, toVersion);
		// An empty path means no chain exists; it is also what equal from and to versions produce,
		// so that case reports false.
		return !upgradePath.isEmpty();
	}

	/**
	 * Builds a chain greedily: from the current version it takes the first task whose canUpgrade
	 * gives a target not above toVersion, then repeats from that target until it equals toVersion.
	 * Example: tasks 3→4 and 4→6 turn a request from 3 to 6 into [3→4, 4→6]. If the only task from
	 * 4 went to 7, the search stalls at 4 and an empty list is returned, discarding the partial
	 * path.
	 */
	@VisibleForTesting
	public List<RepositoryVersionUpgradeTask> getUpgradePath(ScmType repoType, int fromVersion, int toVersion) {
		List<RepositoryVersionUpgradeTask> path = new ArrayList<RepositoryVersionUpgradeTask>();
		int upgradeVersion = fromVersion;
		while (upgradeVersion != toVersion) {
			boolean stepAdded = false;
			for (RepositoryVersionUpgradeTask task : repoUpgradeTasks) {
				Integer targetVersion = task.canUpgrade(repoType, upgradeVersion);
				// A null target is skipped, as is any target beyond toVersion.
				if (targetVersion != null && targetVersion <= toVersion) {
					path.add(task);
					upgradeVersion = targetVersion;
					stepAdded = true;
					break;
				}
			}
			if (!stepAdded) {
				if (Logs.APP_LOG.isDebugEnabled()) {
					StringBuilder message = new StringBuilder();
					message.append("Unable to find an upgrade path for ").append(repoType.getFullName());
					message.append(" repository from ").append(fromVersion);
					message.append(" to ").append(toVersion);
					// Shows how far the chain got when at least one step was found.
					if (upgradeVersion != fromVersion) {
						message.append(" - can only upgrade to ").append(upgradeVersion);
					}
					Logs.APP_LOG.debug(message.toString());
				}
				return Collections.emptyList();
			}
			// Logged after every added step, so each message shows the path built so far.
			if (Logs.APP_LOG.isDebugEnabled()) {
				StringBuilder message = new StringBuilder();
				message.append("Upgrade path for ").append(repoType.getFullName());
				message.append(" repository from ").append(fromVersion);
				message.append(" to ").append(toVersion).append(": ").append(Iterables.transform(path, stringifyUpgradeTask));
				Logs.APP_LOG.debug(message.toString());
			}
		}
		return path;
	}

	public void upgradeRepository(RepositoryEngine engine, RevisionCacheProperties props, int toVersion) throws IOException, ConfigException {
		Logs.APP_LOG.info(String.format("Starting upgrade of repository %s from version %d to version %d", engine.getName(), props.getVersion(), toVersion));
		ScmType repoType = engine.getCfg().getRepositoryType();
		List<RepositoryVersionUpgradeTask> upgradePath = getUpgradePath(repoType, props.getVersion(), toVersion);
		for (RepositoryVersionUpgradeTask upgradeTask : upgradePath) {
			// The expected target is read before the task runs, because the task itself changes
			// the version held in props.
			Integer upgradeToVersion = upgradeTask.canUpgrade(repoType, props.getVersion());
			upgradeTask.upgradeRepository(engine, props);
			// The Integer is unboxed, so numbers are compared; a mismatch stops the remaining
			// steps by throwing ConfigException.
			if (upgradeToVersion != props.getVersion()) {
				Logs.APP_LOG.error(String.format("Unable to upgrade repository %s using upgrade %s to version %d", engine.getName(), upgradeTask.getName(), upgradeToVersion));
				throw new ConfigException("Upgrade Failure");
			}
		}
		Logs.APP_LOG.info(String.format("Repository %s upgraded to version %d", engine.getName(), props.getVersion()));
	}

}
