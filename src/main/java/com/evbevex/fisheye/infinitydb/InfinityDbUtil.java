/*
 * Helpers around the database file: logging the text printed during getVersion, creating an empty
 * file before InfinityDbHandle opens it, and reading or incrementing counters stored under a table
 * and name. The counter helpers take a fresh _Cu from alloc and hand it back to dispose in a
 * finally block.
 */
package com.evbevex.fisheye.infinitydb;

import com.evbevex.fisheye.logging.Logs;
import com.evbevex.obfuscate.idbn9vw1p._Cu;
import com.evbevex.obfuscate.idbn9vw1p._EntityClass;
import com.evbevex.obfuscate.idbn9vw1p._ItemSpace;
import com.evbevex.obfuscate.idbn9vw1p._n9vw1pIDB;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;

public class InfinityDbUtil {


    public static void logLicensingMessage() {

        final PrintStream sysOut = System.out;
        try {
            final ByteArrayOutputStream bos = new ByteArrayOutputStream();
            // Redirects System.out so the output of getVersion lands in bos; the finally block
            // restores the original stream even if getVersion throws.
            System.setOut(new PrintStream(bos));

            _n9vw1pIDB.getVersion();

            String licensing = new String(bos.toByteArray());
            for (String line : licensing.split(System.getProperty("line.separator"))) {
                Logs.APP_LOG.info(line);
            }

        } finally {
            System.setOut(sysOut);
        }
    }


    public static boolean createIfNeccessary(File dbFile) throws IOException {
        if (dbFile.isFile()) {
            // An existing file is left untouched and reported with false.
            return false;
        }

        final File parentDir = dbFile.getParentFile();
        if (parentDir != null) {
            if (!parentDir.exists()) {
                if (!parentDir.mkdirs()) {
                    throw new IOException("could not create parent directory " + parentDir + " for db file " + dbFile.getName());
                }
            }
            // Catches a parent path that exists but is a regular file.
            if (!parentDir.isDirectory()) {
                throw new IOException("could not create parent for " + dbFile);
            }
        }
        // Created and closed at once so that InfinityDbHandle.open can then open it with its own
        // cache size.
        final _n9vw1pIDB db = _n9vw1pIDB.create(dbFile.getAbsolutePath(), false);
        db.close();

        return true;
    }

    /*
     * increments the stored number and returns its previous value (0 if there was none)
     */
    public static long incrementLong(_ItemSpace db, _EntityClass constantsTable, String constantName) throws IOException {
        final _Cu cu = _Cu.alloc();
        try {
            cu.append(constantsTable).append(constantName);

            // Length of table plus name, taken before next() appends the stored value, so
            // setLength can cut that value off again.
            final int prefixLength = cu.length();
            final long value;
            if (db.next(cu, prefixLength)) {
                value = cu.longAt(prefixLength);
            } else {
                value = 0;
            }
            // For example, a stored 5 is replaced by 6 and 5 is returned; with nothing stored, 1
            // is written and 0 returned.
            cu.setLength(prefixLength).append(value + 1);
            db.update(cu, prefixLength);

            return value;
        } finally {
            _Cu.dispose(cu);
        }
    }

    /**
     * a helper method for reading a stored number; 0 if there is none
     */
    public static long getLong(_ItemSpace db, _EntityClass constantsTable, String constantName) throws IOException {
        final _Cu cu = _Cu.alloc();
        try {
            cu.append(constantsTable).append(constantName);

            final int prefixLength = cu.length();
            final long value;
            if (db.next(cu, prefixLength)) {
                value = cu.longAt(prefixLength);
            } else {
                value = 0;
            }

            return value;
        } finally {
            _Cu.dispose(cu);
        }
    }
}
