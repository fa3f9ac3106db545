/*
 * Builds queries that select revisions by directory, path, filename, branch, tag or flag, and
 * evaluates a query against the item database. One method builds a Lucene BooleanQuery; the rest
 * compose Query3 objects. Those start from a path or directory lookup AND-query and add a branch
 * or tag clause only when that argument is non-empty. The two scanning methods enumerate the terms
 * stored under an entity and keep each one for which the intersection of the query's item space
 * with that term's item space has an item. All methods are static and the class holds no state.
 */
package com.evbevex.fisheye.rep.impl;

import com.evbevex.fisheye.Path;
import com.evbevex.fisheye.infinitydb.query3.AndQuery3;
import com.evbevex.fisheye.infinitydb.query3.OrQuery3;
import com.evbevex.fisheye.infinitydb.query3.Query3;
import com.evbevex.fisheye.infinitydb.query3.Query3Params;
import com.evbevex.fisheye.infinitydb.query3.TermLookupQuery3;
import com.evbevex.fisheye.infinitydb.query3.TermQuery3;
import com.evbevex.fisheye.rep.DbException;
import com.evbevex.fisheye.util.StringUtil;
import com.evbevex.obfuscate.idbmbeb4c._AndSpace;
import com.evbevex.obfuscate.idbmbeb4c._Cu;
import com.evbevex.obfuscate.idbmbeb4c._EntityClass;
import com.evbevex.obfuscate.idbmbeb4c._ItemSpace;

import java.io.IOException;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import org.apache.lucene.index.Term;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.TermQuery;

/**
 * Query3 helper methods.
 *
 * @see com.evbevex.fisheye.infinitydb.query3.Query3
 * @see com.evbevex.fisheye.infinitydb.query3.Query3Params
 */
public class CommonQuery3Helper {

    /**
     * Lucene variant: a single required term on the parentpaths field. A null dir becomes the
     * empty-string term rather than an error.
     */
    public static BooleanQuery findRevisionsUnderDirQuery(Path dir) {
        BooleanQuery query = new BooleanQuery();

        String dirpath = dir == null ? "" : dir.getPath();
        query.add(new TermQuery(new Term("parentpaths", dirpath)), BooleanClause.Occur.MUST);

        return query;
    }


    /**
     * Looks dirpath up through E_PATHS and maps it to revisions via E_PARENTPATHS_TO_REVID.
     * caseSensitive is passed to getPath to choose the form of the path string.
     */
    public static AndQuery3 findRevisionsUnderDirAndQuery3(Path dir, boolean caseSensitive) {
        AndQuery3 query = new AndQuery3();

        String dirpath = dir == null ? "" : dir.getPath(caseSensitive);
        query.addClause(new TermLookupQuery3(CommonSchema.E_PATHS, CommonSchema.E_PARENTPATHS_TO_REVID, dirpath, null));

        return query;
    }

    /**
     * A null or empty branch adds no clause, so the result is then the directory-only query.
     */
    public static AndQuery3 findRevisionsUnderDirAndBranchAndQuery3(Path dir, String branch, boolean caseSensitive) {
        AndQuery3 query = findRevisionsUnderDirAndQuery3(dir, caseSensitive);

        if (!StringUtil.nullOrEmpty(branch))
            query.addClause(onBranchQuery3(branch));

        return query;
    }

    /**
     * Matches a revision recorded on the branch as modified, unmodified or a branch point; any one
     * of the three terms is enough.
     */
    private static OrQuery3 onBranchQuery3(String branch) {
        OrQuery3 onBranch = new OrQuery3();
        onBranch.addClause(new TermQuery3(CommonSchema.E_MOD_ON_BRANCH_TO_REVID, branch, null));
        onBranch.addClause(new TermQuery3(CommonSchema.E_UNMOD_ON_BRANCH_TO_REVID, branch, null));
        onBranch.addClause(new TermQuery3(CommonSchema.E_BP_ON_BRANCH_TO_REVID, branch, null));
        return onBranch;
    }

    /**
     * Just the branch-point term of onBranchQuery3.
     */
    public static Query3 branchPointQuery3(String branch) {
        return new TermQuery3(CommonSchema.E_BP_ON_BRANCH_TO_REVID, branch, null);
    }

    public static Query3 atTagQuery3(String tag) {
        return new TermLookupQuery3(CommonSchema.E_TAGS, CommonSchema.E_TAG_TO_REVID, tag, null);
    }

    public static Query3 headOnBranchQuery3(String branch) {
        return new TermQuery3(CommonSchema.E_HEAD_IN_BRANCH_TO_REVID, branch, null);
    }

    public static Query3 headOnAnyBranchQuery3() {
        return new TermQuery3(CommonSchema.E_HEAD_IN_ANY_BRANCH_REVIDS, _Cu.alloc(), null);
    }

    /**
     * Starts from the E_FULLDIR_TO_REVID lookup of findRevisionsInDirQuery3, not the parent-paths
     * lookup, and narrows to head revisions only when branch is non-empty.
     */
    public static AndQuery3 findHeadRevisionsInDirAndBranchAndQuery3(Path dir, String branch, boolean caseSensitive) {
        AndQuery3 query = findRevisionsInDirQuery3(dir, caseSensitive);

        if (!StringUtil.nullOrEmpty(branch))
            query.addClause(headOnBranchQuery3(branch));

        return query;
    }

    public static AndQuery3 findRevisionsInDirAndTagAndQuery3(Path dir, String tag, boolean caseSensitive) {
        AndQuery3 query = findRevisionsInDirQuery3(dir, caseSensitive);

        if (!StringUtil.nullOrEmpty(tag))
            query.addClause(atTagQuery3(tag));

        return query;
    }

    /**
     * Differs from findRevisionsUnderDirAndQuery3 only in mapping the directory through
     * E_FULLDIR_TO_REVID instead of E_PARENTPATHS_TO_REVID.
     */
    public static AndQuery3 findRevisionsInDirQuery3(Path dir, boolean caseSensitive) {
        AndQuery3 query = new AndQuery3();

        String dirpath = dir == null ? "" : dir.getPath(caseSensitive);
        query.addClause(new TermLookupQuery3(CommonSchema.E_PATHS, CommonSchema.E_FULLDIR_TO_REVID, dirpath, null));

        return query;
    }

    /**
     * The path-based builders below start from this query, which looks the path up through E_PATHS
     * and E_PATH_ID_TO_REVID. A null path is looked up as the empty string.
     */
    public static AndQuery3 findRevisionsAtPathQuery3(Path path, boolean caseSensitive) {
        AndQuery3 query = new AndQuery3();

        String p = path == null ? "" : path.getPath(caseSensitive);
        query.addClause(new TermLookupQuery3(CommonSchema.E_PATHS, CommonSchema.E_PATH_ID_TO_REVID, p, null));

        return query;
    }

    /**
     * Without a branch this returns every revision at the path, not only heads.
     */
    public static AndQuery3 findHeadRevisionsAtPathAndBranchQuery3(Path path, String branch, boolean caseSensitive) {
        AndQuery3 query = findRevisionsAtPathQuery3(path, caseSensitive);

        if (!StringUtil.nullOrEmpty(branch))
            query.addClause(headOnBranchQuery3(branch));

        return query;
    }

    public static AndQuery3 findRevisionsAtPathAndTagQuery3(Path path, String tag, boolean caseSensitive) {
        AndQuery3 query = findRevisionsAtPathQuery3(path, caseSensitive);

        if (!StringUtil.nullOrEmpty(tag))
            query.addClause(atTagQuery3(tag));

        return query;
    }

    /**
     * Unlike findHeadRevisionsAtPathAndBranchQuery3, the branch clause here is the three-way OR,
     * so non-head revisions on the branch also match.
     */
    public static AndQuery3 findRevisionsAtPathBranchQuery3(Path path, String branch, boolean caseSensitive) {
        AndQuery3 query = findRevisionsAtPathQuery3(path, caseSensitive);

        if (!StringUtil.nullOrEmpty(branch))
            query.addClause(onBranchQuery3(branch));

        return query;
    }

    /**
     * Lowercases with Locale.US so the lookup key does not depend on the JVM default locale.
     * filename must be non-null.
     */
    public static AndQuery3 findRevisionsForFilenameQuery3(String filename) {
        AndQuery3 query = new AndQuery3();

        query.addClause(new TermLookupQuery3(CommonSchema.E_LCFILENAMES, CommonSchema.E_LCFILENAMEID_TO_REVID, filename.toLowerCase(Locale.US), null));

        return query;
    }

    public static Query3 findDeletedRevisionsQuery3() {
        return new TermQuery3(CommonSchema.E_ISDELETED_TO_REVID, _Cu.alloc(), null);
    }

    public static Query3 findTrunkLikeRevisionQuery() {
        return new TermQuery3(CommonSchema.E_ISTRUNKLIKE_TO_REVID, _Cu.alloc(), null);
    }

    /**
     * Callback for visitMatchingStringTerms; returning false ends the scan.
     */
    public interface StringVisitor {
        boolean visit(String s);
    }

    /**
     * Visit all String terms in a given entity for a given query. Check the query for matching the given term, if it matches,
     * then we report the String to the visitor. Visiting stops when the visitor returns false.
     *
     * @throws DbException
     */
    public static void visitMatchingStringTerms(_ItemSpace db, CommonStringTables commonStringTables, Query3 q, _EntityClass entity, StringVisitor v) throws DbException {
        try {
            // The query is turned into an item space once, before the scan, and reused for every
            // term.
            com.evbevex.fisheye.infinitydb.query3.Query3Params query3Params = new Query3Params(db, commonStringTables);
            _ItemSpace constraint = q.asItemSpace(query3Params);
            _Cu cu2 = _Cu.alloc();
            _Cu cu = _Cu.alloc();
            cu.append(entity);
            // prefixLength marks where the term starts in each key read by db.next.
            final int prefixLength = cu.length();
            while (db.next(cu, prefixLength)) {
                String term = cu.stringAt(prefixLength);
                int end = cu.skipString(prefixLength);
                // Truncates the key right after the term and appends infinity, so the next db.next
                // call resumes after this term.
                cu.setLength(end).appendInfinity();
                TermQuery3 termq = new TermQuery3(entity, term, null);
                _AndSpace termspace = new _AndSpace();
                termspace.add(constraint);
                termspace.add(termq.asItemSpace(query3Params));
                cu2.clear();
                // cu2 is cleared so the check starts from the beginning of the intersection. One
                // hit is enough to report the term, and the intersection is not enumerated
                // further.
                if (termspace.next(cu2)) {
                    boolean cont = v.visit(term);
                    if (!cont) return;
                }
            }
        }
        catch (IOException e) {
            throw new DbException(e);
        }
    }

    /**
     * Collects all the long values in a set for a given _Entity for the specified Query3 and the revisions that
     * successfully match all Query3 terms.
     *
     * @throws DbException
     */
    public static Set<Long> findMatchingIds(_ItemSpace db, CommonStringTables commonStringTables, Query3 q, _EntityClass entity) throws DbException {
        try {
            // Same scan as visitMatchingStringTerms, but over long values, collecting every match
            // into a set instead of stopping early. Returns an empty set when nothing matches.
            com.evbevex.fisheye.infinitydb.query3.Query3Params query3Params = new Query3Params(db, commonStringTables);
            _ItemSpace constraint = q.asItemSpace(query3Params);

            _Cu cu2 = _Cu.alloc();
            _Cu cu = _Cu.alloc();
            cu.append(entity);
            Set<Long> ids = new HashSet<Long>();
            final int prefixLength = cu.length();
            while (db.next(cu, prefixLength)) {
                Long match = cu.longAt(prefixLength);
                int end = cu.skipLong(prefixLength);
                // As in visitMatchingStringTerms, moves the key past the current value before the
                // next db.next call.
                cu.setLength(end).appendInfinity();
                TermQuery3 termq = new TermQuery3(entity, match.longValue(), null);
                _AndSpace termspace = new _AndSpace();
                termspace.add(constraint);
                termspace.add(termq.asItemSpace(query3Params));
                cu2.clear();
                if (termspace.next(cu2)) {
                    ids.add(match);
                }
            }
            return ids;
        }
        catch (IOException e) {
            throw new DbException(e);
        }
    }
}
