package com.atlassian.fecru.gwt.admin.shared.repositories;

/**
 * How a Subversion path is read with the symbolic rules: its branch or tag, logical path and tail.
 */
public class SvnPathDetails implements com.google.gwt.user.client.rpc.IsSerializable {
    private String containerId;
    private String logicalPath;
    private String logicalTail;

    public SvnPathDetails() {
    }

    public String getContainerId() {
        return containerId;
    }

    public void setContainerId(String containerId) {
        this.containerId = containerId;
    }

    public String getLogicalPath() {
        return logicalPath;
    }

    public void setLogicalPath(String logicalPath) {
        this.logicalPath = logicalPath;
    }

    public String getLogicalTail() {
        return logicalTail;
    }

    public void setLogicalTail(String logicalTail) {
        this.logicalTail = logicalTail;
    }
}
