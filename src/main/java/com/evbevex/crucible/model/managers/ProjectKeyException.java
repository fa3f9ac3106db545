package com.evbevex.crucible.model.managers;

import java.io.IOException;

/**
 * Another project already has the key asked for. An IOException, as the project create paths
 * that run a key update declare only that.
 */
public class ProjectKeyException extends IOException {
    public ProjectKeyException() {
        super("A project with this key already exists");
    }
}
