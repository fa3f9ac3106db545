package com.atlassian.fisheye.jira.soap.axis;

/**
 * A component of a remote project.
 */
public class RemoteComponent extends AbstractNamedRemoteEntity implements java.io.Serializable {
}
