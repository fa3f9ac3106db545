package com.evbevex.fisheye.rep.impl;

import com.evbevex.fisheye.Path;
import com.evbevex.fisheye.infinitydb.UniqueStringTable;
import com.evbevex.obfuscate.idbn9vw1p._Cu;
import com.evbevex.obfuscate.idbn9vw1p._EntityClass;
import com.evbevex.obfuscate.idbn9vw1p._ItemSpace;

import java.io.IOException;

/**
 * Utility class for methods applicable only to sources with revisions that are numeric
 * with a global sequence.
 */
public class NumberBasedRevisionUtil {
    /**
     * -1 cannot be used as a real limit because it means no limit.
     */
    public final static int NO_LIMIT = -1;

    /**
     * Returns the most recent change set ID found on a path, up to and including a specified revision id
     * @param db The database connection.
     * @param pathTable The path string table.
     * @param pathIndexTable The index of change sets by path.
     * @param path The file path.
     * @param limitRevision The highest revision to consider, or NO_LIMIT (i.e. -1) for no limit.
     * @return The change set ID, or -1.
     */

    public static long getLatestCsIdOnPathUpTo(_ItemSpace db, UniqueStringTable pathTable, _EntityClass pathIndexTable, Path path,
                                               long limitRevision) throws IOException {
        _Cu buf;
        long csid = -1;

        // An unknown path returns -1 without touching the index.
        long pathId = pathTable.find(path.getPath());
        if (pathId != -1) {
            buf = _Cu.alloc();
            buf.append(pathIndexTable);
            buf.append(pathId);
            int prefixLength = buf.length();
            // Add revision limit if specified.
            if (limitRevision != NO_LIMIT) {
                // Add one so that previous() also finds limitRevision itself.
                buf.append(limitRevision + 1);
            } else {
                // Infinity sorts after every id, so previous finds the highest entry on the path.
                buf.appendInfinity();
            }
            // previous moves to the last entry below buf within the prefix; with a limit of 100
            // the search starts at 101 and lands on 100 or lower.
            if (db.previous(buf, prefixLength)) {
                csid = buf.longAt(prefixLength);
            }
        }
        return csid;
    }
}
