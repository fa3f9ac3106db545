package com.evbevex.fisheye.rep;

import com.evbevex.fisheye.Path;
import com.evbevex.fisheye.rep.impl.LineCountState;

import java.io.File;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Set;

/**
 * One revision of one file (or directory) in a repository. Revisions sort oldest first, then by
 * path.
 */
public interface FileRevision extends Comparable<FileRevision> {

    /** Orders revisions by date, oldest first (revision string breaks ties). */
    Comparator<FileRevision> OLDEST_FIRST_COMPARATOR = new Comparator<FileRevision>() {
        public int compare(FileRevision r1, FileRevision r2) {
            if (r1.getDate() != r2.getDate()) {
                return r1.getDate() < r2.getDate() ? -1 : 1;
            }
            String rev1 = r1.getRevision();
            String rev2 = r2.getRevision();
            if (rev1 == null || rev2 == null) {
                return rev1 == null ? (rev2 == null ? 0 : -1) : 1;
            }
            return rev1.compareTo(rev2);
        }
    };

    /** Orders revisions by date, newest first. */
    Comparator<FileRevision> NEWEST_FIRST_COMPARATOR = new Comparator<FileRevision>() {
        public int compare(FileRevision r1, FileRevision r2) {
            return OLDEST_FIRST_COMPARATOR.compare(r2, r1);
        }
    };

    int getRevID();

    RevInfoKey getRevInfoKey();

    Path getPath();

    String getRevision();

    String getDisplayRevision();

    String getChangeSetId();

    String getDisplayCSID();

    boolean isRevisionChangesetId();

    String getAuthor();

    String getComment();

    long getDate();

    Date getDateValue();

    AncestorLink getAncestorLink();

    List<RevInfoKey> getAncestors();

    List<RevInfoKey> getParents();

    RevInfoKey getPredecessor();

    RevInfoKey getDiffRevision();

    String getBranch();

    Set<String> getBranches();

    List<String> getBranchPoints();

    List<String> getTags();

    boolean isTrunkLike();

    int getFileType();

    boolean isFile();

    boolean isDir();

    boolean isBinary();

    boolean isOversize();

    boolean isBinaryOrOversize();

    boolean isAnnotatable();

    boolean isAdded();

    boolean isDead();

    boolean isCopy();

    boolean isMove();

    boolean isModify();

    boolean isMetadataOnlyChange();

    int getLineCount();

    int getLinesAdded();

    int getLinesRemoved();

    LineCountState getLineCountState();

    RevInfoKey getCopySource();

    List<RevInfoKey> getCopyDestinations() throws DbException;

    RevInfoKey getMoveSource();

    RevInfoKey getMoveDestination() throws DbException;

    List<Integer> getReviewIds();

    /**
     * @return the temporary file the scan wrote the added side of the revision's diff to, until
     *         the diff text is indexed; null when there is none
     */
    File getTmpDiffAddedFile();

    File getTmpDiffRemovedFile();
}
