/*
 * Dumps every database table whose full name matches a pattern into a node stream. The output is a
 * root backup node carrying the schema version, then for each table its column names followed by
 * one row node per result row. Each column value becomes a typed node (escapedString, boolean,
 * timestamp or integer) through a column exporter chosen by database type, and any unsupported
 * type aborts the export with an SQLException. Row and table counters feed throttled progress
 * messages. These counters are never reset, so reusing an instance carries its totals into a later
 * run.
 */
package com.atlassian.crucible.migration.item;

import com.atlassian.crucible.migration.NodeCreator;
import com.atlassian.crucible.migration.NodeStreamWriter;
import com.atlassian.crucible.migration.ParseException;
import com.atlassian.crucible.migration.ProgressMonitor;
import com.atlassian.crucible.migration.ThrottledProgressMonitor;
import com.evbevex.crucible.hibernate.DBType;
import com.evbevex.crucible.hibernate.DbVersion;
import com.evbevex.fisheye.util.JDBCHelper;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Exports the table names, column names and table rows of the database
 */
public class DBExporter
{
    // Oracle NUMBER precisions (with scale 0) that are exported as booleans and integers
    public static final int ORACLE_BOOL_NUM_PRECISION = 1;
    public static final int ORACLE_SMALL_INT_NUM_PRECISION = 5;
    public static final int ORACLE_INT_NUM_PRECISION = 10;
    public static final int ORACLE_LONG_NUM_PRECISION = 19;
    /**
     * Rows fetched per round trip for every database except MySQL, which streams its rows instead.
     */
    public static final int FETCH_SIZE = 100;

    private final Pattern tableNamePattern;
    private final ThrottledProgressMonitor monitor;
    /**
     * Running totals for progress messages: rows counts every exported row across all tables, and
     * completedTables and totalTables supply the "n of m tables" part.
     */
    private long rows = 0L;
    /**
     * Lower-cased name of the table being exported, read by the HSQL length warning.
     */
    private String currentTable;
    private int totalTables = 0;
    private int completedTables = 0;
    /**
     * Incremented only by the HSQL exporter, for strings longer than the column's display size; a
     * nonzero count triggers the warning at the end of exportData.
     */
    private long constraintViolations = 0L;

    /**
     * Constructs an exporter.
     *
     * @param tableNamePattern the pattern that defines which tables are to be exported
     * @param monitor          the monitor that is notified about the progress
     */
    public DBExporter(Pattern tableNamePattern, ProgressMonitor monitor)
    {
        this.tableNamePattern = tableNamePattern;
        // Wraps the caller's monitor with a throttle setting of 1000; per-row updates go through
        // update, while warnings use forceUpdate.
        this.monitor = new ThrottledProgressMonitor(monitor, 1000L);
    }

    /**
     * Lists base tables (type TABLE, so views are skipped) in every catalog and schema through the
     * "%" name pattern and keeps those whose whole name matches. They are collected into a
     * HashSet, so export order is unspecified and tables with the same name in different schemas
     * become one entry.
     */
    private Set<String> getTableNames(Connection conn) throws SQLException
    {
        Set<String> tables = new HashSet<String>();
        String[] tableTypes = new String[]{"TABLE"};
        ResultSet rs = conn.getMetaData().getTables(null, null, "%", tableTypes);
        try
        {
            while (rs.next())
            {
                String tableName = rs.getString("TABLE_NAME");
                if (this.tableNamePattern.matcher(tableName).matches())
                {
                    tables.add(tableName);
                }
            }

            return tables;
        }
        finally
        {
            JDBCHelper.closeQuietly(rs);
        }
    }

    /**
     * Performs the export
     *
     * @param dbType       the type of the database to export the data from
     * @param conn         the database connection
     * @param streamWriter the stream writer the exported rows are written to
     * @throws IOException  in case writing the data to the stream failed
     * @throws SQLException in case querying the database for table names or exporting table contents failed
     */
    public void exportData(DBType dbType, Connection conn, NodeStreamWriter streamWriter) throws IOException, SQLException
    {
        NodeCreator node = streamWriter.addRootNode("backup");
        node.addAttribute("schemaVersion", String.valueOf(DbVersion.getDatabaseVersion()));
        Set<String> allTables = getTableNames(conn);
        // The total is set before the loop so that every progress message can report it.
        this.totalTables = allTables.size();

        for (String table : allTables)
        {
            currentTable = table.toLowerCase();
            // exportTable returns the node after closing the table element, which puts it back at
            // root level, so the next table is added as a sibling.
            node = exportTable(dbType, table, conn, node);
        }
        node.closeEntity();

        // Only HSQL exports can raise this count; the warning names the source database product.
        if (constraintViolations > 0L)
        {
            String message = String.format("Warning: %d database records had constraint violations. This backup may not" +
                    " work if you migrate to a database product other than %s.", constraintViolations,
                    conn.getMetaData().getDatabaseProductName());
            monitor.forceUpdate(Message.newWarning(message));
        }

    }

    private NodeCreator exportTable(DBType dbType, String table, Connection conn, NodeCreator node) throws SQLException,
            IOException
    {
        node = node.addNode("table");
        node.addAttribute("name", table.toLowerCase());
        Statement stmt = conn.createStatement();
        ResultSet rs = null;
        try
        {


            // With MySQL Connector/J, a fetch size of Integer.MIN_VALUE streams rows one at a time
            // instead of loading the whole table into memory; other drivers get FETCH_SIZE.
            if (dbType.equals(DBType.MYSQL))
            {
                stmt.setFetchSize(Integer.MIN_VALUE);
            }
            else
            {
                stmt.setFetchSize(FETCH_SIZE);
            }
            // The table name comes from the driver's metadata as it stands, unquoted and in its
            // original case.
            rs = stmt.executeQuery("SELECT * FROM " + table);
            ResultSetMetaData meta = rs.getMetaData();
            // Column nodes are written before any row, in result-set order, which is the same
            // order the row values follow.
            node = writeColumnDefinitions(node, meta);
            // Picks the value encoder: SQL Server 2005 and 2008 share one, HSQL and Oracle each
            // have their own, and every other database type falls back to the common exporter.
            CommonColumnExporter cce = dbType.accept(new DBType.VisitorAdapter<CommonColumnExporter>()
            {
                @Override
                public CommonColumnExporter visitDefault()
                {
                    return new CommonColumnExporter();
                }

                @Override
                public CommonColumnExporter visitHsql()
                {
                    return new HsqlColumnExporter();
                }

                @Override
                public CommonColumnExporter visitOracle()
                {
                    return new OracleColumnExporter();
                }

                @Override
                public CommonColumnExporter visitSQLServer2005()
                {
                    return new SQLServerColumnExporter();
                }

                @Override
                public CommonColumnExporter visitSQLServer2008()
                {
                    return new SQLServerColumnExporter();
                }
            });
            while (rs.next())
            {
                node = exportRow(cce, node, rs, meta);
            }

            // Progress is sent and the throttle reset once per table, after all of its rows are
            // written.
            completedTables++;
            sendUpdate();
            monitor.reset();

            return node.closeEntity();
        }
        finally
        {
            // rs is still null if the query failed; both it and the statement are closed here on
            // every path.
            JDBCHelper.closeQuietly(rs, stmt);
        }
    }

    private NodeCreator writeColumnDefinitions(NodeCreator node, ResultSetMetaData metaData)
            throws SQLException, ParseException
    {
        // JDBC column indexes start at 1.
        for (int i = 1; i <= metaData.getColumnCount(); i++)
        {
            node = node.addNode("column");
            node.addAttribute("name", metaData.getColumnName(i).toLowerCase());  // lowerCase all column names to be consistent across databases
            node = node.closeEntity();
        }
        return node;
    }

    /**
     * Default encoder that maps JDBC types to node kinds; any type outside VARCHAR, LONGVARCHAR,
     * BIT, BOOLEAN, TIMESTAMP, INTEGER, SMALLINT and BIGINT fails the export.
     */
    private class CommonColumnExporter implements ColumnExporter
    {

        public NodeCreator export(NodeCreator node, ResultSet rs, ResultSetMetaData metaData, int col)
                throws SQLException, IOException
        {
            switch (metaData.getColumnType(col))
            {
                case Types.VARCHAR:
                case Types.LONGVARCHAR:
                {
                    String stringValue = rs.getString(col);
                    // Only NOT NULL columns are changed; an empty string in a nullable column and
                    // a null value are written as they are.
                    if (stringValue != null && stringValue.length() == 0 && metaData.isNullable(col) ==
                            ResultSetMetaData.columnNoNulls)
                    {
                        // empty strings in NOT NULL columns are written as a single space
                        stringValue = " ";
                    }
                    warnIfStringTooLong(rs, metaData, col, stringValue);
                    node = node.addNode("escapedString").setContentAsString(stringValue).closeEntity();
                    break;
                }
                case Types.BIT:
                case Types.BOOLEAN:
                {
                    // getBoolean yields false for SQL NULL, so wasNull is checked in order to
                    // write null instead.
                    boolean boolValue = rs.getBoolean(col);
                    node = node.addNode("boolean").setContentAsBoolean(rs.wasNull() ? null : boolValue).closeEntity();
                    break;
                }
                case Types.TIMESTAMP:
                {
                    Timestamp ts = rs.getTimestamp(col);
                    node = node.addNode("timestamp").setContentAsDate(ts).closeEntity();
                    break;
                }
                case Types.INTEGER:
                case Types.SMALLINT:
                case Types.BIGINT:
                {
                    // Read as a BigDecimal so that BIGINT values keep their full range;
                    // toBigIntegerExact throws ArithmeticException if a fractional part is
                    // present.
                    BigDecimal bdValue = rs.getBigDecimal(col);
                    node = node.addNode("integer").setContentAsBigInteger(rs.wasNull() ? null : bdValue
                            .toBigIntegerExact()).closeEntity();
                    break;
                }
                default:
                {
                    // The helper always throws, so this break is never reached.
                    throwCantEncodeJdbcType(metaData, col);
                    break;
                }
            }
            // No support for BINARY, BLOB, DECIMAL, NUMERIC, etc.
            return node;
        }

        /**
         * Does nothing by default; subclasses may report string values that exceed the column's maximum length.
         *
         * @param rs the result set being exported
         * @param metaData ResultSetMetaData of the result set
         * @param col column
         * @param stringValue value
         * @throws SQLException
         */
        protected void warnIfStringTooLong(ResultSet rs, ResultSetMetaData metaData, int col, String stringValue)
                throws SQLException
        {
        }
    }

    private class HsqlColumnExporter extends CommonColumnExporter
    {

        @Override
        protected void warnIfStringTooLong(ResultSet rs, ResultSetMetaData metaData, int col, String stringValue)
                throws SQLException
        {
            // The display size serves as the length limit. For example, a 300-character value in a
            // column with display size 255 is reported with the table, its row number and both
            // lengths, and counted as a violation; the value is still exported unchanged.
            if (stringValue != null && stringValue.length() > metaData.getColumnDisplaySize(col))
            {
                monitor.forceUpdate(new Message(String.format("Warning: %s:%d (table:row), value for column %s (%d " +
                        "chars) exceeds max length (%d chars).",currentTable, rs.getRow(), metaData.getColumnName(col)
                                .toLowerCase(), stringValue.length(), metaData.getColumnDisplaySize(col))));
                constraintViolations++;
            }
        }
    }

    /**
     * Oracle encoder: strings are written without the empty-to-space substitution, CLOBs skip the
     * length check, and NUMERIC columns are mapped by their precision.
     */
    private class OracleColumnExporter extends CommonColumnExporter
    {

        public NodeCreator export(NodeCreator node, ResultSet rs, ResultSetMetaData metaData, int col)
                throws SQLException, IOException
        {
            switch (metaData.getColumnType(col))
            {
                // Convert varchar2 to SQL escaped string
                case Types.VARCHAR: // column type is VARCHAR2
                case Types.LONGVARCHAR:
                {
                    String stringValue = rs.getString(col);
                    warnIfStringTooLong(rs, metaData, col, stringValue);
                    node = node.addNode("escapedString").setContentAsString(stringValue).closeEntity();
                    break;
                }
                case Types.CLOB:
                {
                    String stringValue = rs.getString(col);
                    node = node.addNode("escapedString").setContentAsString(stringValue).closeEntity();
                    break;
                }
                case Types.NUMERIC:
                {
                    BigDecimal value;
                    // Only whole numbers (scale 0) are accepted. NUMBER(1,0) becomes a boolean,
                    // and NUMBER(5,0), NUMBER(10,0) or NUMBER(19,0) becomes an integer;
                    // NUMBER(10,2) or NUMBER(8,0), for example, ends the export with an
                    // SQLException.
                    int scale = metaData.getScale(col);
                    int precision = metaData.getPrecision(col);
                    if (scale == 0)
                    {
                        switch (precision)
                        {
                            case ORACLE_BOOL_NUM_PRECISION:
                            {
                                // getByte returns 0 for NULL, so the wasNull check below turns
                                // that case into null; any nonzero value is true.
                                boolean booleanValue = rs.getByte(col) != 0;
                                node = node.addNode("boolean").setContentAsBoolean(rs.wasNull() ? null : booleanValue)
                                        .closeEntity();
                                break;
                            }
                            case ORACLE_SMALL_INT_NUM_PRECISION:
                            case ORACLE_INT_NUM_PRECISION:
                            case ORACLE_LONG_NUM_PRECISION:
                            {
                                value = rs.getBigDecimal(col);
                                node = node.addNode("integer").setContentAsBigInteger(
                                        rs.wasNull() ? null : value.toBigIntegerExact()).closeEntity();
                                break;
                            }
                            default:
                            {
                                throwCantEncodePrecisionScale(metaData, col, scale, precision);
                                break;
                            }
                        }
                    }
                    else
                    {
                        throwCantEncodePrecisionScale(metaData, col, scale, precision);
                    }
                    break;
                }
                default:
                {
                    throwCantEncodeJdbcType(metaData, col);
                    break;
                }

            }
            return node;
        }

    }

    /**
     * SQL Server encoder: TINYINT columns are written as booleans, and INTEGER, SMALLINT and
     * NUMERIC columns as integers read through getLong.
     */
    private class SQLServerColumnExporter extends CommonColumnExporter
    {

        public NodeCreator export(NodeCreator node, ResultSet rs, ResultSetMetaData metaData, int col)
                throws SQLException, IOException
        {
            switch (metaData.getColumnType(col))
            {
                case Types.VARCHAR:
                case Types.LONGVARCHAR:
                {
                    String stringValue = rs.getString(col);
                    warnIfStringTooLong(rs, metaData, col, stringValue);
                    node = node.addNode("escapedString").setContentAsString(stringValue).closeEntity();
                    break;
                }
                case Types.CLOB:
                {
                    String stringValue = rs.getString(col);
                    warnIfStringTooLong(rs, metaData, col, stringValue);
                    node = node.addNode("escapedString").setContentAsString(stringValue).closeEntity();
                    break;
                }
                case Types.TINYINT:
                {
                    boolean booleanValue = rs.getBoolean(col);
                    node = node.addNode("boolean").setContentAsBoolean(rs.wasNull() ? null : booleanValue)
                            .closeEntity();
                    break;
                }
                case Types.INTEGER:
                case Types.SMALLINT:
                case Types.NUMERIC:
                {
                    // getLong returns 0 for NULL, hence the wasNull check.
                    long longValue = rs.getLong(col);
                    node = node.addNode("integer")
                            .setContentAsBigInteger(rs.wasNull() ? null : BigInteger.valueOf(longValue))
                            .closeEntity();
                    break;
                }
                default:
                {
                    // No break is needed, because this is the last case and the helper always
                    // throws.
                    throwCantEncodeJdbcType(metaData, col);
                }
            }
            return node;
        }

    }

    /**
     * Always throws; the message gives the precision, the scale and table.column so the offending
     * column can be found.
     */
    private void throwCantEncodePrecisionScale(ResultSetMetaData metaData, int col, int scale, int precision)
            throws SQLException
    {
        throw new SQLException(String.format("Cannot encode NUMERIC value for unsupported precision, scale: (%d, %d)" +
                " of column %s.%s", precision, scale, metaData.getTableName(col), metaData.getColumnName(col)));
    }

    /**
     * Always throws, reporting the driver's type name and numeric type code together with
     * table.column.
     */
    private void throwCantEncodeJdbcType(ResultSetMetaData metaData, int col)
            throws SQLException
    {
        throw new SQLException(String.format("Cannot encode value for unsupported column type: \"%s\" (%d) of column" +
                " %s.%s", metaData.getColumnTypeName(col), metaData.getColumnType(col),
                metaData.getTableName(col), metaData.getColumnName(col)));
    }


    /**
     * Writes one row node whose children are the column values in column order; each exporter call
     * returns the node back at row level.
     */
    private NodeCreator exportRow(ColumnExporter columnExporter, NodeCreator node, ResultSet rs,
            ResultSetMetaData metaData) throws IOException, SQLException
    {
        final int columns = metaData.getColumnCount();
        node = node.addNode("row");
        for (int col = 1; col <= columns; col++)
        {
            node = columnExporter.export(node, rs, metaData, col);
        }

        // Counts rows across all tables and sends a progress update for each one through the
        // throttled monitor.
        this.rows++;
        sendUpdate();
        return node.closeEntity();
    }

    private void sendUpdate()
    {
        // Produces text such as "1500 rows written, 3 of 12 tables completed.", where rows is the
        // total over all tables so far.
        this.monitor.update(new Message(String.format("%d rows written, %d of %d tables completed.", rows,
                completedTables, totalTables)));
    }

    /**
     * Contract for the per-database encoders: append exactly one child node for column col of the
     * current row and return the node positioned back at the row.
     */
    private interface ColumnExporter
    {
        NodeCreator export(NodeCreator node, ResultSet rs, ResultSetMetaData metaData, int col)
                throws SQLException, IOException;
    }
}
