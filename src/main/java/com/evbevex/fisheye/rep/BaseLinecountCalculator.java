/*
 * Computes per-author line count data for each file revision of one repository and feeds it into
 * the bucket graph, resuming from the last revid and changeset id already indexed. calcBlame
 * drives a run: indexRevisions walks revision ids in the cache database and turns each unindexed
 * one into ParameterSetInsertion records through getRevIdData, then indexChangesets passes later
 * changesets to an optional subclass hook. When the cache stores diffs, a revision's blame spans
 * come from its first ancestor's stored spans plus its hunks, or from the repository's blame
 * fallback when it has several ancestors, and are saved for later revisions to build on.
 * Otherwise, or when blame fails, only the net added-minus-removed count is recorded. The
 * currentRevs field holds the revision being processed with its lazily loaded ancestors and
 * predecessor.
 */
package com.evbevex.fisheye.rep;

import com.atlassian.fisheye.bucket.BucketGraph;
import com.atlassian.fisheye.bucket.ParameterSetInsertion;
import com.atlassian.fisheye.bucket.Period;
import com.evbevex.fisheye.Path;
import com.evbevex.fisheye.ScmType;
import com.evbevex.fisheye.cache.InternalRevisionCache;
import com.evbevex.fisheye.diff.Hunk;
import com.evbevex.fisheye.infinitydb.InfinityDbHandle;
import com.evbevex.fisheye.infinitydb.UniqueStringTable;
import com.evbevex.fisheye.logging.Logs;
import com.evbevex.fisheye.rep.impl.CommonFileRevision;
import com.evbevex.fisheye.rep.impl.CommonSchema;
import com.evbevex.fisheye.util.IntPair;
import com.evbevex.fisheye.util.LRUCache;
import com.evbevex.fisheye.util.LRUCacheStrong;
import com.evbevex.fisheye.util.SumMap;
import com.evbevex.obfuscate.idbn9vw1p._Cu;
import com.evbevex.obfuscate.idbn9vw1p._ItemSpace;

import it.unimi.dsi.fastutil.objects.Object2IntOpenHashMap;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class BaseLinecountCalculator implements LinecountCalculator {
    /**
     * Shared with the engine; carries progress messages, the slurp-in-progress flag and the stop
     * request polled during both indexing loops.
     */
    protected final RepositoryStatus status;
    private final String repoName;
    /**
     * Count of revids that produced data in this run, used only for progress messages.
     */
    private int numProcessed = 0;
    /**
     * Memoises revision authors for getHistoryFromInfDb, keyed by repository name plus revid.
     */
    private final LRUCache<String, String> revAuthorCache = new LRUCacheStrong<String, String>(1000, null);
    /**
     * The revision being processed and its relatives. calcBlame replaces it per revid, while
     * calcSimpleLoc(int) reuses it when it is already set, so indexRevisions clears it after each
     * revid.
     */
    private FileRevisions currentRevs;
    private final RepositoryEngine engine;

    /**
     * Stays null here, which makes indexChangesets a no-op; a subclass assigns it to receive each
     * changeset.
     */
    protected ChangesetLinecountCalculator changesetLinecountCalculator = null;

    public BaseLinecountCalculator(RepositoryEngine engine) {
        this.engine = engine;
        status = engine.getStatus();
        this.repoName = engine.getName();
    }

    /**
     * Revisions are indexed before changesets, and the in-progress flag is cleared in finally even
     * when indexing throws.
     */
    public void calcBlame() throws DbException {
        InfinityDbHandle infDb = getCache().getInfDb();

        try {
            status.setLocSlurpInProgress(true);
            indexRevisions();
            indexChangesets();
            // The summary message is set and then cleared straight away, so status ends empty once
            // the run finishes.
            status.setMessage(repoName + ": Finished generating line count data, " + numProcessed + " revisions processed");
            status.setMessage("");
        } catch (IOException e) {
            // Only IOException is wrapped here; DbException from indexing passes straight through
            // and skips the commit below.
            throw new DbException(repoName + ": Error reading database in linecount slurp", e);
        } finally {
            status.setLocSlurpInProgress(false);
        }

        // A failed commit is logged and rolled back rather than rethrown, so calcBlame still
        // returns normally.
        try {
            getCache().commit();
        } catch (DbException e) {
            Logs.APP_LOG.error("Problem commiting author linecount, rolling back", e);
            try {
                infDb.rollback();
            } catch (IOException e1) {
                Logs.APP_LOG.error("Problem rolling back author linecount", e1);
            }
        }
    }

    private void indexChangesets() throws DbException {
        if (changesetLinecountCalculator != null) {
            // Resumes after the last changeset id recorded in the bucket graph and records each id
            // as soon as it is handled, so a stopped run restarts at the next one.
            getCache().visitChangesetIds(getBucketGraph().getLastChangesetIdIndexed(), new UniqueStringTable.Visitor() {
                public boolean visit(long id, CharSequence str) throws DbException {
                    changesetLinecountCalculator.indexChangeset(id, str);
                    getBucketGraph().setLastChangesetIdIndexed(id);
                    // Returning false ends the visit once a stop is requested.
                    return ! status.isStopRequested();
                }
            });
        }
    }

    private void indexRevisions() throws DbException, IOException {
        // The cursor starts with the revision-info entity prefix; its length is kept so the revid
        // key can be read and advanced just after it.
        _Cu revidCursor = _Cu.alloc().append(CommonSchema.RevInfo.ENTITY);

        int revidCursorPrefixLength = revidCursor.length();

        // Appending the last indexed revid makes the scan start there rather than at the first
        // revision.
        revidCursor.append(getBucketGraph().getLastRevIdIndexed());

        _ItemSpace db = getCache().getInfDb().get();

        // Each call moves the cursor to the next key that shares the prefix, ending the loop when
        // none remain.
        while (db.next(revidCursor, revidCursorPrefixLength)) {
            // Returning before setRevIdIndexed leaves the current revid unmarked, so a later run
            // processes it again.
            if (status.isStopRequested()) return;

            int revid = (int) revidCursor.longAt(revidCursorPrefixLength);
            // Already indexed revids are skipped but still marked and stepped over below.
            if (!getBucketGraph().isRevIdIndexed(revid)) {
                List<ParameterSetInsertion> newData = getRevIdData(revid);

                for (ParameterSetInsertion data : newData) {
                    getBucketGraph().addRevision(data);
                }
                incProcessed();
            }

            // Marked whether or not data was produced, including revisions that returned an empty
            // list.
            getBucketGraph().setRevIdIndexed(revid);

            // Cuts the key back to just the revid and increments it, so the next call to next
            // continues with the following revid.
            int offsetAfterKey = revidCursor.skipLong(revidCursorPrefixLength);
            revidCursor.setLength((offsetAfterKey));
            revidCursor.incrementSuffix(revidCursorPrefixLength);

            // Cleared so the next revid's calcSimpleLoc loads its own revision instead of reusing
            // this one.
            currentRevs = null;
        }
    }

    /**
     * The blame path is used only when the cache stores diffs, since it needs each revision's
     * hunks; otherwise only net counts are available.
     */
    public List<ParameterSetInsertion> getRevIdData(int revid) throws DbException {
        if (getCache().isStoreDiffs()) {
            return calcBlame(revid);
        } else {
            return calcSimpleLoc(revid);
        }
    }

    public ParameterSetInsertion getParameterSetInsertion(Path path, String branch, Date date, SumMap<String> linecountByAuthor, String commitAuthor, boolean isTrunklike, int revcount, long subBranchId) throws DbException {
        // The date is turned into a time bucket using the bucket graph's time zone, so the same
        // instant can fall into different buckets under different zones.
        int bucket = new Period(date, getBucketGraph().getTimeZone()).getBucket();
        return new ParameterSetInsertion(path, branch, bucket, linecountByAuthor, commitAuthor, revcount, isTrunklike, subBranchId);
    }

    private List<ParameterSetInsertion> calcSimpleLoc(FileRevision rev) throws DbException {
        SumMap<String> map = new SumMap<String>(new Object2IntOpenHashMap());
        // With author line counts disabled, every revision is attributed to one shared key.
        String author = getCache().isAuthorLocEnabled() ? rev.getAuthor() : "__ALL_AUTHORS__";
        long subBranchId = getCache().getSubBranchId(rev.getChangeSetId());

        List<ParameterSetInsertion> data = new ArrayList<ParameterSetInsertion>();

        // For CVS, each branch this revision starts gets an entry carrying the full line count
        // with a revcount of 0, so the branch gains the file's lines without counting as a commit.
        if (getCache().getRepositoryType() == ScmType.CVS) {
            map.put(author, rev.getLineCount());
            for (String branch : rev.getBranchPoints()) {
                data.add(getParameterSetInsertion(rev.getPath(), branch, getRevDate(rev), map, author, isCvsTrunk(rev, branch), 0, subBranchId));
            }
        }

        map.clear();
        // The revision's own entry carries the net change with a revcount of 1; for example 10
        // added and 3 removed records +7 for the author.
        map.put(author, rev.getLinesAdded() - rev.getLinesRemoved());
        data.add(getParameterSetInsertion(rev.getPath(), rev.getBranch(), getRevDate(rev), map, author, rev.isTrunkLike(), 1, subBranchId));
        return data;
    }

    private List<ParameterSetInsertion> calcSimpleLoc(int revid) throws DbException {
        // Reuses currentRevs when it is set, which indexRevisions guarantees is only for the same
        // revid.
        if (currentRevs == null) currentRevs = new FileRevisions(revid);
        return calcSimpleLoc(currentRevs.rev);
    }

    public History getHistory(RevInfoKey rk) throws DbException {
        return getHistoryFromInfDb(rk);
    }

    private History getHistoryFromInfDb(RevInfoKey rk) throws DbException {
        // Returns null when no spans are stored for the key, which callers take as a missing
        // history.
        List<BlameChunk> blameSpans = getCache().getBlameSpans(rk);
        if (blameSpans != null) {
            AuthorBlameLines lines = new AuthorBlameLines(getCache());
            // The lines get their own copy of the spans, so later hunk edits on them do not touch
            // the list used for the sums below.
            lines.setBlame(new LinkedList<BlameChunk>(blameSpans));

            SumMap<String> authorLinecount = new SumMap<String>(new Object2IntOpenHashMap());
            for (BlameChunk span : blameSpans) {
                // Each span's length is credited to the author of the revision that wrote it; for
                // example spans of 4 and 6 lines from two revisions by one author give that author
                // 10.
                authorLinecount.addValue(getFileRevisionAuthor(span.getRevId()), span.getLength());
            }
            return new History(authorLinecount, lines);
        } else {
            return null;
        }
    }

    private String getFileRevisionAuthor(final int revId) throws DbException {
        try {
            // On a miss the factory fetches the author from the cache; updateValue does nothing,
            // so cached entries are never refreshed.
            return revAuthorCache.get(repoName + ":" + revId, new LRUCache.ValueFactory<String, String>() {
                public String createValue() throws Exception {
                    return getCache().getAuthorOfRevision(revId);
                }

                public void updateValue(String key, String newval) throws Exception {
                }
            });
        }
        catch (LRUCache.ValueFactoryException e) {
            // Failures raised inside the factory reach callers as DbException.
            throw new DbException(e);
        }
    }

    private List<ParameterSetInsertion> calcBlame(int revid) throws DbException {
        // Always loads a fresh FileRevisions, so ancestors and predecessor are looked up for this
        // revid.
        currentRevs = new FileRevisions(revid);

        CommonFileRevision rev = currentRevs.rev;

        if (rev == null) {
            Logs.APP_LOG.debug(repoName + ": Revision is null for revid " + revid);
            return Collections.emptyList();
        } else if (rev.isDir() || engine.getPathMatcher().isTag(rev.getPath())) {
            return Collections.emptyList();
        } else if (rev.isDead() && rev.getAncestors().isEmpty()) {

            // delete-only-branch (Dead-only branch)
            return insertAuthorBlameRevision(rev, SumMap.<String>getInstance(""), SumMap.<String>getInstance(""));
        } else if (rev.getAncestors().size() > 1) {
            // Several ancestors cannot be merged from one ancestor's spans, so blame comes from
            // the repository instead.
            return calcBlameFromScm(rev);
        } else {
            return calcBlameBasedOnAncestor(rev);
        }
    }

    private List<ParameterSetInsertion> calcBlameBasedOnAncestor(CommonFileRevision rev) throws DbException {
        try {
            History revHistory = null;
            History ancestorHistory = null;
            CommonFileRevision ancestor = null;
            CommonFileRevision predecessor = null;

            if (!rev.getAncestors().isEmpty()) {
                // Only the first listed ancestor is used; getAncestor returns null when no loaded
                // ancestor matches the key.
                ancestor = currentRevs.getAncestor(rev.getAncestors().get(0));

                if (ancestor != null && !ancestor.isDead() && ancestor.getLineCount() != 0) {
                    ancestorHistory = getHistory(ancestor.getRevInfoKey());

                    if (ancestorHistory == null) {
                        // The ancestor has lines but no stored spans, typically because its own
                        // blame failed, so this revision falls back to simple counts.
                        return insertAuthorBlameError(rev);
                    }
                } else {
                    ancestorHistory = null;
                }
            }

            // get predecessor
            if (rev.getPredecessor() != null) {
                // An explicit predecessor wins; otherwise a direct or branch-point descendant that
                // is not an add uses its ancestor as the predecessor.
                predecessor = currentRevs.getPredecessor();
            } else if (isDirectDescendentAndNotACopy(rev)) {
                predecessor = ancestor;
            }

            // get rev's blame
            if (isNewlyAdded(rev)
                || ancestor == null
                || ancestor.isDead()
                || ancestor.getLineCount() == 0) {
                // With no usable ancestor lines, every line of the revision is credited to its
                // author.
                revHistory = getInitialHistory(rev);
            } else if (isDirectDescendentAndNotACopy(rev)) {
                // A direct descendant applies its own hunks to the ancestor's spans.
                revHistory = getAuthDiff(rev, ancestorHistory, rev.getHunks());
            } else if (ancestor.getLineCount() == rev.getLineCount()) {
                // Any other link, such as a copy, inherits the ancestor's blame unchanged only
                // when the line counts match; otherwise it starts afresh below.
                revHistory = getAuthDiff(rev, getHistory(ancestor.getRevInfoKey()), Collections.<Hunk>emptyList());
            } else {
                revHistory = getInitialHistory(rev);
            }

            // get predecessor linecount
            History predecessorHistory = predecessor == null ? null : getHistory(predecessor.getRevInfoKey());
            // With no predecessor history the whole author line count of this revision becomes its
            // difference.
            SumMap<String> predecessorLinecount = predecessorHistory == null ? null : predecessorHistory.authorLinecount;

            // The difference is what gets inserted as this revision's own change;
            // insertAuthorBlameRevision expects its total to equal lines added minus removed and
            // logs in debug mode when it does not.
            SumMap<String> diffAdjust = SumMap.getDifference(revHistory.authorLinecount, predecessorLinecount);

            // save rev's blame
            RevInfoKey infoKey = rev.getRevInfoKey();

            // Spans are stored before inserting so later revisions that descend from this one can
            // build on them.
            getCache().setBlameSpans(infoKey, revHistory.getBlame());

            return insertAuthorBlameRevision(rev, diffAdjust, revHistory.authorLinecount);
        } catch (RuntimeException e) {
            // Any runtime failure or blame mismatch degrades to simple counts rather than stopping
            // the run.
            printDebugInfo(rev, e);
            return insertAuthorBlameError(rev);
        } catch (AuthorBlameException e) {
            printDebugInfo(rev, e);
            return insertAuthorBlameError(rev);
        }
    }

    // Computes blame through the repository's blame fallback, used for revisions with several ancestors
    private List<ParameterSetInsertion> calcBlameFromScm(CommonFileRevision rev) throws DbException {
        try {
            SumMap<String> authorLinecount = new SumMap<String>(new Object2IntOpenHashMap());
            // Dead, directory, binary and oversize revisions store no spans, leaving the author
            // line count empty.
            if (!rev.isDead() && !rev.isDir() && !rev.isBinaryOrOversize()) {
                final Blame blame = getCache().getBlameFallback(rev.getRevInfoKey());

                final Map<String, String> revisionToAuthor = new HashMap<String, String>();
                final Map<String, Integer> revisionToRevid = new HashMap<String, Integer>();
                for (BlameChunk span : blame.getChunks()) {
                    // Both maps cache per revision string, so each distinct revision's revid and
                    // author are looked up once per call.
                    String author = revisionToAuthor.get(span.getRevision());
                    Integer revid = revisionToRevid.get(span.getRevision());

                    if (author == null) {
                        revid = span.getRevId();
                        // A non-positive span revid is resolved through the span's path, or the
                        // file's own path when the span has none.
                        if (revid <= 0) {
                            Path path = span.getInfo().getPath() == null ? rev.getPath() : span.getInfo().getPath();
                            revid = getCache().getRevId(new RevInfoKey(path, span.getRevision()));
                        }

                        // Failed lookups are not cached, so later spans of the same revision
                        // repeat the lookup and warning.
                        if (revid != -1) {
                            author = getCache().getAuthorOfRevision(revid);
                            revisionToAuthor.put(span.getRevision(), author);
                            revisionToRevid.put(span.getRevision(), revid);
                        } else {
                            Logs.APP_LOG.warn("BaseLineCountCalulator#calcBlameFromScm: Could not find revision " + span.getRevision() + " for file " + rev.getPath());
                        }
                    }

                    if (author != null) {
                        authorLinecount.addValue(author, span.getLength());
                    } else {
                        // Lines whose revision cannot be found are credited to the author of the
                        // revision being processed.
                        authorLinecount.addValue(rev.getAuthor(), span.getLength());
                    }

                    // The resolved revid, or -1 when unresolved, is written back onto the span
                    // before it is stored.
                    span.setRevId(revid);
                }

                getCache().setBlameSpans(rev.getRevInfoKey(), blame.getChunks());
            }

            // The predecessor here is the revision's diff revision, not the ancestor link used on
            // the single-ancestor path.
            RevInfoKey predecessor = rev.getDiffRevision();
            History predecessorHistory = predecessor == null ? null : getHistory(predecessor);
            SumMap<String> predecessorLinecount = predecessorHistory == null ? null : predecessorHistory.authorLinecount;

            SumMap<String> diffAdjust = SumMap.getDifference(authorLinecount, predecessorLinecount);

            return insertAuthorBlameRevision(rev, diffAdjust, authorLinecount);
        } catch (IOException e) {
            throw new DbException(e);
        }
    }

    private boolean isDirectDescendentAndNotACopy(CommonFileRevision rev) {
        // True when the revision is not an add and its ancestor link is direct or a branch point,
        // which is when its hunks apply to the ancestor's content.
        return !rev.isAdded() && rev.getAncestorLink() != null && (rev.getAncestorLink().isDirect() || rev.getAncestorLink().isBranchPoint());
    }

    private boolean isNewlyAdded(CommonFileRevision rev) {
        // A revision with no ancestor link at all is treated as new, so its blame starts fresh.
        return rev.getAncestorLink() == null;
    }

    /**
     * True only when a non-trunk-like revision starts the CVS branch named MAIN; a trunk-like
     * branch point always gives false.
     */
    private boolean isCvsTrunk(FileRevision branchPoint, String newBranch) {
        if (branchPoint.isTrunkLike()) {
            return false;
        } else {
            return newBranch.equals("MAIN");
        }
    }

    /**
     * Builds the revision's own entry from the per-author difference and, for CVS, one entry per
     * started branch from the per-author totals.
     */
    private List<ParameterSetInsertion> insertAuthorBlameRevision(CommonFileRevision rev, SumMap<String> authDiff, SumMap<String> authTotal) throws DbException {
        int total = authDiff.getTotal();
        if (Logs.isDebugMode()) {
            if (total != rev.getLinesAdded() - rev.getLinesRemoved()) {
                Logs.APP_LOG.debug(repoName + ": possible error adjusting author linecount for " + rev.getRevInfoKey() + " " + rev.getRevID()
                        + ": Diff adds to " + total + " instead of " + (rev.getLinesAdded() - rev.getLinesRemoved()) + ": " + authDiff);
                printDebugInfo(currentRevs.rev);
            }
        }

        long subBranchId = getCache().getSubBranchId(rev.getChangeSetId());

        List<ParameterSetInsertion> data = new ArrayList<ParameterSetInsertion>();
        // The commit entry has revcount 1 and expects the difference to sum to added minus
        // removed.
        data.add(insertAuthorBlame(authDiff, rev.getAuthor(), rev.getPath(), rev.getBranch(), getRevDate(rev), rev.isTrunkLike(), rev.getRevInfoKey(), rev.getRevID(), 1, rev.getLinesAdded() - rev.getLinesRemoved(), subBranchId));

        if (getCache().getRepositoryType() == ScmType.CVS) {
            for (String branch : rev.getBranchPoints()) {
                // Branch entries use the totals with revcount 0, because a new branch gains all
                // current lines without a commit.
                data.add(insertAuthorBlame(authTotal, rev.getAuthor(), rev.getPath(), branch, getRevDate(rev), isCvsTrunk(rev, branch), rev.getRevInfoKey(), rev.getRevID(), 0, rev.getLineCount(), subBranchId));
            }
        }
        return data;
    }

    private ParameterSetInsertion insertAuthorBlame(SumMap<String> diff,
                                                    String commitAuthor,
                                                    Path path, String branch,
                                                    Date date, boolean isTrunklike,
                                                    RevInfoKey revInfoKey, int revid,
                                                    int revcount, int linecountChange, long subBranchId) throws DbException {

        // This check repeats per entry, so in debug mode a mismatch can be logged both here and in
        // insertAuthorBlameRevision.
        int total = diff.getTotal();
        if (Logs.isDebugMode()) {
            if (total != linecountChange) {
                Logs.APP_LOG.debug(repoName + ": possible error adjusting author linecount for " + revInfoKey + " " + revid
                        + ": Diff adds to " + total + " instead of " + linecountChange + ": " + diff);
                printDebugInfo(currentRevs.rev);
            }
        }

        return getParameterSetInsertion(path, branch, date, diff, commitAuthor, isTrunklike, revcount, subBranchId);
    }

    private List<ParameterSetInsertion> insertAuthorBlameError(CommonFileRevision rev) throws DbException {
        if (Logs.APP_LOG.isDebugEnabled()) {
            StringBuilder builder = new StringBuilder(repoName)
                    .append(": ").append(rev.getRevID())
                    .append(" ")
                    .append(rev.getRevInfoKey())
                    .append(": author blame was not processed because there was a problem with this revision or one of it's ancestors. Ancestors are: ")
                    .append(StringUtils.join(rev.getAncestors(), ", "));
            Logs.APP_LOG.debug(builder.toString());
        }

        // The fallback still yields data, so a blame failure loses author detail but keeps net
        // counts.
        return calcSimpleLoc(rev);
    }

    private void incProcessed() {
        numProcessed++;
        // Progress is reported every 500 processed revisions, for example at 500 and 1000.
        if (numProcessed % 500 == 0) {
            status.setMessage(repoName + ": Generated line count data for " + numProcessed + " revisions");
        }
    }

    protected Date getRevDate(FileRevision rev) {
        // The revision date is used as milliseconds since the epoch.
        return new Date(rev.getDate());
    }

    private History getInitialHistory(CommonFileRevision rev) throws AuthorBlameException {
        int count = rev.getLineCount();

        AuthorBlameLines lines = new AuthorBlameLines(getCache());
        // Every line is marked as written by this revision, starting from count lines.
        lines.init(rev.getRevID(), count);

        SumMap<String> authorLineCount = SumMap.getTreeInstance("");

        // An empty file leaves the map empty instead of holding a zero entry for the author.
        if (count > 0) {
            authorLineCount.put(rev.getAuthor(), count);
        }
        return new History(authorLineCount, lines);
    }

    private void printDebugInfo(CommonFileRevision revision, Exception e) throws DbException {
        Logs.APP_LOG.debug("Error calculating author blame");
        Logs.APP_LOG.debug(e.toString());

        for (StackTraceElement element : e.getStackTrace()) {
            Logs.APP_LOG.debug(element.toString());
        }

        printDebugInfo(revision);
    }

    private void printDebugInfo(CommonFileRevision revision) throws DbException {

        // Logs nothing unless debug mode is on; the relatives printed come from currentRevs, not
        // from the revision passed in.
        if (Logs.isDebugMode() && revision != null) {
            Logs.APP_LOG.debug("Revision:    " + commonFileRevisionToString(revision));

            for (CommonFileRevision ancestor : currentRevs.getAncestors()) {
                Logs.APP_LOG.debug("Ancestor:    " + commonFileRevisionToString(ancestor));
            }

            if (currentRevs.getPredecessor() != null) {
                Logs.APP_LOG.debug("Predecessor: " + commonFileRevisionToString(currentRevs.getPredecessor()));
            }
        }
    }

    private History getAuthDiff(CommonFileRevision revision, History ancestorHistory, List<Hunk> hunks) throws DbException, AuthorBlameException {
        AuthorBlameLines lines = ancestorHistory.getLines();
        SumMap<String> authorLinecount;
        // A dead revision removes every line, so blame restarts empty and no hunks are applied.
        if (revision.isDead()) {
            authorLinecount = SumMap.getTreeInstance("");
            lines = new AuthorBlameLines(getCache());
        } else {
            // Applying the hunks edits the ancestor's spans in place and returns the per-author
            // change they cause.
            SumMap<String> authorDiff = applyHunksToSpans(revision, hunks, lines);
            authorLinecount = getAuthorLinecount(authorDiff, ancestorHistory.authorLinecount);
        }

        // Check that result of applying patch matches expected result
        if (lines.size() != revision.getLineCount()) {
            throw new AuthorBlameException("blame lines not equal to expected linecount:" + " lines: " + lines.size() + ", linecount: " + revision.getLineCount() + ", difference " + (lines.size() - revision.getLineCount()));
        }

        // Negative author counts are only logged and the result is still returned.
        if (linecountHasNegative(authorLinecount)) {
            Logs.APP_LOG.debug("Negative author blame calculated: " + authorLinecount);
            printDebugInfo(revision);
        }

        return new History(authorLinecount, lines);
    }

    private boolean linecountHasNegative(SumMap<String> authorLinecount) {
        boolean containsNegative = false;
        for (int lines : authorLinecount.values()) {
            if (lines < 0) {
                containsNegative = true;
                break;
            }
        }
        return containsNegative;
    }

    /**
     * Adds the ancestor totals and then the hunk changes into a fresh tree map; for example {a:10}
     * plus {a:-2, b:4} gives {a:8, b:4}.
     */
    private SumMap<String> getAuthorLinecount(SumMap<String> diff, SumMap<String> prevLinecount) {
        SumMap<String> tmp = SumMap.getTreeInstance("");
        tmp.addAllValues(prevLinecount);
        tmp.addAllValues(diff);
        return tmp;
    }

    private SumMap<String> applyHunksToSpans(CommonFileRevision rev, List<Hunk> hunks, AuthorBlameLines lines) throws AuthorBlameException {
        // Changed lines are credited to the revision's author and revid.
        return lines.applyHunksToSpan(rev, rev.getAuthor(), rev.getRevID(), hunks);
    }

    String commonFileRevisionToString(CommonFileRevision rev) {
        StringBuilder sb = new StringBuilder();
        sb.append("revid: ").append(rev.getRevID());
        sb.append(", revInfoKey: ").append(rev.getRevInfoKey());
        sb.append(", branch: ").append(rev.getBranch());
        sb.append(", date: ").append(getRevDate(rev));

        sb.append(", author: ").append(rev.getAuthor());

        sb.append(", linecount: ").append(rev.getLineCount());
        sb.append(" (+").append(rev.getLinesAdded()).append(" -").append(rev.getLinesRemoved()).append(")");

        sb.append(", isBinary: ").append(rev.isBinary());
        sb.append(", isOversize: ").append(rev.isOversize());
        sb.append(", isDead: ").append(rev.isDead());
        sb.append(", isAdded: ").append(rev.isAdded());
        sb.append(", isModify: ").append(rev.isModify());
        sb.append(", isCopy: ").append(rev.isCopy());
        sb.append(", isMove: ").append(rev.isMove());
        sb.append(", ancestors: ").append(rev.getAncestors());
        sb.append(", predecessor: ").append(rev.getPredecessor());
        sb.append(", branchpoint for branches: ").append(rev.getBranchPoints());
        // Hunk sums are shown beside the recorded added and removed counts so a mismatch stands
        // out in the log.
        IntPair total = diffTotal(rev.getHunks());
        sb.append(", diff hunks (+").append(total.getFirst()).append(" -").append(total.getSecond()).append(") ").append(rev.getHunks());
        return sb.toString();
    }

    /**
     * Sums target counts as added and source counts as removed; hunks of 3 to 5 lines and 2 to 0
     * lines give +5 -5.
     */
    private IntPair diffTotal(List<Hunk> hunks) {
        int added = 0;
        int removed = 0;
        for (Hunk hunk : hunks) {
            added += hunk.getToCount();
            removed += hunk.getFromCount();
        }
        return new IntPair(added, removed);
    }

    /**
     * Lazily loads the relatives of one revision so the blame path, its fallback and the debug
     * printing share one lookup per revid.
     */
    private class FileRevisions {
        private final CommonFileRevision rev;

        private List<CommonFileRevision> ancestors;
        private CommonFileRevision predecessor;

        public FileRevisions(int revId) throws DbException {
            // rev may be null when the cache has no revision for the id; calcBlame checks for that
            // before using it.
            rev = (CommonFileRevision) getCache().getFileRevision(revId);
        }

        public List<CommonFileRevision> getAncestors() throws DbException {
            // Built once; a revision with no ancestor link gets an empty list.
            if (ancestors == null) {
                ancestors = new ArrayList<CommonFileRevision>();
                if (rev != null && rev.getAncestorLink() != null) {
                    for (int arevid : rev.getAncestorLink().getRevids()) {
                        ancestors.add((CommonFileRevision) getCache().getFileRevision(arevid));
                    }
                }
            }
            return ancestors;
        }

        public CommonFileRevision getAncestor(RevInfoKey key) throws DbException {
            for (CommonFileRevision ancestor : getAncestors()) {
                if (key.equals(ancestor.getRevInfoKey())) {
                    return ancestor;
                }
            }
            return null;
        }

        public CommonFileRevision getPredecessor() throws DbException {
            // Looked up only when the revision names a predecessor, and reloaded on each call
            // while the lookup keeps returning null.
            if (predecessor == null && rev.getPredecessor() != null) {
                predecessor = (CommonFileRevision) getCache().getFileRevision(rev.getPredecessor());
            }
            return predecessor;
        }
    }

    public InternalRevisionCache getCache() {
        // Line count work needs the internal cache for its database, blame spans and author
        // lookups.
        return (InternalRevisionCache) engine.getRevisionCache();
    }

    public BucketGraph getBucketGraph() {
        return engine.getBucketGraph();
    }

    /**
     * Subclasses supply this hook to receive each changeset id and string in order.
     */
    protected static interface ChangesetLinecountCalculator {
        void indexChangeset(long id, CharSequence str) throws DbException;
    }
}
