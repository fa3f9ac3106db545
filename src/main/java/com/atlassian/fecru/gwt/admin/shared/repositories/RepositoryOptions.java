/*
 * Groups the repository-level settings into one GWT RPC value, used as the defaults and as the
 * base of PerRepositoryOptions. The constructor stores each argument in its field as given, and
 * each getter returns that field unchanged, with no defaults filled in and no validation. The two
 * access flags are primitive and always true or false, while the discussion, watcher, size and
 * checkout-URL values are boxed and may be null. The protected no-argument constructor serves GWT
 * deserialization and subclasses.
 */
package com.atlassian.fecru.gwt.admin.shared.repositories;

/**
 * The options of the repository defaults; per repository they are a PerRepositoryOptions.
 */
public class RepositoryOptions implements com.google.gwt.user.client.rpc.IsSerializable {
    private LinkersSettings linkersSettings;
    /**
     * Primitive, unlike the Boolean options below, so it can't be left null.
     */
    private boolean allowAnonymousAccess;
    private boolean allowLoggedUsersAccess;
    private GroupPermissionsSettings groupPermissions;
    private AllowProcessSettings allowProcessSettings;
    private HiddenDirsSettings hiddenDirsSettings;
    private TarballSettings tarballsSettings;
    private UpdateOptions updateOptions;
    private CommitMessageSyntaxSettings commitMessageSyntaxSettings;
    /**
     * Boxed so that a null can be passed through unchanged.
     */
    private Boolean allowChangesetDiscussion;
    private Boolean watchersEnabled;
    private Long maxIndexableSize;
    private Boolean showCheckoutURLs;

    protected RepositoryOptions() {
    }

    /**
     * The thirteen parameters are positional, and neighbours share types: two booleans for access,
     * then two Booleans for discussion and watchers. A swap between them compiles silently.
     */
    public RepositoryOptions(LinkersSettings linkersSettings, boolean allowAnonymousAccess, boolean allowLoggedUsersAccess, GroupPermissionsSettings groupPermissions, AllowProcessSettings allowProcessSettings, HiddenDirsSettings hiddenDirsSettings, TarballSettings tarballsSettings, UpdateOptions updateOptions, CommitMessageSyntaxSettings commitMessageSyntaxSettings, Boolean allowChangesetDiscussion, Boolean watchersEnabled, Long maxIndexableSize, Boolean showCheckoutURLs) {
        this.linkersSettings = linkersSettings;
        this.allowAnonymousAccess = allowAnonymousAccess;
        this.allowLoggedUsersAccess = allowLoggedUsersAccess;
        this.groupPermissions = groupPermissions;
        this.allowProcessSettings = allowProcessSettings;
        this.hiddenDirsSettings = hiddenDirsSettings;
        this.tarballsSettings = tarballsSettings;
        this.updateOptions = updateOptions;
        this.commitMessageSyntaxSettings = commitMessageSyntaxSettings;
        this.allowChangesetDiscussion = allowChangesetDiscussion;
        this.watchersEnabled = watchersEnabled;
        this.maxIndexableSize = maxIndexableSize;
        this.showCheckoutURLs = showCheckoutURLs;
    }

    public LinkersSettings getLinkersSettings() {
        return linkersSettings;
    }

    public boolean isAllowAnonymousAccess() {
        return allowAnonymousAccess;
    }

    public boolean isAllowLoggedUsersAccess() {
        return allowLoggedUsersAccess;
    }

    public GroupPermissionsSettings getGroupPermissions() {
        return groupPermissions;
    }

    public AllowProcessSettings getAllowProcessSettings() {
        return allowProcessSettings;
    }

    public HiddenDirsSettings getHiddenDirsSettings() {
        return hiddenDirsSettings;
    }

    public TarballSettings getTarballsSettings() {
        return tarballsSettings;
    }

    public UpdateOptions getUpdateOptions() {
        return updateOptions;
    }

    public CommitMessageSyntaxSettings getCommitMessageSyntaxSettings() {
        return commitMessageSyntaxSettings;
    }

    /**
     * Named like a boolean getter but returns Boolean, so `if
     * (options.isAllowChangesetDiscussion())` throws NullPointerException when the value is null.
     */
    public Boolean isAllowChangesetDiscussion() {
        return allowChangesetDiscussion;
    }

    public Boolean isWatchersEnabled() {
        return watchersEnabled;
    }

    /**
     * May be null; no unit conversion or limit check happens in this class.
     */
    public Long getMaxIndexableSize() {
        return maxIndexableSize;
    }

    public Boolean getShowCheckoutURLs() {
        return showCheckoutURLs;
    }
}
