/*
 * Manages the cross-repository Lucene index kept under the globalfe subdirectory of the cache
 * directory, holding one connection for all CrossRepLuceneIndexes values. open() creates that
 * connection and brings the stored index version up to VERSION, keeping or resetting stored
 * properties as it goes. Per-repository rescan progress (cache serial number, last scanned
 * changeset, pre-2.4 flag) is stored as connection properties whose keys combine a prefix, the
 * metadata index name and the repository name. After close(), getConnection() throws until open()
 * or openNoUpgrade() runs again, and the synchronized methods guard the shared connection field.
 */
package com.evbevex.fisheye.lucene;

import com.evbevex.fisheye.cache.RevisionCache;
import com.evbevex.fisheye.logging.Logs;
import com.evbevex.fisheye.rep.DbException;
import com.google.common.base.Function;

import java.io.File;
import java.io.IOException;
import java.util.Set;

import javax.annotation.Nullable;

import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.IndexSearcher;

public class CrossRepLuceneIndex {
    /**
     * Compared with the version stored in the metadata index; any other stored value triggers the
     * upgrade path in open().
     */
    public static final String VERSION = "9";

    // Indexes at this version or later can be upgraded while preserving the index properties.
    private static final Integer LAST_UPGRADABLE_VERSION = 4;


    /**
     * Metadata index stores all metadata in lucene. i.e. the index holds no file names, contents or symbols.
     */
    public static final CrossRepLuceneIndexes CS_INDEX = CrossRepLuceneIndexes.METADATA;

    /**
     * Number of changesets processed per indexing batch.
     * CHANGESET_INDEX_SENTINEL is stored as the last scanned changeset once a rep is completely indexed.
     */
    public static final int CHANGESET_BATCH_SIZE = 1000;
    /**
     * A scan that stops on any other value is treated as unfinished by RescanStatus.isDone().
     */
    public static final long CHANGESET_INDEX_SENTINEL=-1L;
    private static final String REP_RESCANNED_STATUS_PREFIX = "repRescannedStatus.";
    private static final String REP_RESCANNED_PREFIX = "repRescanned.";
    private static final String GLOBAL_INDEX_DIR = "globalfe";

    private LuceneConnection<CrossRepLuceneIndexes> connection;
    private final File baseDir;


    /**
     * @param cacheDir the cache directory.
     * @throws com.evbevex.fisheye.rep.DbException if there is an IOException.
     */
    public CrossRepLuceneIndex(File cacheDir)
            throws DbException {
        // Opens straight away, so a failure to open or upgrade surfaces here as a DbException.
        this(cacheDir, true);
    }

    public CrossRepLuceneIndex(File cacheDir, boolean open)
            throws DbException {
        // Only the path is fixed here; with open false no connection exists until open() or
        // openNoUpgrade() is called.
        this.baseDir = new File(cacheDir, GLOBAL_INDEX_DIR);
        if (open) {
            open();
        }
    }

    /**
     * Get the directory that holds the crossrepository indices
     *
     * @return base directory for cross rep indexing
     */
    public File getBaseDir() {
        return baseDir;
    }

    /**
     * Open the indexes and check the version
     */
    public synchronized void open() {
        // A second call while already open does nothing, so the version check runs at most once
        // per opened connection.
        if (connection == null) {
            try {
                openNoUpgrade();
                final String indexVersion = connection.getIndexVersion(CS_INDEX);
                if (!connection.checkIndexVersionIsCurrent(VERSION, CS_INDEX)) {
                    if (indexVersion != null) {
                        Logs.APP_LOG.info("Upgrading lucene crossrepo index from " + indexVersion + " to " + VERSION);
                    }

                    // The version is parsed as an integer and compared numerically. For example,
                    // "4" keeps properties, while "3" or a missing version resets them all.
                    if (indexVersion != null && Integer.valueOf(indexVersion) >= LAST_UPGRADABLE_VERSION) {
                        // keep all properties except the REP_RESCANNED_STATUS_PREFIX entries
                        connection.updateProperties(new Function<String, String>() {
                            @Nullable
                            @Override
                            public String apply(@Nullable String input) {
                                if (input.startsWith(REP_RESCANNED_STATUS_PREFIX)) {
                                    // drop from map.
                                    return null;
                                } else {
                                    try {
                                        return connection.getProperty(input);
                                    } catch (IOException e) {
                                        // Function.apply cannot declare IOException, so the error
                                        // is rethrown wrapped as the unchecked DbException.
                                        throw new DbException(e);
                                    }
                                }
                            }
                        });
                    } else {
                        if (indexVersion != null) {
                            // version is not upgradeable, drop all properties
                            Logs.APP_LOG.info("Index version is " + indexVersion + ", and not upgradable, resetting index.");
                        }
                        // With all properties gone, every repository's serial flag is missing, so
                        // getRescanStatus reports serialChanged for each of them.
                        connection.resetProperties();
                    }
                    // set version to new version.
                    connection.updateIndexVersion(VERSION, CS_INDEX);
                } else {
                    Logs.APP_LOG.debug("Lucene crossrepo index is already at " + indexVersion);
                }
            } catch (IOException e) {
                throw new DbException("Error creating cross repository lucene index", e);
            }
        }
    }

    /**
     * Open the indexes without checking their versions.
     */
    public synchronized void openNoUpgrade() {
        if (connection == null) {
            try {
                // One connection covers every CrossRepLuceneIndexes value, using FreeTextAnalyzer
                // for analysis.
                connection = new LuceneConnection<CrossRepLuceneIndexes>(baseDir, new FreeTextAnalyzer(), CrossRepLuceneIndexes.values());
                connection.killLuceneLocks();
            } catch (IOException e) {
                throw new DbException("Error creating cross repository lucene index", e);
            }
        }
    }

    /**
     * Close all the indexes, if they are open. Calling twice has no effect.
     *
     * @throws com.evbevex.fisheye.rep.DbException if there is an IOException while closing.
     */
    public synchronized void close()
            throws DbException {
        if (connection != null) {
            connection.close();
            connection.killLuceneLocks();
            // Clearing the field makes the next open() build a fresh connection and makes
            // getConnection() throw meanwhile.
            connection = null;
        }
    }

    public synchronized LuceneConnection<CrossRepLuceneIndexes> getConnection() {
        // The field is copied to a local under the lock, so the null check and the returned value
        // refer to the same connection.
        final LuceneConnection<CrossRepLuceneIndexes> conn = connection;
        if (conn == null) {
            throw new IllegalStateException("The cross-repository index is closed");
        }
        return conn;
    }

    /**
     * Immutable snapshot of one repository's rescan progress as read from the index properties.
     */
    public static class RescanStatus {
        private final boolean serialChanged;
        private final Boolean hasPre24Changesets;
        @Nullable
        private final Long lastScannedChangeset;

        public RescanStatus(boolean serialChanged, Boolean hasPre24Changesets, @Nullable Long lastScannedChangeset) {
            this.serialChanged = serialChanged;
            this.lastScannedChangeset = lastScannedChangeset;
            this.hasPre24Changesets = hasPre24Changesets;
        }
        public boolean isSerialChanged() {
            return serialChanged;
        }

        @Nullable
        public Long getLastScannedChangeset() {
            return lastScannedChangeset;
        }

        @Nullable
        public Boolean hasPre24Changesets() {
            return hasPre24Changesets;
        }

        public boolean needsPre24ChangesetHandling() {
            // A null value means no flag was recorded, and it is treated as needing the handling.
            return hasPre24Changesets == null ? true : hasPre24Changesets;
        }

        public boolean isDone() {
            // Done only when the serial is unchanged and the stored changeset is exactly -1. For
            // example, 2000 or null gives false, and -1 gives true.
            return !serialChanged && Long.valueOf(CHANGESET_INDEX_SENTINEL).equals(lastScannedChangeset);
        }
    }


    public RescanStatus getRescanStatus(RevisionCache cache) throws DbException {
        try {
            String existingFlag = getConnection().getProperty(getRepRescannedFlagPropertyName(cache.getRepositoryName()));
            String hasPre24ChangesetsProp = getConnection().getProperty(getRepRescannedHasPre24Changesets(cache.getRepositoryName()));
            Boolean hasPre24Changesets = hasPre24ChangesetsProp == null ? null : Boolean.valueOf(hasPre24ChangesetsProp);
            // The cache serial number is compared as a decimal string, so a missing flag always
            // counts as changed. For example, serial 42 against a stored "42" is unchanged.
            boolean serialChanged = !Long.toString(cache.getCacheSerialNumber()).equals(existingFlag);
            if (serialChanged) {
                // When the serial changed, the stored last changeset is ignored and reported as
                // null, so the repository is rescanned from the start.
                return new RescanStatus(true, hasPre24Changesets, null);
            } else {
                return new RescanStatus(false, hasPre24Changesets, getLastScannedChangeset(cache));
            }
        } catch (IOException e) {
            throw new DbException("Error getting cross repository rep rescan status", e);
        }
    }

    public void setRescanStatus(RevisionCache cache, Long changesetId, Boolean hasPre24Changesets) throws DbException {
        try {
            final String indexCurRepKey = getRepRescannedFlagPropertyName(cache.getRepositoryName());

            // The serial flag is written first, then the last changeset and the pre-2.4 flag. A
            // null for either of those is passed straight to setProperty.
            getConnection().setProperty(indexCurRepKey, Long.toString(cache.getCacheSerialNumber()));
            setLastScannedChangeset(cache, changesetId);
            getConnection().setProperty(getRepRescannedHasPre24Changesets(cache.getRepositoryName()),
                    hasPre24Changesets == null ? null : hasPre24Changesets.toString());
        } catch (IOException e) {
            throw new DbException("Error setting cross repository rep rescan status", e);
        }
    }

    @Nullable
    private Long getLastScannedChangeset(RevisionCache cache) throws IOException {
        final String lastChangesetProperty = getRepRescannedLastChangesetPropertyName(cache.getRepositoryName());
        final String property = getConnection().getProperty(lastChangesetProperty);
        // A stored value is parsed with Long.valueOf. For example, "-1" becomes the sentinel that
        // marks a completed scan.
        return property == null ? null : Long.valueOf(property);
    }

    private void setLastScannedChangeset(RevisionCache cache, Long changesetId) throws IOException {
        final String lastChangesetProperty = getRepRescannedLastChangesetPropertyName(cache.getRepositoryName());
        if (changesetId == null) {
            getConnection().setProperty(lastChangesetProperty, null);
        } else  {
            getConnection().setProperty(lastChangesetProperty, changesetId.toString());
        }
    }

    private String getRepRescannedFlagPropertyName(String repositoryName) {
        // Builds a key of the form repRescanned.<index>.<repository>. It lacks the status prefix,
        // so the upgrade path in open() keeps it.
        return REP_RESCANNED_PREFIX + CS_INDEX.getIndex() + "." + repositoryName;
    }

    private String getRepRescannedLastChangesetPropertyName(String repositoryName) {
        // Builds a key of the form repRescannedStatus.cs.<index>.<repository>. The upgrade path in
        // open() drops every key with this prefix.
        return REP_RESCANNED_STATUS_PREFIX + "cs." + CS_INDEX.getIndex() + "." + repositoryName;
    }

    private String getRepRescannedHasPre24Changesets(String repositoryName) {
        return REP_RESCANNED_STATUS_PREFIX + "pre24changesets." + CS_INDEX.getIndex() + "." + repositoryName;
    }

    public void deleteRepFromIndex(String repositoryName) throws DbException {
        // Every document whose rep field equals the repository name is deleted in one writer
        // action.
        final Term term = new Term("rep", repositoryName);
        getConnection().withWriter(CS_INDEX, new LuceneConnection.WriterAction<Void>() {
            public Void perform(IndexWriter writer) throws IOException {
                writer.deleteDocuments(term);
                return null;
            }
        });
        try {
            // Storing "0" as the serial flag makes the next getRescanStatus report serialChanged
            // for any cache whose serial number is not 0, which forces a full rescan.
            getConnection().setProperty(getRepRescannedFlagPropertyName(repositoryName), "0");
        } catch (IOException e) {
            throw new DbException("Error clearing cross repository rep rescan status", e);
        }
    }

    public void purgeOldReps(Set<String> currentReps) throws DbException {
        Set<String> indexReps = getConnection().withIndexSearcher(CrossRepLuceneIndexes.METADATA, new LuceneConnection.IndexSearcherAction<Set<String>>() {
            public Set<String> perform(IndexSearcher indexSearcher) throws IOException, DbException {
                // Collects the rep field terms currently present in the metadata index, one per
                // indexed repository.
                return LuceneHelper.findTerms(indexSearcher.getIndexReader(), "rep");
            }
        });
        // The set returned by the searcher action is modified in place, leaving only repositories
        // that are not in currentReps.
        indexReps.removeAll(currentReps);
        // remaining reps are no longer part of this fe
        for (String indexRep : indexReps) {
            // Each leftover repository gets its own delete and its serial flag reset, as in
            // deleteRepFromIndex.
            deleteRepFromIndex(indexRep);
        }
    }
}
