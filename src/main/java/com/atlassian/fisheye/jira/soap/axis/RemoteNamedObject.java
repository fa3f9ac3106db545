package com.atlassian.fisheye.jira.soap.axis;

/**
 * An id and a name, as the remote tracker lists its workflow actions.
 */
public class RemoteNamedObject extends AbstractNamedRemoteEntity implements java.io.Serializable {
}
