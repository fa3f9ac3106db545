/*
 * Immutable bundle of the inputs that Query3.asItemSpace(Query3Params) reads: the item space that
 * results are confined to, the string tables, and two optional Lucene connections. Query3 uses a
 * connection only when the query asks for indexes of that kind, and throws DbException if that
 * connection is null.
 */
package com.evbevex.fisheye.infinitydb.query3;

import com.evbevex.fisheye.lucene.CrossRepLuceneIndexes;
import com.evbevex.fisheye.lucene.LuceneConnection;
import com.evbevex.fisheye.lucene.LuceneIndexes;
import com.evbevex.fisheye.rep.impl.CommonStringTables;
import com.evbevex.obfuscate.idbn9vw1p._ItemSpace;

public class Query3Params
{
    private final _ItemSpace source;
    private final CommonStringTables commonStringTables;
    /**
     * May be null while no per-repo indexes are required.
     */
    private final LuceneConnection<LuceneIndexes> perRepoConnection;
    private final LuceneConnection<CrossRepLuceneIndexes> crossRepoConnection;


    /**
     * Passes null for both connections, so only queries that request no Lucene indexes can run
     * with these parameters.
     */
    public Query3Params(_ItemSpace source, CommonStringTables commonStringTables)
    {
        this(source, commonStringTables, null, null);
    }

    public Query3Params(_ItemSpace source,
                        CommonStringTables commonStringTables,
                        LuceneConnection<LuceneIndexes> perRepoConnection,
                        LuceneConnection<CrossRepLuceneIndexes> crossRepoConnection)
    {
        this.source = source;
        this.commonStringTables = commonStringTables;
        this.perRepoConnection = perRepoConnection;
        this.crossRepoConnection = crossRepoConnection;
    }

    public _ItemSpace getSource()
    {
        return source;
    }

    public CommonStringTables getCommonStringTables()
    {
        return commonStringTables;
    }

    public LuceneConnection<LuceneIndexes> getPerRepoConnection()
    {
        return perRepoConnection;
    }

    public LuceneConnection<CrossRepLuceneIndexes> getCrossRepoConnection()
    {
        return crossRepoConnection;
    }
}
