package com.atlassian.crucible.actions.admin.database;

import com.atlassian.crucible.actions.ReviewWebServer;
import com.evbevex.crucible.hibernate.DBType;
import com.evbevex.fisheye.AppConfig;
import com.evbevex.fisheye.testutil.ScannedRepositoryInstance;
import com.evbevex.fisheye.web.filters.GlobalJspContextFactory;
import com.evbevex.fisheye.web.filters.SystemMessage;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

import org.apache.commons.io.FileUtils;
import org.junit.Assume;
import org.junit.Rule;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The database admin actions, invoked as the admin pages invoke them (behind the licence and admin
 * checks): the footer warns while the embedded database runs; the connection test reports a bad
 * connection; the embedded database is migrated to
 * PostgreSQL (its server URL, e.g. jdbc:postgresql://127.0.0.1:5432/, in the environment variable
 * FECRU_TEST_POSTGRES_URL, user postgres; .ci/run starts one) and to MariaDB (FECRU_TEST_MARIADB_URL,
 * e.g. jdbc:mysql://127.0.0.1:3306/, user root), and the instance runs on it after a restart.
 */
public class MigrateDatabaseActionTest {
    private static final String POSTGRES_URL = System.getenv("FECRU_TEST_POSTGRES_URL");
    private static final String MARIADB_URL = System.getenv("FECRU_TEST_MARIADB_URL");
    private static final String TARGET_DATABASE = "fecru_migrate_test";

    @Rule
    public ScannedRepositoryInstance fe = new ScannedRepositoryInstance();

    private <T extends BaseDatabaseAction> T action(Class<T> type) {
        return type.cast(fe.getContext().getAutowireCapableBeanFactory().createBean(type));
    }

    /** The footer's system messages, as a page gets them. */
    private String footer() {
        StringBuilder text = new StringBuilder();
        for (SystemMessage m : new GlobalJspContextFactory().make(null).getMessages()) {
            text.append(m.isWarning() ? "warning: " : "").append(m.getText()).append('\n');
        }
        return text.toString();
    }

    @Test
    public void footerWarnsOfTheEmbeddedDatabase() {
        assertEquals("warning: This FishEye and Crucible instance is using HSQLDB, which is not supported in production environments.\n",
                footer());
    }

    @Test
    public void connectionTestReportsABadConnection() throws Exception {
        TestDBConnectionAjaxAction test = action(TestDBConnectionAjaxAction.class);
        test.getDbConfig().setType(DBType.POSTGRESQL);
        test.getDbConfig().setJdbcURL("jdbc:postgresql://127.0.0.1:1/nothing");
        test.getDbConfig().setUsername("nobody");
        test.setPasswordChanged(true);
        assertEquals("no_db", test.execute());
        assertTrue(test.getMessage(), test.getMessage().contains("onnect"));
        assertTrue(test.isConfigChanged());
    }

    /** A driver that can't be loaded, from FISHEYE_INST/lib or the bundled drivers, is a test that did not work. */
    @Test
    public void connectionTestWithAnUnloadableDriverDidNotWork() throws Exception {
        ReviewWebServer web = new ReviewWebServer(fe.getContext(), new File(fe.getInstanceDir(), "web"), 9400);
        try {
            web.addUser("admin");
            web.makeSysAdmin("admin");
            for (String source : new String[] {"user", "bundled"}) {
                String json = web.postAs("admin", "/admin/testDBConnection.do", "dbConfig.type", "ORACLE",
                        "dbConfig.driverSource", source, "dbConfig.jdbcURL", "jdbc:oracle:thin:@127.0.0.1:1:x").text();
                assertTrue(json, json.contains("\"worked\": false") && json.contains("driver"));
            }
        } finally {
            web.stop();
        }
    }

    /** As the admin pages post it: the type goes by its name. */
    @Test
    public void embeddedDatabaseMigratesToPostgresqlFromTheAdminPages() throws Exception {
        Assume.assumeTrue("FECRU_TEST_POSTGRES_URL not set", POSTGRES_URL != null);
        createTarget(POSTGRES_URL + "postgres", "postgres", "ENCODING 'UTF8' TEMPLATE template0");
        fe.insertReview("check the greeting");
        String url = POSTGRES_URL + TARGET_DATABASE;
        String[] form = {"dbConfig.type", "POSTGRESQL", "dbConfig.jdbcURL", url, "dbConfig.username", "postgres",
                "dbConfig.password", "", "passwordChanged", "true"};
        ReviewWebServer web = new ReviewWebServer(fe.getContext(), new File(fe.getInstanceDir(), "web"), 9207);
        try {
            web.addUser("admin");
            web.makeSysAdmin("admin");
            String json = web.postAs("admin", "/admin/testDBConnection.do", form).text();
            assertTrue(json, json.contains("\"worked\": true"));
            web.postAs("admin", "/admin/migrateDatabase.do", form);
            // the migration page's poll, which answers once the migration ends
            String page = "";
            long deadline = System.currentTimeMillis() + 60000;
            while (!page.contains("<th>finished</th><td>true</td>") && System.currentTimeMillis() < deadline) {
                Thread.sleep(100);
                page = web.getAs("admin", "/admin/migrateDatabase-progress.do").text();
            }
            assertTrue(page, page.contains("<th>failed</th><td>false</td>"));
            assertTrue(page, page.contains("Complete"));
        } finally {
            web.stop();
        }
        assertRunsOn(url);
    }

    /** MariaDB names the utf8_bin collation utf8mb3_bin; its client stands in for the user's MySQL driver. */
    @Test
    public void embeddedDatabaseMigratesToMariadb() throws Exception {
        Assume.assumeTrue("FECRU_TEST_MARIADB_URL not set", MARIADB_URL != null);
        createTarget(MARIADB_URL, "root", "CHARACTER SET utf8 COLLATE utf8_bin");
        fe.insertReview("check the greeting");
        String url = MARIADB_URL + TARGET_DATABASE;

        TestDBConnectionAjaxAction test = mariadb(action(TestDBConnectionAjaxAction.class), url);
        assertEquals(test.getMessage(), "success", test.execute());

        MigrateDatabaseAction migrate = migrate(url);
        assertFalse(migrate.getStatusMessage(), migrate.isFailed());
        assertTrue(migrate.getStatusMessage(), migrate.getStatusMessage().contains("Complete"));
        assertRunsOn(url);
    }

    /** A target that is not Unicode is refused before the running database is stopped or a row copied. */
    @Test
    public void nonUnicodeMariadbIsRefusedAndTheInstanceRunsOn() throws Exception {
        Assume.assumeTrue("FECRU_TEST_MARIADB_URL not set", MARIADB_URL != null);
        createTarget(MARIADB_URL, "root", "CHARACTER SET latin1");
        fe.insertReview("check the greeting");
        String before = fe.getDatabaseControl().getInfo().getConnectionInfo().getJdbcURL();

        MigrateDatabaseAction migrate = migrate(MARIADB_URL + TARGET_DATABASE);
        assertTrue(migrate.isFailed());
        assertTrue(migrate.getStatusMessage(), migrate.getStatusMessage().contains("The database is not using Unicode."));
        assertEquals(before, fe.getDatabaseControl().getInfo().getConnectionInfo().getJdbcURL());
        assertEquals("check the greeting", fe.findReviewName());
        Connection target = DriverManager.getConnection(MARIADB_URL + TARGET_DATABASE, "root", "");
        try {
            assertFalse(target.getMetaData().getTables(TARGET_DATABASE, null, "%", null).next());
        } finally {
            target.close();
        }
    }

    /** Migrates to the MariaDB database at url as the admin page does, and waits for it to end. */
    private MigrateDatabaseAction migrate(String url) throws Exception {
        MigrateDatabaseAction migrate = mariadb(action(MigrateDatabaseAction.class), url);
        assertEquals("success", migrate.execute());
        long deadline = System.currentTimeMillis() + 60000;
        while (!migrate.isFinished() && System.currentTimeMillis() < deadline) {
            Thread.sleep(100);
        }
        return migrate;
    }

    private <T extends BaseDatabaseAction> T mariadb(T a, String url) {
        a.getDbConfig().setType(DBType.MYSQL);
        a.getDbConfig().setJdbcDriverClass("org.mariadb.jdbc.Driver");
        a.getDbConfig().setJdbcURL(url);
        a.getDbConfig().setUsername("root");
        a.getDbConfig().setPassword("");
        a.setPasswordChanged(true);
        return a;
    }

    private void createTarget(String serverUrl, String user, String options) throws Exception {
        Connection admin = DriverManager.getConnection(serverUrl, user, "");
        try {
            Statement st = admin.createStatement();
            st.executeUpdate("DROP DATABASE IF EXISTS " + TARGET_DATABASE);
            st.executeUpdate("CREATE DATABASE " + TARGET_DATABASE + " " + options);
        } finally {
            admin.close();
        }
    }

    /** The instance runs on the database at url, with the review row, before and after a restart. */
    private void assertRunsOn(String url) throws Exception {
        assertEquals(url, fe.getDatabaseControl().getInfo().getConnectionInfo().getJdbcURL());
        assertEquals("check the greeting", fe.findReviewName());
        assertTrue(FileUtils.readFileToString(AppConfig.getConfigurationFile(), "UTF-8").contains(url));
        assertEquals("", footer());

        fe.restart();
        assertEquals(url, fe.getDatabaseControl().getInfo().getConnectionInfo().getJdbcURL());
        assertEquals("check the greeting", fe.findReviewName());
        fe.getDatabaseControl().stop();
    }
}
