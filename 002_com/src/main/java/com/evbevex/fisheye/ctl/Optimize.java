/*
 * Command-line tool that optimizes the Lucene indexes in the directories it is given. main stops
 * unless the instance lock can be taken, then hands the paths to run, which handles each one in
 * turn. For each path it checks for a directory, opens it, checks that an index exists, logs
 * statistics through a read-only reader, and then optimizes through an IndexWriter. An IOException
 * on one path is logged and the remaining paths still run.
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
 * Optimize Lucene indexes of FishEye.
 *
 */
public class Optimize extends BaseCommand {

    private static final FastDateFormat DATE_FORMATTER = FastDateFormat.getInstance("H:mm:ss");
    private static final IndexWriter.MaxFieldLength MAX_FIELD_LENGTH = LuceneConnection.MAX_FIELD_LENGTH;
    private static final int MAX_BUFFERED_DELETE_TERMS = 10000;

    private final String[] indexPaths;
    /**
     * Controls only the statistics and timing output; the optimization runs either way.
     */
    private final boolean verbose;

    public static void main(String args[]) {
        setupLogging(true);
        Logs.CONSOLE.setLevel(Level.INFO);
        
        Logs.CONSOLE.info("FishEye Lucene Optimizer");

        InstanceLock lock = null;
        try {
            // A null lock means the instance is already held. The finally below releases the lock
            // only when it was actually acquired.
            lock = InstanceLock.acquireLock();
            if (lock == null) {
                Logs.CONSOLE.error("FishEye appears to be running. Shutdown before running optimize.");
                return;
            }

            if (args != null && args.length != 0) {
                Logs.CONSOLE.info("Indexes to optimize: ");
                for (String indexPath : args) {
                    Logs.CONSOLE.info("  " + indexPath);
                }
                new Optimize(args, true).run();
            } else {
                Logs.CONSOLE.error("Please enter the index(es) to optimize, separated by a space");
                Logs.CONSOLE.error("Example: optimize /path/to/firstindex /path/to/secondindex");
            }
        } finally {
            if (lock != null) {
                lock.release();
            }
        }
    }

    public Optimize(String[] indexPaths, boolean verbose) {
        this.indexPaths = indexPaths;
        this.verbose = verbose;
    }

    /**
     * Paths run in array order. optimize(String) catches IOException for each path, so one bad
     * path does not stop the rest.
     */
    public void run() {
        for (String indexPath : indexPaths) {
            optimize(indexPath);
        }
    }

    private void optimize(String indexPath) {

        try {
            final File path = new File(indexPath);
            if (!path.isDirectory()) {
                Logs.CONSOLE.error("Path " + indexPath + " is not a directory");
                return;
            }

            // Declared outside the try so the finally can close it. It stays null if openIndex
            // throws, and close accepts null.
            Directory index = null;
            try {
                index = openIndex(path);

                if (IndexReader.indexExists(index)) {
                    info(index);
                    optimize(index);
                }
                else {
                    Logs.CONSOLE.error("No index was found at " + indexPath);
                }
            } finally {
                close(index);
            }
        } catch (IOException e) {
            Logs.CONSOLE.error("Error while accessing the index on " + indexPath, e);
        }
    }

    private Directory openIndex(File path) throws IOException {
        Logs.CONSOLE.info("Opening index ... (" + path + ')');
        return FSDirectory.open(path);
    }

    private void info(Directory index) throws IOException {
        // The reader is closed again before optimize opens a writer on the same directory, so the
        // two are not held at once.
        IndexReader indexReader = IndexReader.open(index, true);
        if (verbose) {
            Logs.CONSOLE.info("Index:");
            Logs.CONSOLE.info("  number of documents: " + indexReader.numDocs());
            Logs.CONSOLE.info("  number of deleted documents: " + indexReader.numDeletedDocs());
            Logs.CONSOLE.info("  is already optimized: " + (indexReader.isOptimized() ? "yes" : "no"));
        }
        indexReader.close();
    }

    private void optimize(Directory index) throws IOException {
        IndexWriter indexWriter = new DefaultIndexWriterFactory().newIndexWriter(index, null, false, MAX_FIELD_LENGTH);
        // Compound-file format is turned on so the merged segment is written in that format.
        indexWriter.setUseCompoundFile(true);
        indexWriter.setMaxBufferedDeleteTerms(MAX_BUFFERED_DELETE_TERMS);

        // Set only after close succeeds. If optimize or close throws, the finally rolls the writer
        // back instead, which discards its uncommitted changes.
        boolean closed = false;
        try {
            final long startTime = System.currentTimeMillis();
            if (verbose) {
                Logs.CONSOLE.info("Started to optimize at: " + DATE_FORMATTER.format(new Date(startTime)));
            }

            indexWriter.optimize();
            indexWriter.close();
            closed = true;

            if (verbose) {
                final long elapsedTime = System.currentTimeMillis() - startTime;
                // Elapsed milliseconds are split into minutes and seconds. For example, 125000 ms
                // gives 125000 / 60000 = 2 minutes and 125000 % 60000 / 1000 = 5 seconds.
                Logs.CONSOLE.info("Done optimizing at: " + DATE_FORMATTER.format(new Date()) + " (it took: " + elapsedTime / 60000 + " minutes, " + elapsedTime % 60000 / 1000 + " seconds)");
            }
        } finally {
            if (!closed) {
                try {
                    indexWriter.rollback();
                } catch (IOException e) {
                    Logs.CONSOLE.error("Could not close the index writer", e);
                }
            }
            // A write lock still left in the directory, for example after a failed close, is
            // removed so a later run can open a writer.
            if (IndexWriter.isLocked(index)) {
                IndexWriter.unlock(index);
            }
        }
    }

    private void close(Directory index) {
        // index is null when openIndex failed. A close error is only logged, so it does not
        // replace an exception already thrown by the caller's try.
        if (index != null) {
            try {
                index.close();
            } catch (IOException e) {
                Logs.CONSOLE.error("Could not close the index", e);
            }
        }
    }
}
