/*
 * Computes per-author line counts for Mercurial changesets and feeds them into the bucket graph.
 * For each changeset, indexChangeset first adds the line counts of files touched by merge commits
 * from the merge index, then handles a sub-branch that starts at that changeset. A new named
 * branch gets its parent's whole manifest copied into the graph at zero revisions; a sub-branch on
 * the same branch re-adds recent first-parent ancestors' data under the new sub-branch id. All
 * dates come from adjusted commit and revision dates.
 */
package com.atlassian.fisheye.hg;

import com.atlassian.fisheye.Visitor;
import com.atlassian.fisheye.bucket.ParameterSetInsertion;
import com.atlassian.fisheye.bucket.Period;
import com.atlassian.fisheye.bucket.PeriodUnit;
import com.atlassian.fisheye.hg.db.HgChangeSet;
import com.atlassian.fisheye.hg.db.HgRevInfo;
import com.atlassian.fisheye.hg.db.MergeCommitIndex;
import com.evbevex.fisheye.Path;
import com.evbevex.fisheye.rep.BaseLinecountCalculator;
import com.evbevex.fisheye.rep.DbException;
import com.evbevex.fisheye.rep.FileRevision;
import com.evbevex.fisheye.rep.History;
import com.evbevex.fisheye.rep.RevInfoKey;
import com.evbevex.fisheye.util.SumMap;

import it.unimi.dsi.fastutil.objects.Object2IntMap;

import java.util.Date;
import java.util.List;
import java.util.Map;

public class HgLinecountCalculator extends BaseLinecountCalculator
{
    public HgLinecountCalculator(HgRepositoryEngine hgRepositoryEngine)
    {
        super(hgRepositoryEngine);
        // Sets the calculator the base class uses per changeset; the cache it reads is the HgCache
        // the engine creates.
        changesetLinecountCalculator = new HgChangesetLinecountCalculator();
    }

    public HgCache getCache()
    {
        return (HgCache) super.getCache();
    }

    class HgChangesetLinecountCalculator implements ChangesetLinecountCalculator
    {
        /**
         * Copies each file's author line counts from the parent's manifest into the graph under
         * the new branch, at the branch commit's date, with zero revisions and not trunk-like, so
         * the branch starts with the lines it inherited.
         */
        private void processBranchPoint(final String parentCommit, final String commitHash, final String branch)
                throws DbException
        {
            // the null revision has no manifest to copy line counts from
            if ("0000000000000000000000000000000000000000".equals(parentCommit))
            {
                return;
            }
            final HgChangeSet cs = getCache().getChangeSet(commitHash);

            getCache().visitManifestRevisions(parentCommit, new Visitor<HgRevInfo>()
            {
                public void visit(HgRevInfo revInfo)
                {
                    final RevInfoKey key = revInfo.getRevInfoKey();
                    final History history = getHistory(key);
                    if (history != null)
                    {
                        final long subBranchId = getCache().getSubBranchId(commitHash);
                        for (Map.Entry<String, Integer> e : history.authorLinecount.entrySet())
                        {
                            getBucketGraph().addRevision(key.getPath(), branch, getCommitDate(cs), e.getValue(),
                                                         0, e.getKey(), false, subBranchId);
                        }
                    }
                }
            });
        }

        /**
         * A null subBranchId means each merge commit's own sub-branch is used; a given id
         * overrides it. The visitor's return value stops the walk once a stop is requested.
         */
        private void processMergeCommit(long id, final Long subBranchId) throws DbException
        {
            getCache().visitMergeCommitRevisions(id, new MergeCommitIndex.Visitor()
            {
                public boolean visit(MergeCommitIndex.IndexEntry indexEntry) throws DbException
                {
                    RevInfoKey key = new RevInfoKey(new Path(indexEntry.path), indexEntry.fileCommit);
                    final History history = getHistory(key);
                    final HgChangeSet cs = getCache().getChangeSet(indexEntry.commit);
                    if (history != null && cs != null)
                    {
                        long subBranch = subBranchId == null ? cs.getSubBranchId() : subBranchId;

                        final boolean isTrunklike = cs.getBranch().equals(getCache().getContext().getMainBranchName());

                        final SumMap<String> authorLoc = history.authorLinecount;
                        // For a replace entry the predecessor's per-author counts are subtracted
                        // first, so only the change is recorded: an author with 10 lines before
                        // and 12 after adds 2, and authors whose counts are unchanged are then
                        // skipped as zero.
                        if (indexEntry.isReplace())
                        {
                            final RevInfoKey predecessorKey = new RevInfoKey(new Path(indexEntry.path),
                                                                             indexEntry.mergeReplaceCommit);
                            final History predecessorHistory = getHistory(predecessorKey);
                            if (predecessorHistory != null)
                                authorLoc.subtractAllValues(predecessorHistory.authorLinecount);

                        }
                        for (Object2IntMap.Entry<String> e : history.authorLinecount.object2IntEntrySet())
                        {
                            int loc = e.getIntValue();
                            if (loc != 0)
                            {
                                getBucketGraph().addRevision(key.getPath(), cs.getBranch(), getCommitDate(cs), loc, 0,
                                                             e.getKey(), isTrunklike, subBranch);
                            }
                        }
                    }
                    return !status.isStopRequested();
                }
            });
        }

        public void indexChangeset(long id, CharSequence str) throws DbException
        {
            processMergeCommit(id, null);
            processSubBranchPoints(id, str.toString());
        }

        /**
         * Does nothing unless a sub-branch is recorded for this changeset id and its parent
         * changeset is known.
         */
        private void processSubBranchPoints(final long commitId, String changesetName) throws DbException
        {
            final HgSubBranch subBranch = getCache().getSubBranch(commitId);
            {
                if (subBranch == null)
                {
                    return;
                }

                HgChangeSet csFirstOnSubBranch = getCache().getChangeSet(changesetName);
                HgChangeSet csParentCs = getCache().getChangeSet(subBranch.getParentCommit());
                if (csParentCs == null)
                {
                    return;
                }


                // Different branch names mean a new named branch, handled by copying the parent's
                // manifest counts.
                if (!csFirstOnSubBranch.getBranch().equals(csParentCs.getBranch()))
                {
                    processBranchPoint(csParentCs.getId(), changesetName, csFirstOnSubBranch.getBranch());
                }
                else
                {
                    // Ancestors are walked back only while they share the parent's sub-branch and
                    // were committed on or after the start of the parent's day in the graph's time
                    // zone; a parent dated mid-afternoon stops the walk at the first ancestor from
                    // the previous day or earlier.
                    Period parentCsBucket = new Period(PeriodUnit.DAY, getCommitDate(csParentCs), getBucketGraph().getTimeZone());

                    HgChangeSet cs = csParentCs;
                    long subBranchId = cs.getSubBranchId();
                    while (cs != null && subBranchId == cs.getSubBranchId() &&
                            getCommitDate(cs).getTime() >= parentCsBucket.getStartTime())
                    {
                        cs.visitRevisions(new Visitor<FileRevision>()
                        {
                            public void visit(FileRevision rev)
                            {
                                final List<ParameterSetInsertion> data = getRevIdData(rev.getRevID());
                                for (ParameterSetInsertion e : data)
                                {
                                    // Each existing data point is re-added under the new
                                    // sub-branch with zero revisions, so line counts carry over
                                    // without counting revisions twice.
                                    e.setSubBranchId(commitId);
                                    e.setNumRevisions(0);
                                    getBucketGraph().addRevision(e);
                                }
                            }
                        });
                        processMergeCommit(getCache().getStringTables().changeSetIdDB.find(cs.getId()), commitId);
                        cs = getParentChangeset(cs);
                    }
                }
            }
        }

        /**
         * Follows only the first parent; a root changeset yields null, which ends the walk above.
         */
        private HgChangeSet getParentChangeset(HgChangeSet cs) throws DbException
        {
            final String csid = cs.getParents().isEmpty() ? null : cs.getParents().get(0);
            return csid == null ? null : getCache().getChangeSet(csid);
        }
    }

    protected Date getRevDate(FileRevision rev)
    {
        return new Date(((HgRevInfo) rev).getAdjustedDate());
    }

    protected Date getCommitDate(HgChangeSet cs)
    {
        return new Date(cs.getAdjustedDate());
    }

}
