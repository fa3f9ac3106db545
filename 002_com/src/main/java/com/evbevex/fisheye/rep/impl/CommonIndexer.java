/*
 * Writes search-index documents for repository changes through Lucene IndexWriter instances. For
 * each file revision it adds a diff document built from temporary added and removed diff files,
 * then closes the readers and deletes those files in a finally block; it can also add a content
 * document, or delete content documents by path. For each changeset it updates an author document,
 * then visits the file revisions, collecting their revision ids into a changeset document and
 * adding logical-path documents, and writes the changeset document last. Every document goes
 * through a DocInfoManager created per call on the caller's writer, and the class keeps no state
 * of its own.
 */
package com.evbevex.fisheye.rep.impl;

import com.atlassian.fecru.search.index.model.AuthorDocInfo;
import com.atlassian.fecru.search.index.model.ChangeSetDocInfo;
import com.atlassian.fecru.search.index.model.ContentDocInfo;
import com.atlassian.fecru.search.index.model.DiffDocInfo;
import com.atlassian.fecru.search.index.model.PathDocInfo;
import com.atlassian.fecru.search.index.service.DocInfoManager;
import com.atlassian.fisheye.StoppableVisitor;
import com.atlassian.fisheye.bucket.TimeZoneVariables;
import com.evbevex.fisheye.FishEyeSysProps;
import com.evbevex.fisheye.Path;
import com.evbevex.fisheye.logging.Logs;
import com.evbevex.fisheye.rep.ChangeSet;
import com.evbevex.fisheye.rep.DbException;
import com.evbevex.fisheye.rep.DiffTextCache;
import com.evbevex.fisheye.rep.FileRevision;
import com.evbevex.fisheye.rep.LogicalPathMatcher;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.util.Collection;

import org.apache.commons.lang.StringUtils;
import org.apache.lucene.index.IndexWriter;

public class CommonIndexer
{
    /**
     * When diffTextCache is null this does nothing at all, not even cleanup of the temporary diff
     * files. Otherwise the finally block closes the readers, deletes both files and clears the
     * dao's temporary-file records for revid, even when indexing throws. The revision string is
     * stored only when cvs is true; other callers store null.
     */
    public void insertNewFileRevision(IndexWriter diffTextWriter, CommonFileRevisionInput ri, int revid, DiffTextCache diffTextCache, CommonRevInfoDAO dao, boolean cvs) throws DbException, IOException
    {
        if (diffTextCache == null) return;
        File addedFile = null;
        File removedFile = null;
        Reader added = null;
        Reader removed = null;
        try
        {
            addedFile = ri.getTmpDiffAddedFile();
            removedFile = ri.getTmpDiffRemovedFile();
            added = getFileReader(addedFile);
            removed = getFileReader(removedFile);
            // A diff document is written if either side exists. When neither file exists no
            // document is written, but the cleanup in finally still runs.
            if (added != null || removed != null)
            {
                final DocInfoManager<DiffDocInfo> diffDocManager = new DocInfoManager<DiffDocInfo>(diffTextWriter, null);
                diffDocManager.addDoc(new DiffDocInfo(added, removed, ri.getPath(), ri.getChangeSetId(), revid, ri.getDate(), cvs ? ri.getRevision() : null));
            }
        }
        finally
        {
            finaliseDiffLines(added, removed, addedFile, removedFile, revid, dao, diffTextCache);
        }
    }

    /**
     * Returns null for a null file, a file that does not exist, or one that vanishes between the
     * exists check and the open, so a missing side of the diff is treated as absent. FileReader
     * decodes with the platform default charset.
     */
    private Reader getFileReader(File file)
    {
        if (file != null && file.exists()) {
            try
            {
                return new FileReader(file);
            }
            catch (FileNotFoundException e)
            {
                return null;
            }
        }
        return null;
    }

    /**
     * Stores the path with its modification time cut down to hour resolution by
     * reduceMillisToHours, and uses updateDoc, unlike the addDoc calls used for diff and content
     * documents.
     */
    private void insertLogicalPath(DocInfoManager<PathDocInfo> dao, Path logicalPath, long lastModified) throws IOException
    {
        dao.updateDoc(new PathDocInfo(logicalPath, TimeZoneVariables.reduceMillisToHours(lastModified)));
    }

    /**
     * Close failures are logged at debug level and swallowed, so the file deletion and dao cleanup
     * that follow still run. The cache step is skipped when diffTextCache is null, and the dao
     * step when dao is null.
     */
    private void finaliseDiffLines(Reader addedReader, Reader removedReader, File addedFile, File removedFile, int revid, CommonRevInfoDAO dao, DiffTextCache diffTextCache) throws DbException
    {
        if (addedReader != null)
        {
            try
            {
                addedReader.close();
            }
            catch (IOException e)
            {
                Logs.APP_LOG.debug("Error trying to close reader", e);
            }
        }
        if (removedReader != null)
        {
            try
            {
                removedReader.close();
            }
            catch (IOException e)
            {
                Logs.APP_LOG.debug("Error trying to close reader", e);
            }
        }
        if (diffTextCache != null)
        {
            diffTextCache.deleteFile(addedFile);
            diffTextCache.deleteFile(removedFile);
        }
        if (dao != null)
        {
            dao.deleteTmpDiffAddedFiles(revid);
        }
    }

    /**
     * paths must be non-null, and an empty collection does nothing. Each path is deleted on its
     * own: an exception for one path is logged as a warning and the loop moves on, so one failing
     * path does not abort the rest.
     */
    public void deleteDocumentsForPaths(IndexWriter writer, Collection<Path> paths) throws IOException
    {
        for (Path path : paths)
        {
            try
            {
                writer.deleteDocuments(ContentDocInfo.queryByPath(path));
            }
            catch (Exception e)
            {
                Logs.APP_LOG.warn("Exception while deleting document at path: " + path + ". This doc will not be deleted from the content index.", e);
            }
        }
    }

    /**
     * Stores the revision date twice, once as given and once reduced to hours. This method does
     * not close in. An IOException from adding the document is rethrown as DbException.
     */
    public void indexContents(IndexWriter writer, int revid, CommonFileRevisionInput ri, Reader in, final String cvsRevision) throws DbException
    {
        try
        {
            final DocInfoManager<ContentDocInfo> dao = new DocInfoManager<ContentDocInfo>(writer, null);
            dao.addDoc(new ContentDocInfo(in, ri.getPath(), ri.getChangeSetId(), revid, ri.getDate(), TimeZoneVariables.reduceMillisToHours(ri.getDate()), cvsRevision));
        } catch (IOException e) {
            throw new DbException(e);
        }
    }

    /**
     * Follows the same steps as insertNewChangeset. The only difference is that an IOException
     * inside the visitor is wrapped with the message "Error indexing metadata".
     */
    public void insertNewCVSChangeset(IndexWriter writerMetadata, ChangeSet csInfo, final String repname, final LogicalPathMatcher logicalPathMatcher) throws DbException
    {
        // A null changeset is ignored silently.
        if (csInfo == null) return ;
        try
        {
            final DocInfoManager<PathDocInfo> pathDao = new DocInfoManager<PathDocInfo>(writerMetadata, null);

            final DocInfoManager<ChangeSetDocInfo> csDao = new DocInfoManager<ChangeSetDocInfo>(writerMetadata, null);
            final DocInfoManager<AuthorDocInfo> authorDao = new DocInfoManager<AuthorDocInfo>(writerMetadata, null);
            // The author document is written before any revision is visited, so it is stored even
            // if a later step fails.
            authorDao.updateDoc(new AuthorDocInfo(csInfo.getAuthor()));
            final ChangeSetDocInfo csDoc = new ChangeSetDocInfo(csInfo.getComment(), csInfo.getAuthor(), csInfo.getId(), csInfo.getDisplayId(), csInfo.getDate());

            csInfo.visitRevisions(new StoppableVisitor<FileRevision>() {
                int count = 0;
                public boolean visit(final FileRevision fileRevInfo) {
                    try
                    {
                        // count is incremented before the comparison, so at most
                        // CHANGESET_PATHS_LIMIT - 1 revisions are recorded. With a limit of 3, the
                        // first two visits add their revision id and path, and the third returns
                        // false without recording anything.
                        if (++count >= FishEyeSysProps.CHANGESET_PATHS_LIMIT) {
                            return false;
                        }
                        csDoc.addRevId(fileRevInfo.getRevID());
                        updateLogicalPathWithDate(fileRevInfo, logicalPathMatcher, pathDao);
                        return true;
                    }
                    catch (IOException e)
                    {
                        throw new DbException("Error indexing metadata", e);
                    }
                }
            });
            // Written only after the visit, so the document carries every collected revision id.
            // An exception during the visit leaves it unwritten.
            csDao.updateDoc(csDoc);
        }
        catch (IOException e)
        {
            throw new DbException("Error indexing metadata", e);
        }
    }

    /**
     * Updates the author document, then visits the changeset's file revisions, adding each
     * revision id to the changeset document and updating logical-path documents, and finally
     * writes the changeset document. All three managers share writerMetadata.
     */
    public void insertNewChangeset(IndexWriter writerMetadata, ChangeSet csInfo, final LogicalPathMatcher logicalPathMatcher) throws DbException
    {
        if (csInfo == null) return ;
        try
        {
            final DocInfoManager<PathDocInfo> pathDao = new DocInfoManager<PathDocInfo>(writerMetadata, null);

            final DocInfoManager<ChangeSetDocInfo> csDao = new DocInfoManager<ChangeSetDocInfo>(writerMetadata, null);
            final DocInfoManager<AuthorDocInfo> authorDao = new DocInfoManager<AuthorDocInfo>(writerMetadata, null);
            authorDao.updateDoc(new AuthorDocInfo(csInfo.getAuthor()));
            final ChangeSetDocInfo csDoc = new ChangeSetDocInfo(csInfo.getComment(), csInfo.getAuthor(), csInfo.getId(), csInfo.getDisplayId(), csInfo.getDate());

            csInfo.visitRevisions(new StoppableVisitor<FileRevision>() {
                int count = 0;
                public boolean visit(final FileRevision fileRevInfo) {
                    try
                    {
                        // Same cap as in insertNewCVSChangeset: the visit that brings count up to
                        // the limit is not recorded.
                        if (++count >= FishEyeSysProps.CHANGESET_PATHS_LIMIT) {
                            return false;
                        }
                        csDoc.addRevId(fileRevInfo.getRevID());
                        updateLogicalPathWithDate(fileRevInfo, logicalPathMatcher, pathDao);
                        return true;
                    }
                    catch (IOException e)
                    {
                        throw new DbException(e);
                    }
                }
            });
            csDao.updateDoc(csDoc);
        }
        catch (IOException e)
        {
            throw new DbException("Error indexing metadata", e);
        }
    }

    /**
     * Inserts the logical path and, unless its parent is the root, the parent directory, both
     * dated with the revision's date. For example, a logical path a/b/c.txt yields documents for
     * a/b/c.txt and a/b, while a top-level c.txt yields only c.txt. An empty logical path inserts
     * nothing, yet the elapsed time is still logged to the performance log on every call.
     */
    private void updateLogicalPathWithDate(final FileRevision fileRevInfo, final LogicalPathMatcher logicalPathMatcher, DocInfoManager<PathDocInfo> infoManager) throws IOException
    {
        long start = System.currentTimeMillis();
        final Path logicalPath = extractLogicalPath(fileRevInfo.getPath(), logicalPathMatcher);
        final Path logicalPathDir = logicalPath.getParent();

        if (!StringUtils.isEmpty(logicalPath.getPath()))
        {
            insertLogicalPath(infoManager, logicalPath, fileRevInfo.getDate());

            if (!logicalPathDir.isRoot())
                insertLogicalPath(infoManager, logicalPathDir, fileRevInfo.getDate());
        }
        Logs.PERF_LOG.info("Logical path insert took: " + (System.currentTimeMillis() - start) + "ms " + logicalPath);
    }

    /**
     * Uses the matcher's result unless it is null or has an empty path. In that case the physical
     * path is returned unchanged, so the result is non-null whenever path is.
     */
    private Path extractLogicalPath(final Path path, final LogicalPathMatcher logicalPathMatcher)
    {
        // calculate the logical path
        Path logicalPath = logicalPathMatcher.getLogicalPath(path);
        if (logicalPath == null || StringUtils.isEmpty(logicalPath.getPath()))
        {
            // The level check avoids building the message string when debug logging is off.
            if (Logs.APP_LOG.isDebugEnabled())
                Logs.APP_LOG.debug("Can not find logical path for physical path: '" + path + "'. This may not appear correctly in search results.");

            // if no logical path can be resolved, fall back to the physical path
            logicalPath = path;
        }
        return logicalPath;
    }
}
