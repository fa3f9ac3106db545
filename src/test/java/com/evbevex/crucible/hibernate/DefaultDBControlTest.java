/*
 * Exercises DefaultDBControl against an HSQLDB database in a temporary folder. The tests cover
 * creating tables, constraints and initial data on an empty database, refusing to start a database
 * whose stored version is above the code's, stopping and starting again after read-only, and
 * validating the Hibernate mappings against the created schema. setUp builds the connection config
 * and finds the SQL script folder on the class path. Each test creates the schema through
 * createSchema, and tearDown makes a fresh control only to call shutdownIfHsql on the same
 * database.
 */
package com.evbevex.crucible.hibernate;

import java.io.File;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;

import org.hibernate.cfg.Configuration;
import org.hibernate.dialect.Dialect;
import org.hibernate.dialect.HSQLDialect;
import org.hibernate.tool.hbm2ddl.DatabaseMetadata;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * Creating the schema of an empty embedded database, and refusing a database newer than the code.
 */
public class DefaultDBControlTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private DatabaseConfig config;
    private File sqlDir;

    @Before
    public void setUp() throws Exception {
        config = new DatabaseConfig(DBType.HSQL);
        // The URL template is filled with a "db" path inside the per-test temp root, so each test
        // starts on its own empty database.
        config.setJdbcURL(DBType.HSQL.getUrlFromTemplate(new File(tmp.getRoot(), "db").getAbsolutePath()));
        // SA with an empty password is the account HSQLDB creates by default for a new database.
        config.setUsername("sa");
        config.setPassword("");
        // sql/HSQL/schema/tables_N.sql on the class path: three levels up is the script folder
        sqlDir = new File(getClass().getResource("/sql/HSQL/schema/tables_" + DbVersion.getDatabaseVersion() + ".sql").toURI())
                .getParentFile().getParentFile().getParentFile();
    }

    @After
    public void tearDown() {
        // A new control is made here instead of keeping one from the test, because a test that
        // fails before createSchema returns leaves none to shut down.
        DefaultDBControl.newInstance(config, sqlDir).shutdownIfHsql();
    }

    /**
     * Asserting NO_TABLES first makes a leftover database fail fast; the steps run in order
     * (tables, then constraints, then initial data), all at the code's current schema version.
     */
    private DefaultDBControl createSchema() throws CruDBException {
        DefaultDBControl control = DefaultDBControl.newInstance(config, sqlDir);
        assertEquals(DBInfo.DBState.NO_TABLES, control.getInfo().state());
        int version = DbVersion.getDatabaseVersion();
        control.createTables(version);
        control.addConstraints(version);
        control.addInitData(version);
        return control;
    }

    /**
     * Returns the first column of the first row, so the query must return at least one row, as
     * COUNT(*) does; closing the statement in finally also closes its ResultSet under JDBC.
     */
    private static int count(Connection conn, String sql) throws SQLException {
        Statement st = conn.createStatement();
        try {
            ResultSet rs = st.executeQuery(sql);
            rs.next();
            return rs.getInt(1);
        } finally {
            st.close();
        }
    }

    @Test
    public void emptyDatabaseGetsTheSchemaAndInitialData() throws Exception {
        DefaultDBControl control = createSchema();
        // After createSchema the control reports STOPPED, with a complete schema whose recorded
        // version equals the code's.
        assertEquals(DBInfo.DBState.STOPPED, control.getInfo().state());
        assertEquals(Integer.valueOf(DbVersion.getDatabaseVersion()), control.getInfo().currentVersion());

        // Counts the role rows that the initial data gives permission scheme 1; zero would mean
        // addInitData wrote nothing there.
        int grants = control.withConnection(new JdbcOp<Integer>() {
            public Integer withConnection(Connection conn) throws SQLException {
                return count(conn, "SELECT COUNT(*) FROM cru_perm_scheme_role WHERE cru_perm_scheme_id = 1");
            }
        });
        assertTrue(grants > 0);

        // a control opened later finds the schema complete
        assertTrue(DefaultDBControl.newInstance(config, sqlDir).isStopped());
    }

    @Test
    public void databaseNewerThanTheCodeIsNotStarted() throws Exception {
        DefaultDBControl control = createSchema();
        // Stores a version one above the code's (code version N is stored as N+1), then shuts down
        // so the next control reads it from disk.
        control.executeCommand("UPDATE cru_version SET cru_version = " + (DbVersion.getDatabaseVersion() + 1) + " WHERE cru_version_id = 1;");
        control.shutdownIfHsql();

        // start must throw IllegalStateException mentioning "Downgrading" and must leave this
        // control stopped.
        DefaultDBControl newer = DefaultDBControl.newInstance(config, sqlDir);
        try {
            newer.start();
            fail("a downgrade must be refused");
        } catch (IllegalStateException expected) {
            assertTrue(expected.getMessage().contains("Downgrading"));
        }
        assertTrue(newer.isStopped());
    }

    @Test
    public void readOnlyDatabaseStopsAndStartsAgain() throws Exception {
        DefaultDBControl control = createSchema();
        // Switching to read-only before stopping checks that such a database can still be stopped
        // and then started normally.
        control.start();
        control.readOnly(true);
        control.stop();
        assertTrue(control.isStopped());
        control.start();
        assertTrue(control.isRunning());
        control.stop();
    }

    @Test
    public void everyMappingMatchesTheCreatedSchema() throws Exception {
        // every mapping Config lists, checked table by table and column by column
        final Configuration cfg = Config.addResources(new Configuration());
        // HSQLDB 2 keeps a longvarchar column as a long varchar, so text is validated as varchar
        final Dialect dialect = new HSQLDialect() {
            {
                // An instance initializer runs after HSQLDialect's constructor, so this
                // registration replaces the dialect's own LONGVARCHAR mapping.
                registerColumnType(Types.LONGVARCHAR, "varchar");
            }
        };
        // validateSchema throws on the first missing table or mismatched column type, which fails
        // the test.
        createSchema().withConnection(new JdbcOp<Void>() {
            public Void withConnection(Connection conn) throws SQLException {
                cfg.validateSchema(dialect, new DatabaseMetadata(conn, dialect));
                return null;
            }
        });
    }
}
