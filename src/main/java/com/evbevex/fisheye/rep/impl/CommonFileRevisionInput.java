/*
 * Read-only view of a file revision as CommonIndexer consumes it: the indexer reads the path,
 * revision, change-set id, date and the two temporary diff files through it.
 */
package com.evbevex.fisheye.rep.impl;

import com.evbevex.fisheye.diff.Hunk;
import com.evbevex.fisheye.rep.AncestorLink;
import com.evbevex.fisheye.rep.IndexableFileRevision;
import com.evbevex.fisheye.rep.RevInfoKey;

import java.io.File;
import java.util.Date;
import java.util.List;

public interface CommonFileRevisionInput extends IndexableFileRevision {

    String getComment();

    String getAuthor();

    Date getDateValue();

    String getBranch();

    boolean isTrunkLike();

    boolean isBinary();

    boolean isDead();

    boolean isAdded();

    boolean isCopy();

    boolean isMove();

    boolean isModify();

    int getFileType();

    int getLinesAdded();

    int getLinesRemoved();

    int getLineCount();

    List<Hunk> getHunks();

    /**
     * Files holding the added and removed diff text. Either may be null or not exist, and
     * CommonIndexer skips it in both cases.
     */
    File getTmpDiffAddedFile();

    File getTmpDiffRemovedFile();

    boolean isOversize();

    boolean isBinaryOrOversize();
    
    RevInfoKey getPredecessor();
    
    AncestorLink getAncestorLink();

    LineCountState getLineCountState();
}
