/*
 * Collects optional filters for a group search through chained setters, where null in a field
 * turns that filter off. type accepts auth type display names in any letter case and stores the
 * canonical display name when one matches. returnBuiltIn and returnExternal split results by
 * whether the type is the built-in one, and getPrefixPredicate turns the prefix into a name test.
 */
package com.evbevex.fisheye.user;

import com.atlassian.fecru.user.User;
import com.google.common.base.Predicate;
import com.google.common.base.Predicates;

public class GroupSearchCriteria {

    private String type;
    private Boolean admin;
    private String prefix;

    private GroupSearchCriteria() {
    }

    public static GroupSearchCriteria create() {
        return new GroupSearchCriteria();
    }

    public GroupSearchCriteria all() {
        // Clears all three filters, so the same object can be reused for an unfiltered search.
        type = null;
        admin = null;
        prefix = null;
        return this;
    }

    public GroupSearchCriteria type(String type) {
        if (type != null) {
            try {
                // A known display name in any case is stored in its canonical form; an unknown
                // string is kept as given and still takes part in the comparisons below.
                type = User.AuthType.fromDisplayNameIgnoreCase(type).getDisplayName();
            } catch (IllegalArgumentException ignore) {
                // AuthType is not found based on the display name
            }
        }
        this.type = type;

        return this;
    }

    public GroupSearchCriteria admin(Boolean admin) {
        this.admin = admin;
        return this;
    }

    public GroupSearchCriteria prefix(String prefix) {
        this.prefix = prefix;
        return this;
    }

    public String type() {
        return type;
    }

    public Boolean admin() {
        return admin;
    }

    public String prefix() {
        return prefix;
    }

    public boolean isTypeSet() {
        return type != null;
    }

    public boolean isAdminSet() {
        return admin != null;
    }

    public boolean isPrefixSet() {
        return prefix != null;
    }

    public boolean returnBuiltIn() {
        // With no type, both built-in and external groups are returned; with a type set, exactly
        // one of this method and returnExternal is true.
        return type == null || type.equalsIgnoreCase(User.AuthType.BUILTIN.getDisplayName());
    }

    public boolean returnExternal() {
        return type == null || !type.equalsIgnoreCase(User.AuthType.BUILTIN.getDisplayName());
    }

    public Predicate<String> getPrefixPredicate() {
        return prefix == null ? Predicates.<String>alwaysTrue() : new Predicate<String>() {
            public boolean apply(String name) {
                // The match is case-sensitive, and the prefix field is read at each apply, so
                // later prefix calls change a predicate already handed out.
                return name.startsWith(prefix);
            }
        };
    }
}
