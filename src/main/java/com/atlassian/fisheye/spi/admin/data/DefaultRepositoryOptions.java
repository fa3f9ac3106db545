/*
 * A mutable bean of the options repositories use by default: access flags, linkers, include,
 * exclude and hidden path lists, required groups, tarball and commit message settings, an index
 * size limit, feature switches, update options and checkout URL display. Each field has a plain
 * getter and setter. equals and hashCode compare all fifteen fields through one array, so two
 * instances are equal only when every field is.
 */
package com.atlassian.fisheye.spi.admin.data;

import java.util.Arrays;
import java.util.List;
import java.util.Set;

/**
 * The options repositories use unless they have their own.
 */
public class DefaultRepositoryOptions {
    /**
     * This and the other primitive flags start false; the object fields start null until set.
     */
    private boolean allowAnon;
    private boolean allowLoggedUsers;
    /**
     * Setters store the list they are given without copying it. A later change to that list
     * changes what equals and hashCode see.
     */
    private List<SimpleLinker> simpleLinkers;
    private List<AdvancedLinker> advancedLinkers;
    private List<CaseAwarePath> allowIncludes;
    /**
     * Excludes are globs, while includes and hidden directories are exact paths; each entry
     * carries its own case flag.
     */
    private List<CaseAwarePathGlob> allowExcludes;
    private List<CaseAwarePath> hiddenDirectories;
    /**
     * Compared with Set.equals, so the order of groups does not affect equality. For the lists,
     * order does affect equality.
     */
    private Set<String> requiredGroups;
    private TarballSettings tarballSettings;
    private CommitMessageSyntaxSettings commitMessageSyntaxSettings;
    /**
     * Boxed and may be null. equals treats null and any number as different values.
     */
    private Long maxIndexableSize;
    private boolean changesetDiscussionsEnabled;
    private boolean watchesEnabled;
    private DefaultUpdateOptions updateOptions;
    /**
     * A Boolean with three states: true, false and null. Unboxing the result of
     * getShowCheckoutURLs into a boolean throws NullPointerException when it is null.
     */
    private Boolean showCheckoutURLs;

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

    public List<SimpleLinker> getSimpleLinkers() {
        return simpleLinkers;
    }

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

    public boolean isChangesetDiscussionsEnabled() {
        return changesetDiscussionsEnabled;
    }

    public void setChangesetDiscussionsEnabled(boolean changesetDiscussionsEnabled) {
        this.changesetDiscussionsEnabled = changesetDiscussionsEnabled;
    }

    public boolean isWatchesEnabled() {
        return watchesEnabled;
    }

    public void setWatchesEnabled(boolean watchesEnabled) {
        this.watchesEnabled = watchesEnabled;
    }

    public DefaultUpdateOptions getUpdateOptions() {
        return updateOptions;
    }

    public void setUpdateOptions(DefaultUpdateOptions updateOptions) {
        this.updateOptions = updateOptions;
    }

    public Boolean getShowCheckoutURLs() {
        return showCheckoutURLs;
    }

    public void setShowCheckoutURLs(Boolean showCheckoutURLs) {
        this.showCheckoutURLs = showCheckoutURLs;
    }

    @Override
    public boolean equals(Object o) {
        // instanceof also accepts subclass instances, which compare equal here when their fifteen
        // values match.
        return o instanceof DefaultRepositoryOptions && Arrays.equals(values(),
                ((DefaultRepositoryOptions) o).values());
    }

    @Override
    public int hashCode() {
        // Uses the same array as equals, so equal objects get equal hashes. Any setter changes the
        // hash, so an instance used as a hash key must stay unmodified while it is one.
        return Arrays.hashCode(values());
    }

    private Object[] values() {
        // A field added to the class must also be added here, or equals and hashCode will ignore
        // it.
        return new Object[] {allowAnon, allowLoggedUsers, simpleLinkers, advancedLinkers, allowIncludes,
                allowExcludes, hiddenDirectories, requiredGroups, tarballSettings, commitMessageSyntaxSettings,
                maxIndexableSize, changesetDiscussionsEnabled, watchesEnabled, updateOptions, showCheckoutURLs};
    }
}
