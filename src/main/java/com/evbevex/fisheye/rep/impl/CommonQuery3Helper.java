/*
 * Builds revision queries over the CommonSchema index classes and scans index keys that match a
 * query. A Lucene BooleanQuery is built for the "parentpaths" field. The other builders produce
 * Query3 trees. Three base builders each create an AndQuery3 holding one TermLookupQuery3 that
 * resolves a path string through E_PATHS: one for a directory subtree, one for an exact directory
 * and one for an exact path. The combining builders reuse a base builder and add a branch, head or
 * tag clause only when that argument is non-empty. visitMatchingStringTerms and findMatchingIds
 * walk every key under an entity class and keep each key whose term query, combined with the
 * caller's query, yields a match.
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
import com.evbevex.obfuscate.idbn9vw1p._AndSpace;
import com.evbevex.obfuscate.idbn9vw1p._Cu;
import com.evbevex.obfuscate.idbn9vw1p._EntityClass;
import com.evbevex.obfuscate.idbn9vw1p._ItemSpace;

import java.io.IOException;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import org.apache.lucene.index.Term;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.TermQuery;

public class CommonQuery3Helper {

    /**
     * Lucene form of the subtree query: one MUST clause on "parentpaths". It calls getPath() with
     * no case argument, unlike the Query3 builders below.
     */
    public static BooleanQuery findRevisionsUnderDirQuery(Path dir) {
        // lucene-style query on the "parentpaths" field
        BooleanQuery query = new BooleanQuery();
        // A null directory becomes the term "", so no NullPointerException is thrown here.
        String dirpath = (dir == null) ? "" : dir.getPath();

        query.add(new TermQuery(new Term("parentpaths", dirpath)), BooleanClause.Occur.MUST);
        return query;
    }


    /**
     * The directory string is looked up in the E_PATHS string table and then matched in
     * E_PARENTPATHS_TO_REVID. This matches revisions anywhere under the directory, not only
     * directly in it.
     */
    public static AndQuery3 findRevisionsUnderDirAndQuery3(Path dir, boolean caseSensitive) {
        AndQuery3 query = new AndQuery3();
        String dirpath = (dir == null) ? "" : dir.getPath(caseSensitive);
        query.addClause(new TermLookupQuery3(
                CommonSchema.E_PATHS,
                CommonSchema.E_PARENTPATHS_TO_REVID,
                dirpath,
                null));
        return query;
	}


    /**
     * A null or empty branch leaves the plain subtree query. Otherwise the three-way branch
     * alternative from onBranchQuery3 must also hold.
     */
    public static AndQuery3 findRevisionsUnderDirAndBranchAndQuery3(Path dir, String branch, boolean caseSensitive) {
        AndQuery3 query = findRevisionsUnderDirAndQuery3(dir, caseSensitive);
        if (!StringUtil.nullOrEmpty(branch)) {
            query.addClause(onBranchQuery3(branch));
        }
        return query;
    }

    /**
     * A revision counts as on the branch if it matches any of three classes:
     * E_MOD_ON_BRANCH_TO_REVID, E_UNMOD_ON_BRANCH_TO_REVID or E_BP_ON_BRANCH_TO_REVID.
     */
    private static OrQuery3 onBranchQuery3(String branch) {
        OrQuery3 onBranch = new OrQuery3();
        onBranch.addClause(new TermQuery3(CommonSchema.E_MOD_ON_BRANCH_TO_REVID, branch, null));
        onBranch.addClause(new TermQuery3(CommonSchema.E_UNMOD_ON_BRANCH_TO_REVID, branch, null));
        onBranch.addClause(new TermQuery3(CommonSchema.E_BP_ON_BRANCH_TO_REVID, branch, null));
        return onBranch;
    }

    public static Query3 branchPointQuery3(String branch) {
        return new TermQuery3(CommonSchema.E_BP_ON_BRANCH_TO_REVID, branch, null);
    }

    public static Query3 atTagQuery3(String tag) {
        // Unlike the branch builders, the tag is resolved through the E_TAGS string table before
        // E_TAG_TO_REVID is matched.
        return new TermLookupQuery3(CommonSchema.E_TAGS, CommonSchema.E_TAG_TO_REVID, tag, null);
    }

    public static Query3 headOnBranchQuery3(String branch) {
        return new TermQuery3(CommonSchema.E_HEAD_IN_BRANCH_TO_REVID, branch, null);
    }

    /**
     * Takes no branch: E_HEAD_IN_ANY_BRANCH_REVIDS gets a fresh _Cu.alloc() as its term, as
     * findDeletedRevisionsQuery3 does.
     */
    public static Query3 headOnAnyBranchQuery3() {
        return new TermQuery3(CommonSchema.E_HEAD_IN_ANY_BRANCH_REVIDS, _Cu.alloc(), null);
    }

    /**
     * Starts from the exact-directory query (E_FULLDIR_TO_REVID), not the subtree query. The
     * branch clause is the single head class, not the three-way OR.
     */
    public static AndQuery3 findHeadRevisionsInDirAndBranchAndQuery3(Path dir, String branch, boolean caseSensitive) {
        AndQuery3 query = findRevisionsInDirQuery3(dir, caseSensitive);
        if (!StringUtil.nullOrEmpty(branch)) {
            query.addClause(headOnBranchQuery3(branch));
        }
        return query;
    }

    public static AndQuery3 findRevisionsInDirAndTagAndQuery3(Path dir, String tag, boolean caseSensitive) {
        AndQuery3 query = findRevisionsInDirQuery3(dir, caseSensitive);
        if (!StringUtil.nullOrEmpty(tag)) {
            query.addClause(atTagQuery3(tag));
        }
        return query;
    }

    /**
     * Matches only revisions whose full directory equals dirpath; subdirectories are excluded,
     * unlike findRevisionsUnderDirAndQuery3.
     */
    public static AndQuery3 findRevisionsInDirQuery3(Path dir, boolean caseSensitive) {
        AndQuery3 query = new AndQuery3();
        String dirpath = (dir == null) ? "" : dir.getPath(caseSensitive);
        query.addClause(new TermLookupQuery3(
                CommonSchema.E_PATHS,
                CommonSchema.E_FULLDIR_TO_REVID,
                dirpath,
                null));
        return query;
    }


    /**
     * The whole path string is resolved through E_PATHS and matched in E_PATH_ID_TO_REVID. A null
     * path becomes "".
     */
    public static AndQuery3 findRevisionsAtPathQuery3(Path path, boolean caseSensitive) {
        AndQuery3 query = new AndQuery3();
        String pathStr = (path == null) ? "" : path.getPath(caseSensitive);
        query.addClause(new TermLookupQuery3(
                CommonSchema.E_PATHS,
                CommonSchema.E_PATH_ID_TO_REVID,
                pathStr,
                null));
        return query;
    }


    public static AndQuery3 findHeadRevisionsAtPathAndBranchQuery3(Path path, String branch, boolean caseSensitive) {
        AndQuery3 query = findRevisionsAtPathQuery3(path, caseSensitive);
        if (!StringUtil.nullOrEmpty(branch)) {
            query.addClause(headOnBranchQuery3(branch));
        }
        return query;
    }

    public static AndQuery3 findRevisionsAtPathAndTagQuery3(Path path, String tag, boolean caseSensitive) {
        AndQuery3 query = findRevisionsAtPathQuery3(path, caseSensitive);
        if (!StringUtil.nullOrEmpty(tag)) {
            query.addClause(atTagQuery3(tag));
        }
        return query;
    }


    /**
     * Same branch rule as findRevisionsUnderDirAndBranchAndQuery3, applied to a single path.
     */
    public static AndQuery3 findRevisionsAtPathBranchQuery3(Path path, String branch, boolean caseSensitive) {
        AndQuery3 query = findRevisionsAtPathQuery3(path, caseSensitive);
        if (!StringUtil.nullOrEmpty(branch)) {
            query.addClause(onBranchQuery3(branch));
        }
        return query;
    }

    public static AndQuery3 findRevisionsForFilenameQuery3(String filename) {
        AndQuery3 query = new AndQuery3();
        // Lowercasing with Locale.US gives the same key whatever the default locale is. A null
        // filename is not mapped to "": toLowerCase throws NullPointerException.
        query.addClause(new TermLookupQuery3(CommonSchema.E_LCFILENAMES, CommonSchema.E_LCFILENAMEID_TO_REVID, filename.toLowerCase(Locale.US), null));
        return query;
    }

    public static Query3 findDeletedRevisionsQuery3() {
        return new TermQuery3(CommonSchema.E_ISDELETED_TO_REVID, _Cu.alloc(), null);
    }

    /**
     * visit the strings stored against the given entity for which the query matches some revision
     *
     * @param db      the database
     * @param strings string tables
     * @param q       the revision query the strings must match together with
     * @param entity  the entity the strings are stored against
     * @param v       the string visitor
     * @throws DbException database exception
     */
    public static void visitMatchingStringTerms(_ItemSpace db,
                                                CommonStringTables strings,
                                                Query3 q,
                                                _EntityClass entity,
                                                StringVisitor v) throws DbException {

        try {
            // the query must be "match some revision"
            Query3Params p = new Query3Params(db, strings);
            // The caller's query is turned into an item space once and shared by every per-term
            // check below.
            _ItemSpace constraint = q.asItemSpace(p);

            _Cu match = _Cu.alloc();
            _Cu prefix = _Cu.alloc();
            prefix.append(entity);
            // Keys under the entity start at plen, so each key's term is read from that offset.
            final int plen = prefix.length();
            for (; ;) {
                // Each pass asks db.next for the next key under the entity's first plen
                // components. A false result ends the visit without calling the visitor again.
                if (!db.next(prefix, plen)) return;

                String term = prefix.stringAt(plen);

                int endofterm = prefix.skipString(plen);

                // skip over rest of this entity, then move to next prefix
                prefix.setLength(endofterm).appendInfinity();

                TermQuery3 termquery = new TermQuery3(entity, term, null);

                _AndSpace termNAndQuery = new _AndSpace();
                termNAndQuery.add(constraint);
                termNAndQuery.add(termquery.asItemSpace(p));

                // match is reused across terms, so it is cleared before each probe.
                match.clear();
                // One matching item is enough: the term is visited once, however many revisions
                // satisfy both spaces.
                if (termNAndQuery.next(match)) {

                    boolean cont = v.visit(term);
                    // A visitor returning false stops the scan at once.
                    if (!cont) return;
                }
            }

        } catch (IOException e) {
            // IOException from the database is rethrown wrapped as DbException. Terms already
            // visited stay visited.
            throw new DbException(e);
        }
    }

    /**
     * Callback for visitMatchingStringTerms, which calls it once per matching term in key order.
     */
    public interface StringVisitor {
        /**
         * visit the string
         * @param string the string
         * @return true to continue visiting strings, false to stop visiting strings
         */ 
        boolean visit(String string);

    }

    /**
     * Collects all the long values in a set for a given _Entity for the specified Query3 and the revisions that
     * successfully match all Query3 terms.
     *
     * @throws DbException
     */
    public static Set<Long> findMatchingIds(_ItemSpace db, CommonStringTables commonStringTables, Query3 q, _EntityClass entity) throws DbException {
        try {
            com.evbevex.fisheye.infinitydb.query3.Query3Params query3Params = new Query3Params(db, commonStringTables);
            // Built once and combined with each key's term query, as in visitMatchingStringTerms.
            _ItemSpace constraint = q.asItemSpace(query3Params);

            _Cu cu2 = _Cu.alloc();
            _Cu cu = _Cu.alloc();
            cu.append(entity);
            Set<Long> ids = new HashSet<Long>();
            final int prefixLength = cu.length();
            // Same walk as visitMatchingStringTerms, but keys hold a long after the entity. There
            // is no early stop: every key is checked.
            while (db.next(cu, prefixLength)) {
                Long match = cu.longAt(prefixLength);
                int end = cu.skipLong(prefixLength);
                // Moves past all remaining keys with this long value, so each id is tested once.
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
            // Returns an empty set when the entity has no keys or none match.
            return ids;
        }
        catch (IOException e) {
            throw new DbException(e);
        }
    }
}
