package com.evbevex.crucible.hibernate;

/**
 * An administrative operation that moves the data from one database to another.
 */
public interface AdminOperator {
    String getOperation();

    String getStatusMessage();

    DBControl getSourceDBControl();

    DBControl getTargetDBControl();

    boolean migrateToDB();
}
