/*
 * Copies user accounts and their profiles from the InfinityDB store into the cru_user and
 * cru_user_profile SQL tables once the upgrade script has run. afterUpgradeScript opens or reuses
 * the store through UpgradeConfig, passes it to migrateUsers, and closes it in a finally block.
 * migrateUsers reads each username's FEUser and LegacyUserProfile through DB0Handle readers and
 * skips pairs that UserValidatorUtils rejects. For the rest it updates the rows already matched by
 * username, or inserts new rows with ids from a counter that starts above the table's current
 * maximum. A failed or empty write raises IllegalStateException, which ends the migration at that
 * user.
 */
package com.evbevex.crucible.hibernate.upgrade;

import com.evbevex.crucible.hibernate.DBType;
import com.evbevex.crucible.hibernate.upgrade.user.FEUserEAV;
import com.evbevex.crucible.hibernate.upgrade.user.LegacyUserManager;
import com.evbevex.crucible.hibernate.upgrade.user.LegacyUserProfile;
import com.evbevex.fisheye.config.DB0Handle;
import com.evbevex.fisheye.infinitydb.InfinityDbHandle;
import com.evbevex.fisheye.logging.Logs;
import com.evbevex.fisheye.rep.DbException;
import com.evbevex.fisheye.user.FEUser;
import com.evbevex.fisheye.util.JDBCHelper;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

public class UserMigrationUpgradeTask implements UpgradeTask {
    /**
     * The id this returns is what later ties an existing user to its cru_user_profile row in
     * updateUserProfile.
     */
    private static final String CHECK_USER_EXISTS =
            "SELECT cru_user_id FROM cru_user where cru_user_name = ?";
    /**
     * On an empty table max() yields SQL NULL, which ResultSet.getInt reads as 0.
     */
    private static final String START_SEQ_NUMBER
            = "select max(cru_user_id) from cru_user";
    /**
     * Placeholder order must match the twelve setter indexes in insertUser; the id is supplied by
     * the caller's counter, not generated by the database.
     */
    private static final String INSERT_USER =
            "INSERT INTO cru_user (cru_user_id, cru_user_name, cru_fisheye_enabled, cru_crucible_enabled, cru_email, " +
                    "cru_passwordhash, cru_authtype, cru_timezone,  cru_displayname, cru_passwordreset_srnd, cru_passwordresettimestamp, cru_failedlogincount) " +
                    "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
    /**
     * The username is the last placeholder (index 11), so rows are matched by name, not by id.
     */
    private static final String UPDATE_USER =
            "UPDATE cru_user SET cru_fisheye_enabled = ?, cru_crucible_enabled = ?, cru_email= ?, " +
                    "cru_passwordhash = ?, cru_authtype = ?, cru_timezone = ?,  cru_displayname = ?, cru_passwordreset_srnd = ?, cru_passwordresettimestamp = ?, cru_failedlogincount = ? " +
                    "WHERE cru_user_name = ?";

    /**
     * Of the 23 columns, the first fourteen come from the id and the legacy profile, while columns
     * 15 to 23 get fixed values in insertUserProfile.
     */
    private static final String INSERT_USER_PROFILE =
            "INSERT INTO cru_user_profile (cru_user_id, cru_tabwidth, cru_cookieprefs, cru_watchmode, " +
                    "cru_emailformat, cru_changesetsperpage, cru_maxfilesperchangeset, cru_ideconnectorport, cru_enableide, cru_context, " +
                    "cru_upload_type, cru_upload_method, cru_upload_charset, cru_auto_mark_files, cru_dont_send_me_my_notes," +
                    " cru_state_change_email_note, cru_comment_email_note, cru_reply_email_note, cru_general_email_note," +
                    " cru_complete_email_note, cru_uncomplete_email_note, cru_uncomplete_on_defect, cru_uncomplete_on_rev_added) " +

                    "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
    /**
     * Only the thirteen profile-derived columns are set, so the fixed-value columns of an existing
     * profile row keep whatever they already hold.
     */
    private static final String UPDATE_USER_PROFILE =
            "UPDATE cru_user_profile SET cru_tabwidth = ?, cru_cookieprefs = ?, cru_watchmode = ?, " +
                    "cru_emailformat = ?, cru_changesetsperpage = ?, cru_maxfilesperchangeset = ?, cru_ideconnectorport = ?, cru_enableide = ?, cru_context = ?, " +
                    "cru_upload_type = ?, cru_upload_method = ?, cru_upload_charset = ?, cru_auto_mark_files = ? WHERE cru_user_id = ?";


    public void beforeUpgradeScript(Connection conn, DBType dbType) throws SQLException {
    }

    /**
     * An IOException from opening the store is wrapped in IllegalStateException; SQLException from
     * the JDBC work passes through unchanged.
     */
    public void afterUpgradeScript(Connection conn, DBType dbType) throws SQLException {
        DB0Handle source = null;
        try {
            source = getSourceDb();
            new LegacyUserManager(source);
            migrateUsers(source, conn);
        } catch (IOException e) {
            throw new IllegalStateException("Error during the migration of the users from IDB", e);
        } finally {
            // Runs even when the migration throws, so the store is released on every path.
            close(source);
        }
    }

    public void upgradeFailed(Connection conn, DBType dbType) throws SQLException {
    }

    /**
     * Errors are only logged: throwing from the finally block in afterUpgradeScript would replace
     * any exception the migration itself raised.
     */
    private void close(DB0Handle source) {
        try {
            if (source != null) {
                source.close();
            }
        } catch (Exception e) {
            Logs.APP_LOG.error("Error while closing InfinityDB after migration", e);
        }
    }

    /**
     * Reuses the store if UpgradeConfig already has it open, otherwise starts it first; either way
     * the handle comes from the shared UpgradeConfig instance.
     */
    protected DB0Handle getSourceDb() throws IOException {
        if (!UpgradeConfig.INSTANCE.isDBopen()) {
            openInfinityDB();
        }

        return UpgradeConfig.INSTANCE.getDB0Handle();
    }

    /**
     * Any startup failure, checked or not, becomes IllegalStateException.
     */
    private void openInfinityDB() {
        try {
            UpgradeConfig.INSTANCE.startDB();
        } catch (Exception e) {
            throw new IllegalStateException("Could not start IDB", e);
        }
    }

    /**
     * Returns the largest existing user id, or 0 when the query gives no row or a NULL maximum.
     * Example: ids 1 to 40 give 40; an empty table gives 0.
     */
    private int getMaxUserId(Connection conn) throws SQLException {
        PreparedStatement statement = null;
        ResultSet resultSet = null;
        try {
            statement = conn.prepareStatement(START_SEQ_NUMBER);
            statement.setFetchSize(1);

            resultSet = statement.executeQuery();

            if (!resultSet.next()) {
                return 0;
            }

            return resultSet.getInt(1);
        } finally {
            JDBCHelper.closeQuietly(resultSet, statement);
        }
    }

    /**
     * New ids start at max + 1 and the counter advances only on inserts, so updates and skipped
     * users use no id. Example: with max 40 and users a (existing), b and c (new), a is updated in
     * place, b gets 41 and c gets 42. The user row and its profile row share the same id.
     */
    private void migrateUsers(DB0Handle db0Handle, Connection conn) throws DbException, IOException, SQLException {
        List<String> usernames = listUsernames(db0Handle);
        int sequence = getMaxUserId(conn) + 1;

        for (String username : usernames) {
            FEUser user = getUser(db0Handle, username);
            LegacyUserProfile userProfile = getUserProfile(db0Handle, username);

            // A user that fails validation gets no rows written and consumes no id.
            if (!UserValidatorUtils.validate(user, userProfile, username)) {
                continue;
            }

            // A non-null id means a row with this name exists; its profile is then updated by that
            // id rather than by name.
            Integer userId = userExistsInDB(conn, username);
            if (userId != null) {
                updateUser(conn, user, userProfile);
                updateUserProfile(conn, userProfile, userId);
            } else {
                // Both inserts use the same sequence value, which is what links the profile row to
                // the user row.
                insertUser(conn, user, userProfile, sequence);
                insertUserProfile(conn, user, userProfile, sequence);
                sequence++;
            }
        }
    }

    /**
     * Each read builds a fresh FEUserEAV over the InfinityDbHandle that DB0Handle.read passes to
     * the callback.
     */
    private List<String> listUsernames(DB0Handle db0Handle) throws DbException {
        return db0Handle.read(new DB0Handle.Reader<List<String>>() {
            public List<String> read(InfinityDbHandle db) throws DbException {
                FEUserEAV ueav = new FEUserEAV(db);

                return ueav.listAllUserNames();
            }
        });
    }

    /**
     * Performs one separate read per user, so the user and its profile are loaded in two distinct
     * read calls.
     */
    private FEUser getUser(DB0Handle dbHandle, final String username) {
        return dbHandle.read(new DB0Handle.Reader<FEUser>() {
            public FEUser read(InfinityDbHandle db) throws DbException {
                FEUserEAV ueav = new FEUserEAV(db);

                return ueav.load(username);
            }
        });
    }

    private LegacyUserProfile getUserProfile(DB0Handle dbHandle, final String username) {
        return dbHandle.read(new DB0Handle.Reader<LegacyUserProfile>() {
            public LegacyUserProfile read(InfinityDbHandle db) throws DbException {
                FEUserEAV ueav = new FEUserEAV(db);

                return ueav.loadProfile(username);
            }
        });
    }

    /**
     * Returns null when no row matches; the boxed Integer keeps "absent" distinct from an id of 0.
     */
    private Integer userExistsInDB(Connection conn, String username) throws SQLException {
        PreparedStatement statement = null;
        ResultSet resultSet = null;
        try {
            statement = conn.prepareStatement(CHECK_USER_EXISTS);
            statement.setFetchSize(1);
            statement.setString(1, username);

            resultSet = statement.executeQuery();
            return resultSet.next() ? resultSet.getInt(1) : null;
        } finally {
            JDBCHelper.closeQuietly(resultSet, statement);
        }
    }

    /**
     * Both a SQLException and an insert that reports zero rows end as IllegalStateException naming
     * the user.
     */
    private void insertUser(Connection conn, FEUser user, LegacyUserProfile userProfile, int currentSequence) {
        PreparedStatement statement = null;
        try {
            statement = conn.prepareStatement(INSERT_USER);
            statement.setInt(1, currentSequence);
            statement.setString(2, user.getUsername());
            // The cru_fisheye_enabled column is always set to true, whatever the legacy user
            // holds.
            statement.setBoolean(3, true); // fisheyeEnabled
            statement.setBoolean(4, user.isCrucibleEnabled());
            statement.setString(5, user.getEmail());
            statement.setString(6, user.getPasswordHash());
            statement.setInt(7, user.getAuthType().getKey());
            // The timezone is taken from the legacy profile, not from the user object.
            statement.setString(8, userProfile.getTimezone());
            statement.setString(9, user.getDisplayName());
            statement.setString(10, user.getPasswordResetSRnd());
            // Reset timestamp and failed-login count are written as longs.
            statement.setLong(11, user.getPasswordResetTimeStamp());
            statement.setLong(12, user.getFailedLoginAttempts());

            int created = statement.executeUpdate();
            if (created == 0) {
                throw new IllegalStateException("User " + user.getUsername() + " could not be created");
            }
        } catch (SQLException e) {
            throw new IllegalStateException("Could not migrate user: " + user.getUsername(), e);
        } finally {
            JDBCHelper.closeQuietly(statement);
        }
    }

    private void insertUserProfile(Connection conn, FEUser user, LegacyUserProfile userProfile, Integer userId) {
        PreparedStatement statement = null;
        try {
            statement = conn.prepareStatement(INSERT_USER_PROFILE);
            statement.setInt(1, userId);
            statement.setInt(2, userProfile.getTabwidth());
            statement.setString(3, userProfile.getCookiePrefs());
            statement.setInt(4, userProfile.getWatchMode());
            statement.setInt(5, userProfile.getEmailFormat());
            statement.setInt(6, userProfile.getChangesetsPerPage());
            statement.setInt(7, userProfile.getMaxFilesPerChangeset());
            statement.setInt(8, userProfile.getIdeConnectorPort());
            statement.setBoolean(9, userProfile.isEnableIde());
            statement.setInt(10, userProfile.getContext());
            statement.setString(11, userProfile.getUploadType());
            statement.setString(12, userProfile.getUploadMethod());
            statement.setString(13, userProfile.getUploadCharset());
            statement.setBoolean(14, userProfile.isAutoMarkFilesRead());
            // From here on the notification columns receive fixed values rather than anything read
            // from the legacy profile.
            statement.setBoolean(15, true);
            statement.setInt(16, 1);
            statement.setInt(17, 1);
            statement.setInt(18, 1);
            statement.setInt(19, 1);
            statement.setInt(20, 1);
            statement.setInt(21, 2);
            statement.setBoolean(22, true);
            statement.setBoolean(23, true);

            int created = statement.executeUpdate();
            if (created == 0) {
                throw new IllegalStateException("User profile " + userProfile.getUsername() + " could not be created");
            }
        } catch (SQLException e) {
            throw new IllegalStateException("Could not migrate user: " + userProfile.getUsername(), e);
        } finally {
            JDBCHelper.closeQuietly(statement);
        }
    }

    /**
     * Matches on username; if no row is updated, this throws instead of falling back to an insert.
     */
    private void updateUser(Connection conn, FEUser user, LegacyUserProfile userProfile) {
        PreparedStatement statement = null;
        try {
            statement = conn.prepareStatement(UPDATE_USER);
            statement.setBoolean(1, true); // fisheyeEnabled
            statement.setBoolean(2, user.isCrucibleEnabled());
            statement.setString(3, user.getEmail());
            statement.setString(4, user.getPasswordHash());
            statement.setInt(5, user.getAuthType().getKey());
            statement.setString(6, userProfile.getTimezone());
            statement.setString(7, user.getDisplayName());
            statement.setString(8, user.getPasswordResetSRnd());
            statement.setLong(9, user.getPasswordResetTimeStamp());
            statement.setLong(10, user.getFailedLoginAttempts());
            statement.setString(11, user.getUsername());

            int updated = statement.executeUpdate();
            if (updated == 0) {
                throw new IllegalStateException("User " + user.getUsername() + " could not be updated");
            }
        } catch (SQLException e) {
            throw new IllegalStateException("Could not migrate user: " + user.getUsername(), e);
        } finally {
            JDBCHelper.closeQuietly(statement);
        }
    }


    /**
     * Matches on the id returned by userExistsInDB. If a cru_user row exists with no profile row,
     * executeUpdate returns 0 and this throws, stopping the migration.
     */
    private void updateUserProfile(Connection conn, LegacyUserProfile userProfile, Integer userId) {
        PreparedStatement statement = null;
        try {
            statement = conn.prepareStatement(UPDATE_USER_PROFILE);

            statement.setInt(1, userProfile.getTabwidth());
            statement.setString(2, userProfile.getCookiePrefs());
            statement.setInt(3, userProfile.getWatchMode());
            statement.setInt(4, userProfile.getEmailFormat());
            statement.setInt(5, userProfile.getChangesetsPerPage());
            statement.setInt(6, userProfile.getMaxFilesPerChangeset());
            statement.setInt(7, userProfile.getIdeConnectorPort());
            statement.setBoolean(8, userProfile.isEnableIde());
            statement.setInt(9, userProfile.getContext());
            statement.setString(10, userProfile.getUploadType());
            statement.setString(11, userProfile.getUploadMethod());
            statement.setString(12, userProfile.getUploadCharset());
            statement.setBoolean(13, userProfile.isAutoMarkFilesRead());

            statement.setInt(14, userId);

            int created = statement.executeUpdate();
            if (created == 0) {
                throw new IllegalStateException("User profile " + userProfile.getUsername() + " could not be updated");
            }
        } catch (SQLException e) {
            throw new IllegalStateException("Could not migrate user: " + userProfile.getUsername(), e);
        } finally {
            JDBCHelper.closeQuietly(statement);
        }
    }
}
