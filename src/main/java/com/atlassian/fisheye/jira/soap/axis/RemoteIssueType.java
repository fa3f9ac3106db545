package com.atlassian.fisheye.jira.soap.axis;

/**
 * An issue type or sub-task issue type of the remote tracker.
 */
public class RemoteIssueType extends AbstractRemoteConstant implements java.io.Serializable {
}
