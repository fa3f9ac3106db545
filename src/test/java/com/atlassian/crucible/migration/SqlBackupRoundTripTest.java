/*
 * Builds HSQL databases in a temporary folder from the bundled schema scripts, exports one through
 * DBExporter into an in-memory XML string, and imports that string into a second, empty database.
 * A row whose text holds a backslash and a tab, the seeded permission-role rows and the schema
 * version are compared on both sides. A second export through the anonymising writer must drop the
 * text.
 */
package com.atlassian.crucible.migration;

import com.atlassian.crucible.migration.item.AnonymisingStreamWriter;
import com.atlassian.crucible.migration.item.DBExporter;
import com.atlassian.crucible.migration.item.DBImporter;
import com.atlassian.crucible.migration.xml.StAXStreamReader;
import com.atlassian.crucible.migration.xml.StAXStreamWriter;
import com.evbevex.crucible.hibernate.DBType;
import com.evbevex.crucible.hibernate.DatabaseConfig;
import com.evbevex.crucible.hibernate.DbVersion;
import com.evbevex.crucible.hibernate.DefaultDBControl;
import com.evbevex.crucible.hibernate.JdbcOp;

import java.io.File;
import java.io.StringReader;
import java.io.StringWriter;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.regex.Pattern;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/**
 * The SQL part of a backup: rows exported to the XML backup stream and restored into an empty
 * database; an anonymised backup keeps no text.
 */
public class SqlBackupRoundTripTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private DefaultDBControl newDatabase(String name) throws Exception {
        DatabaseConfig config = new DatabaseConfig(DBType.HSQL);
        // Each name gets its own database files under the temporary folder, so source and target
        // share no data.
        config.setJdbcURL(DBType.HSQL.getUrlFromTemplate(new File(tmp.getRoot(), name).getAbsolutePath()));
        config.setUsername("sa");
        config.setPassword("");
        // The current version's schema script is used only to locate the sql directory: the first
        // getParentFile gives the schema folder, the second HSQL, the third sql itself. File(URI)
        // needs a file: URI, so the resource must lie on disk and not inside a jar.
        File sqlDir = new File(getClass().getResource("/sql/HSQL/schema/tables_" + DbVersion.getDatabaseVersion() + ".sql").toURI())
                .getParentFile().getParentFile().getParentFile();
        return DefaultDBControl.newInstance(config, sqlDir);
    }

    private String export(DefaultDBControl source, boolean anonymise) throws Exception {
        StringWriter out = new StringWriter();
        NodeStreamWriter writer = new StAXStreamWriter(out, SqlBackupRoundTripTest.class.getName());
        if (anonymise) {
            // The anonymising writer wraps the plain one, so every node the exporter writes passes
            // through it before reaching the StAX output.
            writer = new AnonymisingStreamWriter(writer);
        }
        Connection conn = source.getConnection();
        try {
            // Exports every table whose name starts with cru_, in any case, except those whose
            // name goes on with version, so the version table is not part of the backup.
            new DBExporter(Pattern.compile("cru_(?!version).*", Pattern.CASE_INSENSITIVE), NoOpProgressMonitor.INSTANCE)
                    .exportData(DBType.HSQL, conn, writer);
        } finally {
            source.closeConnection(conn);
        }
        // Closed before the buffer is read, so that any output the writer still holds reaches it.
        writer.close();
        return out.toString();
    }

    private static String scalar(DefaultDBControl control, final String sql) throws SQLException {
        return control.withConnection(new JdbcOp<String>() {
            public String withConnection(Connection conn) throws SQLException {
                Statement st = conn.createStatement();
                try {
                    ResultSet rs = st.executeQuery(sql);
                    // Reads the first column of the first row as a string, so the query must
                    // return at least one row.
                    rs.next();
                    return rs.getString(1);
                } finally {
                    st.close();
                }
            }
        });
    }

    @Test
    public void rowsSurviveExportAndImport() throws Exception {
        DefaultDBControl source = newDatabase("source");
        int version = DbVersion.getDatabaseVersion();
        // Schema, constraints and seed data are applied in that order for the current version; the
        // target is given none of these steps here before the import.
        source.createTables(version);
        source.addConstraints(version);
        source.addInitData(version);
        // In the Java literal the path is a, a backslash, b, a tab and c: characters that would
        // come back altered if the XML writer or reader escaped them wrongly.
        source.executeCommand("INSERT INTO cru_stored_path (cru_stored_path_id, cru_path, cru_hash) VALUES (7, 'a\\b\tc', 'h1');");

        String backup = export(source, false);

        DefaultDBControl target = newDatabase("target");
        new DBImporter(NoOpProgressMonitor.INSTANCE).importData(new StAXStreamReader(new StringReader(backup)), target);

        assertEquals("a\\b\tc", scalar(target, "SELECT cru_path FROM cru_stored_path WHERE cru_stored_path_id = 7"));
        assertEquals(scalar(source, "SELECT COUNT(*) FROM cru_perm_scheme_role"), scalar(target, "SELECT COUNT(*) FROM cru_perm_scheme_role"));
        // cru_version is left out of the export, so this value reaches the target without passing
        // through the backup stream.
        assertEquals(String.valueOf(version), scalar(target, "SELECT cru_version FROM cru_version WHERE cru_version_id = 1"));

        // With anonymisation, the backslash-and-b text of the stored path must not appear anywhere
        // in the backup.
        assertFalse(export(source, true).contains("a\\b"));
        source.shutdownIfHsql();
        target.shutdownIfHsql();
    }
}
