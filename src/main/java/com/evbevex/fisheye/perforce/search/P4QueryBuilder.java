/*
 * Turns Perforce fixes clauses into queries over the job -> revid index that P4RevInfoDAO fills.
 * An exact job name becomes one term query on its job id, and a regex becomes an OR of term
 * queries, one per matching job name. An unknown job, or a regex that matches no name, gives an
 * empty query.
 */
package com.evbevex.fisheye.perforce.search;

import com.evbevex.fisheye.infinitydb.UniqueStringTable;
import com.evbevex.fisheye.infinitydb.query3.OrQuery3;
import com.evbevex.fisheye.infinitydb.query3.TermQuery3;
import com.evbevex.fisheye.perforce.P4RepositoryEngine;
import com.evbevex.fisheye.perforce.db.P4RevInfoDAO;
import com.evbevex.fisheye.rep.DbException;
import com.evbevex.fisheye.search.EmptyQuery3;
import com.evbevex.fisheye.search.QueryBuilder;
import com.evbevex.fisheye.search.query.P4FixesClause;
import com.evbevex.fisheye.search.query.P4FixesRegexClause;

import java.util.regex.Pattern;

/**
 * Query builder of Perforce repositories: "fixes" clauses find the revisions of the changelists
 * that fixed a job, named exactly or by a regex.
 */
public class P4QueryBuilder extends QueryBuilder {

    private final P4RepositoryEngine engine;

    public P4QueryBuilder(P4RepositoryEngine engine) {
        super(engine);
        this.engine = engine;
    }

    private P4RevInfoDAO getRevInfoDAO() {
        return engine.getInternalRevisionCache().getFileRevisionDAO();
    }

    /**
     * The job DAO is reached through the engine on each call; a DbException is rethrown unchecked
     * because this method declares no checked exceptions.
     */
    @Override
    public void visitP4FixesClause(P4FixesClause clause) {
        long jobId;
        try {
            jobId = getRevInfoDAO().findJobId(clause.getMatch());
        } catch (DbException e) {
            throw new IllegalStateException(e);
        }
        if (jobId == -1) {
            setQuery(new EmptyQuery3());
        } else {
            setQuery(new TermQuery3(P4RevInfoDAO.I_JOBID_REVID, jobId, null));
        }
    }

    @Override
    public void visitP4FixesRegexClause(P4FixesRegexClause clause) {
        final Pattern pattern = clause.getMatch();
        final OrQuery3 query = new OrQuery3();
        // A one-element array holds the count because the anonymous visitor can only use
        // effectively final locals. matches() needs the whole name to match, e.g. pattern BUG-1.*
        // with jobs BUG-10 and BUG-11 gives two clauses.
        final int[] found = {0};
        try {
            getRevInfoDAO().getJobNames().visit(new UniqueStringTable.Visitor() {
                public boolean visit(long id, CharSequence name) {
                    if (pattern.matcher(name).matches()) {
                        query.addClause(new TermQuery3(P4RevInfoDAO.I_JOBID_REVID, id, null));
                        found[0]++;
                    }
                    return true;
                }
            }, 0);
        } catch (DbException e) {
            throw new IllegalStateException(e);
        }
        if (found[0] == 0) {
            setQuery(new EmptyQuery3());
        } else {
            setQuery(query);
        }
    }
}
