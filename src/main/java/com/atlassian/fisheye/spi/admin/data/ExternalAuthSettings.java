package com.atlassian.fisheye.spi.admin.data;

import java.util.Arrays;

/**
 * The per-repository constraints of the external user directories: the LDAP filter and match
 * type, the group host authentication requires, and the custom authenticator's constraint. A
 * null value is not set, and the repository defaults apply.
 */
public class ExternalAuthSettings {
    private String ldapFilter;
    private String ldapMatchType;
    private String hostAuthRequiredGroup;
    private String customConstraint;

    public ExternalAuthSettings() {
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

    @Override
    public boolean equals(Object o) {
        return o instanceof ExternalAuthSettings && Arrays.equals(values(), ((ExternalAuthSettings) o).values());
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(values());
    }

    private Object[] values() {
        return new Object[] {ldapFilter, ldapMatchType, hostAuthRequiredGroup, customConstraint};
    }
}
