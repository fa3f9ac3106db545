package com.atlassian.fisheye.jira.soap.axis;

/**
 * A version of a remote project.
 */
public class RemoteVersion extends AbstractNamedRemoteEntity implements java.io.Serializable {
}
