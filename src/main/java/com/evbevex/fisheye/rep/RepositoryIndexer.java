package com.evbevex.fisheye.rep;

import com.evbevex.fisheye.Path;
import com.evbevex.fisheye.RepositoryConfig;
import com.evbevex.fisheye.lucene.LuceneConnection;
import com.evbevex.fisheye.lucene.LuceneIndexes;
import com.evbevex.fisheye.rep.impl.CommonFileRevisionInput;
import com.evbevex.fisheye.rep.impl.CommonIndexer;
import com.evbevex.fisheye.rep.impl.CommonRevInfoDAO;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.Charset;
import java.util.Collection;

import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.IndexWriter;

/**
 * Writes the text of a repository's revisions into its own Lucene indexes: the diff text of each
 * revision, and the content of the files' latest revisions.
 */
public class RepositoryIndexer {

    private final CommonIndexer indexer;
    private final LuceneConnection<LuceneIndexes> connection;
    private final RepositoryConfig config;

    public RepositoryIndexer(CommonIndexer indexer, LuceneConnection<LuceneIndexes> connection, RepositoryConfig config) {
        this.indexer = indexer;
        this.connection = connection;
        this.config = config;
    }

    /**
     * Indexes the diff the scan wrote for the revision, then deletes the temporary diff files.
     *
     * @param revision a revision of the repository's own kind, which carries its diff (a {@link CommonFileRevisionInput})
     */
    public void indexDiffText(final FileRevision revision, final int revid, final DiffTextCache diffTextCache,
                              final CommonRevInfoDAO dao) throws DbException {
        connection.withWriter(LuceneIndexes.DIFFTEXT, new LuceneConnection.WriterAction<Void>() {
            public Void perform(IndexWriter writer) throws IOException, DbException {
                indexer.insertNewFileRevision(writer, (CommonFileRevisionInput) revision, revid, diffTextCache, dao, false, config.getMaxIndexableSize());
                return null;
            }
        });
    }

    public boolean hasContentDocuments() throws DbException {
        return connection.withIndexReader(LuceneIndexes.CONTENT, new LuceneConnection.IndexReaderAction<Boolean>() {
            public Boolean perform(IndexReader reader) {
                return reader.numDocs() > 0;
            }
        });
    }

    /**
     * Removes the indexed content of the paths (before their newer content is indexed).
     */
    public void deleteContent(final Collection<Path> paths) throws DbException {
        connection.withWriter(LuceneIndexes.CONTENT, new LuceneConnection.WriterAction<Void>() {
            public Void perform(IndexWriter writer) throws IOException {
                indexer.deleteDocumentsForPaths(writer, paths);
                return null;
            }
        });
    }

    /**
     * Indexes the content of the revision, exported to the file, unless it is too big to index.
     */
    public <R extends FileRevision & IndexableFileRevision> void indexContent(R revision, File contentFile, Charset encoding)
            throws DbException, IOException {
        if (!config.isOfIndexableSize(revision.getPath(), contentFile.length(), revision.getRevision())) {
            return;
        }
        Reader in = new BufferedReader(new InputStreamReader(new FileInputStream(contentFile), encoding));
        try {
            indexContent(revision, in);
        } finally {
            in.close();
        }
    }

    /**
     * Indexes the content of the revision read from the reader, which stays open.
     *
     * @throws IOException when the content cannot be read or indexed (an InterruptedIOException
     * when the process writing the content was cancelled)
     */
    public <R extends FileRevision & IndexableFileRevision> void indexContent(final R revision, final Reader in) throws DbException, IOException {
        try {
            connection.withWriter(LuceneIndexes.CONTENT, new LuceneConnection.WriterAction<Void>() {
                public Void perform(IndexWriter writer) throws DbException {
                    indexer.indexContents(writer, revision.getRevID(), revision, in, null);
                    return null;
                }
            });
        } catch (DbException e) {
            if (e.getCause() instanceof IOException) {
                throw (IOException) e.getCause();
            }
            throw e;
        }
    }
}
