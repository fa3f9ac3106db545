package com.evbevex.fisheye.web;

import com.evbevex.fisheye.rep.FileHistory;
import com.evbevex.fisheye.rep.FileRevision;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Looks after the processing of the requests for file history. The underlying
 * FE library FileHistory class returns a full set of FileRevision objects
 * which make up a history.
 *
 */
public class FisheyeFileHistoryExplorer {


    /**
     * ArrayListMultimap keeps insertion order per key, so each branch's revisions stay in the
     * order they are added below.
     */
    private final Multimap<String, FileRevision> mBranchMap = ArrayListMultimap.create();
    private int mWbSkippedCount = 0;
    private String mMainBranchName;

    public FisheyeFileHistoryExplorer(FileHistory history, WaybackSpec wb) {
        this(history, wb, null);
    }

    public FisheyeFileHistoryExplorer(FileHistory history, WaybackSpec wb, CookiePreferences userPreferences) {

        // we're not doing anything clever with branch revision ordering so
        // we'll use a map

        mMainBranchName = history.getMainBranch();

        // User set a view mode cookie, override waybackspec branch/tag restrictions
        boolean ignoreBranchAndTagConstraints = userPreferences != null && "l".equals(userPreferences.getPreference("viewMode"));
        for (String br : history.getBranches()) {
            List<String> revs = history.getRevisions(br);
            // Reverses the returned list, so each branch stores its revisions in the opposite
            // order to the one history gives.
            Collections.reverse(revs);

            // get the list of individual file revisions making this
            // list
            for (String rev : revs) {
                List<FileRevision> histRevs = history.getRevisionsForRev(rev);
                for (FileRevision info : histRevs) {

                    // With no wayback spec every revision is kept. Otherwise rejected revisions
                    // are only counted. A branch whose revisions are all rejected gets no key, so
                    // it is absent from both getInfoMap and getBranchNames.
                    if (wb != null) {
                        if (wb.matchesRevision(info, ignoreBranchAndTagConstraints)) {
                            mBranchMap.put(br, info);
                        } else {
                            mWbSkippedCount++;
                        }
                    } else {
                        mBranchMap.put(br, info);
                    }
                }
            }
        }
    }

    public Map<String, Collection<FileRevision>> getInfoMap() {
        // This is a live view of the multimap, not a copy.
        return mBranchMap.asMap();
    }

    public List<String> getBranchNames() {
        List<String> sortedList = new ArrayList<String>(mBranchMap.keySet());

        Collections.sort(sortedList);

        // Move the mainBranchName, if present, to the top of the list
        if (mMainBranchName != null) {
            int i = sortedList.indexOf(mMainBranchName);
            // An index of 0 means it is already first. An index of -1 means the main branch kept
            // no revisions, and the list stays purely sorted.
            if (i > 0) {
                sortedList.add(0, sortedList.remove(i));
            }
        }
        return sortedList;
    }
}
