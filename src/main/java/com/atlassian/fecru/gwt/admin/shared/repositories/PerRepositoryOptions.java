/*
 * Extends the default repository options with settings that exist only for a single repository:
 * whether it follows the default permissions, which external user directory is in use with its
 * settings, and its checkout URL attributes. The constructor passes the thirteen shared values
 * straight to RepositoryOptions and keeps the four extra ones here. Objects are built either by
 * that constructor or by GWT RPC deserialization through the protected one.
 */
package com.atlassian.fecru.gwt.admin.shared.repositories;

/**
 * The options of one repository. A null tarball, commit message syntax, update option, flag or size
 * means the repository uses the default.
 */
public class PerRepositoryOptions extends RepositoryOptions {
    /**
     * A primitive boolean, so unlike the boxed options it has no null state and is false when
     * unset.
     */
    private boolean usingDefaultsPermissions;
    private AuthAvailable authAvailable;
    private ExternalAuthSettings externalAuthSettings;
    private CheckoutURLAttributes checkoutURL;

    protected PerRepositoryOptions() {
    }

    public boolean isUsingDefaultsPermissions() {
        return usingDefaultsPermissions;
    }

    public AuthAvailable getAuthAvailable() {
        return authAvailable;
    }

    public ExternalAuthSettings getExternalAuthSettings() {
        return externalAuthSettings;
    }

    public CheckoutURLAttributes getCheckoutURL() {
        return checkoutURL;
    }

    /**
     * The two access flags are primitive booleans and can't be null, while the Boolean and Long
     * parameters can.
     */
    public PerRepositoryOptions(LinkersSettings linkersSettings,
            boolean usingDefaultsPermissions,
            boolean allowAnonymousAccess,
            boolean allowLoggedUsersAccess,
            GroupPermissionsSettings groupPermissions,
            AllowProcessSettings allowProcessSettings,
            HiddenDirsSettings hiddenDirsSettings,
            TarballSettings tarballsSettings,
            UpdateOptions updateOptions,
            CommitMessageSyntaxSettings commitMessageSyntaxSettings,
            Boolean allowChangesetDiscussion,
            Boolean watchersEnabled,
            AuthAvailable authAvailable,
            ExternalAuthSettings externalAuthSettings,
            Long maxIndexableSize,
            Boolean showCheckoutURLs,
            CheckoutURLAttributes checkoutURL) {
        // The order differs from this constructor's own parameter list: maxIndexableSize and
        // showCheckoutURLs follow the auth values there, but they go last here, matching the
        // superclass signature.
        super(linkersSettings, allowAnonymousAccess, allowLoggedUsersAccess, groupPermissions, allowProcessSettings, hiddenDirsSettings,
                tarballsSettings, updateOptions, commitMessageSyntaxSettings, allowChangesetDiscussion, watchersEnabled, maxIndexableSize,
                showCheckoutURLs);
        this.usingDefaultsPermissions = usingDefaultsPermissions;
        this.authAvailable = authAvailable;
        this.externalAuthSettings = externalAuthSettings;
        this.checkoutURL = checkoutURL;
    }

    /**
     * The external user directory the server is set up with, which decides the external settings
     * shown.
     */
    public enum AuthAvailable implements com.google.gwt.user.client.rpc.IsSerializable {
        LDAP, HOST, CUSTOM
    }
}
