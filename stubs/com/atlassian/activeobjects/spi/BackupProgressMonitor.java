// Stand-in for com.atlassian.activeobjects.spi.BackupProgressMonitor (the vendor's ActiveObjects
// plugin SPI, not served by a Maven registry).
package com.atlassian.activeobjects.spi;

public interface BackupProgressMonitor {
    void beginBackup();

    void endBackup();

    void beginDatabaseInformationBackup();

    void endDatabaseInformationBackup();

    void beginTableDefinitionsBackup();

    void endTableDefinitionsBackup();

    void beginTablesBackup();

    void endTablesBackup();

    void beginTableBackup(String tableName);

    void endTableBackup(String tableName);

    void updateTotalNumberOfTablesToBackup(int tableCount);
}
