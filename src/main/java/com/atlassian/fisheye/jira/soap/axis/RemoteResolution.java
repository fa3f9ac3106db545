package com.atlassian.fisheye.jira.soap.axis;

/**
 * An issue resolution of the remote tracker.
 */
public class RemoteResolution extends AbstractRemoteConstant implements java.io.Serializable {
}
