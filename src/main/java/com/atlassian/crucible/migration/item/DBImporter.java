/*
 * Reads a backup as a stream of element events and rebuilds the database from it in one pass.
 * importData checks the root and the schema version and prepares empty tables. It then hands each
 * table element to importTable, which gathers the column names, prepares one INSERT at the first
 * row and fills it through readRow for each row. All tables share one connection with auto-commit
 * off, and each table commits once at its end.
 */
package com.atlassian.crucible.migration.item;

import com.atlassian.crucible.migration.NodeStreamReader;
import com.atlassian.crucible.migration.ParseException;
import com.atlassian.crucible.migration.ProgressMonitor;
import com.evbevex.crucible.hibernate.CruDBException;
import com.evbevex.crucible.hibernate.DBControl;
import com.evbevex.crucible.hibernate.DbVersion;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Loads a backup stream written by {@link DBExporter} into a database: the tables of the backup's
 * schema version are created (after dropping any existing ones), the rows inserted, the
 * constraints added, and the schema upgraded to the current version. The database is left
 * stopped.
 */
public class DBImporter {
    /**
     * Rows queued before a batch is sent; for example 1203 rows go as batches of 500 and 500, then
     * 203 after the last row.
     */
    private static final int BATCH_SIZE = 500;

    private final ProgressMonitor monitor;
    private boolean batch = true;

    public DBImporter(ProgressMonitor monitor) {
        this.monitor = monitor;
    }

    /**
     * @param batch false to send each row on its own (slower, but names the failing row)
     */
    public void setBatch(boolean batch) {
        this.batch = batch;
    }

    public void importData(NodeStreamReader reader, DBControl control) throws IOException, SQLException, CruDBException {
        // The first element event must open the root; anything else, including an empty stream, is
        // rejected before the database is touched.
        if (!reader.next() || !reader.isStart() || !"backup".equals(reader.getName())) {
            throw new ParseException("Not a database backup: no <backup> root");
        }
        String versionText = reader.getAttribute("schemaVersion");
        // A backup without the attribute is taken to be at the current schema version, so no
        // upgrade runs after loading.
        int version = versionText == null ? DbVersion.getDatabaseVersion() : Integer.parseInt(versionText);
        if (version > DbVersion.getDatabaseVersion()) {
            throw new CruDBException(String.format("The backup has database schema version %d, newer than this version's %d",
                    version, DbVersion.getDatabaseVersion()));
        }

        if (control.isRunning()) {
            control.stop();
        }
        if (!control.isEmpty()) {
            update("Dropping existing tables...");
            control.dropTables();
        }
        // Tables are created for the backup's own version so their columns match the stream; the
        // upgrade at the end brings them to the current schema.
        control.createTables(version);

        Connection conn = control.getConnection();
        try {
            conn.setAutoCommit(false);
            // Only start events of table elements are acted on; importTable consumes everything up
            // to the table's end event, so the loop resumes after it.
            while (reader.next()) {
                if (reader.isStart() && "table".equals(reader.getName())) {
                    importTable(reader, conn);
                }
            }
        } finally {
            control.closeConnection(conn);
        }

        update("Adding constraints...");
        // Constraints are added only once all rows are in, so the rows are inserted with none of
        // them in force.
        control.addConstraints(version);
        if (version < DbVersion.getDatabaseVersion()) {
            update(String.format("Upgrading database from version %d to %d...", version, DbVersion.getDatabaseVersion()));
            control.upgrade(DbVersion.getDatabaseVersion());
        }
    }

    /**
     * Must be entered on the start event of a table element. All column elements must come before
     * the first row, because the statement is prepared from the columns seen so far when that row
     * appears. A table with no rows prepares nothing and commits an empty transaction.
     */
    private void importTable(NodeStreamReader reader, Connection conn) throws IOException, SQLException {
        String table = reader.getAttribute("name");
        update(String.format("Restoring table %s...", table));
        List<String> columns = new ArrayList<String>();
        PreparedStatement insert = null;
        int rows = 0;
        int pending = 0;
        try {
            while (reader.next()) {
                if (!reader.isStart()) {
                    if ("table".equals(reader.getName())) {
                        break;
                    }
                    continue;
                }
                if ("column".equals(reader.getName())) {
                    columns.add(reader.getAttribute("name"));
                } else if ("row".equals(reader.getName())) {
                    if (insert == null) {
                        insert = conn.prepareStatement(insertSql(table, columns));
                    }
                    readRow(reader, insert, columns.size(), table, rows);
                    rows++;
                    if (batch) {
                        insert.addBatch();
                        if (++pending == BATCH_SIZE) {
                            insert.executeBatch();
                            pending = 0;
                        }
                    } else {
                        executeRow(insert, table, rows);
                    }
                }
            }
            // Sends the last partial batch; pending is nonzero only in batch mode after at least
            // one row, so insert is not null here.
            if (pending > 0) {
                insert.executeBatch();
            }
            conn.commit();
        } finally {
            if (insert != null) {
                insert.close();
            }
        }
        update(String.format("%d rows restored to %s", rows, table));
    }

    /**
     * Used only when batching is off: wraps a failure in a SQLException that names the row and
     * table, keeping the driver's exception as the cause.
     */
    private void executeRow(PreparedStatement insert, String table, int row) throws SQLException {
        try {
            insert.executeUpdate();
        } catch (SQLException e) {
            SQLException detailed = new SQLException(String.format("Error restoring row %d of table %s: %s", row, table, e.getMessage()));
            detailed.initCause(e);
            throw detailed;
        }
    }

    /**
     * Must be entered just after the row's start event. Each child element is one value, named by
     * its type and bound to the next parameter index, starting at 1 as JDBC requires. The typed
     * getters consume through each value's end event, so the only end event seen here is the row's
     * own.
     */
    private void readRow(NodeStreamReader reader, PreparedStatement insert, int columnCount, String table, int row) throws IOException, SQLException {
        int col = 0;
        while (reader.next()) {
            if (!reader.isStart()) {
                if ("row".equals(reader.getName())) {
                    break;
                }
                continue;
            }
            col++;
            if (col > columnCount) {
                // Too many values fail as soon as the extra one appears; too few are caught after
                // the loop.
                throw new ParseException(String.format("Row %d of table %s has more values than columns", row, table));
            }
            String type = reader.getName();
            if ("escapedString".equals(type)) {
                String value = reader.getContentAsString();
                if (value == null) {
                    insert.setNull(col, Types.VARCHAR);
                } else {
                    insert.setString(col, value);
                }
            } else if ("boolean".equals(type)) {
                Boolean value = reader.getContentAsBoolean();
                if (value == null) {
                    insert.setNull(col, Types.BOOLEAN);
                } else {
                    insert.setBoolean(col, value);
                }
            } else if ("timestamp".equals(type)) {
                Date value = reader.getContentAsDate();
                if (value == null) {
                    insert.setNull(col, Types.TIMESTAMP);
                } else {
                    insert.setTimestamp(col, new Timestamp(value.getTime()));
                }
            } else if ("integer".equals(type)) {
                BigInteger value = reader.getContentAsBigInteger();
                if (value == null) {
                    insert.setNull(col, Types.BIGINT);
                } else if (value.bitLength() < 64) {
                    insert.setLong(col, value.longValue());
                } else {
                    insert.setBigDecimal(col, new BigDecimal(value));
                }
            } else {
                throw new ParseException(String.format("Unknown value type <%s> in row %d of table %s", type, row, table));
            }
        }
        if (col != columnCount) {
            throw new ParseException(String.format("Row %d of table %s has %d values for %d columns", row, table, col, columnCount));
        }
    }

    /**
     * Joins the names as given, with one placeholder per column: table users with columns id and
     * name gives INSERT INTO users (id, name) VALUES (?, ?).
     */
    private static String insertSql(String table, List<String> columns) {
        StringBuilder sql = new StringBuilder("INSERT INTO ").append(table).append(" (");
        StringBuilder values = new StringBuilder(") VALUES (");
        for (int i = 0; i < columns.size(); i++) {
            if (i > 0) {
                sql.append(", ");
                values.append(", ");
            }
            sql.append(columns.get(i));
            values.append('?');
        }
        return sql.append(values).append(')').toString();
    }

    private void update(String message) {
        monitor.update(new Message(message));
    }
}
