package com.atlassian.crucible.actions.admin.database;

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
 * FECRU_TEST_POSTGRES_URL, user postgres; .ci/run starts one) and the instance runs on it after a
 * restart.
 */
public class MigrateDatabaseActionTest {
    private static final String POSTGRES_URL = System.getenv("FECRU_TEST_POSTGRES_URL");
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
        test.getDbConfig().setType(DBType.POSTGRESQL.name());
        test.getDbConfig().setJdbcURL("jdbc:postgresql://127.0.0.1:1/nothing");
        test.getDbConfig().setUsername("nobody");
        test.setPasswordChanged(true);
        assertEquals("no_db", test.execute());
        assertTrue(test.getMessage(), test.getMessage().contains("onnect"));
        assertTrue(test.isConfigChanged());
    }

    @Test
    public void embeddedDatabaseMigratesToPostgresql() throws Exception {
        Assume.assumeTrue("FECRU_TEST_POSTGRES_URL not set", POSTGRES_URL != null);
        Connection admin = DriverManager.getConnection(POSTGRES_URL + "postgres", "postgres", "");
        try {
            Statement st = admin.createStatement();
            st.executeUpdate("DROP DATABASE IF EXISTS " + TARGET_DATABASE);
            st.executeUpdate("CREATE DATABASE " + TARGET_DATABASE + " ENCODING 'UTF8' TEMPLATE template0");
        } finally {
            admin.close();
        }
        fe.insertReview("check the greeting");

        String url = POSTGRES_URL + TARGET_DATABASE;
        TestDBConnectionAjaxAction test = action(TestDBConnectionAjaxAction.class);
        MigrateDatabaseAction migrate = action(MigrateDatabaseAction.class);
        for (BaseDatabaseAction a : new BaseDatabaseAction[] {test, migrate}) {
            a.getDbConfig().setType(DBType.POSTGRESQL.name());
            a.getDbConfig().setJdbcURL(url);
            a.getDbConfig().setUsername("postgres");
            a.getDbConfig().setPassword("");
            a.setPasswordChanged(true);
        }
        assertEquals(test.getMessage(), "success", test.execute());

        assertEquals("success", migrate.execute());
        long deadline = System.currentTimeMillis() + 60000;
        while (!migrate.isFinished() && System.currentTimeMillis() < deadline) {
            Thread.sleep(100);
        }
        assertTrue(migrate.isFinished());
        assertFalse(migrate.getTargetDBControl().getInfo().getConnectionInfo().getJdbcURL(), migrate.isFailed());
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
