/*
 * Upgrade task that runs after the SQL upgrade script and copies legacy groups and their members
 * into cru_builtin_group and cru_builtin_group_user. afterUpgradeScript empties both tables, reads
 * group names through DB0HandleUtil and removes repeated names. It inserts each group with its
 * list index as id, then each member whose username resolves to a user id. A failure for one group
 * or one mapping is logged and the loop moves on; other failures become IllegalStateException, and
 * the legacy handle is closed in every case.
 */
package com.evbevex.crucible.hibernate.upgrade;

import com.evbevex.crucible.hibernate.CruDBException;
import com.evbevex.crucible.hibernate.DBType;
import com.evbevex.fisheye.config.DB0Handle;
import com.evbevex.fisheye.config.DB0HandleFactory;
import com.evbevex.fisheye.logging.Logs;
import com.evbevex.fisheye.util.JDBCHelper;
import com.google.common.base.Preconditions;
import com.google.common.base.Stopwatch;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Sets;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;

/**
 * Migrates groups from data0.bin to SQL database.
 */
public class GroupMigrationUpgradeTask implements UpgradeTask {
    /**
     * Both inserts take the group id first. A group's mappings are inserted only after its group
     * row has been inserted successfully.
     */
    private static final String INSERT_BUILTIN_GROUP = "insert into cru_builtin_group "
            + "(cru_builtin_group_id, cru_builtin_group_name) values (?, ?)";

    private static final String INSERT_BUILTIN_GROUP_USER = "insert into cru_builtin_group_user "
            + "(cru_builtin_group_id, cru_user_id) VALUES (?, ?)";

    private static final String DELETE_BUILTIN_GROUP = "delete from cru_builtin_group";
    private static final String DELETE_BUILTIN_GROUP_USER = "delete from cru_builtin_group_user";

    private final DB0HandleFactory db0HandleFactory;

    public GroupMigrationUpgradeTask(DB0HandleFactory db0HandleFactory) {
        this.db0HandleFactory = db0HandleFactory;
    }

    public GroupMigrationUpgradeTask() {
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
        // Auto-commit must be on, so every delete and insert commits by itself and a failed row
        // does not roll back earlier ones. When it is off, IllegalArgumentException is thrown
        // before anything is deleted.
        Preconditions.checkArgument(conn.getAutoCommit());

        Logs.APP_LOG.info("[data0.bin] Migrating groups from data0.bin to SQL database.");
        Stopwatch stopwatch = new Stopwatch();
        stopwatch.start();

        // Clearing both tables first is what allows the list indexes 0, 1, 2 and so on to serve as
        // group ids.
        sqlDeleteGroups(conn);

        DB0Handle db0Handle = null;
        try {

            db0Handle = db0HandleFactory.getInstance();
            final List<String> groupNamesWithDups = DB0HandleUtil.getGroupNames(db0Handle);
            // A HashSet drops repeated names. For example, names dev, ops and dev give two groups,
            // and the final log reports 2 from 3. Ids follow the set's iteration order.
            final List<String> groupNames = ImmutableList.copyOf(Sets.newHashSet(groupNamesWithDups));
            // The resolver is built on the same connection, so usernames are looked up through the
            // SQL database being upgraded.
            final UserIdResolver userIdResolver = new UpgradeUserIdResolver(conn);

            int countGroups = 0;
            for (int i = 0; i < groupNames.size(); i++) {

                String groupName = groupNames.get(i);

                // We're going to use the index as the id for the group (since we just cleared the
                // table).
                int builtinGroupId = i;

                // If sqlInsertGroup fails, the whole group is skipped, members included, because
                // the catch below also covers the member loop. A failing member only skips that
                // member.
                try {
                    sqlInsertGroup(conn, builtinGroupId, groupName);
                    countGroups++;

                    // Migrate group-user data

                    List<String> usernamesInGroup = DB0HandleUtil.getUsernamesInGroup(db0Handle, groupName);
                    int countGroupUserMapping = 0;
                    for (String username : usernamesInGroup) {
                        // First resolve the user id.
                        Integer userId = userIdResolver.resolve(username);
                        // A null id skips the mapping without counting it, so the per-group log
                        // can report fewer mappings than names read.
                        if (userId == null) {
                            Logs.APP_LOG.warn(String.format("[data0.bin] Could not add user %s to group %s " +
                                    "as user doesn't exist in user table.", username, groupName));
                            continue;
                        }

                        try {
                            sqlInsertGroupUserMapping(conn, builtinGroupId, userId);
                            countGroupUserMapping++;
                        } catch (Exception e) {
                            Logs.APP_LOG.warn(String.format("[data0.bin] Error when inserting group-user mapping [%s, %s]: %s",
                                    groupName, username, e.getMessage()));
                        }
                    }
                    Logs.APP_LOG.info(String.format("[data0.bin] Migrated %d from %d group-user mapping in group %s.",
                            countGroupUserMapping, usernamesInGroup.size(), groupName));
                } catch (Exception e) {
                    // Instead of failing, just log so the migration keeps going.
                    Logs.APP_LOG.error(String.format("[data0.bin] Error when inserting group [%s]: %s",
                            groupName, e.getMessage()));
                }
            }

            stopwatch.stop();
            Logs.APP_LOG.info(String.format("[data0.bin] Migrated %d from %d groups in %s",
                    countGroups, groupNamesWithDups.size(), stopwatch.toString()));
        } catch (Exception e) {
            throw new IllegalStateException("Error during the group migration", e);
        } finally {
            DB0HandleUtil.close(db0Handle);
        }
    }


    /**
     * Deletes mappings first, then groups, through one plain Statement. Any failure aborts the
     * task before the legacy handle is opened.
     */
    private static void sqlDeleteGroups(Connection conn) {
        Statement statement = null;
        try {
            statement = conn.createStatement();
            statement.executeUpdate(DELETE_BUILTIN_GROUP_USER);
            statement.executeUpdate(DELETE_BUILTIN_GROUP);
        } catch (Exception e) {
            throw new IllegalStateException("Could not clean group tables", e);
        } finally {
            JDBCHelper.closeQuietly(statement);
        }
    }

    /**
     * An update count of 0 and any JDBC error both come back as IllegalStateException, which
     * afterUpgradeScript catches per group.
     */
    private static void sqlInsertGroup(Connection conn, int builtinGroupId, String builtinGroupName) {
        PreparedStatement statement = null;
        try {
            statement = conn.prepareStatement(INSERT_BUILTIN_GROUP);
            statement.setInt(1, builtinGroupId);
            statement.setString(2, builtinGroupName);

            if (statement.executeUpdate() == 0) {
                throw new IllegalStateException(String.format("Group %s could not be created", builtinGroupName));
            }
        } catch (Exception e) {
            throw new IllegalStateException(String.format("Could not migrate group: %s", builtinGroupName), e);
        } finally {
            JDBCHelper.closeQuietly(statement);
        }
    }


    /**
     * Works like sqlInsertGroup but for one group id and user id pair; the caller catches failures
     * per member and keeps going.
     */
    private static void sqlInsertGroupUserMapping(Connection conn, int builtinGroupId, int userId) {
        PreparedStatement statement = null;
        try {
            statement = conn.prepareStatement(INSERT_BUILTIN_GROUP_USER);
            statement.setInt(1, builtinGroupId);
            statement.setInt(2, userId);

            if (statement.executeUpdate() == 0) {
                throw new IllegalStateException(String.format("Group-User (%d, %d) could not be created",
                        builtinGroupId, userId));
            }
        } catch (Exception e) {
            throw new IllegalStateException(String.format("Could not migrate group-user mapping: (%d, %d)",
                    builtinGroupId, userId), e);
        } finally {
            JDBCHelper.closeQuietly(statement);
        }
    }
}
