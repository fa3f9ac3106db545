package com.atlassian.fisheye.jira.soap.axis;

/**
 * An issue status of the remote tracker.
 */
public class RemoteStatus extends AbstractRemoteConstant implements java.io.Serializable {
}
