/*
 * Persists Perforce file revisions on top of the common revision store, and also keeps jobs,
 * branch specifications and label update times. insertNew first lets the base DAO store the
 * revision and assign its revid. It then writes index entries keyed by path id, changelist, file
 * revision and revid, the Perforce attributes, and the job -> revid index, and the lookup methods
 * read those same indexes back. Job, branch and tag entities are keyed by ids from the name tables
 * in P4StringTables. Two-part values are stored as one string joined by a tab and split at the
 * first tab when read.
 */
package com.evbevex.fisheye.perforce.db;

import com.atlassian.fisheye.db.BaseFileRevisionDAO;
import com.evbevex.fisheye.LicenseEnforcer;
import com.evbevex.fisheye.LicensePolicyException;
import com.evbevex.fisheye.Path;
import com.evbevex.fisheye.diff.Hunk;
import com.evbevex.fisheye.infinitydb.EavEntityCu;
import com.evbevex.fisheye.infinitydb.InfinityDbHandle;
import com.evbevex.fisheye.infinitydb.UniqueStringTable;
import com.evbevex.fisheye.logging.Logs;
import com.evbevex.fisheye.perforce.P4BranchMapping;
import com.evbevex.fisheye.perforce.P4BranchSpec;
import com.evbevex.fisheye.perforce.client.P4Job;
import com.evbevex.fisheye.rep.AncestorLink;
import com.evbevex.fisheye.rep.DbException;
import com.evbevex.fisheye.rep.RevInfoKey;
import com.evbevex.fisheye.rep.impl.CommonSchema;
import com.evbevex.fisheye.rep.impl.LineCountState;
import com.evbevex.fisheye.util.bitset.BiDiBitSet;
import com.evbevex.fisheye.util.bitset.SortedIntSet;
import com.evbevex.obfuscate.idbn9vw1p._Attribute;
import com.evbevex.obfuscate.idbn9vw1p._Cu;
import com.evbevex.obfuscate.idbn9vw1p._EntityClass;
import com.evbevex.obfuscate.idbn9vw1p._ItemSpace;

import it.unimi.dsi.fastutil.longs.LongSet;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * Stores Perforce file revisions. A revision's revision string is its changelist number; each
 * also keeps its file revision (#n), size and p4 type, and the jobs its changelist fixed. The DAO
 * also keeps the repository's jobs, branch specifications and label update times.
 */
public class P4RevInfoDAO extends BaseFileRevisionDAO<P4RevInfo, P4StringTables> {

    /** (path id, changelist, revid) */
    static final _EntityClass I_PATHID_CSID_REVID = new _EntityClass(1000);
    /** (path id, file revision, revid) */
    static final _EntityClass I_PATHID_FILEREV_REVID = new _EntityClass(1001);
    /** (changelist, revid) */
    static final _EntityClass I_CSID_REVID = new _EntityClass(1002);
    /** revid to path id */
    static final _EntityClass I_REVID_PATHID = new _EntityClass(1003);
    /** job id to the job's fields */
    static final _EntityClass E_JOB = new _EntityClass(1004);
    /** branch spec id to its update time and mappings */
    static final _EntityClass E_BRANCH_SPEC = new _EntityClass(1005);
    /** tag id to the label's update time */
    static final _EntityClass E_TAG_UPDATE = new _EntityClass(1006);
    /**
     * Entity classes of the job-name and branch-spec-name tables; P4StringTables creates its jobDB
     * and branchSpecDB over these two, so they are package-visible.
     */
    static final _EntityClass E_JOB_NAMES = new _EntityClass(1007);
    static final _EntityClass E_BRANCH_SPEC_NAMES = new _EntityClass(1008);
    /** (job id, revid): the revisions of the changelists that fixed the job */
    public static final _EntityClass I_JOBID_REVID = new _EntityClass(1009);

    /**
     * Attributes on each revision's own entity from commonDAO.makeEav(revid). insertNew writes the
     * first five and load reads them back with defaults 0, -1, null, false and false; A_FIXED_JOBS
     * is written only by updateFixedJobs.
     */
    private static final _Attribute A_FILEREV = new _Attribute(1000);
    private static final _Attribute A_FILESIZE = new _Attribute(1001);
    private static final _Attribute A_P4FILETYPE = new _Attribute(1002);
    private static final _Attribute A_UNICODE = new _Attribute(1003);
    private static final _Attribute A_PURGED = new _Attribute(1004);
    private static final _Attribute A_FIXED_JOBS = new _Attribute(1005);

    /**
     * Attributes of the job, branch spec and tag entities. They reuse the numbers 1 and 2, and
     * each is only read and written on an EavEntityCu of its own entity class.
     */
    private static final _Attribute A_JOB_DESCRIPTION = new _Attribute(1);
    private static final _Attribute A_JOB_FIELDS = new _Attribute(2);
    private static final _Attribute A_BRANCH_TIME = new _Attribute(1);
    private static final _Attribute A_BRANCH_MAPPINGS = new _Attribute(2);
    private static final _Attribute A_TAG_TIME = new _Attribute(1);

    /**
     * Joins a job field name to its value, and a branch mapping's source to its target; readers
     * split at the first tab, so the second part may itself hold tabs.
     */
    private static final String SEPARATOR = "\t";

    public P4RevInfoDAO(InfinityDbHandle dbh, P4StringTables stringTables, boolean caseSensitive, String repositoryName,
                        LicenseEnforcer licenseEnforcer) {
        super(repositoryName, dbh, stringTables, caseSensitive, true, licenseEnforcer);
    }

    /**
     * Stores the revision through the base DAO, which assigns the revid; every later step needs
     * that revid.
     */
    @Override
    public int insertNew(P4RevInfo revision, AncestorLink ancestorLink, boolean storeDiffs) throws DbException, LicensePolicyException {
        int revid = super.insertNew(revision, ancestorLink, storeDiffs);
        commonDAO.updateBranchHead(revid, revision);
        long pathId = commonDAO.getPathId(revision.getPath());
        // The changelist -> revid index, read by getChangeSets and getRevidsInChangeSetRange.
        commonDAO.addRevidLongIndex(I_CSID_REVID, revision.getP4ChangeSetId(), revid);
        // The (path, changelist) and (path, #n) entries back getPathRevisions and
        // getRevIdByFileRev; the revid -> path id entry below backs getPaths.
        commonDAO.addPathLongProperty(I_PATHID_CSID_REVID, revision.getPath(), revision.getP4ChangeSetId(), revid);
        commonDAO.addPathLongProperty(I_PATHID_FILEREV_REVID, revision.getPath(), revision.getFileRev(), revid);
        commonDAO.addRevIdLongProperty(I_REVID_PATHID, revid, pathId);
        try {
            // A size of -1 is stored as is, and load also defaults to -1 when the attribute is
            // missing, so both read back as unknown.
            EavEntityCu eav = commonDAO.makeEav(revid);
            eav.updateInt(A_FILEREV, revision.getFileRev());
            eav.updateLong(A_FILESIZE, revision.getFileSize());
            eav.updateString(A_P4FILETYPE, revision.getP4FileType());
            eav.updateBoolean(A_UNICODE, revision.isUnicode());
            eav.updateBoolean(A_PURGED, revision.isPurged());
        } catch (IOException e) {
            throw new DbException(e);
        }
        // Runs last, through the same method used for later changes, so the revision's job list
        // and the job -> revid index used by fixes queries are written together.
        updateFixedJobs(revid, revision.getFixedJobs());
        return revid;
    }

    /**
     * Null when the revision does not exist.
     */
    @Override
    public P4RevInfo load(int revid) throws DbException {
        if (!commonDAO.exists(revid)) {
            Logs.APP_LOG.warn("Could not find revision " + revid);
            return null;
        }
        P4RevInfo revision = new P4RevInfo();
        // The base DAO fills the common fields, including the revision string that
        // setP4ChangeSetId set before insertNew stored it.
        commonDAO.load(revid, revision);
        try {
            EavEntityCu eav = commonDAO.makeEav(revid);
            // The revision string is the changelist number in decimal, e.g. "1234" gives 1234, and
            // setP4ChangeSetId writes the same string back; a non-numeric revision throws
            // NumberFormatException here.
            revision.setP4ChangeSetId(Long.parseLong(revision.getRevision()));
            // Missing attributes fall back to #0, size -1 (unknown), a null type and false flags.
            revision.setFileRev(eav.getInt(A_FILEREV, 0));
            revision.setFileSize(eav.getLong(A_FILESIZE, -1));
            revision.setP4FileType(eav.getString(A_P4FILETYPE, null));
            revision.setUnicode(eav.getBoolean(A_UNICODE, false));
            revision.setPurged(eav.getBoolean(A_PURGED, false));
            for (String job : eav.getStrings(A_FIXED_JOBS)) {
                revision.addFixedJob(job);
            }
        } catch (IOException e) {
            throw new DbException(e);
        }
        return revision;
    }

    /**
     * The revision of the path made by the changelist; -1 when there is none.
     */
    public int getRevId(Path path, long changeListId) throws DbException {
        // The base lookup is by revision string, which for Perforce is the changelist number, so
        // changelist 1234 is looked up as "1234".
        return getRevId(path, Long.toString(changeListId));
    }

    /**
     * The path's revisions by changelist number.
     */
    public SortedMap<Long, Integer> getPathRevisions(Path path) throws DbException {
        // The TreeMap keeps changelists ascending, so lastKey is the newest; e.g. index items
        // (path, 10, r3) and (path, 25, r7) give {10=3, 25=7}.
        SortedMap<Long, Integer> revisions = new TreeMap<Long, Integer>();
        long pathId = commonDAO.getPathId(path);
        _Cu cu = _Cu.alloc().append(I_PATHID_CSID_REVID).append(pathId);
        try {
            _ItemSpace db = dbh.get();
            // pl is the length of the prefix (entity class and path id); each step reads the
            // changelist at pl and the revid from the long that follows it, narrowed to int.
            int pl = cu.length();
            while (db.next(cu, pl)) {
                long csid = cu.longAt(pl);
                revisions.put(csid, (int) cu.longAt(cu.skipLong(pl)));
            }
            return revisions;
        } catch (IOException e) {
            throw new DbException(e);
        } finally {
            // cu is disposed on every exit, including when a DbException is thrown.
            cu.dispose();
        }
    }

    /**
     * The number of the newest changelist that changed the path; -1 when none did.
     */
    public long getLatestPathChange(Path path) throws DbException {
        SortedMap<Long, Integer> revisions = getPathRevisions(path);
        // With {10=3, 25=7} this returns 25, and getLatestPathRevid returns 7 for the same map.
        // Both build the whole map, so each scans all of the path's changelists.
        return revisions.isEmpty() ? -1 : revisions.lastKey();
    }

    /**
     * The path's newest revision; -1 when it has none.
     */
    public int getLatestPathRevid(Path path) throws DbException {
        SortedMap<Long, Integer> revisions = getPathRevisions(path);
        return revisions.isEmpty() ? -1 : revisions.get(revisions.lastKey());
    }

    /**
     * The revision of the path with the file revision number (#n); -1 when there is none.
     */
    public int getRevIdByFileRev(Path path, int fileRev) throws DbException {
        long pathId = commonDAO.getPathId(path);
        // The prefix also holds the file revision, so when next finds an item under it, the long
        // at pl is the revid; e.g. fileRev 2 gives the revid stored for #2.
        _Cu cu = _Cu.alloc().append(I_PATHID_FILEREV_REVID).append(pathId).append(fileRev);
        try {
            int pl = cu.length();
            return dbh.get().next(cu, pl) ? (int) cu.longAt(pl) : -1;
        } catch (IOException e) {
            throw new DbException(e);
        } finally {
            cu.dispose();
        }
    }

    /**
     * The changelists from start to end (both included) that have revisions.
     */
    public LongSet getChangeSets(long start, long end) throws DbException {
        return commonDAO.getLongIndexKeyRange(I_CSID_REVID, start, end);
    }

    /**
     * Revids of every revision whose changelist lies in start..end (both included), from the same
     * changelist index as getChangeSets.
     */
    public SortedIntSet getRevidsInChangeSetRange(long start, long end) throws DbException {
        return commonDAO.getRevidsInLongIndexRange(I_CSID_REVID, start, end);
    }

    /**
     * The path ids of the revisions.
     */
    public SortedIntSet getPaths(SortedIntSet revids) throws DbException {
        SortedIntSet paths = new BiDiBitSet();
        // The loop ends when nextSetBit gives a negative value. Revisions with no stored path id
        // read as -1 and are left out, and path ids are narrowed to int to fit the set.
        for (int revid = revids.nextSetBit(0); revid >= 0; revid = revids.nextSetBit(revid + 1)) {
            long pathId = commonDAO.getLongProperty(I_REVID_PATHID, revid, -1);
            if (pathId != -1) {
                paths.set((int) pathId);
            }
        }
        return paths;
    }

    /**
     * Does nothing for a key with no revision. Otherwise it writes count, added and removed as one
     * long array in that order and marks the state FULL by its ordinal, so reordering
     * LineCountState would change what stored values mean.
     */
    public void updateLineCount(RevInfoKey key, int lineCount, int linesAdded, int linesRemoved) throws DbException {
        int revid = getRevId(key);
        if (revid == -1) {
            return;
        }
        try {
            EavEntityCu eav = commonDAO.makeEav(revid);
            eav.updateLongArray(CommonSchema.RevInfo.A_LINEDATA, new long[] {lineCount, linesAdded, linesRemoved});
            eav.updateInt(CommonSchema.RevInfo.A_LINECOUNT_STATE, LineCountState.FULL.ordinal());
        } catch (IOException e) {
            throw new DbException(e);
        }
    }

    /**
     * Reads the stored hunks, appends one and writes the whole list back, so adding n hunks
     * rewrites the list n times; keys without a revision are ignored.
     */
    public void addHunk(RevInfoKey key, Hunk hunk) throws DbException {
        int revid = getRevId(key);
        if (revid != -1) {
            List<Hunk> hunks = new ArrayList<Hunk>(commonDAO.getHunks(revid));
            hunks.add(hunk);
            commonDAO.setHunks(revid, hunks);
        }
    }

    // jobs

    /**
     * The id of a job known to the repository; -1 for another.
     */
    public long findJobId(String jobName) throws DbException {
        // The exact fixes query in P4QueryBuilder turns the -1 for an unknown name into an empty
        // query.
        return stringTables.jobDB.find(jobName);
    }

    /**
     * Null for a job never stored.
     */
    public P4Job loadJob(String jobName) throws DbException {
        long jobId = findJobId(jobName);
        if (jobId == -1) {
            return null;
        }
        try {
            // A name can be in jobDB without a job entity, because updateFixedJobs adds the names
            // of jobs that were never stored with updateJob; exists() separates that case.
            EavEntityCu eav = new EavEntityCu(dbh.get(), E_JOB, jobId);
            if (!eav.exists()) {
                return null;
            }
            P4Job job = new P4Job();
            job.setName(jobName);
            job.setDescription(eav.getString(A_JOB_DESCRIPTION, null));
            for (String field : eav.getStrings(A_JOB_FIELDS)) {
                // Each field is a name, a tab and a value, e.g. Status, a tab and closed give
                // Status=closed; entries without a tab, or with an empty name (tab at index 0),
                // are skipped.
                int tab = field.indexOf(SEPARATOR);
                if (tab > 0) {
                    job.setField(field.substring(0, tab), field.substring(tab + 1));
                }
            }
            return job;
        } catch (IOException e) {
            throw new DbException(e);
        }
    }

    public void updateJob(P4Job job) throws DbException {
        // add gives the id under which the job is stored, and createPK runs before the attributes
        // are written, as in storeBranch and setTagUpdateTime. The description and fields are
        // overwritten, and the fields are written in job.getFields() order.
        long jobId = stringTables.jobDB.add(job.getName());
        try {
            EavEntityCu eav = new EavEntityCu(dbh.get(), E_JOB, jobId);
            eav.createPK();
            eav.updateString(A_JOB_DESCRIPTION, job.getDescription());
            List<String> fields = new ArrayList<String>();
            for (Map.Entry<String, String> field : job.getFields().entrySet()) {
                fields.add(field.getKey() + SEPARATOR + field.getValue());
            }
            eav.updateStrings(A_JOB_FIELDS, fields);
        } catch (IOException e) {
            throw new DbException(e);
        }
    }

    /**
     * The jobs the revision's changelist fixed.
     */
    public Collection<String> getFixes(int revid) throws DbException {
        try {
            return commonDAO.makeEav(revid).getStrings(A_FIXED_JOBS);
        } catch (IOException e) {
            throw new DbException(e);
        }
    }

    /**
     * Replaces the jobs the revision's changelist fixed, in the revision and in the job index.
     */
    public void updateFixedJobs(int revid, Collection<String> jobs) throws DbException {
        // A revid of -1, as getRevId returns for a missing revision, is ignored.
        if (revid == -1) {
            return;
        }
        try {
            EavEntityCu eav = commonDAO.makeEav(revid);
            _ItemSpace db = dbh.get();
            // The old list must be read before it is overwritten below, because it tells which job
            // -> revid entries to delete; e.g. old {J1, J2} and new {J2, J3} delete (J1, r) and
            // (J2, r), then insert (J2, r) and (J3, r).
            for (String old : eav.getStrings(A_FIXED_JOBS)) {
                long jobId = stringTables.jobDB.find(old);
                // An old job name that is not in jobDB has no id, so there is no index entry to
                // delete.
                if (jobId != -1) {
                    db.delete(_Cu.alloc().append(I_JOBID_REVID).append(jobId).append(revid));
                }
            }
            eav.updateStrings(A_FIXED_JOBS, new ArrayList<String>(jobs));
            for (String job : jobs) {
                // add gives an id even for a job never stored with updateJob, so the fixes queries
                // can find the revision by that job's name.
                db.insert(_Cu.alloc().append(I_JOBID_REVID).append(stringTables.jobDB.add(job)).append(revid));
            }
        } catch (IOException e) {
            throw new DbException(e);
        }
    }

    /**
     * The names of the jobs the repository knows.
     */
    public UniqueStringTable getJobNames() {
        // Returns the table itself, which P4QueryBuilder walks to match job names against a regex.
        return stringTables.jobDB;
    }

    // branch specifications

    public void storeBranch(P4BranchSpec branchSpec, long updateTime) throws DbException {
        // Mappings are stored as source, tab, target strings in getMappings() order, replacing any
        // stored before along with the update time.
        long id = stringTables.branchSpecDB.add(branchSpec.getName());
        try {
            EavEntityCu eav = new EavEntityCu(dbh.get(), E_BRANCH_SPEC, id);
            eav.createPK();
            eav.updateLong(A_BRANCH_TIME, updateTime);
            List<String> mappings = new ArrayList<String>();
            for (P4BranchMapping mapping : branchSpec.getMappings()) {
                mappings.add(mapping.getFrom() + SEPARATOR + mapping.getTo());
            }
            eav.updateStrings(A_BRANCH_MAPPINGS, mappings);
        } catch (IOException e) {
            throw new DbException(e);
        }
    }

    /**
     * Fills in the stored branch specifications and their update times.
     */
    public void loadBranches(Map<String, Long> updateTimes, List<P4BranchSpec> branchSpecs) {
        // First pass: collect the branch spec ids under E_BRANCH_SPEC. An entity has several items
        // (time and mappings), and comparing each id with the last one added drops consecutive
        // repeats; e.g. ids 4, 4, 9, 9 give [4, 9].
        _Cu cu = _Cu.alloc().append(E_BRANCH_SPEC);
        try {
            _ItemSpace db = dbh.get();
            int pl = cu.length();
            List<Long> ids = new ArrayList<Long>();
            while (db.next(cu, pl)) {
                long id = cu.longAt(pl);
                // The Long from the list is unboxed, so ids are compared by value, not by
                // reference.
                if (ids.isEmpty() || ids.get(ids.size() - 1) != id) {
                    ids.add(id);
                }
            }
            for (long id : ids) {
                String name = stringTables.branchSpecDB.get(id);
                // An id with no name in branchSpecDB is skipped.
                if (name == null) {
                    continue;
                }
                EavEntityCu eav = new EavEntityCu(db, E_BRANCH_SPEC, id);
                P4BranchSpec branchSpec = new P4BranchSpec(name);
                for (String mapping : eav.getStrings(A_BRANCH_MAPPINGS)) {
                    int tab = mapping.indexOf(SEPARATOR);
                    if (tab > 0) {
                        branchSpec.addMapping(new P4BranchMapping(mapping.substring(0, tab), mapping.substring(tab + 1)));
                    }
                }
                // A spec without a stored time reports 0.
                updateTimes.put(name, eav.getLong(A_BRANCH_TIME, 0));
                branchSpecs.add(branchSpec);
            }
        } catch (Exception e) {
            Logs.APP_LOG.warn("[" + getRepName() + "] Could not read the stored branch specifications", e);
        } finally {
            cu.dispose();
        }
    }

    // labels

    /**
     * When the label was last read into the tag; -1 when never.
     */
    public long getTagUpdateTime(String tag) throws DbException {
        // A tag never added has no id and gives -1 without reading its entity; a known tag with no
        // stored time also gives -1.
        long tagId = stringTables.tagDB.find(tag);
        if (tagId == -1) {
            return -1;
        }
        try {
            return new EavEntityCu(dbh.get(), E_TAG_UPDATE, tagId).getLong(A_TAG_TIME, -1);
        } catch (IOException e) {
            throw new DbException(e);
        }
    }

    public void setTagUpdateTime(String tag, long time) throws DbException {
        // Uses add rather than find, so there is always a tag id to key the time on.
        long tagId = stringTables.tagDB.add(tag);
        try {
            EavEntityCu eav = new EavEntityCu(dbh.get(), E_TAG_UPDATE, tagId);
            eav.createPK();
            eav.updateLong(A_TAG_TIME, time);
        } catch (IOException e) {
            throw new DbException(e);
        }
    }

    /**
     * Takes the tag off every revision that has it.
     */
    public void removeTag(String tag) throws DbException {
        // An unknown tag has no id and so no revisions to clear; otherwise every revid indexed
        // under the tag in E_TAG_TO_REVID has its tag data removed.
        long tagId = stringTables.tagDB.find(tag);
        if (tagId == -1) {
            return;
        }
        for (int revid : commonDAO.getIndexedRevIds(CommonSchema.E_TAG_TO_REVID, tagId)) {
            commonDAO.removeTagData(revid, tag);
        }
    }
}
