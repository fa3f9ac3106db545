/*
 * Writes file-revision data into Lucene indexes through DocInfoManager. insertNewFileRevision
 * turns a revision's temporary added and removed diff files into one diff document, indexContents
 * adds a content document from a caller's reader, and deleteDocumentsForPaths removes content
 * documents by path. Once a DiffTextCache is supplied, diff insertion ends in finaliseDiffLines
 * whether or not writing succeeded. That step closes the readers, deletes the temp files through
 * the cache and asks the DAO to drop the revision's temporary diff records.
 */
package com.evbevex.fisheye.rep.impl;

import com.atlassian.fecru.search.index.model.ContentDocInfo;
import com.atlassian.fecru.search.index.model.DiffDocInfo;
import com.atlassian.fecru.search.index.service.DocInfoManager;
import com.evbevex.fisheye.Path;
import com.evbevex.fisheye.logging.Logs;
import com.evbevex.fisheye.rep.DbException;
import com.evbevex.fisheye.rep.DiffTextCache;
import com.evbevex.fisheye.rep.IndexableFileRevision;
import com.evbevex.fisheye.util.FileUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.util.Collection;

import javax.annotation.Nullable;

import org.apache.lucene.index.IndexWriter;

public class CommonIndexer {
    /**
     * Returns null, skipping indexing, when the file is null, missing, or at least
     * maxIndexableSize bytes long, and logs a warning in the size case. For example, with a limit
     * of 1024, a 1024-byte file is skipped because the test is >=.
     */
    @Nullable private Reader getReaderForDiffFile(File diffFile, long maxIndexableSize, String diffName) {
        if (diffFile != null && diffFile.exists()) {
            if (diffFile.length() >= maxIndexableSize) {
                Logs.APP_LOG.warn(String.format("%s diff exceeds indexing size limit (%s, limit is %s). This diff won't be searchable in FishEye.", diffName, FileUtils.formatFileSize(diffFile.length()), FileUtils.formatFileSize(maxIndexableSize)));
                return null;
            }
            return getFileReader(diffFile);
        } else
            return null;

    }

    public void insertNewFileRevision(IndexWriter diffTextWriter, CommonFileRevisionInput ri, int revid, DiffTextCache diffTextCache, CommonRevInfoDAO dao, boolean cvs, long maxIndexableSize) throws DbException, IOException {
        // Without a cache it returns before touching anything, so the temp files are not deleted
        // and the DAO is not called.
        if (diffTextCache == null) return;

        File addedFile = null;
        File removedFile = null;

        Reader added = null;
        Reader removed = null;

        try {
            addedFile = ri.getTmpDiffAddedFile();
            // The label for the size warning is + or - followed by path@revision, so the added and
            // removed sides can be told apart in the log.
            added = getReaderForDiffFile(addedFile, maxIndexableSize, String.format("+%s@%s", ri.getPath(), ri.getRevision()));

            removedFile = ri.getTmpDiffRemovedFile();
            removed = getReaderForDiffFile(removedFile, maxIndexableSize, String.format("-%s@%s", ri.getPath(), ri.getRevision()));

            // A document is written if at least one side is readable, with a null reader for the
            // other side; only CVS passes the revision string, other repositories pass null.
            if (added != null || removed != null) {
                DocInfoManager<DiffDocInfo> diffDocManager = new DocInfoManager<DiffDocInfo>(diffTextWriter, null);
                diffDocManager.addDoc(new DiffDocInfo(added, removed, ri.getPath(), ri.getChangeSetId(),
                        revid, ri.getDate(), cvs?ri.getRevision():null));
            }
        } finally {
            // Runs from finally so readers are closed and temp files cleaned up even when addDoc
            // throws; that exception still propagates afterwards.
            finaliseDiffLines(added, removed, addedFile, removedFile, revid, dao, diffTextCache);
        }
    }

    /**
     * Also returns null if the file vanishes between the exists check and the open, since
     * FileNotFoundException is caught.
     */
    private Reader getFileReader(File file) {
        if (file != null && file.exists()) {
            try {
                return new FileReader(file);
            } catch (FileNotFoundException e) {
                return null;
            }
        } else
            return null;
    }

    /**
     * Close failures are only logged at debug level, so file deletion and the DAO cleanup still
     * run after them.
     */
    private void finaliseDiffLines(Reader addedReader, Reader removedReader, File addedFile, File removedFile, int revid, CommonRevInfoDAO dao, DiffTextCache diffTextCache) throws DbException {
        if (addedReader != null) {
            try {
                addedReader.close();
            } catch (IOException e) {
                Logs.APP_LOG.debug("Error trying to close reader", e);
            }
        }
        if (removedReader != null) {
            try {
                removedReader.close();
            } catch (IOException e) {
                Logs.APP_LOG.debug("Error trying to close reader", e);
            }
        }
        if (diffTextCache != null) {
            diffTextCache.deleteFile(addedFile);
            diffTextCache.deleteFile(removedFile);
        }
        if (dao != null) {
            dao.deleteTmpDiffAddedFiles(revid);
        }
    }

    /**
     * A failure on one path is logged and the loop moves on, so the remaining paths are still
     * deleted; any exception from deleteDocuments is caught here.
     */
    public void deleteDocumentsForPaths(IndexWriter writer, Collection<Path> paths) throws IOException  {
        for (Path path : paths) {
            try {
                writer.deleteDocuments(ContentDocInfo.queryByPath(path));
            } catch (Exception e) {
                Logs.APP_LOG.warn("Exception while deleting document at path: " + path + ". This doc will not be deleted from the content index.", e);
            }
        }
    }

    /**
     * The reader is handed to the document and not closed here, so the caller keeps ownership of
     * it; an IOException from addDoc is rethrown wrapped in DbException.
     */
    public void indexContents(IndexWriter writer, int revid, IndexableFileRevision ri, Reader in, String cvsRevision) throws DbException {
        try {
            DocInfoManager<ContentDocInfo> dao = new DocInfoManager<ContentDocInfo>(writer, null);
            dao.addDoc(new ContentDocInfo(in, ri.getPath(), ri.getChangeSetId(), revid, ri.getDate(), cvsRevision));
        } catch (IOException e) {
            throw new DbException(e);
        }
    }
}
