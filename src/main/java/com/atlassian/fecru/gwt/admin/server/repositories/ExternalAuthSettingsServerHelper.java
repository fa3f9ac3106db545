package com.atlassian.fecru.gwt.admin.server.repositories;

import com.atlassian.fecru.gwt.admin.shared.repositories.ExternalAuthSettings;

/**
 * Converts a repository's external user directory constraints between the stored form and the
 * admin UI form. Null stays null, and a blank value counts as not set.
 */
public class ExternalAuthSettingsServerHelper {
    private ExternalAuthSettingsServerHelper() {
    }

    public static ExternalAuthSettings toExternalAuthSettingsClientType(com.atlassian.fisheye.spi.admin.data.ExternalAuthSettings settings) {
        if (settings == null) {
            return null;
        }
        return new ExternalAuthSettings(settings.getLdapFilter(), settings.getLdapMatchType(), settings.getHostAuthRequiredGroup(),
                settings.getCustomConstraint());
    }

    public static com.atlassian.fisheye.spi.admin.data.ExternalAuthSettings toExternalAuthSettingsServerType(ExternalAuthSettings settings) {
        if (settings == null) {
            return null;
        }
        return new com.atlassian.fisheye.spi.admin.data.ExternalAuthSettings(blankToNull(settings.getLdapFilter()),
                blankToNull(settings.getLdapMatchType()), blankToNull(settings.getHostAuthRequiredGroup()),
                blankToNull(settings.getCustomConstraint()));
    }

    private static String blankToNull(String value) {
        return value == null || value.trim().length() == 0 ? null : value;
    }
}
