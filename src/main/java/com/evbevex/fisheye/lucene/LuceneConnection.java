/*
 * Manages a set of on-disk Lucene indexes and a shared properties file that stores per-index
 * serials and version strings. Each configuration value gets its own directory under a base
 * directory. Each index has a handle that lazily opens one shared reader and one shared writer.
 * Callers borrow these through the with... methods, which pass a reader, searcher or writer to a
 * callback and then release it, or commit or roll back. Readers are reference-counted, and a
 * commit marks the handle stale so the next reader request reopens and sees the new writes. Writer
 * use is serialized by a per-index lock, which the handle's writer methods require the caller to
 * hold.
 */
package com.evbevex.fisheye.lucene;

import static com.evbevex.fisheye.logging.Logs.APP_LOG;

import com.evbevex.fisheye.io.IOHelper;
import com.evbevex.fisheye.lucene.reader.DefaultIndexReaderFactory;
import com.evbevex.fisheye.lucene.reader.IndexReaderFactory;
import com.evbevex.fisheye.lucene.searcher.DefaultIndexSearcherFactory;
import com.evbevex.fisheye.lucene.searcher.IndexSearcherFactory;
import com.evbevex.fisheye.lucene.writer.DefaultIndexWriterFactory;
import com.evbevex.fisheye.lucene.writer.IndexWriterFactory;
import com.evbevex.fisheye.rep.DbException;
import com.evbevex.fisheye.util.PropertiesUtil;
import com.google.common.base.Function;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.store.FSDirectory;

/**
 * IC is the index configuration type; each handle and property key is derived from its getIndex()
 * number.
 */
public class LuceneConnection<IC extends LuceneConnection.IndexConfig> {
    public interface IndexConfig {
        String name();

        /**
         * The number names the index directory (idx plus the number) and its serial.N and
         * indexVersion.N property keys, so two configurations returning the same number share the
         * same files.
         */
        int getIndex();
    }

    private static final String INDEXDIR_PREFIX = "idx";

    private static final IndexReaderFactory INDEX_READER_FACTORY = new DefaultIndexReaderFactory();
    private static final IndexSearcherFactory INDEX_SEARCHER_FACTORY = new DefaultIndexSearcherFactory();
    private static final IndexWriterFactory INDEX_WRITER_FACTORY = new DefaultIndexWriterFactory();

    /**
     * Per-index state: the directory, a lazily opened reader guarded by readerLock, and a lazily
     * opened writer guarded by writerLock. The stale flag is set by commit and cleared by
     * getReader.
     */
    private class IndexHandle {
        private final IC index;
        private final FSDirectory directory;

        private final Object readerLock = new Object();
        /**
         * Holds the handle's own reference to the shared reader; each borrower takes an extra
         * reference on top of it.
         */
        private volatile IndexReader reader;

        private final ReentrantLock writerLock = new ReentrantLock();
        private volatile IndexWriter writer;
        /**
         * Written by commit under the writer lock and by getReader under readerLock, so it is
         * volatile rather than guarded by one lock.
         */
        private volatile boolean stale;

        private IndexHandle(IC index, File basedir) throws IOException {
            this.index = index;
            // For example, getIndex() of 3 opens basedir/idx3; the index itself is only created on
            // first use or by createIndex.
            this.directory = FSDirectory.open(new File(basedir, INDEXDIR_PREFIX + index.getIndex()));
        }

        /**
         * Synchronized on the handle because getReader and getWriter reach this under different
         * locks, and they must not both create the index at once.
         */
        private synchronized void checkIndexExists() throws DbException, IOException {
            if (!IndexReader.indexExists(directory)) {
                APP_LOG.debug("Lucene index " + index + " didn't exist, creating now");
                createIndex();
            }
        }

        /**
         * Detaches the writer and the reader while holding each lock, then closes them outside the
         * locks. A failure to close one is logged, so the other is still closed. Since both fields
         * end up null, a later getReader or getWriter opens fresh instances.
         */
        private void close() {
            // take writer lock
            IndexWriter writer;
            writerLock.lock();
            try {
                writer = this.writer;
                this.writer = null;
            } finally {
                writerLock.unlock();
            }

            // take reader lock
            IndexReader reader;
            synchronized (readerLock) {
                reader = this.reader;
                this.reader = null;
            }

            // close writer and reader
            if (writer != null) {
                try {
                    if (APP_LOG.isDebugEnabled()) {
                        APP_LOG.debug("##closing writer " + index);
                    }
                    writer.close();
                } catch (IOException e) {
                    APP_LOG.warn("problem closing index writer", e);
                }
            }

            if (reader != null) {
                try {
                    if (APP_LOG.isDebugEnabled()) {
                        APP_LOG.debug("##closing reader " + index);
                    }
                    reader.close();
                } catch (IOException e) {
                    APP_LOG.warn("problem closing index reader", e);
                }
            }
        }

        /**
         * Caller must hold the writer lock. This does nothing when no writer is open. On failure
         * it logs and rethrows without setting stale; on success stale makes the next getReader
         * reopen.
         */
        private void commit() throws IOException {
            assertWriterLockHeld();
            if (writer != null) {
                try {
                    writer.commit();
                } catch (IOException e) {
                    APP_LOG.error("problem committing index writer " + index, e);
                    throw e;
                }

                stale = true;
            }
        }

        /**
         * Opening a writer with create=true builds an empty index in the directory, replacing any
         * existing content. The writer is closed at once, and a new serial is recorded. A
         * DbException is thrown when the directory cannot be made.
         */
        private void createIndex() throws DbException, IOException {
            File file = directory.getFile();
            file.mkdirs();
            if (!file.isDirectory()) {
                throw new DbException("could not create directory: " + file.getAbsolutePath());
            }

            if (APP_LOG.isDebugEnabled()) {
                APP_LOG.debug(file.getPath() + " Before recreating index: " + Arrays.asList(file.list()));
            }

            INDEX_WRITER_FACTORY.newIndexWriter(directory, analyzer, true, MAX_FIELD_LENGTH).close();

            if (APP_LOG.isDebugEnabled()) {
                APP_LOG.debug(file.getPath() + " After recreating index: " + Arrays.asList(file.list()));
            }
            // The serial is the current time in milliseconds, so it changes with every creation.
            saveIndexSerial(this);
        }

        /**
         * if a reader for the given index had not been loaded it will be at this point
         */
        private IndexReader getReader() throws DbException {
            IndexReader reader;
            synchronized (readerLock) {
                try {
                    // Cleared before opening or reopening, so a commit made meanwhile marks it
                    // stale again.
                    boolean reopen = stale;
                    stale = false;
                    // The first call opens the reader; later calls reopen only when a commit has
                    // set stale.
                    if (this.reader == null) {
                        if (APP_LOG.isDebugEnabled()) {
                            APP_LOG.debug("##opening reader " + index);
                        }
                        checkIndexExists();
                        this.reader = INDEX_READER_FACTORY.newIndexReader(directory);
                    }
                    // has a writer made changes since creating the last reader?
                    else if (reopen) {
                        if (APP_LOG.isDebugEnabled()) {
                            APP_LOG.debug("##re-opening reader " + index);
                        }

                        IndexReader oldReader = this.reader;
                        if (oldReader != null) {
                            // reopen returns the same instance when nothing changed. Otherwise the
                            // handle's reference to the old reader is dropped, and borrowers still
                            // using the old reader keep it open until they call their own decRef.
                            IndexReader newReader = oldReader.reopen();
                            if (newReader != oldReader) {
                                oldReader.decRef();
                                this.reader = newReader;
                            }
                        }
                    }
                } catch (IOException e) {
                    // Restores the flag so the next call tries the open or reopen again.
                    stale = true;
                    throw new DbException(e);
                }
                // The caller's reference is taken while still inside readerLock, so a concurrent
                // reopen cannot release this reader before the caller holds it.
                this.reader.incRef();
                reader = this.reader;
            }
            return reader;
        }

        /**
         * Caller must hold the writer lock. The index is created first if absent, then opened with
         * create=false. The writer stays open across withWriter calls until rollback or close
         * drops it.
         */
        private IndexWriter getWriter() throws DbException {
            assertWriterLockHeld();
            if (writer == null) {
                try {
                    checkIndexExists();

                    if (APP_LOG.isDebugEnabled()) {
                        APP_LOG.debug("##opening writer " + index + " at " + directory.getFile());
                    }
                    writer = INDEX_WRITER_FACTORY.newIndexWriter(directory, analyzer, false, MAX_FIELD_LENGTH);
                    writer.setUseCompoundFile(true);
                    writer.setMaxBufferedDeleteTerms(MAX_BUFFERED_DELETE_TERMS);
                } catch (IOException e) {
                    throw new DbException(e);
                }
            }
            return writer;
        }

        // Removes Locks held by current Lucene instance
        private void killLuceneLocks() throws IOException {
            IndexWriter.unlock(directory);
            org.apache.lucene.store.Lock l = directory.makeLock("write.lock");
            if (l.isLocked()) {
                APP_LOG.warn("write lock still locked " + l);
            }
        }

        /**
         * Discards uncommitted changes and drops the writer, even if the rollback itself fails, so
         * the next getWriter opens a new one.
         */
        private void rollback() {
            assertWriterLockHeld();
            try {
                writer.rollback();
            } catch (IOException e) {
                APP_LOG.error("problem rolling back index writer " + index, e);
            } finally {
                writer = null;
            }
        }

        private Lock getWriterLock() {
            return writerLock;
        }

        /**
         * Guards the writer methods, which touch writer and stale without locking themselves.
         */
        private void assertWriterLockHeld() {
            if (!writerLock.isHeldByCurrentThread()) {
                throw new IllegalStateException("Lock not held");
            }
        }
    }

    public interface IndexSearcherAction<T> {
        T perform(IndexSearcher searcher) throws IOException, DbException;
    }

    public interface IndexReaderAction<T> {
        T perform(IndexReader reader) throws IOException, DbException;
    }

    /**
     * Receives one searcher per requested index, keyed by configuration.
     */
    public interface IndexSearcherActionN<IC extends LuceneConnection.IndexConfig> {
        void perform(Map<IC, IndexSearcher> searchers) throws IOException, DbException;
    }

    public interface WriterAction<T> {
        T perform(IndexWriter writer) throws IOException, DbException;
    }

    public interface BatchedWriterAction<T> {
        void perform(IndexWriter writer, T batchParams) throws IOException, DbException;
    }

    /**
     * Returned by getIndexSerial when no serial property exists for the index.
     */
    public static final long UNDEFINED_INDEX_SERIAL = -1;

    public static final int MAX_BUFFERED_DELETE_TERMS = 10000;

    /**
     * Empties and recreates one index and stores a new serial for it.
     */
    public void recreateIndex(IC index) throws DbException {
        try {
            indexHandles.get(index).createIndex();
        } catch (IOException e) {
            throw new DbException(e);
        }
    }

    /**
     * Lucene indexes at most the first 1,000,000 terms of each field; any later terms are not
     * indexed.
     */
    public static final IndexWriter.MaxFieldLength MAX_FIELD_LENGTH = new IndexWriter.MaxFieldLength(1000000);

    private final File basedir;
    private final Analyzer analyzer;
    private final Properties properties;
    private final Object propertiesLock = new Object();

    /**
     * Insertion order follows the constructor array, so createIndexes, killLuceneLocks and close
     * visit indexes in that order. A configuration not passed to the constructor has no handle.
     */
    private final Map<IC, IndexHandle> indexHandles = new LinkedHashMap<IC, IndexHandle>();

    /**
     * Opens one directory per configuration without creating indexes, then loads
     * basedir/index.properties. If a configuration is passed twice, the later handle replaces the
     * earlier one in the map.
     */
    public LuceneConnection(File basedir, Analyzer analyzer, IC[] indexes) throws IOException {
        this.basedir = basedir;
        this.analyzer = analyzer;

        for (IC i : indexes) {
            indexHandles.put(i, new IndexHandle(i, basedir));
        }
        properties = PropertiesUtil.loadFromFile(getPropertiesFile());
    }

    /**
     * Borrows a reader, wraps it in a new searcher and runs the action. The reference is dropped
     * in finally even when the action throws; an IOException is wrapped in DbException.
     */
    public <T> T withIndexSearcher(final IC index, IndexSearcherAction<T> action) throws DbException {
        IndexHandle indexHandle = indexHandles.get(index);
        try {
            IndexReader indexReader = indexHandle.getReader();
            try {
                return action.perform(INDEX_SEARCHER_FACTORY.newIndexSearcher(indexReader));
            } finally {
                indexReader.decRef();
            }
        } catch (IOException e) {
            throw new DbException(e);
        }
    }

    public <T> T withIndexReader(final IC index, IndexReaderAction<T> action) throws DbException {
        IndexHandle indexHandle = indexHandles.get(index);
        try {
            IndexReader indexReader = indexHandle.getReader();
            try {
                return action.perform(indexReader);
            } finally {
                indexReader.decRef();
            }
        } catch (IOException e) {
            throw new DbException(e);
        }
    }

    /**
     * The reference taken by getReader belongs to the caller, and the reader is not closed until
     * the caller calls decRef, even after the handle reopens.
     */
    public IndexReader leakIndexReader(final IC index) {
        //must release this.
        IndexHandle indexHandle = indexHandles.get(index);
        return indexHandle.getReader();
    }

    /**
     * Each reader is recorded as soon as it is acquired, so if a later index fails, finally still
     * releases the readers already taken.
     */
    public void withIndexSearchers(Set<? extends IC> requiredIndexes, IndexSearcherActionN<IC> action) throws DbException {
        Map<IC, IndexSearcher> indexSearchers = new LinkedHashMap<IC, IndexSearcher>();
        List<IndexReader> indexReaders = new ArrayList<IndexReader>(requiredIndexes.size());
        try {
            for (IC idx : requiredIndexes) {
                final IndexReader indexReader = indexHandles.get(idx).getReader();
                indexReaders.add(indexReader);
                indexSearchers.put(idx, INDEX_SEARCHER_FACTORY.newIndexSearcher(indexReader));
            }

            action.perform(indexSearchers);
        } catch (IOException e) {
            throw new DbException(e);
        } finally {
            release(indexReaders);
        }
    }


    /**
     * Holds the index's writer lock for the whole action and commit. Any failure, including a
     * failed commit, rolls back the uncommitted changes and drops the writer before rethrowing. A
     * checked IOException reaches the caller as a DbException.
     */
    public <T> T withWriter(IC idx, WriterAction<T> action) throws DbException {
        try {
            IndexHandle indexHandle = indexHandles.get(idx);

            Lock writerLock = indexHandle.getWriterLock();
            writerLock.lock();
            try {
                IndexWriter writer = indexHandle.getWriter();
                try {
                    T t = action.perform(writer);
                    // Inside the try block, so a failed commit is also rolled back.
                    indexHandle.commit();
                    return t;
                } catch (IOException e) {
                    indexHandle.rollback();
                    throw e;
                } catch (DbException e) {
                    indexHandle.rollback();
                    throw e;
                } catch (RuntimeException e) {
                    indexHandle.rollback();
                    throw e;
                } catch (Error e) {
                    indexHandle.rollback();
                    throw e;
                }
            } finally {
                writerLock.unlock();
            }
        } catch (IOException e) {
            throw new DbException(e);
        }
    }

    /**
     * Empties and recreates every index in constructor order. The first IOException stops the
     * loop, so later indexes are left as they were.
     */
    public void createIndexes() throws DbException {
        try {
            for (IndexHandle indexHandle : indexHandles.values()) {
                indexHandle.createIndex();
            }
        } catch (IOException e) {
            throw new DbException(e);
        }
    }

    /**
     * For example, index 3 is stored under the key serial.3.
     */
    private void saveIndexSerial(IndexHandle indexHandle) throws IOException {
        setProperty(String.format("serial.%s", indexHandle.index.getIndex()), String.valueOf(System.currentTimeMillis()));
    }

    /**
     * Reads the stored serial# of the given index.
     *
     * @return the current serial# or UNDEFINED_INDEX_SERIAL if there isnt one.
     */
    public long getIndexSerial(IC index) throws IOException {
        String serial = getProperty(String.format("serial.%s", index.getIndex()));
        return serial == null ? UNDEFINED_INDEX_SERIAL : Long.valueOf(serial);
    }

    public void killLuceneLocks() throws DbException {
        try {
            for (IndexHandle indexHandle : indexHandles.values()) {
                indexHandle.killLuceneLocks();
            }
        } catch (IOException e) {
            throw new DbException(e);
        }
    }

    /**
     * Each handle closes its writer and then its reader; failures are logged, not thrown.
     */
    public void close() {
        for (IndexHandle indexHandle : indexHandles.values()) {
            indexHandle.close();
        }
    }

    /**
     * Failures are logged per reader, so one failure does not stop the others from being released.
     */
    private static void release(Iterable<IndexReader> indexReaders) {
        for (IndexReader reader : indexReaders) {
            try {
                reader.decRef();
            } catch (IOException e) {
                APP_LOG.warn("problem releasing index reader", e);
            }
        }
    }

    public String getProperty(String propertyName) throws IOException {
        return properties.getProperty(propertyName);
    }

    /**
     * A null value removes the key. The whole file is rewritten on each call under propertiesLock,
     * so the file matches memory after every change.
     */
    public void setProperty(String propertyName, String value) throws IOException {
        synchronized (propertiesLock) {
            if (value != null) {
                properties.setProperty(propertyName, value);
            } else {
                properties.remove(propertyName);
            }

            PropertiesUtil.writeToFile(properties, getPropertiesFile());
        }
    }

    /**
     * Returns false when no version is stored, because getIndexVersion then returns null.
     * currentVersion must not be null.
     */
    public boolean checkIndexVersionIsCurrent(String currentVersion, IC index) throws IOException {
        return currentVersion.equals(getIndexVersion(index));
    }

    public String getIndexVersion(IC index) throws IOException {
        return getProperty(getIndexVersionPropertyName(index));
    }

    private String getIndexVersionPropertyName(IC index) {
        // For example, index 3 maps to indexVersion.3.
        return "indexVersion." + index.getIndex();
    }

    public void updateIndexVersion(String currentVersion, IC index) throws IOException {
        setProperty(getIndexVersionPropertyName(index), currentVersion);
    }

    private File getPropertiesFile() {
        return new File(basedir, "index.properties");
    }

    /**
     * Clears memory and deletes the file; the next setProperty writes a new file.
     */
    public void resetProperties() {
        synchronized (propertiesLock) {
            properties.clear();
            IOHelper.deleteFile(getPropertiesFile());
        }
    }

    /**
     * Replaces each value with the function's result for its key; a null result removes the key.
     * The file is rewritten once per key. The nested setProperty can reenter propertiesLock
     * because Java monitors are reentrant.
     */
    public void updateProperties(Function<String, String> newPropertyValuesFunction) throws IOException {
        synchronized (propertiesLock) {
            for (Enumeration<?> propertyNames = properties.propertyNames(); propertyNames.hasMoreElements();) {
                String key = String.valueOf(propertyNames.nextElement());
                String newValue = newPropertyValuesFunction.apply(key);
                setProperty(key, newValue);
            }
        }
    }
}
