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
 * Inserts a subset of the data0 watches data into the watches table in the SQL database
 */
public class WatchMigrationUpgradeTask implements UpgradeTask {
    /**
     * The column order here must match the parameter indexes set in sqlInsertWatch.
     */
    private static final String INSERT_WATCH = "insert into cru_watch " +
            "(cru_watch_id,cru_user_id,cru_repository_name,cru_path,cru_constraint,cru_last_checked,cru_last_revision_path," +
            "cru_last_revision_rev,cru_csn_last_revision,cru_watch_key) " +
            "values (?,?,?,?,?,?,?,?,?,?)";
    private static final String DELETE_WATCH = "delete from cru_watch";

    private final DB0HandleFactory db0HandleFactory;

    /**
     * Creates a task with a custom factory implementation
     * @param db0HandleFactory DB0HandleFactory
     */
    public WatchMigrationUpgradeTask(DB0HandleFactory db0HandleFactory) {
        this.db0HandleFactory = db0HandleFactory;
    }
    /**
     * Creates a task using the default DB0HandleFactory implementation.
     */
    public WatchMigrationUpgradeTask() {
        this(new UpgradeDB0HandleFactory());
    }

    /**
     * {@inheritDoc}
     */
    public void beforeUpgradeScript(Connection conn, DBType dbType) throws SQLException, CruDBException {
    }

    /**
     * Migrates all watches in a data0.bin file to this version of fisheye.
     *
     * @param conn SQL Connection to run the migration against
     * @throws IllegalArgumentException if conn is not running in auto commit mode
     */
    public void afterUpgradeScript(Connection conn, DBType dbType) throws SQLException, CruDBException {
        // Auto-commit makes every statement commit on its own, so the delete and each insert
        // persist independently and one failed insert does not undo the others.
        Preconditions.checkArgument(conn.getAutoCommit());
        Logs.APP_LOG.info("[data0.bin] Migrating watches from data0.bin to SQL database.");
        Stopwatch stopwatch = new Stopwatch(); stopwatch.start();
        // This clears the table before data0 is opened, so the migration can be re-run without
        // colliding with earlier rows. If reading data0 fails afterwards, the table is left empty.
        sqlDeleteWatches(conn);

        DB0Handle db0Handle = null;
        try {
            db0Handle = db0HandleFactory.getInstance();
            UserIdResolver userIdResolver = new UpgradeUserIdResolver(conn);

            List<DB0Watch> watchesWithDups = findWatches(db0Handle);
            List<DB0Watch> watches = deduplicate(watchesWithDups);

            int count = 0;
            for (DB0Watch watch : watches) {
                Integer userId = userIdResolver.resolve(watch.getUsername());
                // A watch whose user is missing from the user table is not inserted and not
                // counted.
                if (userId == null) {
                    Logs.APP_LOG.warn(String.format("[data0.bin] Ignoring watch for user %s. " +
                            "User is not present in the user table: %s",watch.getUsername(), watch));
                    continue;
                }
                try {
                    sqlInsertWatch(conn, watch, userId);
                    count++;
                } catch (Exception e) {
                    Logs.APP_LOG.warn(String.format("[data0.bin] Error when inserting watch: %s, %s", watch, e.getMessage()));
                }
            }
            stopwatch.stop();
            // The first number counts rows actually inserted. The second is the raw total before
            // deduplication, so it also includes null-key, duplicate, unknown-user and failed
            // watches.
            Logs.APP_LOG.info(String.format("[data0.bin] Migrated %d from %d watches in %s.", count, watchesWithDups.size(), stopwatch.toString()));
        }
        catch (Exception e) {
            // Any other failure, including reading data0 or resolving users, aborts the whole task
            // unchecked.
            throw new IllegalStateException("Error during watch migration", e);
        }
        finally {
            // Runs on both success and failure.
            DB0HandleUtil.close(db0Handle);
        }
    }

    /*
     * Returns all watches from a data0.bin instance.
     * Note that the returned results may contain duplicated watch data.
     */
    private static List<DB0Watch> findWatches(DB0Handle db0Handle) {
        return db0Handle.read(new DB0Handle.Reader<List<DB0Watch>>() {
            public List<DB0Watch> read(InfinityDbHandle db) throws DbException {
                List<DB0Watch> watches = Lists.newArrayList();
                WatchEAV watchEAV = new WatchEAV(db);
                Set<String> repoNames = watchEAV.getRepoNames();
                for (String repoName : repoNames) {
                    watches.addAll(watchEAV.getWatchesForRep(repoName));
                }
                return watches;
            }
        });
    }

    /**
     * <p>Watches originating from data0.bin may contain duplicated data. Two watches are considered to be
     * duplicates if they have the same <code>watchKey</code></p>
     *
     * @param watchesWithDups Watches to deduplicate
     * @return list of deduplicated watches
     */
    private static List<DB0Watch> deduplicate(List<DB0Watch> watchesWithDups) {
        Map<String, DB0Watch> watchesByKey = Maps.newHashMap();
        for (DB0Watch watch : watchesWithDups) {
            // A watch without a key cannot be compared, so it is dropped rather than inserted.
            if (watch.getWatchKey() == null) {
                Logs.APP_LOG.warn(String.format("Watch has no unique key. Skipping this watch: %s",watch));
                continue;
            }
            // The last watch with a given key wins, and the earlier one is reported as ignored.
            // For example, keys A, A, B keep the second A and B.
            DB0Watch previous = watchesByKey.put(watch.getWatchKey(),watch);
            if (previous != null)
                Logs.APP_LOG.warn(String.format("[data0.bin] A duplicated watch will be ignored: %s", previous));
        }
        // HashMap order is unspecified, so the inserts do not follow the data0 order.
        return ImmutableList.copyOf(watchesByKey.values());
    }

    private static void sqlDeleteWatches(Connection conn) {
        PreparedStatement statement = null;
        try {
            statement = conn.prepareStatement(DELETE_WATCH);
            statement.executeUpdate();
        } catch (Exception e) {
            throw new IllegalStateException("Could not clean watch table", e);
        } finally {
            JDBCHelper.closeQuietly(statement);
        }
    }

    private static void sqlInsertWatch(Connection conn, DB0Watch watch, Integer userId) {
        PreparedStatement statement = null;
        try {
            statement = conn.prepareStatement(INSERT_WATCH);
            statement.setLong(1, watch.getId());
            statement.setInt(2, userId);
            statement.setString(3, watch.getRep());
            statement.setString(4, watch.getPath());
            statement.setString(5, watch.getConstraintAsCommandString());
            statement.setLong(6, watch.getLastChecked());
            // When no last revision was sent, both the revision path and the revision columns are
            // stored as null.
            statement.setString(7, watch.getLastRevisionSent() != null ? watch.getLastRevisionSent().getPathAsString() : null);
            statement.setString(8, watch.getLastRevisionSent() != null ? watch.getLastRevisionSent().getRev() : null);
            statement.setLong(9, watch.getCacheSerialOfLastRevisionSent());
            statement.setString(10, watch.getWatchKey());
            // An insert that affects zero rows is treated as a failure. It is wrapped below and
            // ends up logged by the caller's loop.
            if (statement.executeUpdate() == 0)
                throw new IllegalStateException(String.format("Watch (%s) could not be created", watch));
        } catch (Exception e) {
            throw new IllegalStateException(String.format("Could not migrate watch: %s", watch), e);
        }
        finally {
            JDBCHelper.closeQuietly(statement);
        }
    }

    public void upgradeFailed(Connection conn, DBType dbType) throws SQLException {

    }
}
