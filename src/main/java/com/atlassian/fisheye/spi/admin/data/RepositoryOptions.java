/*
 * Collects every per-repository option into one mutable bean that callers fill through setters and
 * read back through getters. Lists, maps and nested settings are stored by reference rather than
 * copied, so a caller's later change to a list it passed in shows up here. equals and hashCode
 * both work on a single values() array that lists all eighteen fields, which keeps the two methods
 * consistent with each other.
 */
package com.atlassian.fisheye.spi.admin.data;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The options of one repository. A null option means the repository uses the default; with
 * default permissions the anonymous and logged-in access flags are unset.
 */
public class RepositoryOptions {
    /**
     * When this is true, the allowAnon and allowLoggedUsers flags have no setting of their own,
     * but they still take part in equals and hashCode.
     */
    private boolean usingDefaultsPermissions;
    /**
     * A primitive, so it starts as false and cannot express "not given", unlike the boxed options
     * further down.
     */
    private boolean allowAnon;
    private boolean allowLoggedUsers;
    private List<SimpleLinker> simpleLinkers;
    private List<AdvancedLinker> advancedLinkers;
    /**
     * Includes and hidden directories share one element type, while the excludes list uses a
     * different one, so one list cannot be assigned to the other.
     */
    private List<CaseAwarePath> allowIncludes;
    private List<CaseAwarePathGlob> allowExcludes;
    private List<CaseAwarePath> hiddenDirectories;
    /**
     * A set, so duplicate group names collapse and the order is not part of the value.
     */
    private Set<String> requiredGroups;
    private TarballSettings tarballSettings;
    private CommitMessageSyntaxSettings commitMessageSyntaxSettings;
    /**
     * Null means the repository default applies.
     */
    private Long maxIndexableSize;
    /**
     * Null means the default applies; callers must check for null before unboxing.
     */
    private Boolean changesetDiscussionsEnabled;
    private Boolean watchesEnabled;
    /**
     * Holds an UpdateOptions subclass such as PolledUpdateOptions, or null when the defaults
     * apply.
     */
    private UpdateOptions updateOptions;
    private Boolean showCheckoutURL;
    private Map<String, String> checkoutURL;
    private ExternalAuthSettings externalAuthSettings;

    public boolean isUsingDefaultsPermissions() {
        return usingDefaultsPermissions;
    }

    public void setUsingDefaultsPermissions(boolean usingDefaultsPermissions) {
        this.usingDefaultsPermissions = usingDefaultsPermissions;
    }

    public boolean isAllowAnon() {
        return allowAnon;
    }

    public void setAllowAnon(boolean allowAnon) {
        this.allowAnon = allowAnon;
    }

    public boolean isAllowLoggedUsers() {
        return allowLoggedUsers;
    }

    public void setAllowLoggedUsers(boolean allowLoggedUsers) {
        this.allowLoggedUsers = allowLoggedUsers;
    }

    /**
     * Returns the stored list itself, so changes the caller makes to it change these options and
     * their hash.
     */
    public List<SimpleLinker> getSimpleLinkers() {
        return simpleLinkers;
    }

    /**
     * Stored as given, without a copy or a null check.
     */
    public void setSimpleLinkers(List<SimpleLinker> simpleLinkers) {
        this.simpleLinkers = simpleLinkers;
    }

    public List<AdvancedLinker> getAdvancedLinkers() {
        return advancedLinkers;
    }

    public void setAdvancedLinkers(List<AdvancedLinker> advancedLinkers) {
        this.advancedLinkers = advancedLinkers;
    }

    public List<CaseAwarePath> getAllowIncludes() {
        return allowIncludes;
    }

    public void setAllowIncludes(List<CaseAwarePath> allowIncludes) {
        this.allowIncludes = allowIncludes;
    }

    public List<CaseAwarePathGlob> getAllowExcludes() {
        return allowExcludes;
    }

    public void setAllowExcludes(List<CaseAwarePathGlob> allowExcludes) {
        this.allowExcludes = allowExcludes;
    }

    public List<CaseAwarePath> getHiddenDirectories() {
        return hiddenDirectories;
    }

    public void setHiddenDirectories(List<CaseAwarePath> hiddenDirectories) {
        this.hiddenDirectories = hiddenDirectories;
    }

    public Set<String> getRequiredGroups() {
        return requiredGroups;
    }

    public void setRequiredGroups(Set<String> requiredGroups) {
        this.requiredGroups = requiredGroups;
    }

    public TarballSettings getTarballSettings() {
        return tarballSettings;
    }

    public void setTarballSettings(TarballSettings tarballSettings) {
        this.tarballSettings = tarballSettings;
    }

    public CommitMessageSyntaxSettings getCommitMessageSyntaxSettings() {
        return commitMessageSyntaxSettings;
    }

    public void setCommitMessageSyntaxSettings(CommitMessageSyntaxSettings commitMessageSyntaxSettings) {
        this.commitMessageSyntaxSettings = commitMessageSyntaxSettings;
    }

    public Long getMaxIndexableSize() {
        return maxIndexableSize;
    }

    public void setMaxIndexableSize(Long maxIndexableSize) {
        this.maxIndexableSize = maxIndexableSize;
    }

    /**
     * Named like a boolean getter but returns Boolean, so it may be null; if
     * (options.isChangesetDiscussionsEnabled()) throws NullPointerException when it is unset.
     */
    public Boolean isChangesetDiscussionsEnabled() {
        return changesetDiscussionsEnabled;
    }

    public void setChangesetDiscussionsEnabled(Boolean changesetDiscussionsEnabled) {
        this.changesetDiscussionsEnabled = changesetDiscussionsEnabled;
    }

    /**
     * Same null rule as isChangesetDiscussionsEnabled.
     */
    public Boolean isWatchesEnabled() {
        return watchesEnabled;
    }

    public void setWatchesEnabled(Boolean watchesEnabled) {
        this.watchesEnabled = watchesEnabled;
    }

    public UpdateOptions getUpdateOptions() {
        return updateOptions;
    }

    public void setUpdateOptions(UpdateOptions updateOptions) {
        this.updateOptions = updateOptions;
    }

    /**
     * Null means the default applies.
     */
    public Boolean getShowCheckoutURL() {
        return showCheckoutURL;
    }

    public void setShowCheckoutURL(Boolean showCheckoutURL) {
        this.showCheckoutURL = showCheckoutURL;
    }

    public Map<String, String> getCheckoutURL() {
        return checkoutURL;
    }

    public void setCheckoutURL(Map<String, String> checkoutURL) {
        this.checkoutURL = checkoutURL;
    }

    public ExternalAuthSettings getExternalAuthSettings() {
        return externalAuthSettings;
    }

    public void setExternalAuthSettings(ExternalAuthSettings externalAuthSettings) {
        this.externalAuthSettings = externalAuthSettings;
    }

    @Override
    public boolean equals(Object o) {
        // Arrays.equals compares each pair of fields with their own equals. Lists therefore
        // compare element by element in order: two options whose simpleLinkers hold the same two
        // linkers in swapped order are not equal.
        return o instanceof RepositoryOptions && Arrays.equals(values(), ((RepositoryOptions) o).values());
    }

    @Override
    public int hashCode() {
        // Changing any field after the object has been used as a hash key changes this value, and
        // the object is then lost from the hash set or map that holds it.
        return Arrays.hashCode(values());
    }

    /**
     * The primitives are autoboxed so they compare by value; a new field that is not listed here
     * is ignored by both equals and hashCode.
     */
    private Object[] values() {
        return new Object[] {usingDefaultsPermissions, allowAnon, allowLoggedUsers, simpleLinkers, advancedLinkers,
                allowIncludes, allowExcludes, hiddenDirectories, requiredGroups, tarballSettings,
                commitMessageSyntaxSettings, maxIndexableSize, changesetDiscussionsEnabled, watchesEnabled,
                updateOptions, showCheckoutURL, checkoutURL, externalAuthSettings};
    }
}
