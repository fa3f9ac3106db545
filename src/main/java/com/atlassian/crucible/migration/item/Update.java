package com.atlassian.crucible.migration.item;

/**
 * A message telling how far an operation has got.
 */
public class Update extends Message {
    public Update(String message) {
        super(message);
    }
}
