package com.evbevex.crucible.hibernate.upgrade;

import com.evbevex.crucible.hibernate.CruDBException;
import com.evbevex.crucible.hibernate.DBType;
import com.google.common.collect.Lists;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Manages upgrade tasks
 */
public class UpgradeTaskManager {

    /**
     * An upgrade task that chains other tasks.
     */
    public static class ChainedUpgradeTask implements UpgradeTask {

	  private final List<UpgradeTask> tasks;

	  public ChainedUpgradeTask( final List<UpgradeTask> tasks ) {
		this.tasks = tasks;
	  }

	  @Override
	  public void beforeUpgradeScript(Connection conn, DBType type) throws SQLException, CruDBException {
		// Tasks run in list order. An exception stops the remaining tasks for this phase.
		for ( UpgradeTask task : tasks ) {
		  task.beforeUpgradeScript( conn, type);
		}
	  }

	  @Override
	  public void upgradeFailed(Connection conn, DBType type) throws SQLException {
		// An exception from one task's upgradeFailed skips the remaining tasks.
		for ( UpgradeTask task : tasks ) {
		  task.upgradeFailed( conn, type);
		}
	  }

	  @Override
	  public void afterUpgradeScript(Connection conn, DBType type) throws SQLException, CruDBException {
		for ( UpgradeTask task : tasks ) {
		  task.afterUpgradeScript( conn, type );
		}
	  }

	}

	/**
	 * Keyed by the schema version being upgraded from. Each list keeps registration order.
	 */
	private static Int2ObjectMap<List<UpgradeTask>> tasksmap = new Int2ObjectOpenHashMap<List<UpgradeTask>>();

	static {
		// 28 cached tables upgrade
		addTask(28, new CachedTablesUpgrade());
		// 29 user mapping upgrade
		addTask(29, new UserMappingUpgrader());
		// 51 log table upgrade
	    addTask(51, new LogTableUpgradeTask51());
        // 56 log table upgrade
        addTask(56, new LogTableUpgradeTask56());
		// 61 comment read status upgrade
		addTask(61, new CommentReadStatusUpgradeTask());
	     // 73 users migration to SQL
		addTask(73, new UserMigrationUpgradeTask());
        // Tasks under one version run in the order they are added here.
        addTask(73, new UserMigrationSetDefaultsTask());
        // 81 dedupe and hash stored paths
        addTask(81, new DedupeStoredPathUpgradeTask());
        addTask(81, new StoredPathHashingTask());
        // 84 dedupe stored paths and add the missing stored path constraint
        addTask(84, new DedupeStoredPathUpgradeTask());
        // Duplicates are removed again before the constraint is added, because the constraint
        // cannot be applied while duplicates remain.
        addTask(84, new MissingStoredPathConstraintUpgradeTask());
		// 85 SAL properties upgrade
		addTask(85, new SalPropertiesUpgradeTask());
		// 86 migrate groups to DB
		addTask(86, new GroupMigrationUpgradeTask());
        // 86 migrate login cookies to DB
        addTask(86, new LoginCookieMigrationUpgradeTask());
		// 86 migrate watches to DB
		addTask(86, new WatchMigrationUpgradeTask());
		// 86 migrate legacy commit notifications to DB
		addTask(86, new CommitNotificationMigrationUpgradeTask());
	}

	/**
	 * The list for a version is created on first use. Adding the same task twice runs it twice.
	 */
	public static void addTask(int fromversion, UpgradeTask task) {
	  List<UpgradeTask> tasks = tasksmap.get(fromversion);
	  if (tasks == null) {
		tasks = new ArrayList<UpgradeTask>();
		tasksmap.put(fromversion, tasks);
	  }
	  tasks.add(task);
	}

	/**
	 * A fresh version bump is created on every call, even when no tasks are registered.
	 */
	public static UpgradeTask findUpgradeTasks(final int currentVersion ) {
	  BumpDbVersionUpgradeTask bumpDbVersionUpgradeTask = new BumpDbVersionUpgradeTask(currentVersion);

	  List<UpgradeTask> tasks = tasksmap.get(currentVersion);
	  if (tasks == null) {
		return bumpDbVersionUpgradeTask;
	  }

	  // Copying keeps the bump task out of the shared registered list, so repeated calls do not
	  // pile up bump tasks.
	  tasks = Lists.newLinkedList(tasks);
	  // The bump runs last in every phase, after all migration tasks for this version.
	  tasks.add(bumpDbVersionUpgradeTask);

	  return new ChainedUpgradeTask(tasks);
	}

}
