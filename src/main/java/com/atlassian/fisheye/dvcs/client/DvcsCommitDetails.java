/*
 * Holds the facts a VCS log gives about one commit (hash, branch, author, date and parent hashes),
 * filled in through setters while a log is parsed and read back through getters; the class is
 * abstract, so each VCS supplies its own subclass.
 */
package com.atlassian.fisheye.dvcs.client;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * What a VCS log says about one commit.
 */
public abstract class DvcsCommitDetails {

    protected String commitHash;
    protected String branch;
    protected String author;
    protected Date date;
    /**
     * Starts empty, never null, sized for the usual one parent or two for a merge.
     */
    protected List<String> parents = new ArrayList<String>(2);

    public String getCommitHash() {
        return commitHash;
    }

    public void setCommitHash(String commitHash) {
        this.commitHash = commitHash;
    }

    public String getBranch() {
        return branch;
    }

    public void setBranch(String branch) {
        this.branch = branch;
    }

    public String getAuthor() {
        return author;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    /**
     * Parent commit hashes, first parent first.
     */
    public List<String> getParents() {
        // Returns the live list, so a caller that adds to it changes this commit.
        return parents;
    }

    public void setParents(List<String> parents) {
        // Copies the argument, so later changes to the caller's list do not reach this commit; a
        // null list throws NullPointerException.
        this.parents = new ArrayList<String>(parents);
    }
}
