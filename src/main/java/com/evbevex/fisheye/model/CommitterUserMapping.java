package com.evbevex.fisheye.model;

import com.google.common.base.Objects;

/**
 * An explicit mapping of a committer of a repository to a user. Two mappings are equal when they
 * map the same committer of the same repository to the same user, whatever their ids.
 */
public class CommitterUserMapping {

    private Integer id;
    private String userName;
    private String repositoryName;
    private String committerName;

    /** for Hibernate */
    public CommitterUserMapping() {
    }

    public CommitterUserMapping(String userName, String repositoryName, String committerName) {
        this.userName = userName;
        this.repositoryName = repositoryName;
        this.committerName = committerName;
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getRepositoryName() {
        return repositoryName;
    }

    public void setRepositoryName(String repositoryName) {
        this.repositoryName = repositoryName;
    }

    public String getCommitterName() {
        return committerName;
    }

    public void setCommitterName(String committerName) {
        this.committerName = committerName;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof CommitterUserMapping)) {
            return false;
        }
        CommitterUserMapping other = (CommitterUserMapping) o;
        return Objects.equal(userName, other.getUserName()) && Objects.equal(repositoryName, other.getRepositoryName())
                && Objects.equal(committerName, other.getCommitterName());
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(userName, repositoryName, committerName);
    }
}
