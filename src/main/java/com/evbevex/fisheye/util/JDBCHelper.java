/*
 * Static close helpers for JDBC connections, statements and result sets, meant for finally blocks.
 * Each overload skips a null argument, calls close, and logs and swallows any SQLException, so a
 * failed close is never thrown back to the caller. The two-argument form chains the result-set and
 * statement overloads.
 */
package com.evbevex.fisheye.util;

import com.evbevex.fisheye.logging.Logs;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Closes JDBC resources in finally blocks without letting a failure to close hide the real outcome;
 * nulls are skipped.
 */
public final class JDBCHelper
{
    private JDBCHelper()
    {
    }

    public static void closeQuietly(Connection connection)
    {
        if (connection != null)
        {
            try
            {
                connection.close();
            }
            catch (SQLException e)
            {
                // Logged only at debug level, so a failed close neither hides the caller's own
                // exception nor changes its result.
                Logs.APP_LOG.debug("Error closing connection", e);
            }
        }
    }

    public static void closeQuietly(Statement statement)
    {
        if (statement != null)
        {
            try
            {
                statement.close();
            }
            catch (SQLException e)
            {
                Logs.APP_LOG.debug("Error closing statement", e);
            }
        }
    }

    public static void closeQuietly(ResultSet resultSet)
    {
        if (resultSet != null)
        {
            try
            {
                resultSet.close();
            }
            catch (SQLException e)
            {
                Logs.APP_LOG.debug("Error closing result set", e);
            }
        }
    }

    /**
     * Closes the result set, then its statement.
     */
    public static void closeQuietly(ResultSet resultSet, Statement statement)
    {
        // The result set goes first; a failure closing it is swallowed, so the statement is still
        // closed.
        closeQuietly(resultSet);
        closeQuietly(statement);
    }
}
