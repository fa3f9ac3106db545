/*
 * Converts between User.AuthType and an integer column for Hibernate, using the enum's own key in
 * both directions.
 */
package com.atlassian.fecru.user;

import com.evbevex.crucible.hibernate.IntegerKeyUserType;

/**
 * Stores a user's {@link User.AuthType} as its key.
 */
public class AuthTypeUserType extends IntegerKeyUserType {
    public Class returnedClass() {
        return User.AuthType.class;
    }

    protected Object fromKey(int key) {
        return User.AuthType.fromKey(key);
    }

    protected int toKey(Object value) {
        return ((User.AuthType) value).getKey();
    }
}
