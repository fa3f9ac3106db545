package com.evbevex.fisheye.rep.impl;

import com.atlassian.fecru.util.EggTimer;
import com.evbevex.fisheye.Path;
import com.evbevex.fisheye.infinitydb.InfinityDbHandle;
import com.evbevex.fisheye.rep.DbException;
import com.evbevex.obfuscate.idbn9vw1p._Cu;
import com.evbevex.obfuscate.idbn9vw1p._ItemSpace;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Finds where a path suffix (such as the paths of a patch) can sit in a repository, through the
 * suffix path index.
 */
public final class SuffixSearchUtil {

    private SuffixSearchUtil() {
    }

    /**
     * @return each root that, followed by the suffix, is a path of the repository; cut short
     *         (with the roots found so far) when the timer runs out
     */
    public static List<Path> findPathRoots(InfinityDbHandle dbh, CommonRevInfoDAO revInfo, Path suffix, boolean caseSensitive,
                                           EggTimer timer) throws IOException, DbException {
        long suffixId = revInfo.getPathId(suffix, revInfo.getStringTables().suffixDB);
        if (suffixId == -1) {
            return Collections.emptyList();
        }
        _ItemSpace db = dbh.get();
        List<Path> roots = new ArrayList<Path>();
        _Cu cu = _Cu.alloc().append(CommonSchema.E_SUFFIXPATHS_TO_PATHID).append(suffixId);
        try {
            int offset = cu.length();
            while (db.next(cu, offset)) {
                Path root = revInfo.getPath(cu.longAt(offset)).getStripTail(suffix, caseSensitive);
                if (root != null) {
                    roots.add(root);
                }
                if (timer != null && timer.isTimeExpired()) {
                    break;
                }
            }
        } finally {
            cu.dispose();
        }
        return roots;
    }
}
