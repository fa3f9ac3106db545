/*
 * Keeps a file's Perforce revisions keyed by changelist number and turns user-supplied revision
 * strings into changelist strings, trying changelist matching first and then tag, branch and HEAD
 * lookup.
 */
package com.evbevex.fisheye.perforce;

import com.evbevex.fisheye.Path;
import com.evbevex.fisheye.rep.DbException;
import com.evbevex.fisheye.rep.FileRevision;
import com.evbevex.fisheye.rep.SortedMapFileHistory;

import com.google.common.collect.TreeMultimap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.SortedMap;

/**
 * Perforce FileHistory implementation.
 */

public class P4FileHistory extends SortedMapFileHistory {

    public P4FileHistory(Path path, TreeMultimap<Long, FileRevision> revisions) {
        super(path, revisions);
    }

    /**
     * A numeric string that is a changelist in the history is returned as given; otherwise the
     * nearest earlier changelist holding a revision of lpath wins. With revisions at 10, 20 and
     * 35, "30" checks 20 and then 10, giving "20" if 20 has a revision of lpath.
     */
    public String resolveRevisionFromString(Path lpath, String s) throws DbException {
        try {
            Long rev = Long.valueOf(s);
            if (getRevisionMap().containsKey(rev)) {
                return s; // this rev is in the ancestry of the file and is found
            } else {
                // we found a csid which is not in the file ancestry. Need to step back and find the most recent revision
                SortedMap<Long, Collection<FileRevision>> headMap = getRevisionMap().asMap().headMap(rev);
                List<Long> keys = new ArrayList<Long>(headMap.keySet());
                for (int i = keys.size() - 1; i >= 0; i--) {
                    Long key = keys.get(i);
                    Collection<FileRevision> valueList = headMap.get(key);
                    for (FileRevision revision : valueList) {
                        if (revision.getPath().equals(lpath)) {
                            return key.toString();
                        }
                    }
                }
            }
        } catch (NumberFormatException e) {
            // get on with doing the search.
        }

        // Non-numeric strings, and numbers with no earlier match, reach this scan: a tag match
        // returns at once, otherwise the newest-dated revision on a branch named s is used.
        FileRevision br = null;
        for (FileRevision info : getRevisions()) {
            if (info.getTags().contains(s)) {
                return info.getRevision();
            } else if (info.getBranch().equals(s)) {
                if (br == null) {
                    br = info;
                } else {
                    if (info.getDate() > br.getDate()) br = info;
                }
            }
        }
        if (br != null) return br.getRevision();
        // HEAD is tried only after tags and branches, so a tag or branch named HEAD takes
        // precedence.
        if ("HEAD".equals(s)) return getHead();

        return null;
    }

    public String getMainBranch() {
        return "head";
    }
}
