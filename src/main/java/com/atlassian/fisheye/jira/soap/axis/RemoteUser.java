/*
 * Axis bean returned by getUser. Unlike most Remote beans it extends no base class, so it has no
 * id and its name is its own field rather than inherited.
 */
package com.atlassian.fisheye.jira.soap.axis;

/**
 * A user of the remote tracker.
 */
public class RemoteUser implements java.io.Serializable {
    private String name;
    private String fullname;
    private String email;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getFullname() {
        return fullname;
    }

    public void setFullname(String fullname) {
        this.fullname = fullname;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }
}
