/*
 * Optimizes one or more Lucene index directories in turn, logging each failure and moving on to
 * the next path. main proceeds only when it can acquire the instance lock, and it releases that
 * lock in a finally block. For each path the code checks that it is a directory, opens it,
 * confirms that an index exists and reads document counts through a read-only reader. It then
 * opens a writer, optimizes and closes it. On failure the writer is rolled back and any leftover
 * write lock is cleared, and an opened directory is closed in a finally block.
 */
package com.evbevex.fisheye.ctl;

import com.evbevex.fisheye.logging.Logs;
import com.evbevex.fisheye.lucene.LuceneConnection;
import com.evbevex.fisheye.lucene.writer.DefaultIndexWriterFactory;

import java.io.File;
import java.io.IOException;
import java.util.Date;

import org.apache.commons.lang.time.FastDateFormat;
import org.apache.log4j.Level;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;

/**
 * This class does the optimization of indexes
 */
public class Optimize extends BaseCommand {

    /**
     * FastDateFormat instances are thread-safe, so one shared formatter serves both the start and
     * end times.
     */
    private static final FastDateFormat DATE_FORMATTER = FastDateFormat.getInstance("H:mm:ss");

    private static final IndexWriter.MaxFieldLength MAX_FIELD_LENGTH = LuceneConnection.MAX_FIELD_LENGTH;

    private static final int MAX_BUFFERED_DELETE_TERMS = 10000;

    private final String[] indexPaths;

    private final boolean verbose;


    public static void main(String[] args) {
        setupLogging(true);
        Logs.APP_LOG.setLevel(Level.INFO);

        Logs.APP_LOG.info("FishEye Lucene Optimizer");

        InstanceLock lock = null;
        try {
            // A null lock means the lock is held elsewhere, so the method returns and the finally
            // block has nothing to release.
            lock = InstanceLock.acquireLock();

            if (lock == null) {
                Logs.APP_LOG.error("FishEye appears to be running. Shutdown before running optimize.");
                return;
            }

            // With no paths, usage hints are logged and nothing is optimized, but the lock is
            // still released.
            if (args == null || args.length == 0) {
                Logs.APP_LOG.error("Please enter the index(es) to optimize, separated by a space");
                Logs.APP_LOG.error("Example: optimize /path/to/firstindex /path/to/secondindex");

            } else {
                Logs.APP_LOG.info("Indexes to optimize: ");
                for (String indexPath : args) {
                    Logs.APP_LOG.info("  " + indexPath);
                }

                // Verbose is true here, so counts and timings are logged; OptimizeIndexes runs the
                // same class with it false.
                Optimize opt = new Optimize(args, true /* narrate */);
                opt.run();
            }
        }
        finally {
            if (lock != null) {
                lock.release();
            }
        }
    }

    /**
     * Creates an optimizer configured with the paths of the indexes and
     * if all the progress should be reported or just the errors.
     *
     * @param indexPaths   the path(s) to the index(es) to optimize
     * @param verbose      does the optimizer report it's progress?
     */
    public Optimize(String[] indexPaths, boolean verbose) {
        this.indexPaths = indexPaths;
        this.verbose = verbose;
    }

    /**
     * Runs the optimization procedure on all the indexes
     */
    public void run() {
        // Each path is handled on its own, and an IOException for one index is logged inside
        // optimize and does not stop the rest.
        for (String indexPath : indexPaths)
        {
            optimize(indexPath);
        }
    }

    private void optimize(String indexPath) {
        try {
            File path = new File(indexPath);
            if (!path.isDirectory()) {
                Logs.APP_LOG.error("Path " + indexPath + " is not a directory");
            }
            else {
                Directory index = null;
                try {
                    index = openIndex(path);
                    // An existing directory that holds no index is reported and skipped.
                    if (IndexReader.indexExists(index)) {
                        info(index);
                        optimize(index);
                    }
                    else {
                        Logs.APP_LOG.error("No index was found at " + indexPath);
                    }
                }
                finally {
                    // The index is still null if openIndex threw, and close tolerates that.
                    close(index);
                }
            }
        }
        catch(IOException e) {
            Logs.APP_LOG.error("Error while accessing the index on " + indexPath, e);
        }
    }

    private Directory openIndex(File path) throws IOException {
        Logs.APP_LOG.info("Opening index ... (" + path + ')');
        return FSDirectory.open(path);
    }

    private void info(Directory index) throws IOException {
        // we open the index in read only mode to get all the information we
        // need about docs, deleted docs and if optimized or not
        IndexReader indexReader = IndexReader.open(index, true);
        if (verbose) {
            Logs.APP_LOG.info("Index:");
            Logs.APP_LOG.info("  number of documents: " + indexReader.numDocs());
            Logs.APP_LOG.info("  number of deleted documents: " + indexReader.numDeletedDocs());
            Logs.APP_LOG.info("  is already optimized: " + (indexReader.isOptimized() ? "yes" : "no"));
        }
        // The reader is closed before optimize(Directory) opens a writer on the same directory.
        indexReader.close();
    }

    private void optimize(Directory index) throws IOException {
        IndexWriter indexWriter = new DefaultIndexWriterFactory().newIndexWriter(index, null, false,MAX_FIELD_LENGTH);
        // Merged segments are written in compound file format, and the delete-term buffer limit
        // comes from MAX_BUFFERED_DELETE_TERMS.
        indexWriter.setUseCompoundFile(true);
        indexWriter.setMaxBufferedDeleteTerms(MAX_BUFFERED_DELETE_TERMS);

        // This becomes true only after a successful close, so the finally block rolls back only
        // when optimize or close threw.
        boolean closed = false;
        try {
            long startTime = System.currentTimeMillis();
            if (verbose) {
                Logs.APP_LOG.info("Started to optimize at: " + DATE_FORMATTER.format(new Date(startTime)));
            }
            indexWriter.optimize();
            indexWriter.close();
            closed = true;
            if (verbose) {
                // Elapsed milliseconds are split into whole minutes and leftover seconds, so
                // 125000 ms gives 125000/60000 = 2 minutes and (125000 % 60000)/1000 = 5 seconds.
                long elapsedTime = System.currentTimeMillis() - startTime;
                Logs.APP_LOG.info("Done optimizing at: " + DATE_FORMATTER.format(new Date()) + " (it took: " +
                    (elapsedTime/(60*1000)) + " minutes, " + ((elapsedTime % (60 * 1000))/1000) + " seconds)");
            }
        }
        finally {
            if (!closed) {
                try {
                    // Rollback discards uncommitted changes and closes the writer; its own
                    // IOException is logged so it does not hide the original error.
                    indexWriter.rollback();
                } catch (IOException e) {
                    Logs.APP_LOG.error("Could not close the index writer", e);
                }
            }
            // Runs on both success and failure: if a write lock is still present once the writer
            // is gone, it is forcibly removed so the index can be opened later.
            if (IndexWriter.isLocked(index)) {
                IndexWriter.unlock(index);
            }
        }
    }

    /**
     * Errors are logged rather than thrown, so closing in a finally block cannot replace an
     * earlier exception.
     */
    private void close(Directory index) {
        if (index != null) {
            try {
                index.close();
            } catch (IOException e) {
                Logs.APP_LOG.error("Could not close the index", e);
            }
        }
    }
}
