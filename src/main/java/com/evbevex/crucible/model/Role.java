package com.evbevex.crucible.model;

import java.io.Serializable;

/**
 * A role a user has in a review (author, moderator, reviewer, creator). Permission schemes grant
 * actions to roles by name.
 */
public class Role implements Serializable {
    private final String name;

    public Role(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    @Override
    public boolean equals(Object o) {
        return this == o || (o instanceof Role && name.equals(((Role) o).name));
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }

    public String toString() {
        return name;
    }
}
