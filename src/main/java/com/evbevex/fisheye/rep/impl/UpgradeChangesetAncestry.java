/*
 * Rebuilds the changeset ancestry data of one repository cache as an upgrade task. For Git and
 * Mercurial it first moves the deprecated relation tables and parent/tag attributes to their
 * common-schema names. It then clears the position and branch tables and the attributes to be
 * recalculated, and walks every changeset in topological order. Each changeset goes through a
 * per-SCM AncestryUpgrader (CVS, SVN or P4; none for other types) and is stored once its parents
 * have positions. For Git it finally recomputes the ancestry of every branch. Clearing must come
 * first, because during the walk a parent whose position reads back null counts as not yet
 * processed.
 */
package com.evbevex.fisheye.rep.impl;

import com.atlassian.fisheye.Visitor;
import com.atlassian.fisheye.dvcs.DvcsCache;
import com.atlassian.fisheye.dvcs.db.DvcsSchema;
import com.evbevex.fisheye.FishEyeSysProps;
import com.evbevex.fisheye.LicensePolicyException;
import com.evbevex.fisheye.Path;
import com.evbevex.fisheye.ScmType;
import com.evbevex.fisheye.cache.InternalRevisionCache;
import com.evbevex.fisheye.cvsrep.cache.CvsCache;
import com.evbevex.fisheye.cvsrep.cache.CvsChangeSetAncestryProcessor;
import com.evbevex.fisheye.logging.Logs;
import com.evbevex.fisheye.perforce.P4Cache;
import com.evbevex.fisheye.perforce.P4ChangeSetAncestryProcessor;
import com.evbevex.fisheye.rep.Branch;
import com.evbevex.fisheye.rep.ChangeSet;
import com.evbevex.fisheye.rep.ChangeSetImpl;
import com.evbevex.fisheye.rep.DbException;
import com.evbevex.fisheye.rep.FileRevision;
import com.evbevex.fisheye.rep.MutableChangeSet;
import com.evbevex.fisheye.rep.RepositoryEngine;
import com.evbevex.fisheye.rep.RepositoryStatus;
import com.evbevex.fisheye.rep.RevInfoKey;
import com.evbevex.fisheye.rep.Tag;
import com.evbevex.fisheye.svn.SvnCache;
import com.evbevex.fisheye.svn.SvnChangeSet;
import com.evbevex.fisheye.svn.SvnChangeSetAncestryProcessor;
import com.evbevex.fisheye.svn.SvnLogicalPathMatcher;
import com.evbevex.fisheye.svn.db.SvnChangeSetDAO;
import com.evbevex.fisheye.util.Timer;
import com.evbevex.obfuscate.idbn9vw1p._Attribute;
import com.evbevex.obfuscate.idbn9vw1p._ItemSpace;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class UpgradeChangesetAncestry extends BaseUpgradeTask {
   
    /**
     * DVCS caches keep parents and tags, because moveInfDbTables moved those attributes rather
     * than dropping them; other caches clear parents and tags as well.
     */
    private static final _Attribute[] DVCS_ATTRIBUTES_TO_CLEAR = {CommonSchema.ChangeSetInfo.A_NEXT_COMMITS, CommonSchema.ChangeSetInfo.A_ON_BRANCH, CommonSchema.ChangeSetInfo.A_POSITION};
    private static final _Attribute[] NON_DVCS_ATTRIBUTES_TO_CLEAR = {CommonSchema.ChangeSetInfo.A_NEXT_COMMITS, CommonSchema.ChangeSetInfo.A_ON_BRANCH, CommonSchema.ChangeSetInfo.A_POSITION,
            CommonSchema.ChangeSetInfo.A_PARENTS, CommonSchema.ChangeSetInfo.A_TAGS};
    /**
     * Status message refresh interval (10 s); the info log is only checked inside a status
     * refresh.
     */
    private static final int UPDATE_STATUS_PERIOD_MILLIS = 10000;
    /**
     * Info-level progress logging interval (10 min), so long upgrades log at most once per ten
     * minutes.
     */
    private static final int LOG_INFO_PERIOD_MILLIS = 600000;

    private static final String TASK_ID = "upgrade-changeset-ancestry-3";

    /**
     * Per-SCM schema version this task targets; any type not listed gets -1.
     */
    @Override
    protected int getTargetedSchemaVersion(ScmType scmType) {
        switch (scmType) {
            case CVS:
                return 13;
            case SVN:
                return 23;
            case P4:
                return 3;
            case HG:
                return 3;
            case GIT:
                return 11;
            default:
                return -1;
        }
    }

    protected String getTaskId() {
        return TASK_ID;
    }

    /**
     * The steps must run in this order: tables are moved before clearing and recomputation, and
     * branch ancestry for Git is computed only after all changesets have been stored.
     */
    protected void doUpgrade(RepositoryEngine engine, RepositoryStatus status) throws DbException {
        InternalRevisionCache cache = engine.getInternalRevisionCache();
        Timer timer = new Timer("Running upgrade-changeset-ancestry-3");
        moveInfDbTables(cache);
        timer.mark("finished moving tables");
        upgradeChangesets(cache, status);
        timer.mark("finished upgrading changesets");
        if (cache.getRepositoryType() == ScmType.GIT) {
            upgradeBranchAncestry(cache);
            timer.mark("finished upgrading branch ancestry");
        }
        timer.end();
    }

    /**
     * Only Git and Mercurial have deprecated DVCS tables to rename; for other types nothing is
     * moved.
     */
    private void moveInfDbTables(InternalRevisionCache cache) throws DbException {
        if (cache.getRepositoryType() == ScmType.GIT || cache.getRepositoryType() == ScmType.HG) {
            _ItemSpace db = cache.getInfDb().get();
            // Relation tables
            moveTable(db, DvcsSchema.DEPRECATED_E_COMMIT_CHILDREN, CommonSchema.E_CHANGESET_CHILDREN);
            moveTable(db, DvcsSchema.DEPRECATED_E_COMMIT_PARENTS, CommonSchema.E_CHANGESET_PARENTS);
            moveTable(db, DvcsSchema.DEPRECATED_E_TAG_HEADS, CommonSchema.E_TAG_HEADS);
            moveTable(db, DvcsSchema.DEPRECATED_E_BRANCH, CommonSchema.E_BRANCH);
            // Attributes
            moveAttribute(db, DvcsSchema.DvcsChangeSetInfo.DEPRECATED_A_PARENTS, CommonSchema.ChangeSetInfo.A_PARENTS, CommonSchema.E_CHANGESET);
            moveAttribute(db, DvcsSchema.DvcsChangeSetInfo.DEPRECATED_A_TAGS, CommonSchema.ChangeSetInfo.A_TAGS, CommonSchema.E_CHANGESET);
        }
    }

    /**
     * upgrades changesets, attached ancestry data, and position table
     *
     * @param cache  The appropriate cache
     * @param status receives status updates on progress each {@link #UPDATE_STATUS_PERIOD_MILLIS} milliseconds
     *
     * @throws DbException if an error occurs during upgrading
     */
    @SuppressWarnings({"unchecked"})
    private void upgradeChangesets(InternalRevisionCache cache, RepositoryStatus status) throws DbException {
        try {
            _ItemSpace db = cache.getInfDb().get();

            // These derived tables are cleared for every type, since the walk below recomputes
            // positions from scratch.
            super.clearTable(db, CommonSchema.E_BRANCH_TO_POSITION);
            super.clearTable(db, CommonSchema.E_POSITION_TO_CHANGESET);
            super.clearTable(db, CommonSchema.E_BRANCH_TO_DESCENDANT_CS_POSITION);
            // Non-DVCS caches also lose tag heads and the child/parent relations, while for Git
            // and Mercurial these were just moved and are kept.
            if (cache.getRepositoryType() != ScmType.GIT && cache.getRepositoryType() != ScmType.HG) {
                super.clearTable(db, CommonSchema.E_TAG_HEADS);
                super.clearTable(db, CommonSchema.E_CHANGESET_CHILDREN);
                super.clearTable(db, CommonSchema.E_CHANGESET_PARENTS);
            }

            clearAttributes(cache);

            // Null for Git and Mercurial, in which case the walk only re-stores changesets in
            // parent-first order.
            AncestryUpgrader ancestryUpgrader = createAncestryProcessor(cache);

            final TopologicalOrderChangesetIterator it = new TopologicalOrderChangesetIterator(cache);

            MutableChangeSet cs;
            final ChangeSetDAO csDAO = cache.getChangeSetDAO();
            long lastStatus = 0;
            long lastLog = 0;
            long count = 0;
            // A total of 0 is treated as unknown, and the message then says "so far" instead of
            // "of N".
            long totalCSs = cache.countChangeSets(null, null);
            // Id of the changeset pushed back in the previous iteration, used to notice when the
            // iterator immediately returns it again.
            String lastTakeBackId = null;
            
            while (it.hasNext()) {
                cs = (MutableChangeSet) it.next();
                
                // Example: A has an unpositioned parent B, so A is taken back and lastTakeBackId
                // becomes A; if the next call returns A again, nothing was stored in between, so
                // this is treated as a loop and A is stored anyway with a warning.
                final boolean loopInAncestryDetected = cs != null && cs.getId().equals(lastTakeBackId);
                lastTakeBackId = null;
                // count is decremented again on takeBack, so each changeset adds one to the
                // progress count only when it is finally handled.
                count++;
                long time = System.currentTimeMillis();
                if (time - lastStatus > UPDATE_STATUS_PERIOD_MILLIS) {
                    lastStatus = time;
                    StringBuilder sb = new StringBuilder("Upgrading Ancestry for ChangeSet: ").append((cs == null) ? "null" : cs.getDisplayId()).append(" (").append(count);
                    if (totalCSs == 0) {
                        sb.append(" so far");
                    } else {
                        sb.append(" of ").append(totalCSs);
                    }
                    sb.append(")");
                    final String message = sb.toString();
                    status.setMessage(message);
                    if (time - lastLog > LOG_INFO_PERIOD_MILLIS) {
                        lastLog = time;
                        Logs.DEBUG_LOG.info(message);
                    }
                }
                // A null changeset from the iterator still advances the count but is otherwise
                // skipped.
                if (cs != null) {
                    if (ancestryUpgrader != null) {
                        // The upgrader runs before the parent check, so a changeset that is taken
                        // back goes through it again when it returns.
                        ancestryUpgrader.doUpgrade(cs);
                    }

                    // A self-parent only produces a warning here; the changeset then continues
                    // through the normal parent check below.
                    for (String p : cs.getParents()) {
                        if (p.equals(cs.getId())) {
                            StringBuilder sb = new StringBuilder("Detected ChangeSet that is it's own parent!: ").append(cs.getDisplayId()).append(" pos:").append(cs.getPosition());
                            sb.append("; parents:[");
                            for (String pa : cs.getParents()) {
                                sb.append(pa).append("; pos:").append(((ChangeSet) csDAO.load(pa)).getPosition()).append(";");
                            }
                            sb.append("]");
                            Logs.APP_LOG.warn(sb);
                        }
                    }

                    // At the first unpositioned parent the changeset is pushed back and the scan
                    // stops; when a loop was detected the scan runs on without pushing back, so
                    // only the flag changes.
                    boolean isAllParentsProcessed = true;
                    for (String parentId : cs.getParents()) {
                        ChangeSet parent = (ChangeSet) csDAO.load(parentId);
                        if (parent != null && parent.getPosition() == null) {
                            isAllParentsProcessed = false;
                            if (!loopInAncestryDetected) {
                                it.takeBack(cs);
                                lastTakeBackId = cs.getId();
                                count--;
                                break;
                            }
                        }
                    }
                    if (loopInAncestryDetected) {
                        StringBuilder sb = new StringBuilder("Infinite Loop detected during upgrade of ChangeSet ancestry: ").append(cs.getId()).append(" pos:").append(cs.getPosition());
                        sb.append("; parents:[");
                        for (String pa : cs.getParents()) {
                            ChangeSet paCs = (ChangeSet) csDAO.load(pa);
                            sb.append(pa).append("; pos:").append(paCs == null ? "null" : paCs.getPosition()).append(";");
                        }
                        sb.append("]: breaking: position may be incorrect for this ChangeSet");
                        Logs.APP_LOG.warn(sb.toString());
                    }
                    // A changeset that was taken back is not stored now; it is stored when the
                    // iterator returns it later.
                    if (isAllParentsProcessed || loopInAncestryDetected) {
                        cs.setPosition(null);
                        csDAO.store((ChangeSetImpl) cs);
                    }
                }
            }
        } catch (LicensePolicyException e) {
            throw new DbException(e);
        }
    }

    /**
     * Removes from the database the attributes that are to be recalculated by the upgrade. This ensures that the
     * attributes will not contain irrelevant leftover data after the upgrade.
     *
     * @param cache The appropriate cache
     */
    private void clearAttributes(InternalRevisionCache cache) {
        // The attribute set is chosen by whether the cache is a DvcsCache, not by its repository
        // type.
        final _Attribute[] attributes = cache instanceof DvcsCache ? DVCS_ATTRIBUTES_TO_CLEAR : NON_DVCS_ATTRIBUTES_TO_CLEAR;
        final _ItemSpace infinityDB = cache.getInfDb().get();
        for (_Attribute attribute : attributes) {
            clearAttribute(infinityDB, attribute, CommonSchema.E_CHANGESET);
        }
    }


    /**
     * An AncestryUpgrader fills in the ancestry data of a changeset for a particular repository type.
     */
    public interface AncestryUpgrader {

        /**
         * Implementations may change cs in place; upgradeChangesets stores it afterwards when its
         * parents are positioned.
         */
        void doUpgrade(MutableChangeSet cs) throws LicensePolicyException;
    }

    /**
     * Delegates each changeset to a CVS ancestry processor built once from the cache.
     */
    public static class CVSAncestryUpgrader implements AncestryUpgrader {
        private final CvsChangeSetAncestryProcessor ancestryProcessor;

        public CVSAncestryUpgrader(CvsCache cvsCache) {
            ancestryProcessor = new CvsChangeSetAncestryProcessor(cvsCache);
        }

        public void doUpgrade(MutableChangeSet cs) throws LicensePolicyException {
            ancestryProcessor.process(cs);
        }
    }

    /**
     * Delegates to a P4 ancestry processor; the constructor is package-private, unlike the CVS and
     * SVN ones.
     */
    public static class P4AncestryUpgrader implements AncestryUpgrader {
        private final P4ChangeSetAncestryProcessor ancestryProcessor;

        P4AncestryUpgrader(P4Cache cache) {
            ancestryProcessor = new P4ChangeSetAncestryProcessor(cache);
        }

        public void doUpgrade(MutableChangeSet cs) {
            ancestryProcessor.process(cs);
        }
    }

    /**
     * Derives a changeset's branches and tag roots from its file revisions, then runs the SVN
     * ancestry processor, resolving tag parents first when tag roots were found.
     */
    public static class SvnAncestryUpgrader implements AncestryUpgrader {
        private final SvnCache cache;
        private final SvnChangeSetAncestryProcessor ancestryProcessor;

        public SvnAncestryUpgrader(SvnCache cache) {
            this.cache = cache;
            this.ancestryProcessor = new SvnChangeSetAncestryProcessor(cache);
        }

        public void doUpgrade(MutableChangeSet cs) throws LicensePolicyException {
            // When the system property disables SVN ancestry, the changeset is left untouched, but
            // the caller still stores it.
            if (FishEyeSysProps.SVN_ANCESTRY_PROCESSING.calculateNothing()) return;

            final SvnLogicalPathMatcher matcher = cache.getPathMatcher();
            final List<FileRevision> tagRoots = new ArrayList<FileRevision>();
            final Set<String> branches = new HashSet<String>();
            cs.visitRevisions(new Visitor<FileRevision>() {
                public void visit(FileRevision fileRevision) {
                    final Path path = fileRevision.getPath();
                    branches.add(matcher.getEffectiveBranch(path));
                    // Tag roots are collected only when the property enables branch and tag-root
                    // ancestry; otherwise addChangeSetTag is never reached.
                    if (FishEyeSysProps.SVN_ANCESTRY_PROCESSING.calculateBranchAndTagRootAncestry() && matcher.isTagRoot(path)) {
                        tagRoots.add(fileRevision);
                    }
                }
            });
            // The branch list is replaced only when it lacks some effective branch. "" and null
            // are then dropped: existing [b1] and effective {b1, b2, ""} become [b1, b2].
            if (!cs.getBranches().containsAll(branches)) {
                branches.remove("");
                branches.remove(null);
                cs.setBranches(new ArrayList<String>(branches));
            }
            if (!tagRoots.isEmpty()) {
                addChangeSetTag(tagRoots, (SvnChangeSet) cs, cache, matcher, ancestryProcessor);
            } else {
                ancestryProcessor.process(cs);
            }
        }

        /**
         * For each tag root it finds the changeset the tag was made from, sets those as the
         * changeset's tag parents, processes the changeset, and then repoints each tag at its
         * source changeset.
         */
        private void addChangeSetTag(final List<FileRevision> tagRoots, SvnChangeSet cs, final SvnCache cache, final SvnLogicalPathMatcher matcher, final ChangeSetAncestryProcessor ancestryProcessor) throws LicensePolicyException {

            final SvnChangeSetDAO csDAO = cache.getChangeSetDAO();
            final List<String> tagParents = new ArrayList<String>();
            final Map<String, String> csIdsToTag = new HashMap<String, String>();

            for (FileRevision rev : tagRoots) {
                String tag = matcher.getTag(rev.getPath());
                List<RevInfoKey> parents = rev.getParents();
                // A tag root with copy parents takes the revision of its first parent as the
                // source changeset.
                if (!parents.isEmpty()) {
                    csIdsToTag.put(parents.get(0).getRev(), tag);
                    tagParents.add(parents.get(0).getRev());
                } else {
                    // Without parents, the tag's revisions are searched for the highest changeset
                    // id strictly below the tag's own commit. For example, tag commit 50 with
                    // revisions in 12, 40 and 55 gives 40.
                    final long tagCommitCsId = Long.valueOf(rev.getChangeSetId());
                    // A one-element array lets the anonymous visitor update the result; -1 means
                    // no candidate was found.
                    final long[] csId = new long[]{-1L};
                    cache.visitRevisionsForTag(tag, new Visitor<FileRevision>() {
                        public void visit(FileRevision fileRevision) {
                            // Revisions with revID -1 are ignored in the search.
                            if (fileRevision.getRevID() != -1) {
                                long revCsId = Long.valueOf(fileRevision.getRevInfoKey().getRev());
                                if (revCsId > csId[0] && revCsId < tagCommitCsId) {
                                    csId[0] = revCsId;
                                }
                            }
                        }
                    });
                    if (csId[0] > -1L) {
                        long latestCSID = csId[0];
                        SvnChangeSet latestCs = csDAO.load(Long.toString(latestCSID));
                        if (latestCs != null) {
                            // If the found changeset has tag parents of its own, its first tag
                            // parent is used instead.
                            if (!latestCs.getTagParents().isEmpty()) {
                                latestCSID = Long.parseLong(latestCs.getTagParents().get(0));
                            }
                            if (latestCSID != -1L) {
                                csIdsToTag.put(Long.toString(latestCSID), tag);
                                tagParents.add(Long.toString(latestCSID));
                            }
                        }
                    }
                }
            }
            cs.setTagParents(tagParents);
            ancestryProcessor.process(cs);

            // Keys are source changeset ids, so when two tag roots share a source, the later tag
            // overwrites the earlier one. Each tag's existing entry is removed before the new one
            // is added.
            for (Map.Entry<String, String> entry : csIdsToTag.entrySet()) {
                String tagName = entry.getValue();
                Tag oldTag = csDAO.getTag(tagName);
                String newCsId = entry.getKey();
                if (oldTag != null) {
                    csDAO.removeTag(oldTag);
                }
                csDAO.addTag(new Tag(tagName, newCsId));
            }
        }
    }

    /**
     * Updates the ancestry of every branch of the repository.
     */
    private void upgradeBranchAncestry(InternalRevisionCache<? extends ChangeSet> cache) throws DbException {
    	// Each branch is passed as both arguments of updateBranchAncestry; doUpgrade calls this
    	// only for Git.
    	final ChangeSetDAO<?, ?> csDAO = cache.getChangeSetDAO();
    	for (Branch branch : cache.getBranches()) {
    		csDAO.updateBranchAncestry(branch, branch);
    	}
    }
    
    /**
     * Returns null for Git, Mercurial and any other type not listed.
     */
    private AncestryUpgrader createAncestryProcessor(InternalRevisionCache cache) {
        switch (cache.getRepositoryType()) {
            case CVS:
                return new CVSAncestryUpgrader((CvsCache) cache);
            case SVN:
                return new SvnAncestryUpgrader((SvnCache) cache);
            case P4:
                return new P4AncestryUpgrader((P4Cache) cache);
            default:
                return null;
        }
    }
}
