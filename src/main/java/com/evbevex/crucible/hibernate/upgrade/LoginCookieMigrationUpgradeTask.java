/*
 * Copies login cookies from the data0.bin store into the cru_login_cookie SQL table, running only
 * after the upgrade script. afterUpgradeScript clears the table, reads all cookies through a
 * DB0Handle and keeps one per login id. It then maps each username to a user id and inserts one
 * row per cookie. Cookies with no matching user, or whose insert fails, are logged and skipped
 * without stopping the migration. The connection must be in auto-commit mode, so the delete and
 * each insert stand on their own.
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
import com.google.common.collect.Maps;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

/**
 * Migrates the login cookies from data0.bin to the database.
 */
public class LoginCookieMigrationUpgradeTask implements UpgradeTask {
    /**
     * The seven placeholders are filled by position in sqlInsertLoginCookie, so column order here
     * and the setter indexes there must stay in step.
     */
    private static final String INSERT_LOGIN_COOKIE = "insert into cru_login_cookie " +
		    "(cru_login_cookie_id,cru_user_id,cru_rnd,cru_create_date,cru_type,cru_url,cru_recursive_url) values " +
		    "(?, ?, ?, ?, ?, ?, ?)";

    /**
     * Has no where clause, so it empties the whole table, not just rows from an earlier run.
     */
    private static final String DELETE_LOGIN_COOKIE = "delete from cru_login_cookie";

	private final DB0HandleFactory db0HandleFactory;

	/**
	 * Lets the caller choose where the data0.bin handle comes from.
	 */
	public LoginCookieMigrationUpgradeTask( final DB0HandleFactory db0HandleFactory ) {
		this.db0HandleFactory = db0HandleFactory;
	}

	/**
	 * Default wiring used when the task is registered without arguments.
	 */
	public LoginCookieMigrationUpgradeTask() {
		this( new UpgradeDB0HandleFactory() );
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
        // Auto-commit must be on; otherwise the delete and inserts would depend on a commit this
        // method never issues.
        Preconditions.checkArgument(conn.getAutoCommit());
        Logs.APP_LOG.info("[data0.bin] Migrating login cookies from data0.bin to SQL database.");
        final Stopwatch stopwatch = new Stopwatch();
        // Timing covers the delete, the read and all inserts.
        stopwatch.start();
        // Delete any leftover data
        sqlDeleteLoginCookies(conn);
        // Then migrate data from data0.bin
        DB0Handle db0Handle = null;
        try {
            // Acquired inside the try so that the finally block closes it on every path after this
            // point.
            db0Handle = db0HandleFactory.getInstance();
            UserIdResolver userIdResolver = new UpgradeUserIdResolver(conn);

            // Migrate login cookies
            List<DB0LoginCookie> loginCookiesWithDups = findLoginCookies(db0Handle);
            // With ids 5, 5 and 7 read, two cookies remain and one duplicate is logged.
            List<DB0LoginCookie> loginCookies = deduplicate(loginCookiesWithDups); // More than one cookie can have the same login id.
            int count = 0;
            for (DB0LoginCookie loginCookie : loginCookies) {
                Integer userId = userIdResolver.resolve(loginCookie.getUsername());
                // Unresolvable users are skipped and not counted.
                if (userId == null) {
                    Logs.APP_LOG.debug(String.format("[data0.bin] Ignoring login cookie for user %s. User is not present in the user table: %s", loginCookie.getUsername(), loginCookie));
                    continue;
                }
                // A single failed insert is logged and skipped; earlier rows are already committed
                // under auto-commit.
                try {
                    sqlInsertLoginCookie(conn, loginCookie, userId);
                    count++;
                } catch (Exception e) {
                    Logs.APP_LOG.warn(String.format("[data0.bin] Error when inserting login cookie: %s, %s", loginCookie, e.getMessage()));
                }
            }
            stopwatch.stop();
            // The total is taken before deduplication, so 10 read, 2 duplicates and 1 unknown user
            // report "Migrated 7 from 10".
            Logs.APP_LOG.info(String.format("[data0.bin] Migrated %d from %d login cookies in %s.", count, loginCookiesWithDups.size(), stopwatch.toString()));
        } catch (Exception e) {
            // Any read or resolver failure aborts the task. The delete runs before this try, so
            // its own exception is not wrapped again here.
            throw new IllegalStateException("Error during login cookie migration", e);
        } finally {
            DB0HandleUtil.close(db0Handle);
        }
    }

    // Keeps only the last cookie seen for each login id; earlier duplicates are logged and dropped.
    private static List<DB0LoginCookie> deduplicate(List<DB0LoginCookie> loginCookiesWithDups) {
        // Build a map of cookies by loginId
        Map<Long, DB0LoginCookie> loginCookiesByLoginId = Maps.newHashMap();
        for (DB0LoginCookie loginCookie : loginCookiesWithDups) {
            // put returns the cookie it replaced, which is how a duplicate is detected.
            DB0LoginCookie previous = loginCookiesByLoginId.put(loginCookie.getLoginId(), loginCookie);
            if (previous != null) {
                Logs.APP_LOG.warn(String.format("[data0.bin] A duplicated login cookie will be ignored: %s", previous));
            }
        }
        // HashMap values come back in no set order, so insertion order does not follow the
        // data0.bin order.
        return ImmutableList.copyOf(loginCookiesByLoginId.values());
    }

    /**
     * The read runs inside the handle's read callback, where LoginEAV gets the InfinityDbHandle it
     * needs.
     */
    private static List<DB0LoginCookie> findLoginCookies(DB0Handle db0Handle) {
        return db0Handle.read(new DB0Handle.Reader<List<DB0LoginCookie>>() {
            @Override
            public List<DB0LoginCookie> read(InfinityDbHandle db) throws DbException {
                LoginEAV loginEAV = new LoginEAV(db);
                return loginEAV.findLoginCookies();
            }
        });
    }

    private static void sqlDeleteLoginCookies(Connection conn) {
        PreparedStatement statement = null;
        try {
            statement = conn.prepareStatement(DELETE_LOGIN_COOKIE);
            statement.executeUpdate();
        } catch (Exception e) {
            throw new IllegalStateException("Could not clean group tables", e);
        } finally {
            JDBCHelper.closeQuietly(statement);
        }
    }

    /**
     * Prepares a fresh statement per cookie and closes it in finally. A zero-row update is treated
     * as a failure. Every error is rethrown with the cookie attached, for the caller's loop to
     * log.
     */
    private static void sqlInsertLoginCookie(Connection conn, DB0LoginCookie loginCookie, Integer userId) {
        PreparedStatement statement = null;
        try {
            statement = conn.prepareStatement(INSERT_LOGIN_COOKIE);
            statement.setLong(1, loginCookie.getLoginId());
            statement.setInt(2, userId);
            statement.setString(3, loginCookie.getRnd());
            // The creation date is bound as a long, exactly as read from data0.bin.
            statement.setLong(4, loginCookie.getCreateDate());
            statement.setInt(5, loginCookie.getType());
            statement.setString(6, loginCookie.getUrl());
            statement.setBoolean(7, loginCookie.getRecursiveUrl());
            if (statement.executeUpdate() == 0) {
                throw new IllegalStateException(String.format("LoginCookie could not be created: %s", loginCookie));
            }
        } catch (Exception e) {
            throw new IllegalStateException(String.format("Could not migrate login cookie: %s", loginCookie), e);
        } finally {
            JDBCHelper.closeQuietly(statement);
        }
    }
}
