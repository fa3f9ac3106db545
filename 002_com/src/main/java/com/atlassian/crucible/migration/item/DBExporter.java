/*
 * Streams every selected table of a JDBC database into a NodeStreamWriter: a backup root node
 * carrying the schema version, one table node per table, column name nodes, and then row nodes
 * whose children are typed values. exportData lists tables through the connection metadata,
 * optionally filtered by a regex, and calls exportTable for each one. exportTable runs SELECT *
 * and picks a column exporter for the database type through a DBType visitor, and exportRow passes
 * every column of each row to that exporter. Counters held on the instance feed the throttled
 * progress messages, and over-length strings are reported and counted so that one closing warning
 * can be issued. An unsupported column type aborts the export with an SQLException.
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
 * Export database contents to given XML-like NodeStreamWriter, logging progress to the provided ProgressMonitor as it runs.
 */
public class DBExporter
{

    /**
     * Wraps the client monitor with a throttle of 1000, in whatever unit ThrottledProgressMonitor
     * uses; a null message passed to update is expanded by the wrapper below into a row and table
     * summary.
     */
    private final ThrottledProgressMonitor<Message> monitor;

    private final Pattern tableNamePattern;

    /**
     * rows, completedTables and constraintViolations are only ever increased, so a second
     * exportData call on the same instance keeps counting from the earlier totals; totalTables is
     * reassigned on each call.
     */
    private long rows = 0;

    /**
     * Lower-cased name of the table being read, used only to label over-length string warnings.
     */
    private String currentTable;

    private int totalTables = 0;

    private int completedTables = 0;

    /**
     * Number of string values longer than their column's display size; if it is non-zero once all
     * tables are written, exportData sends a final warning.
     */
    private long constraintViolations = 0;

    /**
     * Exports every table and reports progress nowhere, because a null client monitor is replaced
     * by a no-op.
     */
    public DBExporter()
    {
        this(null, null);
    }

    /**
     * tablePattern must match the whole table name (Matcher.matches), and null selects all tables;
     * clientMonitor may be null.
     */
    public DBExporter(Pattern tablePattern, ProgressMonitor<Message> clientMonitor)
    {
        tableNamePattern = tablePattern;
        this.monitor = new ThrottledProgressMonitor<Message>((clientMonitor == null)
                        ? new ProgressMonitor<Message>()
                            {
                                public void update(Message status)
                                {
                                    // do nothing
                                }
                            }
                        : new ProgressMonitor<Message>()
                            {
                                public void update(Message message)
                                {
                                    // The exporter calls update(null) after each row and each
                                    // table; here that becomes a message such as "1500 rows
                                    // written, 2 of 7 tables completed." built from the live
                                    // counters, while non-null messages pass through unchanged.
                                    if (message == null)
                                    {
                                        clientMonitor.update(
                                            new Update(String.format(
                                                "%d rows written, %d of %d tables completed.",
                                                rows, completedTables, totalTables)));
                                    }
                                    else
                                    {
                                        clientMonitor.update(message);
                                    }
                                }
                            }, 1000);
    }

    /**
     * Collects the names the driver reports with type TABLE in any catalog and schema and keeps
     * those the pattern accepts. The HashSet stores the same name from two schemas only once and
     * has no ordering, so tables are exported in an unspecified order.
     */
    private Set<String> getTableNames(Connection connection) throws SQLException
    {
        Set<String> tables = new HashSet<String>();

        String[] tableTypes = new String[]{"TABLE"};

        ResultSet result = connection.getMetaData().getTables(null, null, "%", tableTypes);

        try
        {
            while (result.next())
            {
                String tableName = result.getString("TABLE_NAME");

                if (tableNamePattern == null || tableNamePattern.matcher(tableName).matches())
                {
                    tables.add(tableName);
                }
            }
            return tables;
        }
        finally
        {
            // Releases the metadata ResultSet whether the loop finishes or throws.
            JDBCHelper.closeQuietly(result);
        }
    }

    public void exportData(DBType dbType, Connection connection, NodeStreamWriter streamWriter) throws IOException, SQLException
    {

        // The root node is the parent of each table node; exportTable hands back the node to use
        // for the next table.
        NodeCreator node = streamWriter.addRootNode("backup");
        node.addAttribute("schemaVersion", String.valueOf(DbVersion.getDatabaseVersion()));

        Set<String> allTables = getTableNames(connection);
        // Set before the loop so that progress summaries show the full table total from the first
        // table on.
        totalTables = allTables.size();

        for (final String table : allTables)
        {
            currentTable = table.toLowerCase();
            node = exportTable(dbType, table, connection, node);
        }

        // Closes the backup root only after all tables are written.
        node.closeEntity();

        // Issued only after every table is closed, so the count covers the whole backup rather
        // than one table.
        if (constraintViolations > 0)
        {
            monitor.forceUpdate(new Warning(String.format(
                    "Warning: %d database records had constraint violations. "
                            + "This backup may not work if you migrate to a database product other than %s.",
                    constraintViolations, connection.getMetaData().getDatabaseProductName())));
        }
    }

    /**
     * Writes one table node holding column definitions and then one row node per result row. It
     * returns the node obtained by closing the table node, so exportData adds the next table
     * beside it. The statement and result set are closed even when a column type cannot be
     * encoded.
     */
    private NodeCreator exportTable(DBType dbType, String table, Connection connection, NodeCreator node) throws SQLException, IOException
    {
        node = node.addNode("table");
        node.addAttribute("name", table.toLowerCase());

        Statement statement = connection.createStatement();

        ResultSet result = null;
        try
        {
            // A fetch size of 100 asks the driver to pull rows in batches instead of loading the
            // whole table at once.
            statement.setFetchSize(100);
            result = statement.executeQuery("SELECT * FROM " + table);

            ResultSetMetaData meta = result.getMetaData();

            // Column nodes come before the rows, and row values are written in the same 1..n
            // column order, so a reader can pair each value with its name.
            node = writeColumnDefinitions(node, meta);

            // Picks the value encoder by database type: Oracle and both SQL Server versions get
            // their own subclasses, and visitDefault supplies the common JDBC mapping.
            CommonColumnExporter columnExporter = dbType.accept(new DBType.VisitorAdapter<CommonColumnExporter>()
            {
                @Override
                public CommonColumnExporter visitDefault()
                {
                    return new CommonColumnExporter();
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

            while (result.next())
            {
                node = exportRow(columnExporter, node, result);
            }

            // Counted only after every row has been written; update(null) sends the summary, and
            // reset() runs before the next table starts.
            completedTables++;
            monitor.update(null);
            monitor.reset();
            return node.closeEntity();
        }
        finally
        {
            JDBCHelper.closeQuietly(result, statement);
        }
    }

    /**
     * Lower-cases column names; each column node is opened and closed at once, so it carries only
     * the name attribute and node comes back at the table level.
     */
    private NodeCreator writeColumnDefinitions(NodeCreator node, ResultSetMetaData metaData) throws SQLException, ParseException
    {
        for (int i = 1; i <= metaData.getColumnCount(); i++)
        {
            node = node.addNode("column");
            node.addAttribute("name", metaData.getColumnName(i).toLowerCase());
            node = node.closeEntity();
        }

        return node;
    }

    /**
     * Writes one value node for column col of the current row and returns the node to continue
     * from; exportRow reads the metadata once per row and passes it to every column.
     */
    private interface ColumnExporter
    {
        NodeCreator export(NodeCreator node, ResultSet result, ResultSetMetaData metaData, int col) throws SQLException, IOException;
    }

    /**
     * Maps standard JDBC types: BOOLEAN and BIT to boolean, INTEGER, SMALLINT and BIGINT to
     * integer, VARCHAR and LONGVARCHAR to escapedString, TIMESTAMP to timestamp; any other type
     * throws.
     */
    private class CommonColumnExporter implements ColumnExporter
    {
        
        public NodeCreator export(NodeCreator node, ResultSet result, ResultSetMetaData metaData, int col) throws SQLException, IOException
        {
            switch (metaData.getColumnType(col))
            {
                case Types.BOOLEAN:
                case Types.BIT:
                {
                    // getBoolean returns false for SQL NULL, so wasNull must be checked after the
                    // read to write a null boolean instead of false.
                    boolean bool = result.getBoolean(col);
                    node = node.addNode("boolean").setContentAsBoolean(result.wasNull() ? null : bool).closeEntity();
                    break;
                }

                case Types.INTEGER:
                case Types.SMALLINT:
                case Types.BIGINT:
                {
                    // Reading as BigDecimal holds BIGINT values without overflow;
                    // toBigIntegerExact throws ArithmeticException on a fractional part, so 5
                    // becomes 5 but 5.5 fails.
                    BigDecimal bigDecimal = result.getBigDecimal(col);
                    node = node.addNode("integer").setContentAsBigInteger(result.wasNull() ? null : bigDecimal.toBigIntegerExact()).closeEntity();
                    break;
                }

                case Types.LONGVARCHAR:
                case Types.VARCHAR:
                {
                    String string = result.getString(col);

                    // non-nullable columns get a single space instead of an empty string
                    if (string != null && string.length() == 0 && metaData.isNullable(col) == ResultSetMetaData.columnNoNulls)
                    {
                        string = " ";
                    }

                    // Runs after the space substitution, so a substituted value is checked with
                    // length 1.
                    warnIfStringTooLong(result, metaData, col, string);

                    node = node.addNode("escapedString").setContentAsString(string).closeEntity();
                    break;
                }

                case Types.TIMESTAMP:
                {
                    Timestamp ts = result.getTimestamp(col);
                    node = node.addNode("timestamp").setContentAsDate(ts).closeEntity();
                    break;
                }

                default:
                {
                    throwCantEncodeJdbcType(metaData, col);
                }
            }
            return node;
        }
    }

    /**
     * Oracle columns of NUMBER type with scale 0 are decoded by precision: 1 is read as a boolean,
     * and 5, 10 and 19 are read as integers.
     */
    public static final int ORACLE_BOOL_NUM_PRECISION = 1;
    public static final int ORACLE_SMALL_INT_NUM_PRECISION = 5;
    public static final int ORACLE_INT_NUM_PRECISION = 10;
    public static final int ORACLE_LONG_NUM_PRECISION = 19;

    /**
     * Replaces the whole type switch rather than delegating to the common mapping, so only
     * VARCHAR, LONGVARCHAR, NUMERIC and CLOB are accepted and every other type throws.
     */
    private class OracleColumnExporter extends CommonColumnExporter
    {
        public NodeCreator export(NodeCreator node, ResultSet result, ResultSetMetaData metaData, int col) throws SQLException, IOException
        {
            String stringValue;
            switch (metaData.getColumnType(col))
            {
                case Types.LONGVARCHAR:
                case Types.VARCHAR:
                {
                    // Unlike the common mapping, empty strings are written as read, with no
                    // single-space substitution.
                    stringValue = result.getString(col);
                    warnIfStringTooLong(result, metaData, col, stringValue);
                    node = node.addNode("escapedString").setContentAsString(stringValue).closeEntity();
                    break;
                }

                case Types.NUMERIC:
                {
                    int scale = metaData.getScale(col);
                    int precision = metaData.getPrecision(col);
                    // Examples: NUMBER(1,0) holding 0 or 1 gives boolean false or true,
                    // NUMBER(10,0) gives integer, and NUMBER(3,0) or NUMBER(10,2) throws through
                    // throwCantEncodePrecisionScale.
                    if (scale == 0)
                    {
                        switch (precision)
                        {
                            case ORACLE_BOOL_NUM_PRECISION:
                                {
                                    // getByte returns 0 for NULL, so wasNull separates null from
                                    // false; any non-zero byte counts as true.
                                    byte byteValue = result.getByte(col);
                                    node = node.addNode("boolean").setContentAsBoolean(result.wasNull() ? null : (byteValue != 0)).closeEntity();
                                    break;
                                }
                                
                            case ORACLE_LONG_NUM_PRECISION:
                            case ORACLE_INT_NUM_PRECISION:
                            case ORACLE_SMALL_INT_NUM_PRECISION:
                                {
                                    BigDecimal bdValue = result.getBigDecimal(col);
                                    node = node.addNode("integer").setContentAsBigInteger(result.wasNull() ? null : bdValue.toBigIntegerExact()).closeEntity();
                                    break;
                                }

                            default:
                                {
                                    throwCantEncodePrecisionScale(metaData, col, scale, precision);
                                }
                        }
                    }
                    else
                    {
                        throwCantEncodePrecisionScale(metaData, col, scale, precision);
                    }
                    break;
                }

                // CLOB values are read whole with getString and are not checked against a length.
                case Types.CLOB:
                {
                    stringValue = result.getString(col);
                    node = node.addNode("escapedString").setContentAsString(stringValue).closeEntity();
                    break;
                }

                default:
                {
                    throwCantEncodeJdbcType(metaData, col);
                }
            }
            return node;
        }
    }

    /**
     * Maps TINYINT to boolean, VARCHAR, LONGVARCHAR and CLOB to escapedString with a length check,
     * and NUMERIC, INTEGER and SMALLINT to integer; every other type throws.
     */
    private class SQLServerColumnExporter extends CommonColumnExporter
    {
        public NodeCreator export(NodeCreator node, ResultSet result, ResultSetMetaData metaData, int col) throws SQLException, IOException
        {
            switch (metaData.getColumnType(col))
            {
                case Types.TINYINT:
                    {
                        boolean boolValue = result.getBoolean(col);
                        node = node.addNode("boolean").setContentAsBoolean(result.wasNull() ? null : boolValue).closeEntity();
                        break;
                    }
                case Types.LONGVARCHAR:
                case Types.VARCHAR:
                case Types.CLOB:
                    {
                        String stringValue = result.getString(col);
                        warnIfStringTooLong(result, metaData, col, stringValue);

                        node = node.addNode("escapedString").setContentAsString(stringValue).closeEntity();
                        break;
                    }

                case Types.NUMERIC:
                case Types.INTEGER:
                case Types.SMALLINT:
                    {
                        // getLong returns 0 for NULL, so wasNull is checked before the value is
                        // wrapped in a BigInteger.
                        long longValue = result.getLong(col);
                        node = node.addNode("integer").setContentAsBigInteger(result.wasNull() ? null : BigInteger.valueOf(longValue)).closeEntity();
                        break;
                    }

                default:
                    {
                        throwCantEncodeJdbcType(metaData, col);
                    }
            }
            return node;
        }
    }

    /**
     * Always throws; the message names the table, column, precision and scale so that an
     * unsupported NUMBER shape can be found.
     */
    private void throwCantEncodePrecisionScale(ResultSetMetaData metaData, int col, int scale, int precision) throws SQLException
    {
        throw new SQLException(String.format(
                                 "Cannot encode NUMERIC value for unsupported precision, scale: (%d, %d) of column %s.%s",
                                 precision, scale, metaData.getTableName(col), metaData.getColumnName(col)));
    }

    /**
     * Always throws; the message includes the driver's type name and the java.sql.Types code.
     */
    private void throwCantEncodeJdbcType(ResultSetMetaData metaData, int col) throws SQLException
    {
        throw new SQLException(String.format(
                "Cannot encode value for unsupported column type: \"%s\" (%d) of column %s.%s",
                metaData.getColumnTypeName(col), metaData.getColumnType(col),
                metaData.getTableName(col), metaData.getColumnName(col)));
    }

    /**
     * Compares the character count with getColumnDisplaySize. A longer value is still exported in
     * full: this only sends a warning with the table, the row number from getRow and both lengths,
     * and increments constraintViolations. Null strings are skipped.
     */
    private void warnIfStringTooLong(ResultSet result, ResultSetMetaData metaData, int col, String string) throws SQLException
    {
        if (string != null && string.length() > metaData.getColumnDisplaySize(col))
        {
            monitor.forceUpdate(new Update(String.format("Warning: %s:%d (table:row), value for column %s (%d chars) exceeds max length (%d chars).",
                                                             currentTable, result.getRow(), metaData.getColumnName(col).toLowerCase(), string.length(), metaData.getColumnDisplaySize(col))));
            constraintViolations++;
        }
    }

    /**
     * Wraps one result row in a row node and exports columns 1..n in order. It then counts the row
     * and calls update(null) so the wrapper can report progress, and returns the table-level node
     * for the next row.
     */
    private NodeCreator exportRow(ColumnExporter colExporter, NodeCreator node, ResultSet result) throws IOException, SQLException
    {
        ResultSetMetaData metaData = result.getMetaData();
        int columns = metaData.getColumnCount();
        node = node.addNode("row");

        for (int col = 1; col <= columns; col++)
        {
            node = colExporter.export(node, result, metaData, col);
        }

        rows++;
        monitor.update(null);
        return node.closeEntity();
    }

}
