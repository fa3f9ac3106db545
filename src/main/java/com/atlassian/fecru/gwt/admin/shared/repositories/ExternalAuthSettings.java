/*
 * Four independent string values, set only by the constructor and read through getters. Nothing
 * here checks or parses them, so any combination is accepted, including all null.
 */
package com.atlassian.fecru.gwt.admin.shared.repositories;

/**
 * A repository's constraints for the external user directories (LDAP, host authentication, custom); null means not set.
 */
public class ExternalAuthSettings implements com.google.gwt.user.client.rpc.IsSerializable {
    private String ldapFilter;
    /**
     * Paired with the LDAP filter and passed through as plain text.
     */
    private String ldapMatchType;
    private String hostAuthRequiredGroup;
    /**
     * Free text; no format is enforced here.
     */
    private String customConstraint;

    protected ExternalAuthSettings() {
    }

    public ExternalAuthSettings(String ldapFilter, String ldapMatchType, String hostAuthRequiredGroup, String customConstraint) {
        this.ldapFilter = ldapFilter;
        this.ldapMatchType = ldapMatchType;
        this.hostAuthRequiredGroup = hostAuthRequiredGroup;
        this.customConstraint = customConstraint;
    }

    public String getLdapFilter() {
        return ldapFilter;
    }

    public String getLdapMatchType() {
        return ldapMatchType;
    }

    public String getHostAuthRequiredGroup() {
        return hostAuthRequiredGroup;
    }

    public String getCustomConstraint() {
        return customConstraint;
    }
}
