package com.evbevex.fisheye.search.query;

import com.evbevex.fisheye.Path;
import com.evbevex.fisheye.cache.BaseRevisionCache;
import com.evbevex.fisheye.infinitydb.query3.AndQuery3;
import com.evbevex.fisheye.infinitydb.query3.Query3;
import com.evbevex.fisheye.infinitydb.query3.Query3Params;
import com.evbevex.fisheye.rep.DbException;
import com.evbevex.fisheye.rep.FileRevision;
import com.evbevex.fisheye.rep.RepositoryEngine;
import com.evbevex.fisheye.rep.impl.CommonQuery3Helper;
import com.evbevex.fisheye.search.QueryBuilder;
import com.evbevex.obfuscate.idbn9vw1p._Cu;
import com.evbevex.obfuscate.idbn9vw1p._ItemSpace;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Turns the where clause into a Query3 with the repository's QueryBuilder, limits it to the
 * revisions under the query's from path, and loads the matching revisions from the repository's
 * revision cache (with its per-repository and cross-repository Lucene indexes for text clauses).
 */
public class BaseQueryEvaluator implements QueryEvaluator {
    private final RepositoryEngine engine;
    private final QueryBuilder queryBuilder;

    public BaseQueryEvaluator(RepositoryEngine engine, QueryBuilder queryBuilder) {
        this.engine = engine;
        this.queryBuilder = queryBuilder;
    }

    public List<FileRevision> evaluate(FishQuery query) throws DbException {
        BaseRevisionCache cache = (BaseRevisionCache) engine.getRevisionCache();
        Query3 q3 = buildQuery(query, cache.isCaseSensitive());
        Query3Params params = new Query3Params(engine.getDatabaseHandle().get(), cache.getStringTables(),
                cache.getLuceneConnection(), cache.getCrossRepLuceneConnection());
        List<FileRevision> result = new ArrayList<FileRevision>();
        int max = query.getHintInMemoryResultLimit();
        _Cu cu = _Cu.alloc();
        try {
            _ItemSpace space = q3.asItemSpace(params);
            while (result.size() < max && space.next(cu)) {
                // the first component of each result item is the revision id
                FileRevision rev = cache.getFileRevision((int) cu.longAt(0));
                if (rev != null) {
                    result.add(rev);
                }
            }
        } catch (IOException e) {
            throw new DbException(e);
        } finally {
            _Cu.dispose(cu);
        }
        return result;
    }

    public long getDataVersion() throws DbException {
        return engine.getRevisionCache().getLastModifiedDate();
    }

    private Query3 buildQuery(FishQuery query, boolean caseSensitive) throws DbException {
        Path from = query.getFromPath();
        AndQuery3 q = CommonQuery3Helper.findRevisionsUnderDirAndQuery3(from, caseSensitive);
        if (query.getWhereClause() != null) {
            // the builder leaves each clause's query in one field, so one query is built at a time
            synchronized (queryBuilder) {
                queryBuilder.setCaseSensitive(caseSensitive);
                try {
                    query.getWhereClause().accept(queryBuilder);
                } catch (IOException e) {
                    throw new DbException(e);
                }
                q.addClause(queryBuilder.getQuery());
            }
        }
        return q;
    }
}
