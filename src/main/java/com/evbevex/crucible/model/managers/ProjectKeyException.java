package com.evbevex.crucible.model.managers;

/**
 * Another project already has the key asked for.
 */
public class ProjectKeyException extends Exception {
    public ProjectKeyException() {
        super("A project with this key already exists");
    }
}
