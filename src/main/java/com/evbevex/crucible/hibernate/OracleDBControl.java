package com.evbevex.crucible.hibernate;

import java.io.File;

/**
 * Oracle's JDBC driver refuses a statement that ends with the ";" terminator the scripts use, so
 * it is removed before each command is sent.
 */
public class OracleDBControl extends DefaultDBControl {
    protected OracleDBControl(DatabaseConfig dbConfig, File sqlDir) {
        super(dbConfig, sqlDir);
    }

    @Override
    protected String processCommand(String sqlCommand) {
        String command = sqlCommand.trim();
        // a PL/SQL block keeps its terminator
        if (command.endsWith(";") && !command.toUpperCase().endsWith("END;")) {
            command = command.substring(0, command.length() - 1);
        }
        return command;
    }
}
