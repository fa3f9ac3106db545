package com.atlassian.fisheye.scm;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A node of the directory tree shown beside a repository browser: a directory, its place in the
 * tree and its subdirectories loaded so far.
 */
public class DirTreeData {

    private final String name;
    private final DirTreeData parent;
    private final List<DirTreeData> children = new ArrayList<DirTreeData>();
    private boolean expanded;

    public DirTreeData(String name, DirTreeData parent) {
        this.name = name;
        this.parent = parent;
        if (parent != null) {
            parent.children.add(this);
        }
    }

    public String getName() {
        return name;
    }

    public DirTreeData getParent() {
        return parent;
    }

    /**
     * @return the path of the directory from the root of the tree, "" for the root
     */
    public String getPath() {
        if (parent == null) {
            return name;
        }
        String parentPath = parent.getPath();
        return parentPath.length() == 0 ? name : parentPath + "/" + name;
    }

    public List<DirTreeData> getChildren() {
        return Collections.unmodifiableList(children);
    }

    public boolean isExpanded() {
        return expanded;
    }

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }
}
