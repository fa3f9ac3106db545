package com.atlassian.fisheye.jira.soap.axis;

/**
 * A field shown on a remote workflow action's screen.
 */
public class RemoteField extends AbstractNamedRemoteEntity implements java.io.Serializable {
}
