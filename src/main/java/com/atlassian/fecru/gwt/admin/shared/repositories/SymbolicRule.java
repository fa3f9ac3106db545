package com.atlassian.fecru.gwt.admin.shared.repositories;

/**
 * A Subversion symbolic rule: a regular expression, the name it gives and the logical path.
 */
public class SymbolicRule implements com.google.gwt.user.client.rpc.IsSerializable {
    private String regex;
    private String name;
    private String logical;

    protected SymbolicRule() {
    }

    public SymbolicRule(String regex, String name, String logical) {
        this.regex = regex;
        this.name = name;
        this.logical = logical;
    }

    public String getRegex() {
        return regex;
    }

    public String getName() {
        return name;
    }

    public String getLogical() {
        return logical;
    }
}
