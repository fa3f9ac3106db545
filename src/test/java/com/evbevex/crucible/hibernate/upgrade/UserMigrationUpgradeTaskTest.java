/*
 * Builds a data0.bin holding two users through DB0Handle, then creates cru_user and
 * cru_user_profile by hand in an in-memory HSQLDB database with bob already stored under id 41. It
 * runs UserMigrationUpgradeTask's afterUpgradeScript with its source database overridden to return
 * the test file. The assertions show that the new user alice receives id 42, one above the highest
 * existing id, and that bob's user and profile rows are updated in place rather than duplicated.
 */
package com.evbevex.crucible.hibernate.upgrade;

import com.evbevex.crucible.hibernate.upgrade.user.FEUserEAV;
import com.evbevex.fisheye.config.DB0Handle;
import com.evbevex.fisheye.infinitydb.EavEntityCu;
import com.evbevex.fisheye.infinitydb.InfinityDbHandle;
import com.evbevex.fisheye.rep.DbException;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Users stored in data0.bin are copied into cru_user and cru_user_profile.
 */
public class UserMigrationUpgradeTaskTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Writes one user entity keyed by username inside a write on db0; createPK comes before the
     * attribute updates, and IOException is wrapped because Writer.write declares only
     * DbException.
     */
    private void storeUser(DB0Handle db0, final String username, final String displayName, final int tabwidth) {
        db0.write(new DB0Handle.Writer<Void>() {
            public Void write(InfinityDbHandle db) throws DbException {
                try {
                    EavEntityCu eav = new EavEntityCu(db.get(), FEUserEAV.ENTITY, username);
                    eav.createPK();
                    eav.updateString(FEUserEAV.A_DISPLAYNAME, displayName);
                    // Auth type and the Crucible flag are the same for both users; only display
                    // name and tab width vary, and those are what the test checks afterwards.
                    eav.updateInt(FEUserEAV.A_AUTHTYPE, 1);
                    eav.updateBoolean(FEUserEAV.A_CRUCIBLE_ENABLED, true);
                    eav.updateInt(FEUserEAV.A_TABWIDTH, tabwidth);
                    return null;
                } catch (IOException e) {
                    throw new DbException(e);
                }
            }
        });
    }

    @Test
    public void insertsNewUsersAfterTheHighestIdAndUpdatesExistingOnes() throws Exception {
        final DB0Handle db0 = new DB0Handle(new File(tmp.getRoot(), "data0.bin"));
        storeUser(db0, "alice", "Alice A", 8);
        storeUser(db0, "bob", "Bob B", 2);

        // A named in-memory database needs no files; the tables are declared with the columns the
        // task reads and writes.
        Connection conn = DriverManager.getConnection("jdbc:hsqldb:mem:usermigration", "SA", "");
        Statement st = conn.createStatement();
        st.execute("create table cru_user (cru_user_id int, cru_user_name varchar(255), cru_fisheye_enabled boolean, "
                + "cru_crucible_enabled boolean, cru_email varchar(255), cru_passwordhash varchar(255), cru_authtype int, "
                + "cru_timezone varchar(255), cru_displayname varchar(255), cru_passwordreset_srnd varchar(255), "
                + "cru_passwordresettimestamp bigint, cru_failedlogincount bigint)");
        st.execute("create table cru_user_profile (cru_user_id int, cru_tabwidth int, cru_cookieprefs varchar(255), "
                + "cru_watchmode int, cru_emailformat int, cru_changesetsperpage int, cru_maxfilesperchangeset int, "
                + "cru_ideconnectorport int, cru_enableide boolean, cru_context int, cru_upload_type varchar(255), "
                + "cru_upload_method varchar(255), cru_upload_charset varchar(255), cru_auto_mark_files boolean, "
                + "cru_dont_send_me_my_notes boolean, cru_state_change_email_note int, cru_comment_email_note int, "
                + "cru_reply_email_note int, cru_general_email_note int, cru_complete_email_note int, "
                + "cru_uncomplete_email_note int, cru_uncomplete_on_defect boolean, cru_uncomplete_on_rev_added boolean)");
        // Bob starts with the stale display name 'old' and tab width 4, so changed values prove an
        // update; 41 is also the highest id in the table.
        st.execute("insert into cru_user (cru_user_id, cru_user_name, cru_displayname) values (41, 'bob', 'old')");
        st.execute("insert into cru_user_profile (cru_user_id, cru_tabwidth) values (41, 4)");

        // The anonymous subclass feeds the test's data0.bin to the task in place of its usual
        // source; the second argument is passed as null.
        new UserMigrationUpgradeTask() {
            protected DB0Handle getSourceDb() {
                return db0;
            }
        }.afterUpgradeScript(conn, null);

        // Ordering by username puts alice before bob; the inner join drops any user without a
        // profile row, so each expected row also proves its profile exists.
        ResultSet rs = st.executeQuery("select u.cru_user_id, u.cru_displayname, u.cru_crucible_enabled, p.cru_tabwidth "
                + "from cru_user u join cru_user_profile p on u.cru_user_id = p.cru_user_id order by u.cru_user_name");
        assertTrue(rs.next());
        // 42 is the highest existing id, 41, plus one.
        assertEquals(42, rs.getInt(1));
        assertEquals("Alice A", rs.getString(2));
        assertTrue(rs.getBoolean(3));
        assertEquals(8, rs.getInt(4));
        assertTrue(rs.next());
        // Bob keeps id 41 but now has the display name and tab width from data0.bin, and the final
        // assertFalse shows that no second bob row was added.
        assertEquals(41, rs.getInt(1));
        assertEquals("Bob B", rs.getString(2));
        assertEquals(2, rs.getInt(4));
        assertFalse(rs.next());
        conn.close();
    }
}
