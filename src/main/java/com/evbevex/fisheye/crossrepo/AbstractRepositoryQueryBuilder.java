package com.evbevex.fisheye.crossrepo;

import com.evbevex.fisheye.logging.Logs;

import java.util.Collection;

import org.apache.lucene.index.Term;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.TermQuery;

/**
 * Query builder for query for repositories using the rep field.
 *
 * @param <T> The concrete type to use for casting and returning
 */
@SuppressWarnings("unchecked")
public abstract class AbstractRepositoryQueryBuilder<T extends AbstractRepositoryQueryBuilder> {

    // coord disabled, as the structure of the query is managed strictly in this class
    protected BooleanQuery query = new BooleanQuery(true);
    protected Query docType;

    /**
     * Restricts by whichever non-empty list is shorter, which keeps the clause small. With 3 searchable and
     * 10 excluded repos it adds MUST over the 3. With 10 searchable and 2 excluded it adds
     * MUST_NOT over the 2. On a tie it uses the searchable list. An empty exclusion list adds
     * nothing.
     */
    public T outOfRepos(Collection<String> searchRepos, Collection<String> dontSearchRepos) {
        if (dontSearchRepos.size() == 0) {
            // search all, no change to query
            Logs.APP_LOG.debug("cross-repo search with no repo constraints");
        } else if (dontSearchRepos.size() >= searchRepos.size() && !searchRepos.isEmpty()) {
            // search searchRepos
            Logs.APP_LOG.debug("positive cross-repo search, constrained to " + searchRepos.size() + "  repos");
            fromTheseRepos(searchRepos);
        } else {
            // exclude dontSearchRepos
            Logs.APP_LOG.debug("negative cross-repo search, constrained to " + dontSearchRepos.size() + "  repos");
            notFromTheseRepos(dontSearchRepos);
        }

        return getThis();
    }

    public T fromTheseRepos(Collection<String> include) {
        return limitRepos(include, BooleanClause.Occur.MUST);
    }

    public T notFromTheseRepos(Collection<String> exclude) {
        return limitRepos(exclude, BooleanClause.Occur.MUST_NOT);
    }

    private T limitRepos(Collection<String> reposNames, BooleanClause.Occur occur) {
        // An empty collection adds no clause, which leaves the repository set unrestricted.
        if (reposNames.isEmpty()) {
            return getThis();
        }
        // The names are ORed as SHOULD clauses inside one nested query, and that query is then
        // required or prohibited as a whole.
        BooleanQuery bq = new BooleanQuery(true);
        for (String rep : reposNames) {
            bq.add(new TermQuery(new Term("rep", rep)), BooleanClause.Occur.SHOULD);
        }
        getQuery().add(bq, occur);
        return getThis();
    }

    protected T getThis() {
        return (T) this;
    }

    protected BooleanQuery getQuery() {
        return query;
    }

    /**
     * Each call adds the doc type clause to the same query object, so build is meant to be called
     * once.
     */
    public Query build() {
        if (docType != null) {
            // all queries must include the doctype, and set its occur to MUST
            query.add(docType, BooleanClause.Occur.MUST);
        }
        return query;
    }

    protected void setDocType(final Query docType) {
        // A builder takes at most one doc type.
        if (this.docType != null) {
            throw new IllegalStateException("This builder has already had a type specified: " + docType.toString());
        }
        this.docType = docType;
    }

    // this should only be used as a quick means to get a query built to provide a syntax that makes it clear that you
    // don't intend to do anything more to this query
    public T byKeyTerm(Term keyTerm) {
        getQuery().add(new TermQuery(keyTerm), BooleanClause.Occur.MUST);
        return getThis();
    }
}
