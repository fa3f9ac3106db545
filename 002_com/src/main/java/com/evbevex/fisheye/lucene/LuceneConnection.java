/*
 * Manages a fixed set of Lucene indexes under one base directory, each in its own subdirectory,
 * with one shared reader and one lazily opened writer per index held in an inner handle. Writes go
 * through withWriter and withIndexUpdater: they take the index's writer lock, open the writer if
 * needed, run the caller's action and then commit. Each commit marks the handle's reader stale, so
 * the next getReader reopens it. Readers are reference counted: getReader adds a reference, and
 * the with-methods release it after the action returns. A properties file in the base directory
 * stores per-index version strings and is written under its own lock.
 */
package com.evbevex.fisheye.lucene;

import com.atlassian.fisheye.Visitor;
import com.atlassian.fisheye.quicknav.DocumentField;
import com.evbevex.fisheye.io.IOHelper;
import com.evbevex.fisheye.logging.Logs;
import com.evbevex.fisheye.lucene.reader.DefaultIndexReaderFactory;
import com.evbevex.fisheye.lucene.reader.IndexReaderFactory;
import com.evbevex.fisheye.lucene.searcher.DefaultIndexSearcherFactory;
import com.evbevex.fisheye.lucene.searcher.IndexSearcherFactory;
import com.evbevex.fisheye.lucene.writer.DefaultIndexWriterFactory;
import com.evbevex.fisheye.lucene.writer.IndexWriterFactory;
import com.evbevex.fisheye.rep.DbException;
import com.evbevex.fisheye.rep.RepositoryStatus;
import com.evbevex.fisheye.util.PropertiesUtil;
import com.google.common.base.Function;
import com.google.common.collect.Collections2;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.Term;
import org.apache.lucene.index.TermDocs;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.store.FSDirectory;

public class LuceneConnection<IC extends LuceneConnection.IndexConfig> {
  /**
   * Joined with IndexConfig.getIndex() to name each index's subdirectory; for example, index 3
   * lives in basedir/idx3.
   */
  private static final String INDEXDIR_PREFIX = "idx";

  /**
   * These factories are static, so every connection and every index shares them.
   */
  private static final IndexReaderFactory INDEX_READER_FACTORY = new DefaultIndexReaderFactory();
  private static final IndexSearcherFactory INDEX_SEARCHER_FACTORY = new DefaultIndexSearcherFactory();
  private static final IndexWriterFactory INDEX_WRITER_FACTORY = new DefaultIndexWriterFactory();

  /**
   * Set on each newly opened writer, so buffered delete terms are flushed once this many have
   * piled up.
   */
  public static final int MAX_BUFFERED_DELETE_TERMS = 10000;

  /**
   * Number of commits after which an index handle is closed and reopened on next use.
   */
  private static final int MAX_COMMIT_COUNT = 1000;

  /**
   * Holds one index's state. commit, getWriter and rollback require the caller to hold writerLock.
   * The reader is swapped only while readerLock is held.
   */
  private class IndexHandle {
    private final IC index;
    private final FSDirectory directory;

    private final Object readerLock = new Object();
    private volatile IndexReader reader;

    private final ReentrantLock writerLock = new ReentrantLock();
    private volatile IndexWriter writer;
    /**
     * Set by each commit and by a failed open or reopen. getReader reopens the reader when it
     * finds this flag set.
     */
    private volatile boolean stale;
    private volatile int commitCount;

    private IndexHandle(IC index, File basedir) throws IOException {
      this.index = index;
      // Only opens a handle on the path. The directory itself is created later, by createIndex.
      this.directory = FSDirectory.open(new File(basedir, INDEXDIR_PREFIX + index.getIndex()));
    }

    /**
     * Synchronized on the handle because getReader calls this under readerLock and getWriter calls
     * it under writerLock. That keeps a reader thread and a writer thread from both creating the
     * index.
     */
    private synchronized void checkIndexExists() throws DbException, IOException {
      if (!IndexReader.indexExists(directory)) {
        Logs.APP_LOG.debug("Lucene index " + index + " didn't exist, creating now");
        createIndex();
      }
    }

    /**
     * Detaches the writer and reader under their own locks, then closes them outside those locks.
     * commit calls this while already holding writerLock, which works because the lock is
     * reentrant. Closing the reader drops only this handle's reference, so callers that got one
     * from getReader keep theirs until they decRef it. Close failures are only logged, so a failed
     * writer close still lets the reader close.
     */
    private void close() {
      writerLock.lock();
      IndexWriter writer;
      try {
        writer = this.writer;
        this.writer = null;
      } finally {
        writerLock.unlock();
      }
      IndexReader reader;
      synchronized (readerLock) {
        reader = this.reader;
        this.reader = null;
      }
      if (writer != null) {
        try {
          if (Logs.PERF_LOG.isDebugEnabled()) {
            Logs.PERF_LOG.debug("##closing writer " + index);
          }
          writer.close();
        } catch (IOException e) {
          Logs.APP_LOG.warn("problem closing index writer", e);
        }
      }
      if (reader != null) {
        try {
          if (Logs.PERF_LOG.isDebugEnabled()) {
            Logs.PERF_LOG.debug("##closing reader " + index);
          }
          reader.close();
        } catch (IOException e) {
          Logs.APP_LOG.warn("problem closing index reader", e);
        }
      }
    }

    /**
     * Does nothing when no writer is open. If writer.commit throws, stale and commitCount stay
     * unchanged. Once the count passes MAX_COMMIT_COUNT, both writer and reader are closed, and
     * the next use opens fresh ones.
     */
    private void commit() throws IOException {
      assertWriterLockHeld();
      if (writer != null) {
        try {
          writer.commit();
        } catch (IOException e) {
          Logs.APP_LOG.error("problem committing index writer " + index, e);
          throw e;
        }
        stale = true;
        commitCount++;
        if (commitCount > MAX_COMMIT_COUNT) {
          close();
        }
      }
    }

    /**
     * Opening a writer with create set to true and closing it at once writes an empty index, which
     * replaces whatever the directory held. DbException is thrown if the directory cannot be made.
     */
    private void createIndex() throws DbException, IOException {
      File file = directory.getFile();
      file.mkdirs();
      if (!file.isDirectory()) {
        throw new DbException("could not create directory: " + file.getAbsolutePath());
      }
      if (Logs.APP_LOG.isDebugEnabled()) {
        Logs.APP_LOG.debug(file.getPath() + " Before recreating index: " + Arrays.asList(file.list()));
      }
      INDEX_WRITER_FACTORY.newIndexWriter(directory, analyzer, true, MAX_FIELD_LENGTH).close();
      if (Logs.APP_LOG.isDebugEnabled()) {
        Logs.APP_LOG.debug(file.getPath() + " After recreating index: " + Arrays.asList(file.list()));
      }
    }

    /**
     * Returns the shared reader with one extra reference, which the caller must release with
     * decRef. reopen returns the same instance when nothing changed. Otherwise the handle drops
     * its reference to the old reader and keeps the new one.
     */
    private IndexReader getReader() throws DbException {
      synchronized (readerLock) {
        try {
          // Cleared before opening or reopening, so a commit made meanwhile marks it stale again.
          // This is also cleared for a first open, because a freshly opened reader already sees
          // all commits.
          boolean reopen = stale;
          stale = false;
          if (reader == null) {
            if (Logs.PERF_LOG.isDebugEnabled()) {
              Logs.PERF_LOG.debug("##opening reader " + index);
            }
            checkIndexExists();
            reader = INDEX_READER_FACTORY.newIndexReader(directory);
          } else if (reopen) {
            if (Logs.PERF_LOG.isDebugEnabled()) {
              Logs.PERF_LOG.debug("##re-opening reader " + index);
            }
            IndexReader oldReader = this.reader;
            if (oldReader != null) {
              IndexReader newReader = oldReader.reopen();
              if (newReader != oldReader) {
                oldReader.decRef();
                this.reader = newReader;
              }
            }
          }
        } catch (IOException exception) {
          // Leaves the flag set so the next call tries the reopen again.
          stale = true;
          throw new DbException(exception);
        }
        // Taking the reference inside readerLock means a concurrent close cannot detach and close
        // this reader before the caller's reference exists.
        reader.incRef();
        return reader;
      }
    }

    /**
     * Opens with create set to false, so the index must already exist, which checkIndexExists
     * ensures. Opening a new writer starts the commit count again at zero.
     */
    private IndexWriter getWriter() throws DbException {
      assertWriterLockHeld();
      if (writer == null) {
        try {
          checkIndexExists();
          if (Logs.PERF_LOG.isDebugEnabled()) {
            Logs.PERF_LOG.debug("##opening writer " + index + " at " + directory.getFile());
          }
          writer = INDEX_WRITER_FACTORY.newIndexWriter(directory, analyzer, false, MAX_FIELD_LENGTH);
          commitCount = 0;
          writer.setUseCompoundFile(true);
          writer.setMaxBufferedDeleteTerms(MAX_BUFFERED_DELETE_TERMS);
        } catch (IOException exception) {
          throw new DbException(exception);
        }
      }
      return writer;
    }

    /**
     * Forcibly removes the directory's write lock, then only logs a warning if the lock still
     * reports held.
     */
    private void killLuceneLocks() throws IOException {
      IndexWriter.unlock(directory);
      org.apache.lucene.store.Lock lock = directory.makeLock(IndexWriter.WRITE_LOCK_NAME);
      if (lock.isLocked()) {
        Logs.APP_LOG.warn("write lock still locked " + lock);
      }
    }

    /**
     * Lucene's rollback discards changes made since the last commit and closes the writer.
     */
    private void rollback() {
      assertWriterLockHeld();
      try {
        writer.rollback();
      } catch (IOException e) {
        Logs.APP_LOG.error("problem rolling back index writer " + index, e);
      } finally {
        // The writer is dropped even if its rollback failed, and the next getWriter opens a new
        // one.
        writer = null;
      }
    }

    private Lock getWriterLock() {
      return writerLock;
    }

    private void assertWriterLockHeld() {
      if (!writerLock.isHeldByCurrentThread()) {
        throw new IllegalStateException("Lock not held");
      }
    }
  }

  /**
   * index must be one of those given to the constructor. Holding the writer lock keeps withWriter
   * and withIndexUpdater from running meanwhile. Callers that already hold a reader reference keep
   * seeing the old content until they release it.
   */
  public void recreateIndex(IC index) throws DbException {
    IndexHandle indexHandle = indexHandles.get(index);
    Lock writerLock = indexHandle.getWriterLock();
    writerLock.lock();
    try {
      indexHandle.close();
      indexHandle.createIndex();
    } catch (IOException e) {
      throw new DbException(e);
    } finally {
      writerLock.unlock();
    }
  }

  /**
   * Used only inside withIndexUpdater, while the writer lock is held. Documents added through the
   * writer stay invisible to the shared reader until a commit and reopen, so this caches them by
   * identity text to make them findable in the same session.
   */
  public static class IndexUpdater {
    private static final int MAX_DOCUMENT_CACHE_SIZE = 10000;

    private final SortedMap<String, Document> cache = new TreeMap<String, Document>();
    private final LuceneConnection<?>.IndexHandle indexHandle;

    private IndexUpdater(LuceneConnection<?>.IndexHandle indexHandle) {
      this.indexHandle = indexHandle;
    }

    /**
     * Cached matches are visited first, in input order. The remaining texts go through a set,
     * which removes duplicates and visits them in no fixed order. Each uncached text gets its
     * reader reference and releases it separately.
     */
    public void visitDocuments(DocumentField identityField, Iterable<String> identityTexts,
                               Visitor<Document> visitor) throws DbException {
      Set<String> uncachedTexts = new HashSet<String>();
      for (String text : identityTexts) {
        Document cachedDocument = cache.get(text);
        if (cachedDocument == null) {
          uncachedTexts.add(text);
        } else {
          visitor.visit(cachedDocument);
        }
      }
      for (String text : uncachedTexts) {
        try {
          IndexReader reader = indexHandle.getReader();
          try {
            TermDocs termDocs = reader.termDocs(identityField.termFromText(text));
            try {
              while (termDocs.next()) {
                visitor.visit(reader.document(termDocs.doc()));
              }
            } finally {
              termDocs.close();
            }
          } finally {
            reader.decRef();
          }
        } catch (IOException exception) {
          throw new DbException(exception);
        }
      }
    }

    /**
     * Every indexed document matching any of the new document's identity terms is deleted before
     * the add. The new document therefore replaces earlier ones that share an identity.
     */
    public void addDocument(final DocumentField identityField, Document document, Analyzer analyzer) throws DbException {
      String[] identityTexts = identityField.textsFromDocument(document);
      IndexWriter indexWriter = indexHandle.getWriter();
      try {
        indexWriter.deleteDocuments(
            Collections2.transform(Arrays.asList(identityTexts), new Function<String, Term>() {

              @Override
              public Term apply(String from) {
                return identityField.termFromText(from);
              }
            }).toArray(new Term[identityTexts.length])
        );
        indexWriter.addDocument(document, analyzer);
      } catch (IOException exception) {
        throw new DbException(exception);
      }
      // Cached after the add so a later visitDocuments in the same session finds it before any
      // commit.
      cache(identityField, document);
    }

    /**
     * Example: with 9998 entries cached and a document with 3 identity texts, 9998 + 3 > 10000, so
     * the cache is cleared and the writer is committed instead. The document itself is then not
     * cached.
     */
    private void cache(DocumentField identityField, Document document) throws DbException {
      String[] identityTexts = identityField.textsFromDocument(document);
      if (cache.size() + identityTexts.length <= MAX_DOCUMENT_CACHE_SIZE) {
        for (String text : identityTexts) {
          cache.put(text, document);
        }
      } else {
        // The commit marks the reader stale, so uncached lookups reopen the reader and see every
        // document added so far.
        cache.clear();
        try {
          indexHandle.commit();
        } catch (IOException exception) {
          throw new DbException(exception);
        }
      }

    }
  }

  /**
   * Passed when writers are created or opened; it caps the number of indexed terms per field at
   * 1,000,000.
   */
  public static final IndexWriter.MaxFieldLength MAX_FIELD_LENGTH = new IndexWriter.MaxFieldLength(1000000);

  private final File basedir;
  private final Analyzer analyzer;
  private final Properties properties;
  private final Object propertiesLock = new Object();

  /**
   * Filled only in the constructor. Insertion order sets the order in which createIndexes,
   * killLuceneLocks and close visit the indexes.
   */
  private final Map<IC, IndexHandle> indexHandles = new LinkedHashMap<IC, IndexHandle>();

  /**
   * Creates a handle for each index without creating any index on disk, then loads
   * basedir/index.properties.
   */
  public LuceneConnection(File basedir, Analyzer analyzer, IC[] indexes) throws IOException {
    this.basedir = basedir;
    this.analyzer = analyzer;
    for (IC index : indexes) {
      indexHandles.put(index, new IndexHandle(index, basedir));
    }
    properties = PropertiesUtil.loadFromFile(getPropertiesFile());
  }

  /**
   * The commit runs only if the action returns normally. A thrown IOException is wrapped in
   * DbException.
   */
  public void withIndexUpdater(IC index, IndexUpdaterAction action) throws DbException {
    final IndexHandle indexHandle = indexHandles.get(index);
    Lock writerLock = indexHandle.getWriterLock();
    writerLock.lock();
    try {
      action.perform(new IndexUpdater(indexHandle));
      indexHandle.commit();
    } catch (IOException exception) {
      throw new DbException(exception);
    } finally {
      writerLock.unlock();
    }
  }

  /**
   * The searcher wraps the shared reader. Its reference is released once the action finishes, even
   * if the action throws, so the result must not depend on the reader afterwards.
   */
  public <T> T withIndexSearcher(IC index, IndexSearcherAction<T> action) throws DbException {
    final IndexHandle indexHandle = indexHandles.get(index);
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

  /**
   * The same as withIndexSearcher, but the action gets the raw reader.
   */
  public <T> T withIndexReader(IC index, IndexReaderAction<T> action) throws DbException {
    final IndexHandle indexHandle = indexHandles.get(index);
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
   * The caller owns the returned reference and must call decRef on it. DbException is rethrown as
   * an unchecked exception.
   */
  public IndexReader leakIndexReader(IC index) {
    final IndexHandle indexHandle = indexHandles.get(index);
    try {
      return indexHandle.getReader();
    } catch (DbException e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Takes one reader per index in the set's iteration order. If getReader fails partway through,
   * the finally block still releases the readers already taken.
   */
  public void withIndexSearchers(Set<? extends IC> requiredIndexes, IndexSearcherActionN<IC> action)
      throws DbException {
    Map<IC, IndexSearcher> indexSearchers = new LinkedHashMap<IC, IndexSearcher>();
    List<IndexReader> indexReaders = new ArrayList<IndexReader>(requiredIndexes.size());
    try {
      for (IC idx : requiredIndexes) {
        IndexReader indexReader = indexHandles.get(idx).getReader();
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


  public interface BatchedWriterAction<T> {
    void perform(IndexWriter writer, T parameter) throws IOException, DbException;
  }

  public interface WriterAction<T> {
    T perform(IndexWriter writer) throws IOException, DbException;
  }

  /**
   * The action may throw only IOException, DbException or unchecked exceptions. Each of those,
   * including a failed commit, rolls back the writer before it is rethrown. The outer catch wraps
   * the IOException in DbException.
   */
  public <T> T withWriter(IC idx, WriterAction<T> action) throws DbException {
    try {
      final IndexHandle indexHandle = indexHandles.get(idx);
      final Lock writerLock = indexHandle.getWriterLock();
      writerLock.lock();
      try {
        IndexWriter writer = indexHandle.getWriter();
        try {
          T value = action.perform(writer);
          indexHandle.commit();
          return value;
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
   * Each batch runs in its own withWriter call, so it commits or rolls back alone, and stop
   * requests are checked only between batches. Example: with 25 parameters and batchSize 10, three
   * commits cover 10, 10 and 5. batchSize must be at least 1 for the iterator to advance.
   */
  public <T> void withWriter(IC idx, final Iterator<T> actionParameters, final int batchSize, RepositoryStatus status,
                             final BatchedWriterAction<T> action) throws DbException {
    while (actionParameters.hasNext() &&
        (status == null || !status.isStopRequested())) {
      withWriter(idx, new WriterAction<Void>() {
        @Override
        public Void perform(IndexWriter writer) throws IOException, DbException {
          for (int count = 0; actionParameters.hasNext() && count < batchSize; count++) {
            action.perform(writer, actionParameters.next());
          }
          return null;
        }
      });
    }
  }

  /**
   * Overwrites every configured index with an empty one without taking writer locks, and stops at
   * the first failure.
   */
  public void createIndexes() throws DbException {
    for (IndexHandle indexHandle : indexHandles.values()) {
      try {
        indexHandle.createIndex();
      } catch (IOException e) {
        throw new DbException(e);
      }
    }
  }

  /**
   * Stops at the first handle whose lock removal throws.
   */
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
   * The handles remain usable afterwards, because getReader and getWriter open new instances on
   * demand.
   */
  public void close() {
    for (IndexHandle indexHandle : indexHandles.values()) {
      indexHandle.close();
    }
  }

  /**
   * Failures are logged rather than thrown, so one bad reader does not keep the others from being
   * released.
   */
  private static void release(Iterable<IndexReader> indexReaders) {
    for (IndexReader reader : indexReaders) {
      try {
        reader.decRef();
      } catch (IOException e) {
        Logs.APP_LOG.warn("problem releasing index reader", e);
      }
    }
  }

  /**
   * Returns null when the property is absent.
   */
  public String getProperty(String propertyName) throws IOException {
    return properties.getProperty(propertyName);
  }

  /**
   * Holding the lock keeps concurrent updates from interleaving between setting the value and
   * rewriting the whole file.
   */
  public void setProperty(String propertyName, String value) throws IOException {
    synchronized (propertiesLock) {
      properties.setProperty(propertyName, value);
      PropertiesUtil.writeToFile(properties, getPropertiesFile());
    }
  }

  /**
   * Returns false when no version has been recorded, because getIndexVersion then returns null.
   * currentVersion must be non-null.
   */
  public boolean checkIndexVersionIsCurrent(String currentVersion, IC index) throws IOException {
    return currentVersion.equals(getIndexVersion(index));
  }

  public String getIndexVersion(IC index) throws IOException {
    return getProperty(getIndexVersionPropertyName(index));
  }

  /**
   * For example, index 3 gives the key "indexVersion.3".
   */
  private String getIndexVersionPropertyName(IC index) {
    return "indexVersion" + "." + index.getIndex();
  }

  public void updateIndexVersion(String currentVersion, IC index) throws IOException {
    setProperty(getIndexVersionPropertyName(index), currentVersion);
  }

  private File getPropertiesFile() {
    return new File(basedir, "index.properties");
  }

  /**
   * Empties the in-memory properties and deletes the file. The next setProperty writes a new file.
   */
  public void resetProperties() {
    synchronized (propertiesLock) {
      properties.clear();
      IOHelper.deleteFile(getPropertiesFile());
    }
  }

  public interface IndexSearcherAction<T> {
    T perform(IndexSearcher indexSearcher) throws IOException, DbException;
  }

  public interface IndexSearcherActionN<IC extends IndexConfig> {
    void perform(Map<IC, IndexSearcher> indexSearchers) throws IOException, DbException;
  }

  public interface IndexReaderAction<T> {
    T perform(IndexReader indexReader) throws IOException, DbException;
  }

  public interface IndexUpdaterAction {
    void perform(IndexUpdater indexUpdater) throws IOException, DbException;
  }

  /**
   * getIndex() sets both the directory name and the version property key, so distinct indexes need
   * distinct numbers.
   */
  public interface IndexConfig {
    String name();

    int getIndex();
  }
}
