/*
 * Holds one changeset as a set of final references: the constructor sets each field once, and each
 * getter returns the stored reference as is. The sets, collections and iterables therefore stay
 * shared with whoever passed them in. Callers either pass all fifteen values to the constructor or
 * use the nested Builder, which fills only the fields a search result needs and leaves the rest
 * null. fileRevisionCount is stored apart from fileRevisions, so a count is available without
 * walking the iterable.
 */
package com.atlassian.fisheye.spi.data;

import java.util.Collection;
import java.util.Date;
import java.util.Set;

/**
 * A changeset of a repository: ids, date, author, comment, branches, tags, parents and children,
 * its file revisions (keys, and full data made while iterating), and Perforce job fixes.
 */
public class ChangesetDataFE {
    private final String repositoryName;
    private final String csid;
    private final String displayId;
    private final Date date;
    private final String author;
    private final String comment;
    private final Set<String> branches;
    private final Set<String> tags;
    private final Set<String> parents;
    private final Set<String> children;
    /**
     * fileRevisions carries only path and revision keys, while fileRevisionData carries full
     * revision records; the latter is null for anything the Builder makes.
     */
    private final Iterable<FileRevisionKeyData> fileRevisions;
    private final Iterable<FileRevisionData> fileRevisionData;
    /**
     * The caller supplies this alongside fileRevisions rather than having it counted from that
     * iterable, so the two agree only if the caller makes them agree.
     */
    private final int fileRevisionCount;
    private final Collection<String> jiraIssueKeys;
    private final Collection<String> fixes;

    /**
     * Stores each argument unchanged, with no null checks or copies; Builder.build relies on this
     * positional argument order.
     */
    public ChangesetDataFE(String repositoryName, String csid, String displayId, Date date, String author, String comment,
                           Set<String> branches, Set<String> tags, Set<String> parents, Set<String> children,
                           Iterable<FileRevisionKeyData> fileRevisions, Iterable<FileRevisionData> fileRevisionData,
                           int fileRevisionCount, Collection<String> jiraIssueKeys, Collection<String> fixes) {
        this.repositoryName = repositoryName;
        this.csid = csid;
        this.displayId = displayId;
        this.date = date;
        this.author = author;
        this.comment = comment;
        this.branches = branches;
        this.tags = tags;
        this.parents = parents;
        this.children = children;
        this.fileRevisions = fileRevisions;
        this.fileRevisionData = fileRevisionData;
        this.fileRevisionCount = fileRevisionCount;
        this.jiraIssueKeys = jiraIssueKeys;
        this.fixes = fixes;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public String getRepositoryName() {
        return repositoryName;
    }

    public String getCsid() {
        return csid;
    }

    public String getDisplayId() {
        return displayId;
    }

    public Date getDate() {
        return date;
    }

    public String getAuthor() {
        return author;
    }

    public String getComment() {
        return comment;
    }

    public Set<String> getBranches() {
        return branches;
    }

    public Set<String> getTags() {
        return tags;
    }

    public Set<String> getParents() {
        return parents;
    }

    public Set<String> getChildren() {
        return children;
    }

    public Iterable<FileRevisionKeyData> getFileRevisions() {
        return fileRevisions;
    }

    /**
     * Null for objects made by Builder.
     */
    public Iterable<FileRevisionData> getFileRevisionData() {
        return fileRevisionData;
    }

    public int getFileRevisionCount() {
        return fileRevisionCount;
    }

    /**
     * Null for objects made by Builder, as are getFixes, getTags, getParents, getChildren and
     * getRepositoryName.
     */
    public Collection<String> getJiraIssueKeys() {
        return jiraIssueKeys;
    }

    public Collection<String> getFixes() {
        return fixes;
    }

    /**
     * Builds the changeset data of a search result, without repository name, tags, parents,
     * children or full revision data.
     */
    public static class Builder {
        private String csid;
        private String displayId;
        private Date date;
        private Set<String> branches;
        private String author;
        private String comment;
        private Iterable<FileRevisionKeyData> fileRevisions;
        /**
         * Stays 0 unless setFileRevisions is called, because it is a primitive int.
         */
        private int fileRevisionCount;

        public Builder setCsid(String csid) {
            this.csid = csid;
            return this;
        }

        public Builder setDisplayId(String displayId) {
            this.displayId = displayId;
            return this;
        }

        public Builder setDate(Date date) {
            this.date = date;
            return this;
        }

        public Builder setBranches(Set<String> branches) {
            this.branches = branches;
            return this;
        }

        public Builder setAuthor(String author) {
            this.author = author;
            return this;
        }

        public Builder setComment(String comment) {
            this.comment = comment;
            return this;
        }

        /**
         * Sets the revisions and their count together; the count is taken as given, not computed
         * from the iterable.
         */
        public Builder setFileRevisions(Iterable<FileRevisionKeyData> fileRevisions, int fileRevisionCount) {
            this.fileRevisions = fileRevisions;
            this.fileRevisionCount = fileRevisionCount;
            return this;
        }

        /**
         * Passes null for repositoryName, tags, parents, children, fileRevisionData, jiraIssueKeys
         * and fixes, and any unset builder field also goes through as null. Each call makes a new
         * object, so later setter calls replace builder fields without touching objects already
         * built, though a set passed in stays shared with them.
         */
        public ChangesetDataFE build() {
            return new ChangesetDataFE(null, csid, displayId, date, author, comment, branches, null, null, null,
                    fileRevisions, null, fileRevisionCount, null, null);
        }
    }
}
