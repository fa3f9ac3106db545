package com.evbevex.fisheye.infinitydb;

/**
 * Creates the unique string table kept under a table id.
 */
public interface UniqueStringTableFactory {

    UniqueStringTable createUniqueStringTable(Object tableId);
}
