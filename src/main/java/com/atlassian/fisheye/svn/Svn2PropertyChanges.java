package com.atlassian.fisheye.svn;

import com.evbevex.fisheye.Path;

import java.util.Map;
import java.util.Set;

/**
 * The svn properties a revision changed: for each path its properties after the change, and the
 * names of those it removed.
 */
public class Svn2PropertyChanges {

    private final Map<Path, Map<String, String>> pathProperties;
    private final Map<Path, Set<String>> removedProperties;

    public Svn2PropertyChanges(Map<Path, Map<String, String>> pathProperties, Map<Path, Set<String>> removedProperties) {
        this.pathProperties = pathProperties;
        this.removedProperties = removedProperties;
    }

    public Map<Path, Map<String, String>> getPathProperties() {
        return pathProperties;
    }

    public Map<Path, Set<String>> getRemovedProperties() {
        return removedProperties;
    }

    public boolean isPathPropertiesChanged(Path path) {
        return pathProperties.containsKey(path);
    }
}
