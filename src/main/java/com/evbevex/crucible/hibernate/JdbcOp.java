package com.evbevex.crucible.hibernate;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * Work done on a plain JDBC connection that {@link DBControl#withConnection} opens and closes.
 */
public interface JdbcOp<T> {
    T withConnection(Connection conn) throws SQLException;
}
