// Stand-in for com.atlassian.activeobjects.spi.RestoreProgressMonitor (the vendor's ActiveObjects
// plugin SPI, not served by a Maven registry).
package com.atlassian.activeobjects.spi;

public interface RestoreProgressMonitor {
    void beginRestore();

    void endRestore();

    void beginDatabaseInformationRestore();

    void endDatabaseInformationRestore();

    void beginTableDefinitionsRestore();

    void endTableDefinitionsRestore();

    void beginTablesRestore();

    void endTablesRestore();

    void beginTableDataRestore(String tableName);

    void endTableDataRestore(String tableName);

    void beginTableCreationRestore(String tableName);

    void endTableCreationRestore(String tableName);

    void beginTableRowRestore();

    void endTableRowRestore();

    void updateTotalNumberOfTablesToRestore(int tableCount);
}
