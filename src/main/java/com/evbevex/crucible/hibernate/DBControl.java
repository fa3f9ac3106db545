/*
 * Declares the operations on one SQL database. DBControlFactoryImpl creates controls through
 * makeControl and starts them in init, and DbVersionManager runs JDBC work on the current one
 * through withConnection. getInfo reports the database as a DBInfo.
 */
package com.evbevex.crucible.hibernate;

import java.io.BufferedReader;
import java.sql.Connection;
import java.sql.SQLException;

/**
 * Controls one SQL database: its schema (create, upgrade, drop), the Hibernate session factories
 * running on it, and read-only mode while it is copied.
 */
public interface DBControl {
    String getErrorMessage();

    <T> T withConnection(JdbcOp<T> op) throws SQLException;

    DBInfo getInfo();

    DatabaseConfig getConfig();

    DBType getType();

    boolean isEmpty();

    boolean isRunning();

    boolean isStopped();

    /**
     * IllegalStateException is unchecked, so naming it in the throws clauses here and below only
     * documents it; callers are not forced to catch it.
     */
    void readOnly(boolean readOnly) throws IllegalStateException;

    void start() throws CruDBException, IllegalStateException;

    void start(int version) throws CruDBException, IllegalStateException;

    void stop() throws CruDBException;

    void dropTables() throws CruDBException, IllegalStateException;

    void createTables(int version) throws CruDBException, IllegalStateException;

    void addConstraints(int version) throws CruDBException, IllegalStateException;

    void addInitData(int version) throws CruDBException, IllegalStateException;

    void upgrade(int reqVersion) throws CruDBException, IllegalStateException;

    void executeCommand(String line) throws CruDBException;

    void executeScript(BufferedReader in) throws CruDBException;

    void executeScript(BufferedReader in, Connection conn) throws CruDBException;

    /**
     * A connection obtained here has a matching closeConnection, and executeScript can also run on
     * a connection the caller already holds.
     */
    Connection getConnection() throws CruDBException, IllegalStateException;

    void closeConnection(Connection conn);

    void shutdownIfHsql();

    /**
     * makeControl calls this right after creating a control, handing it the factory whose
     * changeState it calls when it starts or stops.
     */
    void setDbControlFactory(DBControlFactory dbControlFactory);
}
