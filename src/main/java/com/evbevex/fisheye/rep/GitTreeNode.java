package com.evbevex.fisheye.rep;

/**
 * One entry of a git tree, as "git ls-tree" lists it: mode, type (blob, tree, commit), object
 * hash and name.
 */
public class GitTreeNode {

    private final String mode;
    private final String type;
    private final String nodeHash;
    private final String name;

    public GitTreeNode(String mode, String type, String nodeHash, String name) {
        this.mode = mode;
        this.type = type;
        this.nodeHash = nodeHash;
        this.name = name;
    }

    public String getMode() {
        return mode;
    }

    public String getType() {
        return type;
    }

    public String getNodeHash() {
        return nodeHash;
    }

    public String getName() {
        return name;
    }
}
