package com.evbevex.fisheye.svn.diff;

import com.evbevex.fisheye.rep.impl.CommonChangeInfo;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * What a Subversion revision changed at one path: the diff counts and hunks, and the properties
 * set or removed.
 */
public class ChangeInfo extends CommonChangeInfo {

    private boolean fileDiff;
    private boolean diffGenerated = true;
    private boolean oversize;
    private boolean oversizeParent;
    private final Map<String, String> updatedProperties = new HashMap<String, String>();
    private final Set<String> removedProperties = new HashSet<String>();

    /**
     * The change is to a file's content (not a directory's, nor properties only).
     */
    public boolean isFileDiff() {
        return fileDiff;
    }

    public void setFileDiff(boolean fileDiff) {
        this.fileDiff = fileDiff;
    }

    /**
     * False for paths whose diff was not asked for; such a change says nothing about lines.
     */
    public boolean isDiffGenerated() {
        return diffGenerated;
    }

    public void setDiffGenerated(boolean diffGenerated) {
        this.diffGenerated = diffGenerated;
    }

    public boolean isOversize() {
        return oversize;
    }

    public void setOversize(boolean oversize) {
        this.oversize = oversize;
    }

    /**
     * The path lies under a copy too big to diff.
     */
    public boolean isParentOversize() {
        return oversizeParent;
    }

    public void setOversizeParent(boolean oversizeParent) {
        this.oversizeParent = oversizeParent;
    }

    public void updateProperty(String name, String value) {
        updatedProperties.put(name, value);
        removedProperties.remove(name);
    }

    public void removeProperty(String name) {
        updatedProperties.remove(name);
        removedProperties.add(name);
    }

    /**
     * Adds a line to a property's value, as merge info arrives.
     */
    public void appendProperty(String name, String value) {
        String old = updatedProperties.get(name);
        updateProperty(name, old == null || old.length() == 0 ? value : old + "\n" + value);
    }

    public Map<String, String> getUpdatedProperties() {
        return updatedProperties;
    }

    public Set<String> getRemovedProperties() {
        return removedProperties;
    }
}
