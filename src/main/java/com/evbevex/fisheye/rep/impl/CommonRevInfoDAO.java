/*
 * Keeps each file revision of a repository cache as an entity keyed by an integer revid in an
 * InfinityDb item space. Alongside each entity it writes secondary index tuples that start with an
 * entity class constant and end in the revid, so revisions can be found by author, branch, tag,
 * path, directory, changeset and other values. insertNew takes the next revid past the highest
 * stored one and writes the attributes, link entries and path indexes in one pass. load and the
 * small getters read them back, and the update methods rewrite single attributes together with
 * their index entries. Paths become ids through the path string table, and case-insensitive
 * repositories index a case-folded lookup form next to the exact form. IOExceptions from the
 * database are rethrown as DbException, and scan cursors are disposed in finally blocks.
 */
package com.evbevex.fisheye.rep.impl;

import com.evbevex.fisheye.LicenseEnforcer;
import com.evbevex.fisheye.LicensePolicyException;
import com.evbevex.fisheye.Path;
import com.evbevex.fisheye.cvsrep.cache.infdb.InfDbRevisionInfoCache;
import com.evbevex.fisheye.diff.Hunk;
import com.evbevex.fisheye.infinitydb.EavEntityCu;
import com.evbevex.fisheye.infinitydb.InfinityDbHandle;
import com.evbevex.fisheye.infinitydb.query3.Query3Params;
import com.evbevex.fisheye.infinitydb.UniqueStringTable;
import com.evbevex.fisheye.rep.AncestorLink;
import com.evbevex.fisheye.rep.BlameChunk;
import com.evbevex.fisheye.rep.DbException;
import com.evbevex.fisheye.rep.FileRevision;
import com.evbevex.fisheye.rep.RevInfoKey;
import com.evbevex.fisheye.util.bitset.BiDiBitSet;
import com.evbevex.fisheye.util.bitset.SortedIntSet;
import com.evbevex.obfuscate.idbn9vw1p._Attribute;
import com.evbevex.obfuscate.idbn9vw1p._Cu;
import com.evbevex.obfuscate.idbn9vw1p._EntityClass;
import com.evbevex.obfuscate.idbn9vw1p._ItemSpace;
import com.google.common.base.Predicate;

import it.unimi.dsi.fastutil.ints.IntArrayList;
import it.unimi.dsi.fastutil.ints.IntList;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

/**
 * Reads and writes the file revisions of a repository in the common RevInfo table of its cache,
 * with the indexes the queries use (by path, directory, branch, tag, changeset, ...). Revision
 * ids are allocated in order, so a higher id is a revision stored later.
 */
public class CommonRevInfoDAO {

    /**
     * Told of each path of a directory tree, with the changeset the path was last changed in.
     */
    public interface DirectoryTreeVisitor {
        /**
         * Called once for each path id that has a matching entry, with the changeset value found
         * for it; a DbException thrown here ends the walk and reaches the caller of
         * visitRevisionTree.
         */
        void visit(long pathId, long csid) throws DbException;
    }

    private final InfinityDbHandle dbh;
    private final CommonStringTables stringTables;
    /**
     * When false, lookup forms of paths and suffixes are folded before they are indexed or found,
     * through Path.getPath(caseSensitive) or toLowerCase(Locale.US); pathDB also keeps each path's
     * exact form.
     */
    private final boolean caseSensitive;
    /**
     * Consulted only by insertNew, before anything is written.
     */
    private final LicenseEnforcer licenseEnforcer;

    public CommonRevInfoDAO(InfinityDbHandle dbh, CommonStringTables stringTables, boolean caseSensitive,
                            LicenseEnforcer licenseEnforcer) {
        this.dbh = dbh;
        this.stringTables = stringTables;
        this.caseSensitive = caseSensitive;
        this.licenseEnforcer = licenseEnforcer;
    }

    public CommonStringTables getStringTables() {
        return stringTables;
    }

    /**
     * Builds a view of the RevInfo entity for the revid without checking that it exists; load and
     * exists call exists() on it when they need that check.
     */
    public EavEntityCu makeEav(int revid) throws DbException {
        return new EavEntityCu(dbh.get(), CommonSchema.RevInfo.ENTITY, revid);
    }

    // ------------------------------------------------------------------ writing

    public int insertNew(FileRevision rev, AncestorLink ancestorLink, boolean storeDiffs)
            throws DbException, LicensePolicyException {
        // Same as the four-argument form, without indexing the path's suffixes.
        return insertNew(rev, ancestorLink, storeDiffs, false);
    }

    /**
     * Stores a new revision with its indexes.
     *
     * @param storeDiffs whether to keep the revision's diff hunks
     * @param storeSuffixPaths whether to index the path's suffixes (to anchor patches)
     * @return the revision's new id
     * @throws LicensePolicyException when the revision's author would exceed the licensed
     *         number of committers; nothing is stored then
     */
    public int insertNew(FileRevision rev, AncestorLink ancestorLink, boolean storeDiffs, boolean storeSuffixPaths)
            throws DbException, LicensePolicyException {
        // Runs before the revid is chosen, so a refused author leaves no entity or index entry
        // behind.
        licenseEnforcer.validateCommitterLimit(rev.getAuthor(), dbh);
        try {
            _ItemSpace db = dbh.get();
            // One past the highest stored id, so an empty cache gives 1 because getLatestRevid
            // returns 0; e.g. with revisions 1 to 41 stored, the new one gets 42.
            int revid = getLatestRevid() + 1;
            EavEntityCu eav = makeEav(revid);
            eav.createPK();

            Path path = rev.getPath();
            // The exact, original-case form of the path; indexPath adds the case-rule lookup form
            // separately.
            long pathId = stringTables.pathDB.add(path.getPath());
            // a file is listed in its directory
            if (!rev.isDir()) {
                // Only files are added to their parent's directory listing; directory revisions
                // are not.
                new CommonDirInfoDAO(dbh, stringTables, caseSensitive).addFileToParent(path);
            }
            eav.updateLong(CommonSchema.RevInfo.A_PATHID, pathId);
            // Files the revision under the pair of path id and revision string, the same pair a
            // RevInfoKey holds.
            eav.updateValueIndex(CommonSchema.RevInfoIndexes.I_REVKEY, _Cu.alloc().append(pathId).append(rev.getRevision()));
            eav.updateLongIndex(CommonSchema.RevInfoIndexes.I_DATE, rev.getDate());
            eav.updateString(CommonSchema.RevInfo.A_AUTHOR, rev.getAuthor());
            if (rev.getAuthor() != null) {
                // The author index uses the lower-cased name (Locale.US), so author lookups ignore
                // case, while the attribute keeps the original spelling.
                db.insert(_Cu.alloc().append(CommonSchema.E_AUTHOR_TO_REVID).append(rev.getAuthor().toLowerCase(Locale.US)).append(revid));
            }
            if (rev.getComment() != null) {
                // The comment text goes through commentDB, and the revision keeps only the id it
                // returns.
                eav.updateLongIndex(CommonSchema.RevInfoIndexes.I_COMMENT, stringTables.commentDB.add(rev.getComment()));
            }
            if (rev.getChangeSetId() != null) {
                eav.updateStringIndex(CommonSchema.RevInfoIndexes.I_CSID, rev.getChangeSetId());
            }
            String branch = rev.getBranch();
            if (branch != null) {
                eav.updateString(CommonSchema.RevInfo.A_BRANCH, branch);
                // Filed under the branch name itself; of the branch entries, only the
                // revid-to-branches head entry uses a branchDB id.
                db.insert(_Cu.alloc().append(CommonSchema.E_MOD_ON_BRANCH_TO_REVID).append(branch).append(revid));
            }
            eav.updateBoolean(CommonSchema.RevInfo.A_ISTRUNKLIKE, rev.isTrunkLike());
            eav.updateInt(CommonSchema.RevInfo.A_FILETYPE, rev.getFileType());
            eav.updateBoolean(CommonSchema.RevInfo.A_ISBINARY, rev.isBinary());
            eav.updateBoolean(CommonSchema.RevInfo.A_IS_OVERSIZE, rev.isOversize());
            eav.updateBoolean(CommonSchema.RevInfo.A_ISADDED, rev.isAdded());
            eav.updateBoolean(CommonSchema.RevInfo.A_ISDELETED, rev.isDead());
            eav.updateBoolean(CommonSchema.RevInfo.A_ISMOVED, rev.isMove());
            eav.updateBoolean(CommonSchema.RevInfo.A_ISCOPIED, rev.isCopy());
            eav.updateBoolean(CommonSchema.RevInfo.A_ISMODIFY, rev.isModify());
            // Added and deleted revisions also get flag entries holding only the revid, so all of
            // them can be listed without reading each entity.
            if (rev.isAdded()) {
                db.insert(_Cu.alloc().append(CommonSchema.E_ISADDED_TO_REVID).append(revid));
            }
            if (rev.isDead()) {
                db.insert(_Cu.alloc().append(CommonSchema.E_ISDELETED_TO_REVID).append(revid));
            }
            // Packed by position as [lineCount, linesAdded, linesRemoved]; load and getLineCount
            // read them back by the same positions.
            eav.updateLongArray(CommonSchema.RevInfo.A_LINEDATA, new long[] {rev.getLineCount(), rev.getLinesAdded(), rev.getLinesRemoved()});
            // Stored as an ordinal, so the order of the LineCountState constants must stay fixed
            // or stored values change meaning; getLineCountState maps missing or out-of-range
            // values to FULL.
            eav.updateInt(CommonSchema.RevInfo.A_LINECOUNT_STATE, rev.getLineCountState().ordinal());

            // Each ancestor gets two entries: one under this revision's entity, which
            // getAncestorOf reads, and a reverse entry from ancestor and link type to this revid,
            // so descendants can be found. All ancestors share the link's single type.
            if (ancestorLink != null) {
                for (int i = 0; i < ancestorLink.getRevids().size(); i++) {
                    int ancestor = ancestorLink.getRevids().getInt(i);
                    int type = ancestorLink.getType().getValue();
                    db.insert(_Cu.alloc().append(CommonSchema.RevInfo.ENTITY).append(revid)
                            .append(CommonSchema.RevInfo.A_ANCESTOR_LINK).append(ancestor).append(type));
                    db.insert(_Cu.alloc().append(CommonSchema.E_ANCESTORLINK_TO_REVID).append(ancestor).append(type).append(revid));
                }
            }
            RevInfoKey predecessor = rev.getPredecessor();
            // A predecessor whose key is not in the cache gives -1 and is skipped, so no
            // predecessor or successor link is written.
            int predecessorId = predecessor == null ? -1 : getRevId(predecessor);
            if (predecessorId != -1) {
                eav.updateLong(CommonSchema.RevInfo.A_PREDECESSOR, predecessorId);
                // The link is written both ways; the older revision gets A_SUCCESSOR through
                // addLong rather than an update, so it can collect several successors.
                makeEav(predecessorId).addLong(CommonSchema.RevInfo.A_SUCCESSOR, revid);
            }
            // Goes through addTagData so each tag lands both in the attribute list and in the tag
            // index, the same path later tag changes take.
            for (String tag : rev.getTags()) {
                addTagData(revid, tag);
            }
            for (String branchPoint : rev.getBranchPoints()) {
                eav.addString(CommonSchema.RevInfo.A_BRANCH_POINTS, branchPoint);
                // Branch points are indexed by branch name, the same way the branch entry is.
                db.insert(_Cu.alloc().append(CommonSchema.E_BP_ON_BRANCH_TO_REVID).append(branchPoint).append(revid));
            }
            for (Integer reviewId : rev.getReviewIds()) {
                eav.addInt(CommonSchema.RevInfo.A_REVIEWIDS, reviewId);
            }
            // Hunks and temporary diff file paths exist only on CommonFileRevision; other
            // FileRevision kinds store none of them.
            if (rev instanceof CommonFileRevision) {
                CommonFileRevision crev = (CommonFileRevision) rev;
                if (storeDiffs && crev.getHunks() != null) {
                    storeHunks(revid, crev.getHunks());
                }
                if (crev.getTmpDiffAddedFile() != null) {
                    // Only the file's path is stored; deleteTmpDiffAddedFiles later removes the
                    // files and clears these attributes.
                    eav.updateString(CommonSchema.RevInfo.A_TMP_DIFF_ADDED_FILE, crev.getTmpDiffAddedFile().getPath());
                }
                if (crev.getTmpDiffRemovedFile() != null) {
                    eav.updateString(CommonSchema.RevInfo.A_TMP_DIFF_REMOVED_FILE, crev.getTmpDiffRemovedFile().getPath());
                }
            }

            // Path indexes are written last, after the entity and its links.
            indexPath(revid, path, storeSuffixPaths);
            return revid;
        } catch (IOException e) {
            // IOException from the item space is rethrown as DbException; entries already written
            // are not removed here.
            throw new DbException(e);
        }
    }

    /**
     * Indexes the revision by its path, its directory, every directory above it and its file
     * name; paths are indexed in the form the repository's case rule looks them up.
     */
    private void indexPath(int revid, Path path, boolean storeSuffixPaths) throws IOException, DbException {
        _ItemSpace db = dbh.get();
        // pathDB.add returns the id of the case-rule form of the path; the exact-path index for
        // revisions is keyed by this lookup id, not by the exact-form id stored in A_PATHID.
        long lookupId = stringTables.pathDB.add(path.getPath(caseSensitive));
        db.insert(_Cu.alloc().append(CommonSchema.E_PATH_ID_TO_REVID).append(lookupId).append(revid));
        // The root has no parent and no file name, so it gets only the exact-path entry.
        if (!path.isRoot()) {
            Path dir = path.getParent();
            // Immediate directory only, for listing a directory's direct contents.
            db.insert(_Cu.alloc().append(CommonSchema.E_FULLDIR_TO_REVID).append(stringTables.pathDB.add(dir.getPath(caseSensitive))).append(revid));
            // Every directory above the path, up to and including the root, gets an entry; e.g.
            // a/b/c.txt is filed under a/b, a and the root. visitRevisionTree scans this index to
            // find everything under a directory.
            while (true) {
                db.insert(_Cu.alloc().append(CommonSchema.E_PARENTPATHS_TO_REVID).append(stringTables.pathDB.add(dir.getPath(caseSensitive))).append(revid));
                if (dir.isRoot()) {
                    break;
                }
                dir = dir.getParent();
            }
            // File names are lower-cased whatever the case rule, so name searches always ignore
            // case.
            long nameId = stringTables.lcfilenameDB.add(path.getName().toLowerCase(Locale.US));
            db.insert(_Cu.alloc().append(CommonSchema.E_LCFILENAMEID_TO_REVID).append(nameId).append(revid));
        }
        // Each trailing run of components is filed under the path's id; e.g. a/b/c.txt yields
        // a/b/c.txt, b/c.txt and c.txt, so a path given with fewer leading directories still finds
        // it.
        if (storeSuffixPaths) {
            // Suffixes point at the exact-form path id, not at the lookup id.
            long pathId = stringTables.pathDB.add(path.getPath());
            String[] components = path.getComponents();
            for (int i = 0; i < components.length; i++) {
                StringBuilder suffix = new StringBuilder();
                for (int j = i; j < components.length; j++) {
                    if (j > i) {
                        suffix.append('/');
                    }
                    suffix.append(components[j]);
                }
                // Only the suffix key is folded for case-insensitive repositories; the target id
                // stays exact.
                String s = caseSensitive ? suffix.toString() : suffix.toString().toLowerCase(Locale.US);
                db.insert(_Cu.alloc().append(CommonSchema.E_SUFFIXPATHS_TO_PATHID).append(stringTables.suffixDB.add(s)).append(pathId));
            }
        }
    }

    /**
     * Each hunk is keyed by revid and a running index from 0, so the entries sort in list order;
     * the fields are from, to, fromCount and toCount, the layout getHunks reads.
     */
    private void storeHunks(int revid, List<Hunk> hunks) throws IOException, DbException {
        _ItemSpace db = dbh.get();
        int index = 0;
        for (Hunk hunk : hunks) {
            db.insert(_Cu.alloc().append(CommonSchema.E_DIFFHUNKS).append(revid).append(index++)
                    .append(hunk.getFrom()).append(hunk.getTo()).append(hunk.getFromCount()).append(hunk.getToCount()));
        }
    }

    /**
     * Replaces the diff hunks stored for the revision.
     */
    public void setHunks(int revid, List<Hunk> hunks) throws DbException {
        try {
            // Clears every old hunk of the revid first, because the new ones reuse indexes 0, 1,
            // ... and a shorter list would otherwise leave old entries at the tail.
            dbh.get().deleteSubspace(_Cu.alloc().append(CommonSchema.E_DIFFHUNKS).append(revid));
            storeHunks(revid, hunks);
        } catch (IOException e) {
            throw new DbException(e);
        }
    }

    public void addTagData(int revid, String tag) throws DbException {
        try {
            // Appends to the tag list and files the revid under the tag's tagDB id; adding a tag
            // twice appends it twice to the list.
            makeEav(revid).addString(CommonSchema.RevInfo.A_TAGS, tag);
            dbh.get().insert(_Cu.alloc().append(CommonSchema.E_TAG_TO_REVID).append(stringTables.tagDB.add(tag)).append(revid));
        } catch (IOException e) {
            throw new DbException(e);
        }
    }

    public void removeTagData(int revid, String tag) throws DbException {
        try {
            EavEntityCu eav = makeEav(revid);
            // Copies the list before editing it; List.remove(Object) drops only the first equal
            // entry, so a tag stored twice keeps one copy in the attribute while its index entry
            // is deleted.
            List<String> tags = new ArrayList<String>(eav.getStrings(CommonSchema.RevInfo.A_TAGS));
            tags.remove(tag);
            eav.updateStrings(CommonSchema.RevInfo.A_TAGS, tags);
            long tagId = stringTables.tagDB.find(tag);
            // find gives -1 for a tag never entered in tagDB, and then there is no index entry to
            // delete.
            if (tagId != -1) {
                dbh.get().delete(_Cu.alloc().append(CommonSchema.E_TAG_TO_REVID).append(tagId).append(revid));
            }
        } catch (IOException e) {
            throw new DbException(e);
        }
    }

    /**
     * Marks the revision as the head of the branch (or, with a null branch, of none).
     *
     * @throws IOException when the database cannot be read or written
     */
    public void updateBranchHead(int revid, String oldBranch, Integer oldHeadRevid, String branch) throws DbException, IOException {
        _ItemSpace db = dbh.get();
        // The old head loses its head entries first; passing null for the old branch or old head
        // skips that step, and a null branch adds nothing for the new revision.
        if (oldBranch != null && oldHeadRevid != null) {
            deleteBranchHeadInfo(oldHeadRevid, oldBranch);
        }
        if (branch != null) {
            long branchId = stringTables.branchDB.add(branch);
            // Three entries: branch name to head revid, revid to branchDB id (a revision can head
            // several branches), and a flag entry for any revid that heads some branch, which
            // filterHeadRevisions checks.
            db.insert(_Cu.alloc().append(CommonSchema.E_HEAD_IN_BRANCH_TO_REVID).append(branch).append(revid));
            db.insert(_Cu.alloc().append(CommonSchema.E_REVID_TO_HEAD_IN_BRANCHES).append(revid).append(branchId));
            db.insert(_Cu.alloc().append(CommonSchema.E_HEAD_IN_ANY_BRANCH_REVIDS).append(revid));
        }
    }

    /**
     * Marks a newly stored revision as the head of its branch at its path, in place of the head
     * there before it: for the engines that store a path's revisions in the order they were made
     * (Subversion, Perforce, CVS).
     */
    public void updateBranchHead(int revid, FileRevision rev) throws DbException {
        String branch = rev.getBranch();
        // A revision with no branch neither becomes a head nor displaces one.
        if (branch == null) {
            return;
        }
        _Cu cu = _Cu.alloc();
        try {
            // Heads are collected first and deleted afterwards, so no entry is removed while the
            // query result is still being walked.
            IntList heads = new IntArrayList();
            _ItemSpace result = CommonQuery3Helper.findHeadRevisionsAtPathAndBranchQuery3(rev.getPath(), branch, caseSensitive)
                    .asItemSpace(new Query3Params(dbh.get(), stringTables));
            while (result.next(cu)) {
                // Each result tuple holds a head revid as its first long.
                heads.add((int) cu.longAt(0));
            }
            for (int head : heads) {
                deleteBranchHeadInfo(head, branch);
            }
            // The old heads are already removed, so no old branch or head is passed.
            updateBranchHead(revid, null, null, branch);
        } catch (IOException e) {
            throw new DbException(e);
        } finally {
            _Cu.dispose(cu);
        }
    }

    /**
     * @throws IOException when the database cannot be read or written
     */
    public void deleteBranchHeadInfo(int revid, String branch) throws DbException, IOException {
        _ItemSpace db = dbh.get();
        db.delete(_Cu.alloc().append(CommonSchema.E_HEAD_IN_BRANCH_TO_REVID).append(branch).append(revid));
        // The branch id is only looked up, not added; a branch missing from branchDB has no
        // revid-to-branch entry to remove.
        long branchId = stringTables.branchDB.find(branch);
        if (branchId != -1) {
            db.delete(_Cu.alloc().append(CommonSchema.E_REVID_TO_HEAD_IN_BRANCHES).append(revid).append(branchId));
        }
        // The any-branch flag goes only once no revid-to-branch entry remains; e.g. a revision
        // heading two branches keeps the flag until both are removed.
        _Cu cu = _Cu.alloc().append(CommonSchema.E_REVID_TO_HEAD_IN_BRANCHES).append(revid);
        if (!db.next(cu, cu.length())) {
            db.delete(_Cu.alloc().append(CommonSchema.E_HEAD_IN_ANY_BRANCH_REVIDS).append(revid));
        }
    }

    public void updateAuthor(RevInfoKey key, String author) throws DbException {
        // Like the other update methods taking a key, an unknown key is ignored without error.
        int revid = getRevId(key);
        if (revid == -1) {
            return;
        }
        try {
            _ItemSpace db = dbh.get();
            EavEntityCu eav = makeEav(revid);
            // The old lower-cased author entry is removed before the new one is written, so the
            // revision is no longer found under the old name.
            String old = eav.getString(CommonSchema.RevInfo.A_AUTHOR, null);
            if (old != null) {
                db.delete(_Cu.alloc().append(CommonSchema.E_AUTHOR_TO_REVID).append(old.toLowerCase(Locale.US)).append(revid));
            }
            eav.updateString(CommonSchema.RevInfo.A_AUTHOR, author);
            db.insert(_Cu.alloc().append(CommonSchema.E_AUTHOR_TO_REVID).append(author.toLowerCase(Locale.US)).append(revid));
        } catch (IOException e) {
            throw new DbException(e);
        }
    }

    public void updateComment(RevInfoKey key, String comment) throws DbException {
        int revid = getRevId(key);
        if (revid == -1) {
            return;
        }
        try {
            makeEav(revid).updateLongIndex(CommonSchema.RevInfoIndexes.I_COMMENT, stringTables.commentDB.add(comment));
        } catch (IOException e) {
            throw new DbException(e);
        }
    }

    public void updateDate(RevInfoKey key, long date) throws DbException {
        int revid = getRevId(key);
        if (revid == -1) {
            return;
        }
        try {
            makeEav(revid).updateLongIndex(CommonSchema.RevInfoIndexes.I_DATE, date);
        } catch (IOException e) {
            throw new DbException(e);
        }
    }

    public void updateTmpDiffAddedFile(RevInfoKey key, File file) throws DbException {
        int revid = getRevId(key);
        if (revid == -1) {
            return;
        }
        try {
            makeEav(revid).updateString(CommonSchema.RevInfo.A_TMP_DIFF_ADDED_FILE, file == null ? null : file.getPath());
        } catch (IOException e) {
            throw new DbException(e);
        }
    }

    /**
     * Deletes the temporary diff files of the revision, once their text is indexed.
     */
    public void deleteTmpDiffAddedFiles(int revid) throws DbException {
        try {
            EavEntityCu eav = makeEav(revid);
            // Handles both the added-text and removed-text files; each attribute is cleared after
            // its file's delete call, and File.delete reports failure by returning false rather
            // than throwing.
            for (_Attribute attr : new _Attribute[] {CommonSchema.RevInfo.A_TMP_DIFF_ADDED_FILE, CommonSchema.RevInfo.A_TMP_DIFF_REMOVED_FILE}) {
                String name = eav.getString(attr, null);
                if (name != null) {
                    new File(name).delete();
                    eav.deleteValues(attr);
                }
            }
        } catch (IOException e) {
            throw new DbException(e);
        }
    }

    /**
     * Replaces any stored blame for the revision; spans go in list order as start, original
     * starting line, length and source revid, the layout getBlameSpans reads. An empty list leaves
     * no entries, which getBlameSpans returns as null.
     */
    public void setBlameSpans(int revid, List<BlameChunk> spans) throws DbException, IOException {
        _ItemSpace db = dbh.get();
        db.deleteSubspace(_Cu.alloc().append(CommonSchema.E_BLAMESPANS).append(revid));
        int index = 0;
        for (BlameChunk span : spans) {
            db.insert(_Cu.alloc().append(CommonSchema.E_BLAMESPANS).append(revid).append(index++)
                    .append(span.getStart()).append(span.getOriginalStartingLine()).append(span.getLength()).append(span.getRevId()));
        }
    }

    /**
     * Writes (index, value, revid), the layout getIndexedRevIds and getRevidsInLongIndexRange scan
     * to find revids by value.
     */
    public void addRevidLongIndex(_EntityClass index, long value, int revid) throws DbException {
        insert(_Cu.alloc().append(index).append(value).append(revid));
    }

    /**
     * Writes (index, revid, value), the layout getLongProperty and getLongProperySet read back.
     */
    public void addRevIdLongProperty(_EntityClass index, int revid, long value) throws DbException {
        insert(_Cu.alloc().append(index).append(revid).append(value));
    }

    /**
     * Keyed by the exact-form path id, which getPathId takes from pathDB.add, the call insertNew
     * also uses to get path ids.
     */
    public void addPathLongProperty(_EntityClass index, Path path, long value) throws DbException {
        insert(_Cu.alloc().append(index).append(getPathId(path)).append(value));
    }

    public void addPathLongProperty(_EntityClass index, Path path, long value, long value2) throws DbException {
        insert(_Cu.alloc().append(index).append(getPathId(path)).append(value).append(value2));
    }

    /**
     * Records that the revisions are at the path.
     */
    public void addPathRevIds(SortedIntSet revids, int pathId) throws DbException {
        // Walks the set bits in ascending order; nextSetBit returns a negative value once no bit
        // is left. indexPath keys this index by the case-rule lookup id, so pathId is expected in
        // that form.
        for (int revid = revids.nextSetBit(0); revid >= 0; revid = revids.nextSetBit(revid + 1)) {
            insert(_Cu.alloc().append(CommonSchema.E_PATH_ID_TO_REVID).append(pathId).append(revid));
        }
    }

    /**
     * Removes the attribute from every revision.
     */
    public void deleteAttribteOnAllRevisions(_Attribute attribute) throws DbException {
        // Every id from 1 to the latest is visited in turn, so the cost grows with the number of
        // revisions stored.
        int latest = getLatestRevid();
        try {
            for (int revid = 1; revid <= latest; revid++) {
                makeEav(revid).deleteValues(attribute);
            }
        } catch (IOException e) {
            throw new DbException(e);
        }
    }

    /**
     * Disposes the cursor even when the insert fails, so callers hand over a freshly allocated
     * cursor and must not use it afterwards.
     */
    private void insert(_Cu cu) throws DbException {
        try {
            dbh.get().insert(cu);
        } catch (IOException e) {
            throw new DbException(e);
        } finally {
            cu.dispose();
        }
    }

    // ------------------------------------------------------------------ reading

    /**
     * @return the highest revision id stored, 0 when there is none
     */
    public int getLatestRevid() throws DbException {
        // Appends infinity after the entity class and steps back within that prefix, landing on
        // the highest revid; when no revision exists the step fails and 0 is returned, so the
        // first insert gets 1.
        _Cu cu = _Cu.alloc().append(CommonSchema.RevInfo.ENTITY);
        try {
            int pl = cu.length();
            cu.appendInfinity();
            return dbh.get().previous(cu, pl) ? (int) cu.longAt(pl) : 0;
        } catch (IOException e) {
            throw new DbException(e);
        } finally {
            cu.dispose();
        }
    }

    public boolean exists(int revid) throws DbException {
        try {
            // Ids of 0 or below are rejected without a database read, since ids start at 1.
            return revid > 0 && makeEav(revid).exists();
        } catch (IOException e) {
            throw new DbException(e);
        }
    }

    public boolean exists(RevInfoKey key) throws DbException {
        return getRevId(key) != -1;
    }

    /**
     * @return the id of the revision, -1 when it is not stored
     */
    public int getRevId(RevInfoKey key) throws DbException {
        // Uses find on the exact path form, so a path never stored gives -1 without being entered
        // in the table.
        long pathId = stringTables.pathDB.find(key.getPath().getPath());
        return pathId == -1 ? -1 : getRevId(pathId, key.getRev());
    }

    public int getRevId(Path path, String revision) throws DbException {
        return getRevId(new RevInfoKey(path, revision));
    }

    public int getRevId(long pathId, String revision) throws DbException {
        // Reads the first entry under (pathId, revision); the long after that prefix is the revid,
        // e.g. an entry (17, "1.4", 230) gives 230, and no entry gives -1.
        _Cu cu = _Cu.alloc().append(CommonSchema.E_REVKEY_TO_REVID).append(pathId).append(revision);
        try {
            int pl = cu.length();
            return dbh.get().next(cu, pl) ? (int) cu.longAt(pl) : -1;
        } catch (IOException e) {
            throw new DbException(e);
        } finally {
            cu.dispose();
        }
    }

    public RevInfoKey getKey(int revid) throws DbException {
        _Cu val = _Cu.alloc();
        try {
            // The key attribute holds the path id followed by the revision string, and skipLong
            // gives the string's offset; a revision without the attribute, or an unknown revid,
            // gives null.
            if (!makeEav(revid).getValue(CommonSchema.RevInfo.A_REVKEY, val)) {
                return null;
            }
            long pathId = val.longAt(0);
            String rev = val.stringAt(val.skipLong(0));
            return new RevInfoKey(getPath(pathId), rev);
        } catch (IOException e) {
            throw new DbException(e);
        } finally {
            val.dispose();
        }
    }

    public Path getPath(long pathId) throws DbException {
        String path = stringTables.pathDB.get(pathId);
        // null when the id is not in the path table.
        return path == null ? null : new Path(path);
    }

    public long getPathId(Path path) throws DbException {
        // Goes through pathDB.add rather than find, the same call insertNew uses to get a path's
        // id.
        return stringTables.pathDB.add(path.getPath());
    }

    /**
     * @return the id of the path in the given table, -1 when it is not there
     */
    public long getPathId(Path path, UniqueStringTable table) throws DbException {
        // The table must hold paths in the case-rule form: lower-cased (Locale.US) when the
        // repository ignores case.
        return table.find(caseSensitive ? path.getPath() : path.getPath().toLowerCase(Locale.US));
    }

    /**
     * Fills the revision's common fields from the cache.
     *
     * @return false when there is no such revision
     */
    public boolean load(int revid, CommonFileRevision rev) throws DbException {
        try {
            EavEntityCu eav = makeEav(revid);
            // Existence is checked first, so an unknown revid leaves rev untouched.
            if (!eav.exists()) {
                return false;
            }
            RevInfoKey key = getKey(revid);
            rev.setRevID(revid);
            rev.setPath(key.getPath());
            rev.setRevision(key.getRev());
            String author = eav.getString(CommonSchema.RevInfo.A_AUTHOR, null);
            if (author != null) {
                rev.setAuthor(author);
            }
            // Missing attributes fall back to defaults: no comment id gives a null comment, no
            // date gives 0, no file type gives 1, and absent flags read as false.
            long commentId = eav.getLong(CommonSchema.RevInfo.A_COMMENT_ID, -1);
            rev.setComment(commentId == -1 ? null : stringTables.commentDB.get(commentId));
            rev.setDate(eav.getLong(CommonSchema.RevInfo.A_DATE, 0));
            String branch = eav.getString(CommonSchema.RevInfo.A_BRANCH, null);
            if (branch != null) {
                rev.addBranch(branch);
            }
            rev.setTrunkLike(eav.getBoolean(CommonSchema.RevInfo.A_ISTRUNKLIKE, false));
            rev.setFileType(eav.getInt(CommonSchema.RevInfo.A_FILETYPE, 1));
            rev.setBinary(eav.getBoolean(CommonSchema.RevInfo.A_ISBINARY, false));
            rev.setOversize(eav.getBoolean(CommonSchema.RevInfo.A_IS_OVERSIZE, false));
            rev.setAdded(eav.getBoolean(CommonSchema.RevInfo.A_ISADDED, false));
            rev.setDead(eav.getBoolean(CommonSchema.RevInfo.A_ISDELETED, false));
            rev.setMove(eav.getBoolean(CommonSchema.RevInfo.A_ISMOVED, false));
            rev.setCopy(eav.getBoolean(CommonSchema.RevInfo.A_ISCOPIED, false));
            rev.setModify(eav.getBoolean(CommonSchema.RevInfo.A_ISMODIFY, false));
            long[] lines = eav.getLongArray(CommonSchema.RevInfo.A_LINEDATA);
            // Line counts are applied only when all three packed values are present; otherwise rev
            // keeps its own.
            if (lines != null && lines.length == 3) {
                rev.setLineCount((int) lines[0]);
                rev.setLinesAdded((int) lines[1]);
                rev.setLinesRemoved((int) lines[2]);
            }
            rev.setLineCountState(getLineCountState(eav));
            AncestorLink link = getAncestorOf(revid);
            // The first ancestor becomes the copy or move source; each ancestor revid is turned
            // back into a key through getKey, which gives null for a revid without a stored key.
            rev.setAncestorLink(link);
            if (link != null) {
                List<RevInfoKey> ancestors = new ArrayList<RevInfoKey>();
                for (int i = 0; i < link.getRevids().size(); i++) {
                    ancestors.add(getKey(link.getRevids().getInt(i)));
                }
                rev.setAncestors(ancestors);
                if (link.isCopy()) {
                    rev.setCopySource(ancestors.get(0));
                } else if (link.isMove()) {
                    rev.setMoveSource(ancestors.get(0));
                }
            }
            // The predecessor is held as a revid and turned back into a key; -1 means there is
            // none.
            long predecessor = eav.getLong(CommonSchema.RevInfo.A_PREDECESSOR, -1);
            if (predecessor != -1) {
                rev.setPredecessor(getKey((int) predecessor));
            }
            rev.setTags(eav.getStrings(CommonSchema.RevInfo.A_TAGS));
            rev.setBranchPoints(eav.getStrings(CommonSchema.RevInfo.A_BRANCH_POINTS));
            rev.setReviewIds(eav.getInts(CommonSchema.RevInfo.A_REVIEWIDS));
            // getHunks returns an empty list, not null, when no hunks were stored.
            rev.setHunks(getHunks(revid));
            String added = eav.getString(CommonSchema.RevInfo.A_TMP_DIFF_ADDED_FILE, null);
            if (added != null) {
                rev.setTmpDiffAddedFile(new File(added));
            }
            String removed = eav.getString(CommonSchema.RevInfo.A_TMP_DIFF_REMOVED_FILE, null);
            if (removed != null) {
                rev.setTmpDiffRemovedFile(new File(removed));
            }
            return true;
        } catch (IOException e) {
            throw new DbException(e);
        }
    }

    LineCountState getLineCountState(EavEntityCu eav) throws IOException {
        // Both an absent attribute and a stored ordinal outside the enum, negative or too large,
        // give FULL.
        int state = eav.getInt(CommonSchema.RevInfo.A_LINECOUNT_STATE, LineCountState.FULL.ordinal());
        LineCountState[] states = LineCountState.values();
        return state >= 0 && state < states.length ? states[state] : LineCountState.FULL;
    }

    public String getAuthorOfRevision(int revid) throws DbException {
        try {
            return makeEav(revid).getString(CommonSchema.RevInfo.A_AUTHOR, null);
        } catch (IOException e) {
            throw new DbException(e);
        }
    }

    public long getDate(int revid) throws DbException {
        try {
            return makeEav(revid).getLong(CommonSchema.RevInfo.A_DATE, 0);
        } catch (IOException e) {
            throw new DbException(e);
        }
    }

    public boolean isDeleted(int revid) throws DbException {
        return getBooleanAttribute(revid, CommonSchema.RevInfo.A_ISDELETED);
    }

    boolean getBooleanAttribute(int revid, _Attribute attribute) throws DbException {
        try {
            return makeEav(revid).getBoolean(attribute, false);
        } catch (IOException e) {
            throw new DbException(e);
        }
    }

    public int getFileType(int revid) throws DbException {
        try {
            return makeEav(revid).getInt(CommonSchema.RevInfo.A_FILETYPE, 1);
        } catch (IOException e) {
            throw new DbException(e);
        }
    }

    public int getLineCount(int revid) throws DbException {
        try {
            long[] lines = makeEav(revid).getLongArray(CommonSchema.RevInfo.A_LINEDATA);
            // Reads only the first packed value, the line count; a missing or empty array gives 0.
            return lines == null || lines.length == 0 ? 0 : (int) lines[0];
        } catch (IOException e) {
            throw new DbException(e);
        }
    }

    public List<String> getBranchPoints(int revid) throws DbException {
        try {
            return makeEav(revid).getStrings(CommonSchema.RevInfo.A_BRANCH_POINTS);
        } catch (IOException e) {
            throw new DbException(e);
        }
    }

    /**
     * @return the revision's link to the revisions it came from, null when it has none
     */
    public AncestorLink getAncestorOf(int revid) throws DbException {
        // Reads only the first entry under the revision's ancestor-link prefix and lets
        // AncestorLink.fromCu build the link from that position; insertNew writes one entry per
        // ancestor, all with the same type.
        _ItemSpace db = dbh.get();
        _Cu cu = _Cu.alloc().append(CommonSchema.RevInfo.ENTITY).append(revid).append(CommonSchema.RevInfo.A_ANCESTOR_LINK);
        try {
            int pl = cu.length();
            return db.next(cu, pl) ? AncestorLink.fromCu(db, cu, pl) : null;
        } catch (IOException e) {
            throw new DbException(e);
        } finally {
            cu.dispose();
        }
    }

    public List<Hunk> getHunks(int revid) throws DbException {
        List<Hunk> hunks = new ArrayList<Hunk>();
        // Each entry is (revid, index, from, to, fromCount, toCount); the index is skipped and the
        // four numbers rebuild a Hunk, in stored index order.
        _Cu cu = _Cu.alloc().append(CommonSchema.E_DIFFHUNKS).append(revid);
        try {
            int pl = cu.length();
            while (dbh.get().next(cu, pl)) {
                int off = cu.skipLong(pl);
                int from = (int) cu.longAt(off);
                off = cu.skipLong(off);
                int to = (int) cu.longAt(off);
                off = cu.skipLong(off);
                int fromCount = (int) cu.longAt(off);
                off = cu.skipLong(off);
                hunks.add(new Hunk(from, to, fromCount, (int) cu.longAt(off)));
            }
            return hunks;
        } catch (IOException e) {
            throw new DbException(e);
        } finally {
            cu.dispose();
        }
    }

    /**
     * @return the stored blame of the revision, null when none is stored
     */
    public List<BlameChunk> getBlameSpans(int revid) throws DbException {
        List<BlameChunk> spans = new ArrayList<BlameChunk>();
        // Same layout as the hunks: (revid, index, start, original line, length, source revid),
        // read in index order.
        _Cu cu = _Cu.alloc().append(CommonSchema.E_BLAMESPANS).append(revid);
        try {
            int pl = cu.length();
            while (dbh.get().next(cu, pl)) {
                int off = cu.skipLong(pl);
                int start = (int) cu.longAt(off);
                off = cu.skipLong(off);
                int original = (int) cu.longAt(off);
                off = cu.skipLong(off);
                int length = (int) cu.longAt(off);
                off = cu.skipLong(off);
                spans.add(new BlameChunk(start, original, length, (int) cu.longAt(off)));
            }
            return spans.isEmpty() ? null : spans;
        } catch (IOException e) {
            throw new DbException(e);
        } finally {
            cu.dispose();
        }
    }

    /**
     * @return the ids of the changeset's revisions, in id order
     */
    public IntList getChangeSetRevids(String csid) throws DbException {
        final IntList revids = new IntArrayList();
        // The predicate always answers false, so searchChangeSetRevids walks every entry and the
        // list collects all of them.
        searchChangeSetRevids(csid, new Predicate<Integer>() {
            public boolean apply(Integer revid) {
                revids.add(revid.intValue());
                return false;
            }
        });
        return revids;
    }

    /**
     * Hands the ids of the changeset's revisions to the predicate until it returns true.
     *
     * @return the id the predicate accepted, -1 when none
     */
    public int searchChangeSetRevids(String csid, Predicate<Integer> predicate) throws DbException {
        // Entries under the changeset id end in the revid; the walk stops at the first revid the
        // predicate accepts and returns it.
        _Cu cu = _Cu.alloc().append(CommonSchema.E_CSID_TO_REVID).append(csid);
        try {
            int pl = cu.length();
            while (dbh.get().next(cu, pl)) {
                int revid = (int) cu.longAt(pl);
                if (predicate.apply(revid)) {
                    return revid;
                }
            }
            return -1;
        } catch (IOException e) {
            throw new DbException(e);
        } finally {
            cu.dispose();
        }
    }

    /**
     * The changeset's revisions, loaded one by one as the iterator is walked.
     */
    public <F extends FileRevision> Iterator<F> getRevisionIterator(String csid, final InfDbRevisionInfoCache cache) {
        // Revids are fetched in full when the iterator is made; only the revisions themselves are
        // loaded lazily, through cache.loadLazy on each call to next.
        final IntList revids = getChangeSetRevids(csid);
        return new Iterator<F>() {
            private int next;

            public boolean hasNext() {
                return next < revids.size();
            }

            @SuppressWarnings("unchecked")
            public F next() {
                if (!hasNext()) {
                    throw new NoSuchElementException();
                }
                // Unchecked cast: the caller's F has to match the type the cache loads.
                return (F) cache.loadLazy(revids.getInt(next++));
            }

            public void remove() {
                throw new UnsupportedOperationException();
            }
        };
    }

    /**
     * @return the reviews any revision of the changeset is in
     */
    public Set<Integer> getReviewsForChangeset(String csid) throws DbException {
        // LinkedHashSet keeps first-seen order and merges review ids shared by several revisions.
        Set<Integer> reviews = new LinkedHashSet<Integer>();
        IntList revids = getChangeSetRevids(csid);
        try {
            for (int i = 0; i < revids.size(); i++) {
                reviews.addAll(makeEav(revids.getInt(i)).getInts(CommonSchema.RevInfo.A_REVIEWIDS));
            }
        } catch (IOException e) {
            throw new DbException(e);
        }
        return reviews;
    }

    /**
     * @return the revisions of the path by revision string
     */
    public Map<String, Integer> getPathRevisions(Path path) throws DbException {
        Map<String, Integer> revisions = new HashMap<String, Integer>();
        // An unknown path gives an empty map, not null, and is not entered in the table.
        long pathId = stringTables.pathDB.find(path.getPath());
        if (pathId == -1) {
            return revisions;
        }
        _Cu cu = _Cu.alloc().append(CommonSchema.E_REVKEY_TO_REVID).append(pathId);
        try {
            int pl = cu.length();
            while (dbh.get().next(cu, pl)) {
                // Each entry is (pathId, revision string, revid): the string is read at the end of
                // the prefix and the revid after skipping it.
                int off = cu.skipString(pl);
                revisions.put(cu.stringAt(pl), (int) cu.longAt(off));
            }
            return revisions;
        } catch (IOException e) {
            throw new DbException(e);
        } finally {
            cu.dispose();
        }
    }

    /**
     * @return those of the revisions that are the head of some branch
     */
    public Set<Integer> filterHeadRevisions(Collection<Integer> revids) throws DbException {
        Set<Integer> heads = new HashSet<Integer>();
        try {
            for (Integer revid : revids) {
                // Checks the any-branch flag entry, so a revision heading several branches needs
                // only one lookup.
                _Cu cu = _Cu.alloc().append(CommonSchema.E_HEAD_IN_ANY_BRANCH_REVIDS).append(revid.intValue());
                try {
                    if (dbh.get().exists(cu)) {
                        heads.add(revid);
                    }
                } finally {
                    cu.dispose();
                }
            }
        } catch (IOException e) {
            throw new DbException(e);
        }
        return heads;
    }

    /**
     * @param newestFirst the order of the result
     * @return the revisions ordered by date
     */
    public List<Integer> orderRevisions(Iterable<Integer> revids, final boolean newestFirst) throws DbException {
        // Dates are read once per revid before sorting, not inside the comparator; a revid given
        // twice appears once in the result.
        final Map<Integer, Long> dates = new HashMap<Integer, Long>();
        for (Integer revid : revids) {
            dates.put(revid, getDate(revid));
        }
        List<Integer> ordered = new ArrayList<Integer>(dates.keySet());
        Collections.sort(ordered, new Comparator<Integer>() {
            public int compare(Integer r1, Integer r2) {
                int result = dates.get(r1).compareTo(dates.get(r2));
                // Equal dates fall back to revid order, e.g. revids 12 and 9 with the same date
                // give 9, 12 oldest first or 12, 9 newest first.
                if (result == 0) {
                    result = r1.compareTo(r2);
                }
                return newestFirst ? -result : result;
            }
        });
        return ordered;
    }

    /**
     * Walks back from the revision through its predecessors and ancestors (or ancestors first),
     * returning the first key the predicate accepts.
     */
    public RevInfoKey searchAncestors(RevInfoKey key, Predicate<RevInfoKey> predicate, boolean predecessorFirst) throws DbException {
        // Breadth-first walk: pending works as a FIFO queue, and seen stops a revision reached
        // along two routes, such as a merge whose ancestors meet again, from being visited twice.
        Set<Integer> seen = new HashSet<Integer>();
        List<Integer> pending = new ArrayList<Integer>();
        int start = getRevId(key);
        if (start != -1) {
            pending.add(start);
        }
        while (!pending.isEmpty()) {
            int revid = pending.remove(0);
            if (!seen.add(revid)) {
                continue;
            }
            RevInfoKey candidate = getKey(revid);
            // The starting revision is never offered to the predicate; an unknown start key leaves
            // pending empty, so null is returned at once.
            if (revid != start && candidate != null && predicate.apply(candidate)) {
                return candidate;
            }
            List<Integer> next = new ArrayList<Integer>();
            try {
                long predecessor = makeEav(revid).getLong(CommonSchema.RevInfo.A_PREDECESSOR, -1);
                AncestorLink link = getAncestorOf(revid);
                List<Integer> fromLink = new ArrayList<Integer>();
                if (link != null) {
                    for (int i = 0; i < link.getRevids().size(); i++) {
                        fromLink.add(link.getRevids().getInt(i));
                    }
                }
                // predecessorFirst decides whether the predecessor is queued before or after the
                // ancestor-link revids, which decides which is tried first at the same depth.
                if (predecessorFirst && predecessor != -1) {
                    next.add((int) predecessor);
                }
                next.addAll(fromLink);
                if (!predecessorFirst && predecessor != -1) {
                    next.add((int) predecessor);
                }
            } catch (IOException e) {
                throw new DbException(e);
            }
            pending.addAll(next);
        }
        return null;
    }

    public long getLongProperty(_EntityClass index, int revid, long defaultValue) throws DbException {
        _Cu cu = _Cu.alloc().append(index).append(revid);
        try {
            int pl = cu.length();
            // Returns the first value stored for (index, revid), the lowest in key order, or the
            // default when there is none.
            return dbh.get().next(cu, pl) ? cu.longAt(pl) : defaultValue;
        } catch (IOException e) {
            throw new DbException(e);
        } finally {
            cu.dispose();
        }
    }

    /**
     * @return the values of the property for all the revisions
     */
    public SortedIntSet getLongProperySet(_EntityClass index, SortedIntSet revids) throws DbException {
        // Values go into an int bitset, so they are cast to int; revisions with no value (-1) add
        // nothing, and equal values merge into one bit.
        SortedIntSet values = new BiDiBitSet();
        for (int revid = revids.nextSetBit(0); revid >= 0; revid = revids.nextSetBit(revid + 1)) {
            long value = getLongProperty(index, revid, -1);
            if (value != -1) {
                values.set((int) value);
            }
        }
        return values;
    }

    /**
     * @return the revisions filed in the index under the value
     */
    public IntList getIndexedRevIds(_EntityClass index, long value) throws DbException {
        IntList revids = new IntArrayList();
        _Cu cu = _Cu.alloc().append(index).append(value);
        try {
            int pl = cu.length();
            while (dbh.get().next(cu, pl)) {
                revids.add((int) cu.longAt(pl));
            }
            return revids;
        } catch (IOException e) {
            throw new DbException(e);
        } finally {
            cu.dispose();
        }
    }

    /**
     * @return the revisions filed in the index under values from..to (both included)
     */
    public SortedIntSet getRevidsInLongIndexRange(_EntityClass index, long from, long to) throws DbException {
        SortedIntSet revids = new BiDiBitSet();
        _Cu cu = _Cu.alloc().append(index);
        try {
            int pl = cu.length();
            // Appending from - 1 and then infinity places the cursor after every entry keyed from
            // - 1, so next lands on the first key at or above from, and a key above to ends the
            // walk; e.g. from 5 to 7 returns the revids filed under 5, 6 and 7.
            cu.append(from - 1).appendInfinity();
            while (dbh.get().next(cu, pl)) {
                long key = cu.longAt(pl);
                if (key > to) {
                    break;
                }
                if (key >= from) {
                    revids.set((int) cu.longAt(cu.skipLong(pl)));
                }
            }
            return revids;
        } catch (IOException e) {
            throw new DbException(e);
        } finally {
            cu.dispose();
        }
    }

    /**
     * @return the values start..end (both included) that have entries in the index
     */
    public LongSet getLongIndexKeyRange(_EntityClass index, long start, long end) throws DbException {
        LongSet keys = new LongOpenHashSet();
        _Cu cu = _Cu.alloc().append(index);
        try {
            int pl = cu.length();
            // Same range walk as getRevidsInLongIndexRange, but collects the distinct index values
            // instead of the revids.
            cu.append(start - 1).appendInfinity();
            while (dbh.get().next(cu, pl)) {
                long key = cu.longAt(pl);
                if (key > end) {
                    break;
                }
                if (key >= start) {
                    keys.add(key);
                }
            }
            return keys;
        } catch (IOException e) {
            throw new DbException(e);
        } finally {
            cu.dispose();
        }
    }

    /**
     * Visits each path at or under the directory with the latest changeset, up to the given one,
     * that the path index records for it.
     *
     * @param pathChangesetIndex index of (path id, changeset) entries
     */
    public void visitRevisionTree(Path dir, _EntityClass pathChangesetIndex, long csid, DirectoryTreeVisitor visitor)
            throws DbException {
        // Path ids start with the directory's own exact-form id; the LinkedHashSet keeps one id
        // per path however many revisions that path has.
        Set<Long> pathIds = new LinkedHashSet<Long>();
        long dirLookupId = stringTables.pathDB.find(dir.getPath(caseSensitive));
        // The lookup id is for the parent-paths index, which indexPath fills with case-rule ids,
        // while dirId is the exact form stored in A_PATHID.
        long dirId = stringTables.pathDB.find(dir.getPath());
        if (dirId != -1) {
            pathIds.add(dirId);
        }
        _Cu cu = _Cu.alloc();
        try {
            _ItemSpace db = dbh.get();
            if (dirLookupId != -1) {
                cu.append(CommonSchema.E_PARENTPATHS_TO_REVID).append(dirLookupId);
                int pl = cu.length();
                while (db.next(cu, pl)) {
                    // Each revid under the directory is mapped back to the exact-form path id
                    // stored on its entity.
                    pathIds.add(makeEav((int) cu.longAt(pl)).getLong(CommonSchema.RevInfo.A_PATHID, -1));
                }
            }
            for (long pathId : pathIds) {
                // One cursor is reused, and clear() resets it for each path.
                cu.clear().append(pathChangesetIndex).append(pathId);
                int pl = cu.length();
                // Positions the cursor at csid + 1 and steps back within the path's prefix, so the
                // latest value at or below csid is found; e.g. entries 3, 8 and 15 with csid 10
                // give 8, and a path first changed after csid is skipped.
                cu.append(csid + 1);
                if (db.previous(cu, pl)) {
                    visitor.visit(pathId, cu.longAt(pl));
                }
            }
        } catch (IOException e) {
            throw new DbException(e);
        } finally {
            cu.dispose();
        }
    }
}
