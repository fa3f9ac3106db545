/*
 * Manages the one Lucene connection for the cross-repository changeset index, stored in a globalfe
 * directory inside the given cache directory. open connects through openNoUpgrade and then
 * recreates the indexes when the stored version differs from VERSION; close disconnects, and
 * getConnection throws once closed. Per-repository rescan flags are stored as connection
 * properties holding the revision cache serial number, and removing a repository deletes its
 * documents by the rep term and sets its flag to "0". Only open, openNoUpgrade, close and
 * getConnection synchronise on the instance; the other methods call getConnection for each use.
 */
package com.evbevex.fisheye.lucene;

import com.evbevex.fisheye.cache.RevisionCache;
import com.evbevex.fisheye.logging.Logs;
import com.evbevex.fisheye.rep.DbException;

import java.io.File;
import java.io.IOException;
import java.util.Set;

import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.IndexSearcher;

/**
 * An object wrapping the Lucene index for cross repository fisheye, such as changesets.
 */
public class CrossRepLuceneIndex {

    /**
     * When the stored version differs from this value, the next open runs createIndexes and
     * resetProperties before storing it.
     */
    public static final String VERSION = "4";
    public static final CrossRepLuceneIndexes CS_INDEX = CrossRepLuceneIndexes.CHANGESET;

    private LuceneConnection<CrossRepLuceneIndexes> connection;
    private final File baseDir;

    public CrossRepLuceneIndex(File cache) throws DbException {
        this(cache, true);
    }

    /**
     * With open false the connection stays null, and getConnection throws until open or
     * openNoUpgrade is called.
     */
    public CrossRepLuceneIndex(File cache, boolean open) throws DbException {
        baseDir = new File(cache, "globalfe");
        if (open) {
            open();
        }
    }

    public File getBaseDir() {
        return baseDir;
    }

    public synchronized void open() {
        if (connection == null) {
            try {
                openNoUpgrade();
                if (!connection.checkIndexVersionIsCurrent(VERSION, CS_INDEX)) {
                    // A null stored version means no index existed yet, so the upgrade message is
                    // logged only when an older version was found.
                    if (connection.getIndexVersion(CS_INDEX) != null) {
                        Logs.APP_LOG.info("Upgrading lucene changeset index from " + connection.getIndexVersion(CS_INDEX) + " to " + VERSION);
                    }
                    connection.createIndexes();
                    connection.resetProperties();
                    // The new version is written only after the indexes and properties have been
                    // recreated.
                    connection.updateIndexVersion(VERSION, CS_INDEX);
                } else {
                    Logs.APP_LOG.debug("Lucene changeset index is already at " + connection.getIndexVersion(CS_INDEX));
                }
            } catch (IOException ex) {
                throw new DbException("Error creating cross repository lucene index", ex);
            }
        }
    }

    /**
     * Connects without any version check; open calls this first. Does nothing if a connection
     * already exists.
     */
    public synchronized void openNoUpgrade() {
        if (connection == null) {
            try {
                connection = new LuceneConnection<CrossRepLuceneIndexes>(baseDir, new FreeTextAnalyzer(), CrossRepLuceneIndexes.values());
                connection.killLuceneLocks();
            } catch (IOException ex) {
                throw new DbException("Error creating cross repository lucene index", ex);
            }
        }
    }

    public synchronized void close() throws DbException {
        if (connection != null) {
            connection.close();
            // Locks are removed after closing, and the field is cleared so a later open can
            // reconnect.
            connection.killLuceneLocks();
            connection = null;
        }
    }

    public synchronized LuceneConnection<CrossRepLuceneIndexes> getConnection() {
        // Reads the field under the lock so a concurrent close cannot hand back a connection that
        // is being closed.
        LuceneConnection<CrossRepLuceneIndexes> c = connection;
        if (c == null) {
            throw new IllegalStateException("The cross-repository index is closed");
        }
        return c;
    }

    // rescanning of changsets for a rep

    public boolean isChangesetRescanRequired(RevisionCache cache) throws DbException {
        try {
            String existingFlag = getConnection().getProperty(getRepRescannedFlagPropertyName(cache.getRepositoryName()));
            // The flag must equal the serial number as a decimal string: serial 42 with stored
            // "42" needs no rescan, while a missing (null) flag or "0" from deleteRepFromIndex
            // makes this return true.
            return !(Long.toString(cache.getCacheSerialNumber()).equals(existingFlag));
        } catch (IOException ex) {
            throw new DbException("Error getting cross repository rep rescan status", ex);
        }
    }

    public void setChangesetRescanCompleted(RevisionCache cache) throws DbException {
        try {
            getConnection().setProperty(getRepRescannedFlagPropertyName(cache.getRepositoryName()),
                    Long.toString(cache.getCacheSerialNumber()));
        } catch (IOException ex) {
            throw new DbException("Error setting cross repository rep rescan status", ex);
        }
    }

    private String getRepRescannedFlagPropertyName(String rep) {
        // For repository "main" this gives "repRescanned.", the changeset index's name, ".main".
        return ("repRescanned." + CS_INDEX.getIndex() + "." + rep);
    }

    // cleaning

    public void deleteRepFromIndex(String rep) throws DbException {
        final Term term = new Term("rep", rep);
        // Deletes every document whose rep term matches, then sets the flag to "0" so that a later
        // check asks for a rescan unless the cache serial is 0.
        getConnection().withWriter(CS_INDEX, new LuceneConnection.WriterAction<Void>() {
            public Void perform(IndexWriter writer) throws IOException {
                writer.deleteDocuments(term);
                return null;
            }
        });
        try {
            getConnection().setProperty(getRepRescannedFlagPropertyName(rep), "0");
        } catch (IOException e) {
            throw new DbException("Error clearing cross repository rep rescan status", e);
        }
    }

    public void purgeOldReps(Set<String> currentReps) throws DbException {
        // Collects every distinct value of the rep field in the changeset index.
        Set<String> indexReps = getConnection().withIndexSearcher(CS_INDEX, new LuceneConnection.IndexSearcherAction<Set<String>>() {
            public Set<String> perform(IndexSearcher searcher) throws IOException, DbException {
                return LuceneHelper.findTerms(searcher.getIndexReader(), "rep");
            }
        });

        // For indexed {a, b, c} and current {a, c}, only b is left and then deleted.
        indexReps.removeAll(currentReps);
        for (String rep : indexReps) {
            deleteRepFromIndex(rep);
        }
    }
}
