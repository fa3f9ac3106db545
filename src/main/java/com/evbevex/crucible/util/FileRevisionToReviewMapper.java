/*
 * Maps file revisions to the reviews that include them, querying review and revision rows at most
 * once per file path for each instance. Calling seedPaths or seedKeys first fetches rows for many
 * paths in one batch. findReviewsForRevision then fills the revision-key-to-reviews map for that
 * revision's path on first use. Paths missing from the seed fall back to a query for that path
 * alone.
 */
package com.evbevex.crucible.util;

import com.evbevex.crucible.model.CrucibleRevision;
import com.evbevex.crucible.model.Review;
import com.evbevex.crucible.model.managers.FileRevisionManager;
import com.evbevex.crucible.revision.source.Source;
import com.evbevex.fisheye.rep.RevInfoKey;
import com.google.common.collect.Multimap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class FileRevisionToReviewMapper {

    private final Source source;

    /**
     * Paths whose rows are already in reviewMap; a seed given after a path was searched is never
     * used for that path.
     */
    private final Set<String> filesAlreadySearched = new HashSet<String>();
    /**
     * Null until seedPaths runs with a non-null list; each later seed replaces the earlier one.
     */
    private Multimap<String, Object[]> reviewsAndRevisionsForPaths = null;
    private final HashMap<RevInfoKey, Set<Review>> reviewMap = new HashMap<RevInfoKey,Set<Review>>();

    public FileRevisionToReviewMapper(Source source) {
        this.source = source;
    }

    public void seedPaths(List<String> paths) {
        if (paths == null) return;
        reviewsAndRevisionsForPaths = FileRevisionManager.getReviewsAndRevisionsForPaths(source, paths);
    }

    public void seedKeys(Collection<RevInfoKey> keys) {
        if (keys == null) return;
        List<String> paths = new ArrayList<String>();
        for (RevInfoKey key : keys) {
            paths.add(key.getPath().getPath());
        }
        seedPaths(paths);
    }

    public Collection<Review> findReviewsForRevision(RevInfoKey rk) {
        doSearch(rk);
        // Gives a fresh empty set when no review holds rk, even if other revisions of the same
        // path matched.
        Set<Review> result = reviewMap.get(rk);
        return (result != null) ? result : new HashSet<Review>();
    }

    private void doSearch(RevInfoKey rk) {
        final String path = rk.getPath().getPath();

        if (filesAlreadySearched.contains(path)) return;
        filesAlreadySearched.add(path);

        Collection<Object[]> rs = null;

        // A path that was never seeded, or is absent from the batch result, is queried on its own
        // below.
        if (reviewsAndRevisionsForPaths != null && reviewsAndRevisionsForPaths.containsKey(path)) {
            rs = reviewsAndRevisionsForPaths.get(path);
        }

        if (rs == null) {
            rs = FileRevisionManager.getReviewsAndRevisionsForPath(source, path);
        }

        // Each row is a review followed by a revision; the LinkedHashSet keeps reviews in row
        // order and drops duplicates.
        for (Object[] row : rs) {
            final Review review = (Review) row[0];
            CrucibleRevision cruRev = (CrucibleRevision) row[1];
            Set<Review> reviews = reviewMap.get(cruRev.getRevInfoKey());
            if (reviews == null) {
                reviews = new LinkedHashSet<Review>();
                reviewMap.put(cruRev.getRevInfoKey(), reviews);
            }
            reviews.add(review);
        }
    }

}
