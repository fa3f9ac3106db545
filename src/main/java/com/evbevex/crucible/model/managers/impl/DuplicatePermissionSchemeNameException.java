/*
 * A checked exception (it extends Exception) that PermissionManager's two agile-scheme creation
 * methods declare. It can carry a message, a cause, or both.
 */
package com.evbevex.crucible.model.managers.impl;

/**
 * A permission scheme of that name already exists.
 */
public class DuplicatePermissionSchemeNameException extends Exception {
    public DuplicatePermissionSchemeNameException(String message) {
        super(message);
    }

    public DuplicatePermissionSchemeNameException(String message, Throwable cause) {
        super(message, cause);
    }

    public DuplicatePermissionSchemeNameException(Throwable cause) {
        super(cause);
    }
}
