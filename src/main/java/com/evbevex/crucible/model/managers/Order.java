package com.evbevex.crucible.model.managers;

/**
 * Sort direction of log and activity queries; the name is also the query keyword.
 */
public enum Order {
    ASC,
    DESC
}
