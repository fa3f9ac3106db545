/*
 * Turns Hibernate-mapped column lengths from Config.getLength into either an XML maxLength
 * attribute fragment or a plain Integer, for the user, permission-scheme and review entities or
 * for any class named at runtime.
 */
package com.evbevex.crucible.hibernate;

import com.atlassian.fecru.user.User;
import com.evbevex.crucible.model.PermissionScheme;
import com.evbevex.crucible.model.Review;

/**
 * Set the xml-parsing <code><Length maxLength></code> values in terms of actual
 * hibernate properties.
 *
 */
public class MaxLengths {

    public static String crucibleUser(String field) {
        return maxLength(User.class, field);
    }

    public static Integer crucibleUserInInteger(String field) {
        return maxLengthInInteger(User.class, field);
    }

    public static String permissionScheme(String field) {
        return maxLength(PermissionScheme.class, field);
    }

    public static String review(String field) {
        return maxLength(Review.class, field);
    }

    /**
     * Class.forName throws ClassNotFoundException for a name that cannot be loaded.
     */
    public static String maxLength(String className, String field)
            throws ClassNotFoundException {
        Class clazz = Class.forName(className);
        return maxLength(clazz, field);
    }

    /**
     * Returns an empty string when no length is mapped; otherwise returns the attribute padded
     * with a space on each side, so 40 gives maxLength="40" with surrounding spaces.
     */
    private static String maxLength(Class clazz, String field) {
        Integer n = Config.getLength(clazz, field);
        if ( n == null ) return "";
        return " maxLength=\"" + n + "\" ";
    }
    
    public static Integer maxLengthInInteger(String className, String field)
            throws ClassNotFoundException {
        Class clazz = Class.forName(className);
        return maxLengthInInteger(clazz, field);
    }

    /**
     * Returns null when no length is mapped, where the string form returns an empty string.
     */
    private static Integer maxLengthInInteger(Class clazz, String field) {
        return Config.getLength(clazz, field);
    }
}
