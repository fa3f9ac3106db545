/*
 * Adapts the shared recent-changes search to return changeset data objects. It supplies the date
 * ordering for either direction, converts each found ChangeSet into a ChangesetDataFE with its
 * file-revision iterator, and reads the date of the last result. The search runs against the
 * repository of the single RevisionCache given at construction, which is also returned for every
 * repository name.
 */
package com.evbevex.fisheye.csindex;

import com.atlassian.crucible.spi.impl.SPIUtils;
import com.atlassian.fisheye.spi.data.ChangesetDataFE;
import com.evbevex.fisheye.cache.RecentChangesParams2;
import com.evbevex.fisheye.cache.RevisionCache;
import com.evbevex.fisheye.lucene.CrossRepLuceneIndexes;
import com.evbevex.fisheye.lucene.LuceneConnection;
import com.evbevex.fisheye.rep.ChangeSet;
import com.evbevex.fisheye.rep.DbException;
import com.evbevex.fisheye.util.CompareUtil;
import com.evbevex.fisheye.util.SortedList;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class SpiRecentChangesSearcher2 extends BaseRecentChangesSearcher2<ChangesetDataFE> {

    private RevisionCache cache;
    private SPIUtils spiUtils;

    public SpiRecentChangesSearcher2(RevisionCache cache, LuceneConnection<CrossRepLuceneIndexes> conn, SPIUtils spiUtils) {
        super(conn);
        this.cache = cache;
        this.spiUtils = spiUtils;
    }

    /**
     * Orders results oldest first via CompareUtil on their dates.
     */
    private static final Comparator<ChangesetDataFE> COMPARE_TOWARDS_FUTURE  = new Comparator<ChangesetDataFE>() {
        public int compare(ChangesetDataFE first, ChangesetDataFE second) {
            return CompareUtil.compare(first.getDate(), second.getDate());
        }
    };

    /**
     * Negates the same comparison to order results newest first.
     */
    private static final Comparator<ChangesetDataFE> COMPARE_TOWARDS_PAST = new Comparator<ChangesetDataFE>() {
        public int compare(ChangesetDataFE first, ChangesetDataFE second) {
            return -CompareUtil.compare(first.getDate(), second.getDate());
        }
    };

    protected Comparator<ChangesetDataFE> getComparator(boolean towardsFuture) {
        return towardsFuture ? COMPARE_TOWARDS_FUTURE : COMPARE_TOWARDS_PAST;
    }

    /**
     * The branch set is a singleton when the changeset has a branch and null otherwise. File
     * revisions are passed as an iterator together with their count.
     */
    protected ChangesetDataFE transformResult(ChangeSet cs) throws DbException {
        return ChangesetDataFE.newBuilder()
                .setCsid(cs.getId())
                .setDisplayId(cs.getDisplayId())
                .setDate(cs.getDateValue())
                .setBranches(cs.getBranch() != null ? Collections.singleton(cs.getBranch()) : null)
                .setAuthor(cs.getAuthor())
                .setComment(cs.getComment())
                .setFileRevisions(spiUtils.createFileRevisionKeyDataIterator(cs), cs.getRevisionInfosCount())
                .build();
    }

    /**
     * Takes the date of the last element as epoch milliseconds; results must be non-empty and that
     * date non-null.
     */
    protected Long getDateOfLastItem(SortedList<ChangesetDataFE> results) {
        return results.getLast().getDate().getTime();
    }

    /**
     * Ignores rep and returns the single cache, so this searcher serves only one repository.
     */
    protected RevisionCache getCache(String rep) {
        return cache;
    }

    /**
     * Searches the repository named by the cache, so callers pass only the parameters.
     */
    public List<ChangesetDataFE> findRecentChangeSets(RecentChangesParams2 params) throws DbException {
        return super.findRecentChangeSets(cache.getRepositoryName(), params);
    }
}
