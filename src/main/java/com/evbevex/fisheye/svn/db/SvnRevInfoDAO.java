/*
 * Stores and queries Subversion revision records in an InfinityDB item space, adding svn-specific
 * indexes on top of the inherited common revision DAO (commonDAO). insertNew writes the common
 * record first, then the svn properties and the changeset and path indexes, and, for revisions
 * that have a logical path, a set of logical-path, parent-directory and file-type indexes. The tag
 * and logical-path queries read these indexes back, often intersecting an index subspace with the
 * tag-to-revid entity through an and-space. Paths, tags and property strings are kept as ids from
 * the shared string tables, and a find result of -1 means the string is absent. Store IOExceptions
 * are rethrown wrapped in DbException.
 */
package com.evbevex.fisheye.svn.db;

import com.atlassian.fisheye.db.BaseFileRevisionDAO;
import com.evbevex.fisheye.LicenseEnforcer;
import com.evbevex.fisheye.LicensePolicyException;
import com.evbevex.fisheye.Path;
import com.evbevex.fisheye.diff.Hunk;
import com.evbevex.fisheye.infinitydb.EavEntityCu;
import com.evbevex.fisheye.infinitydb.InfinityDbHandle;
import com.evbevex.fisheye.infinitydb.UniqueStringTable;
import com.evbevex.fisheye.logging.Logs;
import com.evbevex.fisheye.rep.AncestorLink;
import com.evbevex.fisheye.rep.DbException;
import com.evbevex.fisheye.rep.RevInfoKey;
import com.evbevex.fisheye.rep.impl.CommonRevInfoDAO;
import com.evbevex.fisheye.rep.impl.CommonSchema;
import com.evbevex.fisheye.rep.impl.LineCountState;
import com.evbevex.fisheye.svn.SvnLogicalPathMatcher;
import com.google.common.collect.TreeMultimap;
import com.evbevex.fisheye.util.bitset.SegmentedIntSet;
import com.evbevex.fisheye.util.bitset.SortedIntSet;
import com.evbevex.obfuscate.idbn9vw1p._AndSpace;
import com.evbevex.obfuscate.idbn9vw1p._Attribute;
import com.evbevex.obfuscate.idbn9vw1p._Cu;
import com.evbevex.obfuscate.idbn9vw1p._EntityClass;
import com.evbevex.obfuscate.idbn9vw1p._ItemSpace;
import com.evbevex.obfuscate.idbn9vw1p._ItemSubspace;

import it.unimi.dsi.fastutil.ints.IntArrayList;
import it.unimi.dsi.fastutil.ints.IntArraySet;
import it.unimi.dsi.fastutil.ints.IntList;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * Revision DAO for SvnRevInfo records, using SvnStringTables for interned strings; dbh,
 * stringTables and commonDAO come from the base class.
 */
public class SvnRevInfoDAO extends BaseFileRevisionDAO<SvnRevInfo, SvnStringTables> {

    /**
     * Splits physical paths into container id, tag, tag root and logical path; a container id
     * starting with "tag:" marks a tagged path in every check in this class.
     */
    private final SvnLogicalPathMatcher pathMatcher;


    public SvnRevInfoDAO(InfinityDbHandle dbh, SvnStringTables stringTables, SvnLogicalPathMatcher pathMatcher,
                         String repositoryName, LicenseEnforcer licenseEnforcer) {
        super(repositoryName, dbh, stringTables, true, true, licenseEnforcer);
        this.pathMatcher = pathMatcher;
    }


    @Override
    public int insertNew(SvnRevInfo svnRev, AncestorLink ancestorLink, boolean storeDiffs) throws DbException, LicensePolicyException {
        // The common DAO assigns the revid, and every index written below is keyed on it, so this
        // call has to come first.
        int revid = commonDAO.insertNew(svnRev, ancestorLink, storeDiffs);
        commonDAO.updateBranchHead(revid, svnRev);
        storeSvnProperties(revid, svnRev.getProperties());

        // The changeset-to-revid index serves getRevidsInChangeSetRange and getChangeSets; the
        // path-to-changeset index is what getLatestPathUpTo searches backwards.
        commonDAO.addRevidLongIndex(SvnSchema.I_CHANGESETID_REVID, svnRev.getSvnRevision(), revid);
        commonDAO.addPathLongProperty(SvnSchema.I_PATHID_CHANGESETID, svnRev.getPath(), svnRev.getSvnRevision());

        // The path id is looked up after the path property is written, and it is stored per revid
        // so that getPhysicalPaths can map revids to path ids.
        long pathId = commonDAO.getPathId(svnRev.getPath());
        commonDAO.addRevIdLongProperty(SvnSchema.I_REVID_TO_PATHID, revid, pathId);

        // Only revisions the path matcher gave a logical path get the logical indexes; without
        // them the logical-path and tag queries never return such a revision.
        if (svnRev.getLogicalPath() != null) {
            updateLogicalPathInfo(svnRev, revid);
        }

        return revid;

    }

    /**
     * Each property becomes one key of the form properties/revid/keyId/valueId, with key and value
     * interned through their own string tables; an empty map writes nothing.
     */
    public void storeSvnProperties(int revid, Map<String, String> revisionProperties) throws DbException {
        try {
            _ItemSpace db = dbh.get();
            for (Map.Entry<String, String> entry : revisionProperties.entrySet()) {
                String key = entry.getKey();
                String value = entry.getValue();

                long keyId = stringTables.propertyKeyDB.add(key);
                long valueId = stringTables.propertyValueDB.add(value);

                _Cu cu = _Cu.alloc().append(SvnSchema.E_PROPERTIES);
                cu.append(revid).append(keyId);
                // The prefix ends at the key id; loadSvnProperties and getSvnProperty read the
                // value id from just past this point.
                int pl = cu.length();
                cu.append(valueId);
                db.update(cu, pl);


            }
        } catch (IOException e) {
            throw new DbException(e);
        }


    }

    /**
     * Writes two index entries: the tag path id with the tagging changeset, which
     * getLatestPathChangeUpto reads for tag containers, and tagged path, tag, tagged changeset and
     * tagging changeset, which getTaggingChangeSet reads. Only the tag path is added to its string
     * table; the tagged path and tag are only looked up here.
     */
    public void storeTagRevision(String tag, Path tagPath, long taggingRevNumber, Path taggedPath, long taggedRevNumber) throws DbException {
        try {
            _ItemSpace db = dbh.get();

            long tagPathId = stringTables.tagPathDB.add(tagPath.getPath());
            _Cu cu = _Cu.alloc().append(SvnSchema.I_TAGPATHID_CHANGESETID);
            cu.append(tagPathId).append(taggingRevNumber);
            db.insert(cu);

            // The same cursor is reused, so it is cleared before the second key is built.
            cu.clear();
            cu.append(SvnSchema.I_TAGGEDPATHID_TAGGEDCHANGESET_TAGGINGCHANGESET);
            long taggedPathId = stringTables.pathDB.find(taggedPath.getPath());
            long tagId = stringTables.tagDB.find(tag);
            cu.append(taggedPathId).append(tagId).append(taggedRevNumber).append(taggingRevNumber);
            db.insert(cu);
        } catch (IOException e) {
            throw new DbException(e);
        }
    }

    /**
     * Retrieve the CSID for the tagging revision for a tagged path and corresponding tag.
     *
     * @param tag           tag.
     * @param path          tagged path.
     * @param taggedChangeset tagged changeset ID.
     *
     * @return the tagging changeset ID, or -1 if none is stored.
     *
     * @throws DbException DbException.
     */

    private long getTaggingChangeSet(String tag, Path path, long taggedChangeset) throws DbException {
        try {
            _ItemSpace db = dbh.get();

            long result = -1;

            long taggedPathId = stringTables.pathDB.find(path.getPath());
            long tagId = stringTables.tagDB.find(tag);

            _Cu cu = _Cu.alloc().append(SvnSchema.I_TAGGEDPATHID_TAGGEDCHANGESET_TAGGINGCHANGESET);
            cu.append(taggedPathId).append(tagId).append(taggedChangeset);
            // The prefix fixes path, tag and tagged changeset, so the first key found under it
            // carries the tagging changeset right after the prefix.
            int keyLength = cu.length();
            if (db.next(cu, keyLength)) {
                result = cu.longAt(keyLength);
            }

            return result;
        } catch (IOException e) {
            throw new DbException(e);
        }
    }

    /**
     * For a logical path such as /a/b/c.txt with revid 7, writes (c.txt's id, svn revision, 7),
     * (c.txt's id, 7) and (/a/b's id, 7), plus an ancestor entry (id, 7) for the path itself and
     * for each parent up to the root, and (/a/b's id, file type, 7) for directory listings by
     * type. Every path string is interned with add, so new paths get ids here.
     */
    private void updateLogicalPathInfo(SvnRevInfo revision, int revid) throws DbException {
        try {
            _ItemSpace db = dbh.get();
            // add logical revision id to additional map
            Path logicalPath = revision.getLogicalPath();
            long logicalPathId = stringTables.logicalPathDB.add(logicalPath.getPath());

            _Cu cu = _Cu.alloc().append(SvnSchema.I_LOGICALPATHID_CSID_REVID);
            cu.append(logicalPathId).append(revision.getSvnRevision()).append(revid);
            db.insert(cu);

            cu.clear().append(SvnSchema.I_LOGICALPATHID_REVID);
            cu.append(logicalPathId).append(revid);
            db.insert(cu);


            long parentDirId = stringTables.logicalPathDB.add(logicalPath.getParent().getPath());
            cu.clear().append(SvnSchema.I_LOGICALDIRID_REVID);
            cu.append(parentDirId).append(revid);
            db.insert(cu);

            // add all parent paths to logical path map
            db.insert(cu.clear().append(SvnSchema.I_LOGICALPARENTPATHS_TO_REVID).append(logicalPathId).append(revid));
            // The root has no parent, so the file-type entry and the upward walk only run for
            // paths below the root.
            if (!logicalPath.isRoot()) {
                Path parent = logicalPath.getParent();
                long parentPathId = stringTables.logicalPathDB.add(parent.getPath());
                cu.clear().append(SvnSchema.I_LOGICALDIR_FILETYPE_REVID);
                cu.append(parentPathId).append(revision.getFileType()).append(revid);
                db.insert(cu);

                parent = logicalPath;
                // The do-while adds the parent before testing it, so the root itself gets an
                // ancestor entry and the walk stops right after it.
                do {
                    parent = parent.getParent();
                    long parentid = stringTables.logicalPathDB.add(parent.getPath());
                    cu.clear().append(SvnSchema.I_LOGICALPARENTPATHS_TO_REVID);
                    cu.append(parentid).append(revid);
                    db.insert(cu);
                }
                while (!parent.isRoot());
            }
        } catch (IOException e) {
            throw new DbException(e);
        }
    }

    /**
     * Computes the mapping of changeset-ID to matching revision-ID for a given
     * logical path.
     *
     * @param logicalPath: A logical path (including tag)
     * @return a mapping of changeset-ID to revision-ID
     * @throws DbException
     */
    public TreeMultimap<Long, Integer> getLogicalPathRevisions(Path logicalPath) throws DbException {

        // Sorted by changeset and then revid, and a changeset may map to several revids; an
        // unknown logical path gives an empty map.
        TreeMultimap<Long, Integer> result = TreeMultimap.create();
        try {
            _ItemSpace db = dbh.get();

            long logicalPathId = stringTables.logicalPathDB.find(logicalPath.getPath());
            if (logicalPathId != -1) {
                _Cu cu = _Cu.alloc();
                cu.append(SvnSchema.I_LOGICALPATHID_CSID_REVID);
                cu.append(logicalPathId);
                int pl = cu.length();
                while (db.next(cu, pl)) {
                    // Keys under the prefix hold the changeset first and then the revid, so
                    // skipLong moves past the changeset to reach the revid.
                    long csid = cu.longAt(pl);
                    int revid = (int) cu.longAt(cu.skipLong(pl));
                    result.put(csid, revid);
                }
            }
        } catch (IOException e) {
            throw new DbException(e);
        }
        return result;
    }

    public List<SvnRevInfo> getLogicalRootRevisions(String revision) throws DbException {
        _Cu cu = _Cu.alloc();
        List<SvnRevInfo> logicalRootRevs = new ArrayList<SvnRevInfo>();
        try {
            _ItemSpace db = dbh.get();
            long logicalPathId = stringTables.logicalPathDB.find("");
            // The revision string must parse as a long; a non-numeric value throws
            // NumberFormatException, which is not caught here.
            long csId = Long.parseLong(revision);
            if (logicalPathId != -1 && csId != -1) {
                cu.append(SvnSchema.I_LOGICALPATHID_CSID_REVID);
                cu.append(logicalPathId);
                // The prefix already holds the changeset, so the component found right after it is
                // the revid.
                cu.append(csId);
                int pl = cu.length();
                while (db.next(cu, pl)) {
                    int revid = (int) cu.longAt(pl);
                    logicalRootRevs.add(load(revid));
                }
            }
        } catch (IOException e) {
            throw new DbException(e);
        }
        finally {
            // The cursor is disposed in finally, so it is released on both normal and failing
            // exits.
            cu.dispose();
        }
        return logicalRootRevs;
    }

    public Set<Integer> getRevidsForLogicalPath(Path logicalPath) throws DbException {
        // Duplicate revids collapse in the set; an unknown logical path gives an empty set.
        Set<Integer> set = new IntArraySet();
        try {
            _ItemSpace db = dbh.get();
            long logicalPathId = stringTables.logicalPathDB.find(logicalPath.getPath());
            if (logicalPathId != -1) {
                _Cu cu = _Cu.alloc();
                cu.append(SvnSchema.I_LOGICALPATHID_REVID);
                cu.append(logicalPathId);
                int pl = cu.length();
                while (db.next(cu, pl)) {
                    int revid = (int) cu.longAt(pl);
                    set.add(revid);
                }
            }
        } catch (IOException e) {
            throw new DbException(e);
        }
        return set;
    }

    /**
     * Retrieves a list of revids matching a tagged logical directory entries. Iteration stops at the
     * first revision at or above the changeset limit.
     *
     * @param logicalDir     logical directory.
     * @param filetype       file type of the entries.
     * @param tag            tag.
     * @param changesetLimit exclusive changeset limit, or -1 for no limit.
     *
     * @return a list of matching revisions.
     *
     * @throws DbException DbException.
     */

    public IntList getTaggedDirEntries(Path logicalDir, int filetype, String tag, long changesetLimit) throws DbException {
        IntList revids = new IntArrayList();
        try {
            _ItemSpace db = dbh.get();

            long logicalDirId = stringTables.logicalPathDB.find(logicalDir.getPath());
            long tagId = stringTables.tagDB.find(tag);

            if (logicalDirId != -1 && tagId != -1) {
                // Directory entries of one file type, as written by updateLogicalPathInfo under
                // the parent directory's id.
                _Cu cu1 = _Cu.alloc().append(SvnSchema.I_LOGICALDIR_FILETYPE_REVID).append(logicalDirId).append(filetype);
                _ItemSubspace logicalRevids = new _ItemSubspace(db, cu1);

                _Cu cu2 = _Cu.alloc().append(CommonSchema.E_TAG_TO_REVID).append(tagId);
                _ItemSubspace taggedRevids = new _ItemSubspace(db, cu2);

                // The and-space yields only revids found in both subspaces, so each hit is a child
                // of the directory that carries the tag; the revid is the first component of the
                // cursor.
                _ItemSpace andSpace = new _AndSpace().add(logicalRevids).add(taggedRevids);

                long changeset;
                _Cu cu = _Cu.alloc();
                // Iteration ends at the first revid whose changeset reaches the limit, so later
                // entries are never examined: with limit 100 and changesets 40, 90, 120, 50 in
                // that order, only the first two are returned.
                do {
                    if (!andSpace.next(cu)) break;
                    int revid = (int) cu.longAt(0);

                    RevInfoKey key = commonDAO.getKey(revid);
                    changeset = Long.parseLong(key.getRev());
                    if (changesetLimit == -1 || changeset < changesetLimit) {
                        revids.add(revid);
                    }
                }
                while (changesetLimit == -1 || changeset < changesetLimit);
            }
        } catch (IOException e) {
            throw new DbException(e);
        }
        return revids;
    }

    /**
     * Visits the paths of a tagged tree, rebased onto the tag root. A path that has its own revision up to the
     * changeset limit is visited with that changeset; a path without one is visited with the tag root's changeset.
     * Each path is visited at most once.
     *
     * @param physicalPath   tagged physical path.
     * @param changesetLimit inclusive changeset limit, or -1 for no limit.
     * @param visitor        visitor receiving the path ids and changesets.
     *
     * @throws DbException DbException.
     */
    private void visitTaggedTree(Path physicalPath, long changesetLimit, CommonRevInfoDAO.DirectoryTreeVisitor visitor) throws DbException {
        String tag = pathMatcher.getTag(physicalPath);
        Path logicalPath = pathMatcher.getLogicalPath(physicalPath);
        Path tagRoot = pathMatcher.getTagRoot(physicalPath);

        // The tag root's latest change up to the limit, counting tag-copy records, picks the tag
        // root revision; with no such revision there is nothing to visit.
        long tagCSID = getLatestPathChangeUpto(tagRoot, changesetLimit, true);
        int tagRootRevid = getRevId(tagRoot, tagCSID);
        if (tagRootRevid == -1) {
            return;
        }

        RevInfoKey tagRootKey = commonDAO.getKey(tagRootRevid);
        // This changeset is reported for paths in the tag that have no revision of their own.
        long tagRootCSID = Long.parseLong(tagRootKey.getRev());

        try {
            _ItemSpace db = dbh.get();

            long logicalPathId = stringTables.logicalPathDB.find(logicalPath.getPath());
            long tagId = stringTables.tagDB.find(tag);

            if (logicalPathId != -1 && tagId != -1) {
                // The ancestor index lists every revision whose logical path is this path or lies
                // below it.
                _Cu cu1 = _Cu.alloc().append(SvnSchema.I_LOGICALPARENTPATHS_TO_REVID).append(logicalPathId);
                _ItemSubspace treeRevids = new _ItemSubspace(db, cu1);

                _Cu cu2 = _Cu.alloc().append(CommonSchema.E_TAG_TO_REVID).append(tagId);
                _ItemSubspace taggedRevids = new _ItemSubspace(db, cu2);

                _ItemSpace andSpace = new _AndSpace().add(treeRevids).add(taggedRevids);

                _Cu cu = _Cu.alloc();
                // Rebased path ids already visited; this keeps each path to one visit even when
                // several tagged revisions map to it.
                LongSet pathIds = new LongOpenHashSet();
                while (andSpace.next(cu)) {
                    int revid = (int) cu.longAt(0);

                    RevInfoKey key = commonDAO.getKey(revid);
                    long changeset = Long.parseLong(key.getRev());

                    if (changesetLimit != -1 && changeset > changesetLimit) {
                        continue;
                    }

                    Path realPath = key.getPath();
                    Path realLogicalPath = pathMatcher.getLogicalTail(realPath);

                    // The revision's logical tail is joined under the tag root, and the joined
                    // path is interned with add so it has an id even if nothing was ever committed
                    // at it.
                    Path rebased = new Path(tagRoot, realLogicalPath);
                    long rebasedPathId = stringTables.pathDB.add(rebased.getPath());

                    long latest = getLatestPathUpTo(stringTables.pathDB, SvnSchema.I_PATHID_CHANGESETID, rebased, changesetLimit);

                    // When the rebased path has its own changes, only the revision whose changeset
                    // equals the latest one is visited: with latest 57, an entry at 40 is skipped
                    // without being marked, so a later entry at 57 is still visited.
                    if (!pathIds.contains(rebasedPathId)) {
                        if (latest != -1) {
                            if (latest == changeset) {
                                pathIds.add(rebasedPathId);
                                visitor.visit(rebasedPathId, changeset);
                            }
                        } else {
                            pathIds.add(rebasedPathId);
                            visitor.visit(rebasedPathId, tagRootCSID);
                        }
                    }

                }
            }
        } catch (IOException e) {
            throw new DbException(e);
        }
    }


    /**
     * True when the physical path has no id or no path-index entry at or before the changeset.
     */
    public boolean isVirtualPath(Path p, long changeset) throws DbException {
        try {
            long latest = getLatestPathUpTo(stringTables.pathDB, SvnSchema.I_PATHID_CHANGESETID, p, changeset);
            return latest == -1;
        } catch (IOException e) {
            throw new DbException(e);
        }
    }

    /**
     * Retrieve the revid corresponding to a path for a given tag. If several revisions match, the last one
     * found is returned and a debug message is logged.
     *
     * @param logicalPath    logical path of the file or directory (without tag).
     * @param tag            the final tag to match.
     * @param changesetLimit last changeset limit. If -1, it means that no limit should be used.
     *
     * @return the path revid or -1 if the path does not match the tag's given parameters.
     *
     * @throws DbException DbException.
     */
    public int getTaggedPathRevid(Path logicalPath, String tag, long changesetLimit) throws DbException {
        int result = -1;
        try {
            _ItemSpace db = dbh.get();

            long logicalPathId = stringTables.logicalPathDB.find(logicalPath.getPath());
            long tagId = stringTables.tagDB.find(tag);

            if (logicalPathId != -1 && tagId != -1) {
                _Cu cu1 = _Cu.alloc().append(SvnSchema.I_LOGICALPATHID_REVID).append(logicalPathId);
                _ItemSubspace logicalRevids = new _ItemSubspace(db, cu1);

                _Cu cu2 = _Cu.alloc().append(CommonSchema.E_TAG_TO_REVID).append(tagId);
                _ItemSubspace taggedRevids = new _ItemSubspace(db, cu2);

                _ItemSpace andSpace = new _AndSpace().add(logicalRevids).add(taggedRevids);

                _Cu cu = _Cu.alloc();
                while (andSpace.next(cu)) {
                    int revid = (int) cu.longAt(0);
                    RevInfoKey key = commonDAO.getKey(revid);

                    long taggedChangeset = Long.parseLong(key.getRev());
                    // The tagging changeset comes from storeTagRevision's index; without a record
                    // the tagged changeset itself is used.
                    long taggingChangeset = getTaggingChangeSet(tag, key.getPath(), taggedChangeset);

                    if (taggingChangeset == -1) {
                        taggingChangeset = taggedChangeset;
                    }

                    // The limit applies to when the tag was made: a revision tagged from changeset
                    // 30 by changeset 45 is excluded at limit 40. With several matches the last
                    // one found wins.
                    if (changesetLimit == -1 || taggingChangeset <= changesetLimit) {
                        if (result != -1) {
                            Logs.APP_LOG.debug("Multiple revisions found at '" + logicalPath + "' for tag '"
                                    + tag + "'. This may indicate that the symbolic settings are wrong.");
                        }
                        result = revid;
                    }
                }
            }
        } catch (IOException e) {
            throw new DbException(e);
        }
        return result;
    }

    /**
     * Returns the later of the path's own last change and, when tags are included and the
     * container is a tag, its last tag-copy record: changed at 12 and tagged at 20 with limit 25
     * gives 20; -1 when neither exists.
     */
    public long getLatestPathChangeUpto(Path physicalPath, long limitRevision, boolean includeTags) throws DbException {
        try {
            long csid = getLatestPathUpTo(stringTables.pathDB, SvnSchema.I_PATHID_CHANGESETID, physicalPath, limitRevision);
            if (includeTags) {
                if (pathMatcher.getContainerId(physicalPath).startsWith("tag:")) {
                    long tagcsid = getLatestPathUpTo(stringTables.tagPathDB, SvnSchema.I_TAGPATHID_CHANGESETID, physicalPath, limitRevision);
                    if (tagcsid > csid) {
                        csid = tagcsid;
                    }
                }
            }
            return csid;
        } catch (IOException e) {
            throw new DbException(e);
        }
    }

    public long getLatestLogicalPathChangeUpto(Path logicalPath, long limitRevision) throws DbException {
        try {
            // In this index the changeset is the first component after the path id, the same as in
            // the path index, so the shared backward search works for both.
            return getLatestPathUpTo(stringTables.logicalPathDB, SvnSchema.I_LOGICALPATHID_CSID_REVID, logicalPath, limitRevision);
        } catch (IOException e) {
            throw new DbException(e);
        }
    }

    /**
     * Finds the highest changeset not above the limit by placing the cursor just past the limit
     * and stepping back within the path-id prefix: with limit 50 the key is set to 51 and a stored
     * 48 is returned. With no limit, infinity is appended so the highest entry is found. Returns
     * -1 for an unknown path or no entry.
     */
    private long getLatestPathUpTo(UniqueStringTable pathTable, _EntityClass pathIndexTable, Path path, long limitRevision) throws IOException, DbException {
        _ItemSpace db = dbh.get();

        long csid = -1;
        long pathId = pathTable.find(path.getPath());
        if (pathId != -1) {
            _Cu pathIndex = _Cu.alloc().append(pathIndexTable).append(pathId);
            int pl = pathIndex.length();
            if (limitRevision != -1) {
                // previous() looks before the key, so step past the limit to include it
                pathIndex.append(limitRevision + 1);
            } else {
                pathIndex.appendInfinity();
            }
            if (db.previous(pathIndex, pl)) {
                csid = pathIndex.longAt(pl);
            }
        }
        return csid;
    }

    public long getLatestPathChange(Path physicalPath) throws DbException {
        return getLatestPathChangeUpto(physicalPath, -1, true);
    }

    public long getLatestLogicalPathChange(Path logicalPath) throws DbException {
        return getLatestLogicalPathChangeUpto(logicalPath, -1);
    }

    public int getRevId(Path path, long changesetId) throws DbException {
        // An exact revision at this changeset is tried first; tag container paths without one fall
        // back to the tag search, which treats the changeset as an upper limit and not as an exact
        // match.
        int revid = getPureRevId(path, changesetId);

        if (revid == -1 && pathMatcher.getContainerId(path).startsWith("tag:")) {
            String tag = pathMatcher.getTag(path);
            Path logicalPath = pathMatcher.getLogicalPath(path);
            revid = getTaggedPathRevid(logicalPath, tag, changesetId);
        }

        return revid;
    }

    public int getPureRevId(Path path, long changesetId) throws DbException {
        int revid = -1;
        long pathId = commonDAO.getPathId(path);
        if (pathId != -1) {
            // The common DAO keys revisions by revision string, so the numeric changeset is
            // converted with Long.toString.
            revid = commonDAO.getRevId(pathId, Long.toString(changesetId));
        }
        return revid;
    }

    public void addPathRevIds(SegmentedIntSet revids, int pathId) throws DbException {
        commonDAO.addPathRevIds(revids, pathId);
    }

    public SortedMap<Long, Integer> getPathRevisions(Path physicalPath) throws DbException {
        Map<String, Integer> revMap = commonDAO.getPathRevisions(physicalPath);
        // Parsing the revision strings into a TreeMap gives numeric order, so "9" sorts before
        // "10"; a non-numeric revision string would throw NumberFormatException.
        SortedMap<Long, Integer> result = new TreeMap<Long, Integer>();
        for (Map.Entry<String, Integer> entry : revMap.entrySet()) {
            result.put(Long.valueOf(entry.getKey()), entry.getValue());
        }
        return result;
    }

    public void visitDirectoryTree(Path physicalPath, final long changesetId, final CommonRevInfoDAO.DirectoryTreeVisitor visitor)
            throws DbException {
        final String container = pathMatcher.getContainerId(physicalPath);
        // Stack of flags telling the filter whether it is currently inside a tagged tree; every
        // push is paired with a pop around the walk it guards.
        final LinkedList<Boolean> visitingTags = new LinkedList<Boolean>();
        CommonRevInfoDAO.DirectoryTreeVisitor deletedFilter = new CommonRevInfoDAO.DirectoryTreeVisitor() {
            @Override
            public void visit(long pathId, long csid) throws DbException {
                // A tag path met outside a tagged tree is expanded through visitTaggedTree, while
                // inside a tagged tree tag paths are passed on as they are, so tag expansion never
                // nests.
                if (!visitingTags.peek()) {
                    Path path = getPath(pathId);
                    if (pathMatcher.isTag(path)) {
                        visitingTags.push(true);
                        // Passing this filter as the visitor means entries from the tag tree are
                        // also checked for deletion and expansion.
                        visitTaggedTree(path, changesetId, this);
                        visitingTags.pop();
                        return;
                    }
                }

                // skip deleted revisions
                int revid = commonDAO.getRevId(pathId, Long.toString(csid));
                // A path and changeset pair with no revision, such as a path visited with the tag
                // root's changeset, is passed on unfiltered.
                if (revid != -1) {
                    if (isDeleted(revid)) {
                        return;
                    }
                }
                visitor.visit(pathId, csid);
            }
        };

        // The container of the starting path decides whether the walk starts as a tagged tree or
        // as a plain revision tree over the path index.
        if (container.startsWith("tag:")) {
            visitingTags.push(true);
            visitTaggedTree(physicalPath, changesetId, deletedFilter);
            visitingTags.pop();
        } else {
            visitingTags.push(false);
            commonDAO.visitRevisionTree(physicalPath, SvnSchema.I_PATHID_CHANGESETID, changesetId, deletedFilter);
            visitingTags.pop();
        }
    }

    @Override
    public Path getPath(long pathId) throws DbException {
        // Null when the path table has no string for the id.
        Path path = null;
        String pathStr = stringTables.pathDB.get(pathId);
        if (pathStr != null) {
            path = new Path(pathStr);
        }
        return path;
    }

    @Override
    public SvnRevInfo load(int revId) throws DbException {
        SvnRevInfo revInfo = null;

        // Returns null both for a revid that does not exist and for any DbException while loading,
        // which is logged as a warning. The logical path is not stored but derived from the loaded
        // physical path.
        if (commonDAO.exists(revId)) {
            try {
                revInfo = new SvnRevInfo();
                commonDAO.load(revId, revInfo);
                revInfo.setStringProperties(loadSvnProperties(revId), null);
                loadCopySource(revId, revInfo);
                revInfo.setLogicalPath(pathMatcher.getLogicalPath(revInfo.getPath()));
            } catch (DbException e) {
                // log and treat the revision as missing
                Logs.APP_LOG.warn("Exception", e);
                revInfo = null;
            }
        }
        return revInfo;
    }

    public Map<String, String> loadSvnProperties(int revId) throws DbException {
        try {
            _ItemSpace db = dbh.get();
            Map<String, String> result = new HashMap<String, String>();
            _Cu cu = _Cu.alloc().append(SvnSchema.E_PROPERTIES).append(revId);
            int keyLength = cu.length();
            // Each key under the revid prefix holds the key id, then the value id; a revision
            // without properties gives an empty map.
            while (db.next(cu, keyLength)) {
                long keyId = cu.longAt(keyLength);
                int offset = cu.skipLong(keyLength);
                long valueId = cu.longAt(offset);
                String key = stringTables.propertyKeyDB.get(keyId);
                String value = stringTables.propertyValueDB.get(valueId);
                result.put(key, value);
            }
            return result;
        } catch (IOException e) {
            throw new DbException(e);
        }
    }

    public String getSvnProperty(int revid, String key) throws DbException {
        try {
            _ItemSpace db = dbh.get();
            String result = null;
            _Cu cu = _Cu.alloc().append(SvnSchema.E_PROPERTIES).append(revid);
            // The key is interned with add, so querying an unseen key registers it; the loop keeps
            // the last value found, and null means none was stored.
            long keyId = stringTables.propertyKeyDB.add(key);
            cu.append(keyId);
            int keyLength = cu.length();
            while (db.next(cu, keyLength)) {
                long valueId = cu.longAt(keyLength);
                result = stringTables.propertyValueDB.get(valueId);
            }

            return result;
        } catch (IOException e) {
            throw new DbException(e);
        }
    }

    public boolean exists(Path path, long revisionNumber) throws DbException {
        // Goes through getRevId, so for tag paths a revision tagged at or before the number also
        // counts.
        return commonDAO.exists(getRevId(path, revisionNumber));
    }

    @Override
    public void addTag(int taggedRevId, String tag) throws DbException {
        commonDAO.addTagData(taggedRevId, tag);
    }

    public void removeTag(int taggedRevId, String tag) throws DbException {
        commonDAO.removeTagData(taggedRevId, tag);
    }

    @Override
    public int getFileType(int revid) throws DbException {
        return commonDAO.getFileType(revid);
    }

    @Override
    public boolean isDeleted(int revid) throws DbException {
        return commonDAO.isDeleted(revid);
    }

    public SortedIntSet getRevidsInChangeSetRange(long fromCSID, long toCSID) throws DbException {
        return commonDAO.getRevidsInLongIndexRange(SvnSchema.I_CHANGESETID_REVID, fromCSID, toCSID);
    }

    public SortedIntSet getPhysicalPaths(SortedIntSet revids) throws DbException {
        return commonDAO.getLongProperySet(SvnSchema.I_REVID_TO_PATHID, revids);
    }

    public Path getPhysicalPath(long physicalPathId) throws DbException {
        return new Path(stringTables.pathDB.get(physicalPathId));
    }

    @Override
    public int getLineCount(int revid) throws DbException {
        return commonDAO.getLineCount(revid);
    }

    public LongSet getChangeSets(long start, long end) throws DbException {
        // Distinct changeset numbers taken from the changeset-to-revid index keys within the
        // range, as the common DAO defines its bounds.
        return commonDAO.getLongIndexKeyRange(SvnSchema.I_CHANGESETID_REVID, start, end);
    }

    public void updateComment(RevInfoKey key, String comment) throws DbException {
        commonDAO.updateComment(key, comment);
    }

    public void updateAuthor(RevInfoKey key, String author) throws DbException {
        commonDAO.updateAuthor(key, author);
    }

    public void updateDate(RevInfoKey key, long date) throws DbException {
        commonDAO.updateDate(key, date);
    }

    public void setTmpDiffAddedFile(RevInfoKey key, File contentFile) throws DbException {
        commonDAO.updateTmpDiffAddedFile(key, contentFile);
    }

    @Override
    public String getRepName() {
        return super.getRepName();
    }

    @Override
    public IntList getChangeSetRevids(String csid) throws DbException {
        return commonDAO.getChangeSetRevids(csid);
    }

    @Override
    public RevInfoKey getKey(int revid) throws DbException {
        return commonDAO.getKey(revid);
    }

    @Override
    public int getId(RevInfoKey revKey) throws DbException {
        return commonDAO.getRevId(revKey);
    }

    @Override
    public SvnRevInfo getDiffRevision(SvnRevInfo rev) throws DbException {
        // Null when there is no revision, no diff revision key, or no stored id for that key.
        if (rev != null && rev.getDiffRevision() != null) {
            int revid = getId(rev.getDiffRevision());
            if (revid != -1) {
                return load(revid);
            }
        }
        return null;
    }

    public void updateAuthor(int revid, String author) throws DbException {
        // The revid is resolved to its key first, because the common DAO updates by key.
        commonDAO.updateAuthor(commonDAO.getKey(revid), author);
    }

    public void updateComment(int revid, String comment) throws DbException {
        commonDAO.updateComment(commonDAO.getKey(revid), comment);
    }

    public void updateDate(int revid, long date) throws DbException {
        commonDAO.updateDate(commonDAO.getKey(revid), date);
    }

    public void updateBinary(int revid, boolean binary) throws DbException {
        // Each flag setter overwrites one boolean attribute of the existing revision record
        // through updateBoolean.
        updateBoolean(revid, CommonSchema.RevInfo.A_ISBINARY, binary);
    }

    public void updateOversize(int revid, boolean oversize) throws DbException {
        updateBoolean(revid, CommonSchema.RevInfo.A_IS_OVERSIZE, oversize);
    }

    public void updateDead(int revid, boolean dead) throws DbException {
        updateBoolean(revid, CommonSchema.RevInfo.A_ISDELETED, dead);
    }

    public void updateDiffValid(int revid, boolean diffValid) throws DbException {
        updateBoolean(revid, SvnSchema.SvnRevInfoAttrs.A_DIFF_VALID, diffValid);
    }

    /**
     * The added, dead, moved, copied and modified flags of the revision.
     */
    public void updateState(int revid, SvnRevInfo revision) throws DbException {
        // Every flag is written, so a false value clears a flag set earlier.
        updateBoolean(revid, CommonSchema.RevInfo.A_ISADDED, revision.isAdded());
        updateBoolean(revid, CommonSchema.RevInfo.A_ISDELETED, revision.isDead());
        updateBoolean(revid, CommonSchema.RevInfo.A_ISMOVED, revision.isMove());
        updateBoolean(revid, CommonSchema.RevInfo.A_ISCOPIED, revision.isCopy());
        updateBoolean(revid, CommonSchema.RevInfo.A_ISMODIFY, revision.isModify());
    }

    public void updateFileType(int revid, int fileType) throws DbException {
        try {
            commonDAO.makeEav(revid).updateInt(CommonSchema.RevInfo.A_FILETYPE, fileType);
        } catch (IOException e) {
            throw new DbException(e);
        }
    }

    public void updateLineCount(int revid, int lineCount, int linesAdded, int linesRemoved, LineCountState state) throws DbException {
        try {
            EavEntityCu eav = commonDAO.makeEav(revid);
            // Line data is packed as a three-element array in the order count, added, removed.
            eav.updateLongArray(CommonSchema.RevInfo.A_LINEDATA, new long[] {lineCount, linesAdded, linesRemoved});
            // The state is stored by ordinal, so reordering the LineCountState constants would
            // change the meaning of stored values.
            eav.updateInt(CommonSchema.RevInfo.A_LINECOUNT_STATE, state.ordinal());
        } catch (IOException e) {
            throw new DbException(e);
        }
    }

    /**
     * Reads back what updateCopySource stored for a copied revision.
     */
    private void loadCopySource(int revid, SvnRevInfo revision) throws DbException {
        try {
            EavEntityCu eav = commonDAO.makeEav(revid);
            // A missing path attribute reads as -1, meaning no copy source; the source revision is
            // only read when a path exists, and also defaults to -1.
            long pathId = eav.getLong(SvnSchema.SvnRevInfoAttrs.A_COPY_SRC_PATH, -1);
            if (pathId != -1) {
                revision.setCopySourcePath(new Path(stringTables.pathDB.get(pathId)));
                revision.setCopySourceRevision(eav.getLong(SvnSchema.SvnRevInfoAttrs.A_COPY_SRC_REV, -1));
            }
        } catch (IOException e) {
            throw new DbException(e);
        }
    }

    /**
     * Where a copied revision came from; nothing is stored for a revision that is not a copy.
     */
    public void updateCopySource(int revid, SvnRevInfo revision) throws DbException {
        // Revisions that are not copies return without writing anything.
        if (revision.getCopySourcePath() == null) {
            return;
        }
        try {
            EavEntityCu eav = commonDAO.makeEav(revid);
            // Storing a copy source also sets the copied flag, so the two stay consistent.
            eav.updateBoolean(CommonSchema.RevInfo.A_ISCOPIED, true);
            eav.updateLong(SvnSchema.SvnRevInfoAttrs.A_COPY_SRC_PATH, stringTables.pathDB.add(revision.getCopySourcePath().getPath()));
            eav.updateLong(SvnSchema.SvnRevInfoAttrs.A_COPY_SRC_REV, revision.getCopySourceRevision());
        } catch (IOException e) {
            throw new DbException(e);
        }
    }

    /**
     * The files the revision's added and removed diff text was written to.
     */
    public void updateDiffFiles(int revid, File addedFile, File removedFile) throws DbException {
        try {
            EavEntityCu eav = commonDAO.makeEav(revid);
            // A null file is stored as a null string.
            eav.updateString(CommonSchema.RevInfo.A_TMP_DIFF_ADDED_FILE, addedFile == null ? null : addedFile.getPath());
            eav.updateString(CommonSchema.RevInfo.A_TMP_DIFF_REMOVED_FILE, removedFile == null ? null : removedFile.getPath());
        } catch (IOException e) {
            throw new DbException(e);
        }
    }

    public void setHunks(int revid, List<Hunk> hunks) throws DbException {
        commonDAO.setHunks(revid, hunks);
    }

    /**
     * The revision of the logical path made in the changeset; -1 when there is none.
     */
    public int getLogicalPathRevid(Path logicalPath, long csid) throws DbException {
        // An unknown logical path returns -1 without touching the store.
        long logicalPathId = stringTables.logicalPathDB.find(logicalPath.getPath());
        if (logicalPathId == -1) {
            return -1;
        }
        try {
            _ItemSpace db = dbh.get();
            _Cu cu = _Cu.alloc().append(SvnSchema.I_LOGICALPATHID_CSID_REVID).append(logicalPathId).append(csid);
            int pl = cu.length();
            // The prefix fixes path and changeset, so the first revid under it is returned; if
            // several exist, only that first one.
            return db.next(cu, pl) ? (int) cu.longAt(pl) : -1;
        } catch (IOException e) {
            throw new DbException(e);
        }
    }

    /**
     * Records that the changeset removed a tag's copy of a path: the tag, the removing changeset,
     * and the physical and logical paths.
     */
    public void addTagRemoval(Path tagPath, Path logicalPath, String tag, long csid) throws DbException {
        try {
            _ItemSpace db = dbh.get();
            // The key holds tag id, changeset, tag path id and logical path id in that order, with
            // -1 when there is no logical path; every string is interned with add.
            _Cu cu = _Cu.alloc().append(SvnSchema.E_TAGOPS)
                    .append(stringTables.tagDB.add(tag))
                    .append(csid)
                    .append(stringTables.tagPathDB.add(tagPath.getPath()))
                    .append(logicalPath == null ? -1 : stringTables.logicalPathDB.add(logicalPath.getPath()));
            db.insert(cu);
        } catch (IOException e) {
            throw new DbException(e);
        }
    }

    private void updateBoolean(int revid, _Attribute attribute, boolean value) throws DbException {
        try {
            // Shared by the flag setters; the value replaces whatever the attribute held.
            commonDAO.makeEav(revid).updateBoolean(attribute, value);
        } catch (IOException e) {
            throw new DbException(e);
        }
    }

    /**
     * The stored facts of a revision that the indexing phases need; null when the revision does
     * not exist.
     */
    public SvnRevisionSummary loadSummary(int revid) throws DbException {
        // A -1 revid is rejected before the existence check; unlike load, DbExceptions from
        // loading propagate, and neither the copy source nor the logical path is filled in.
        if (revid == -1 || !commonDAO.exists(revid)) {
            return null;
        }
        SvnRevisionSummary summary = new SvnRevisionSummary();
        commonDAO.load(revid, summary);
        summary.setStringProperties(loadSvnProperties(revid), null);
        return summary;
    }

    /**
     * A stored revision as the indexing phases read it: its common facts and svn properties,
     * without the logical path.
     */
    public static class SvnRevisionSummary extends SvnRevInfo {
    }
}
