package com.atlassian.fecru.user;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

/**
 * A group of users kept in FishEye's own database, as opposed to one read from an external
 * directory.
 */
public class BuiltinGroup implements Serializable {
    private Integer id;
    private String name;
    private Set<User> users = new HashSet<User>();

    /**
     * For Hibernate.
     */
    protected BuiltinGroup() {
    }

    public BuiltinGroup(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /**
     * @return the live member set; changes are stored with the group
     */
    public Set<User> getUsers() {
        return users;
    }

    public String toString() {
        return "BuiltinGroup:" + name;
    }
}
