/*
 * Upgrade task that runs after the SQL upgrade script and copies commit notification records from
 * the legacy item space into the cru_commit_notification table. afterUpgradeScript first deletes
 * every row of that table. It then opens a legacy handle from the factory, reads one record per
 * repository name, keeps one record per repository and inserts each with its list index as id. A
 * failed single insert is logged and skipped, any other failure becomes an IllegalStateException,
 * and the handle is closed in every case.
 */
package com.evbevex.crucible.hibernate.upgrade;

import com.evbevex.crucible.hibernate.CruDBException;
import com.evbevex.crucible.hibernate.DBType;
import com.evbevex.fisheye.config.DB0Handle;
import com.evbevex.fisheye.config.DB0HandleFactory;
import com.evbevex.fisheye.infinitydb.InfinityDbHandle;
import com.evbevex.fisheye.logging.Logs;
import com.evbevex.fisheye.rep.DbException;
import com.evbevex.fisheye.util.JDBCHelper;
import com.google.common.base.Preconditions;
import com.google.common.base.Stopwatch;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Migrate all the commit notification data in data0.bin to the SQL database.
 */
public class CommitNotificationMigrationUpgradeTask implements UpgradeTask {
    /**
     * Parameters are, in order, id, repository name, last checked, changeset index serial and
     * cache serial of last revision. sqlInsertCommitNotification binds them in this same order.
     */
    private static final String INSERT_COMMIT_NOTIFICATION = "insert into cru_commit_notification "
            + "(cru_commit_notification_id,cru_repository_name,cru_last_checked,"
            + "cru_changeset_idx_serial,cru_cache_serial_last_rev) values (?,?,?,?,?)";

    private static final String DELETE_COMMIT_NOTIFICATION = "delete from cru_commit_notification";

    private final DB0HandleFactory db0HandleFactory;

    /**
     * The factory supplies the legacy handle that afterUpgradeScript opens; the no-argument
     * constructor uses UpgradeDB0HandleFactory.
     */
    public CommitNotificationMigrationUpgradeTask(DB0HandleFactory db0HandleFactory) {
        this.db0HandleFactory = db0HandleFactory;
    }

    public CommitNotificationMigrationUpgradeTask() {
        this(new UpgradeDB0HandleFactory());
    }

    @Override
    public void beforeUpgradeScript(Connection conn, DBType type) throws SQLException, CruDBException {
        // Do nothing
    }

    @Override
    public void upgradeFailed(Connection conn, DBType type) throws SQLException {
        // Do nothing
    }

    @Override
    public void afterUpgradeScript(Connection conn, DBType type) throws SQLException, CruDBException {
        // Auto-commit must be on, so each delete and insert commits by itself and a failed insert
        // does not undo earlier rows. When it is off, checkArgument throws
        // IllegalArgumentException before anything is deleted.
        Preconditions.checkArgument(conn.getAutoCommit());

        Logs.APP_LOG.info("[data0.bin] Migrating commit notification from data0.bin to SQL database.");
        Stopwatch stopwatch = new Stopwatch();
        stopwatch.start();

        // Emptying the table first means the ids 0, 1, 2 and so on assigned in the loop below
        // cannot collide with existing rows.
        sqlDeleteCommitNotifications(conn);

        DB0Handle db0Handle = null;
        try {
            db0Handle = db0HandleFactory.getInstance();
            List<DB0CommitNotification> commitNotificationsWithDups = findCommitNotification(db0Handle);
            // For example, three records read for repositories a, b and a reduce to two rows, and
            // the closing log reports the inserted count against the three read.
            List<DB0CommitNotification> commitNotifications = deduplicate(commitNotificationsWithDups);
            int count = 0;

            for (int i = 0; i < commitNotifications.size(); i++) {
                DB0CommitNotification commitNotification = commitNotifications.get(i);
                // We're going to use the index as the id for the commit notification (since we just cleared the
                // table).
                long commitNotificationId = i;

                try {
                    sqlInsertCommitNotification(conn, commitNotificationId, commitNotification);
                    count++;
                } catch (Exception e) {
                    // log but continue to migrate the other commit notifications
                    Logs.APP_LOG.warn(String.format("[data0.bin] Error when inserting commit notification: %s, %s",
                            commitNotification, e.getMessage()));
                }
            }

            stopwatch.stop();
            Logs.APP_LOG.info(String.format("[data0.bin] Migrated %d from %d commit notification in %s.", count,
                    commitNotificationsWithDups.size(), stopwatch.toString()));
        } catch (Exception e) {
            // Any failure outside the per-row catch, such as opening or reading the legacy handle,
            // is rethrown unchecked with this message, and the finally block still closes the
            // handle.
            throw new IllegalStateException("Error during commit notification migration", e);
        } finally {
            DB0HandleUtil.close(db0Handle);
        }
    }

    /**
     * Deduplicate commit notification based on repository name.
     * @param commitNotificationsWithDups commit notifications to deduplicates.
     * @return deduplicated commit notification
     */
    private static List<DB0CommitNotification> deduplicate(List<DB0CommitNotification> commitNotificationsWithDups) {
        // The map keeps the last record seen for each repository name. put returns the earlier
        // record, and that is the one the warning reports as ignored. Output order follows HashMap
        // iteration rather than input order, so ids are not assigned in read order.
        Map<String, DB0CommitNotification> commitNotificationsByRepo = Maps.newHashMap();
        for (DB0CommitNotification commitNotification : commitNotificationsWithDups) {
            DB0CommitNotification previous = commitNotificationsByRepo.put(commitNotification.getRep(), commitNotification);
            if (previous != null) {
                Logs.APP_LOG.warn(String.format(
                        "[data0.bin] A duplicated commit notification for repository: %s will be ignored: %s",
                        commitNotification.getRep(), previous));
            }
        }
        return ImmutableList.copyOf(commitNotificationsByRepo.values());
    }

    /**
     * Runs inside db0Handle.read: it lists repository names first, then fetches one record per
     * name through the same CommitNotificationEAV.
     */
    private static List<DB0CommitNotification> findCommitNotification(DB0Handle db0Handle) {
        return db0Handle.read(new DB0Handle.Reader<List<DB0CommitNotification>>() {
            @Override
            public List<DB0CommitNotification> read(InfinityDbHandle db) throws DbException {
                CommitNotificationEAV commitNotificationEAV = new CommitNotificationEAV(db);
                Set<String> repos = commitNotificationEAV.listRepos();
                List<DB0CommitNotification> commitNotifications = Lists.newArrayList();
                for (String repo : repos) {
                    commitNotifications.add(commitNotificationEAV.getCommitNotification(repo));
                }

                return commitNotifications;
            }
        });
    }

    /**
     * Any failure is rethrown as IllegalStateException, which stops afterUpgradeScript before the
     * legacy handle is opened.
     */
    private static void sqlDeleteCommitNotifications(Connection conn) {
        PreparedStatement statement = null;
        try {
            statement = conn.prepareStatement(DELETE_COMMIT_NOTIFICATION);
            statement.executeUpdate();
        } catch (Exception e) {
            throw new IllegalStateException("Could not clean group tables", e);
        } finally {
            JDBCHelper.closeQuietly(statement);
        }
    }

    /**
     * Binds values in the column order of INSERT_COMMIT_NOTIFICATION. An update count of 0 and any
     * JDBC error both surface as IllegalStateException, which the caller logs and skips. The
     * statement is closed quietly either way.
     */
    private static void sqlInsertCommitNotification(Connection conn, long id, DB0CommitNotification commitNotification) {
        PreparedStatement statement = null;
        try {
            statement = conn.prepareStatement(INSERT_COMMIT_NOTIFICATION);
            statement.setLong(1, id);
            statement.setString(2, commitNotification.getRep());
            statement.setLong(3, commitNotification.getLastChecked());
            statement.setLong(4, commitNotification.getChangesetIndexSerial());
            statement.setLong(5, commitNotification.getCacheSerialOfLastRevision());

            if (statement.executeUpdate() == 0) {
                throw new IllegalStateException(String.format("Commit notification could not be created: %s", commitNotification));
            }
        } catch (Exception e) {
            throw new IllegalStateException(String.format("Could not migrate commit notification: %s", commitNotification), e);
        } finally {
            JDBCHelper.closeQuietly(statement);
        }
    }
}
