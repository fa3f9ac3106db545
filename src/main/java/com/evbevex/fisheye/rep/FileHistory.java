package com.evbevex.fisheye.rep;

import com.evbevex.fisheye.Path;
import com.evbevex.fisheye.util.MinMaxLongRange;

import java.util.Collection;
import java.util.List;

/**
 * All the revisions of one file.
 */
public interface FileHistory {

    boolean isBinary();

    Path getPath();

    MinMaxLongRange getDateRange();

    Collection<FileRevision> getRevisions();

    /**
     * The revisions, newest first.
     */
    List<FileRevision> getRevisionsSorted();

    FileRevision getRevision(String rev);

    List<FileRevision> getRevisionsForRev(String rev);

    /**
     * The revision string of the newest revision of the file.
     */
    String getHead() throws DbException;

    /**
     * Turns what a user typed (a revision, a tag, a branch, ...) into a revision of this file.
     */
    String resolveRevisionFromString(Path lpath, String s) throws DbException;

    String getMainBranch();

    /**
     * The revisions on the given branch.
     */
    List<String> getRevisions(String branch);

    Collection<String> getBranches();

    String getBranchPoint(String branch);

    String getFirstRevisionOnBranch(String branch);

    boolean containsRevision(String revision);
}
