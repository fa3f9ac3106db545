package com.evbevex.fisheye.infinitydb.query3;

import com.evbevex.fisheye.lucene.CrossRepLuceneIndexes;
import com.evbevex.fisheye.lucene.LuceneConnection;
import com.evbevex.fisheye.lucene.LuceneIndexes;
import com.evbevex.fisheye.rep.DbException;
import com.evbevex.fisheye.rep.impl.CommonStringTables;
import com.evbevex.fisheye.util.bitset.SegmentedIntSet;
import com.evbevex.fisheye.util.bitset.SortedIntSet;
import com.evbevex.obfuscate.idbn9vw1p._Cu;
import com.evbevex.obfuscate.idbn9vw1p._ItemSpace;
import com.google.common.collect.ImmutableMap;

import java.io.IOException;
import java.util.EnumSet;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.lucene.search.IndexSearcher;

/**
 * Base class for all query implementations. A query implements
 * a lookup to find the ItemIds or ItemSpace of all the items matching
 * its query
 */
public abstract class Query3
{

    /**
     * This defines the context of a query, which is the outer items space in which results
     * should be considered, and any lucene index readers
     */
    public static class QueryContext
    {
        private _ItemSpace source;
        private CommonStringTables stringTables;
        private Map<? extends LuceneConnection.IndexConfig, IndexSearcher> indexSearchers;

        /**
         * indexSearchers is null when the query needs no lucene index; only queries that ask for
         * indexes may read it.
         */
        public QueryContext(_ItemSpace source, CommonStringTables stringTables, Map<? extends LuceneConnection.IndexConfig, IndexSearcher> indexSearchers)
        {
            this.source = source;
            this.stringTables = stringTables;
            this.indexSearchers = indexSearchers;
        }


        /** Get the item space query results should be constrained in */
        public _ItemSpace getSource()
        {
            return source;
        }

        /** Get the set of string tables to use */
        public CommonStringTables getStringTables()
        {
            return stringTables;
        }

        /**
         * Get a set of initialized index readers. This returns null if none are available.
         *
         * May throw exceptions if requested indexes are not present in the map!
         */
        public Map<? extends LuceneConnection.IndexConfig, IndexSearcher> getIndexSearchers()
        {
            return indexSearchers;
        }
    }


    //-------------------------------------------------------------------------

    /**
     * Get the results of this query as a itemspace. This parameters must
     * specify the item space that is to be queried and a common string table. Lucene
     * connections are only needed if the query requires lucene indexes.
     *
     * @param query3Params - A bag of bits holding the query parameters.
     * @return The itemspace that matches this query
     * @throws com.evbevex.fisheye.rep.DbException if lucene or the db blow up
     */
    public _ItemSpace asItemSpace(Query3Params query3Params) throws DbException
    {
        //
        // Work out which lucene indexes the query needs
        //
        EnumSet<LuceneIndexes> requiredPerRepoReaders = EnumSet.noneOf(LuceneIndexes.class);
        // Subclasses add the indexes they search; the defaults add none, so a query with no lucene
        // needs takes the shortcut below.
        calculateRequiredPerRepoReaders(requiredPerRepoReaders);
        boolean withPerRepoLucene = !requiredPerRepoReaders.isEmpty();

        EnumSet<CrossRepLuceneIndexes> requiredCrossRepoReaders = EnumSet.noneOf(CrossRepLuceneIndexes.class);
        calculateRequiredCrossRepoReaders(requiredCrossRepoReaders);
        boolean withCrossRepoLucene = !requiredCrossRepoReaders.isEmpty();


        // Checked up front, so a missing connection fails before any searcher is opened. The
        // message names this query, not its simplified form.
        if (withPerRepoLucene && query3Params.getPerRepoConnection() == null)
        {
            throw new DbException("Query requires lucene but no per-repo connection given: " + toString());
        }
        if (withCrossRepoLucene && query3Params.getCrossRepoConnection() == null)
        {
            throw new DbException("Query requires lucene but no cross-repo connection given: " + toString());
        }

        // The simplified query runs with only the searchers this query asked for, so simplify()
        // must not add a need for other indexes.
        Query3 q = simplify();

        //
        // now perform lucene if needed
        //
        if (!withPerRepoLucene && !withCrossRepoLucene)
        {
            // shortcut
            return q.asItemSpace(new QueryContext(query3Params.getSource(), query3Params.getCommonStringTables(), null));
        }

        // We now have a chain of callbacks for searching the indexes and then for returning the sub result

        final AtomicReference<_ItemSpace> result = new AtomicReference<>();

        // Three cases: per-repo only, cross-repo only, or both. The case with neither has already
        // returned.
        if (withPerRepoLucene && !withCrossRepoLucene)
        {
            // The query runs inside the callback that receives the searchers. An anonymous class
            // cannot assign a local variable, so the AtomicReference carries the result out.
            query3Params.getPerRepoConnection().withIndexSearchers(requiredPerRepoReaders, new LuceneConnection.IndexSearcherActionN<LuceneIndexes>() {
                public void perform(Map<LuceneIndexes, IndexSearcher> indexes) throws DbException {
                    result.set(q.asItemSpace(new QueryContext(query3Params.getSource(), query3Params.getCommonStringTables(), indexes)));
                }
            });
        }
        else if (!withPerRepoLucene)
        {
            // Reached only when cross-repo indexes are needed and per-repo ones are not.
            query3Params.getCrossRepoConnection().withIndexSearchers(requiredCrossRepoReaders, new LuceneConnection.IndexSearcherActionN<CrossRepLuceneIndexes>() {
                public void perform(Map<CrossRepLuceneIndexes, IndexSearcher> indexes) throws DbException {
                    result.set(q.asItemSpace(new QueryContext(query3Params.getSource(), query3Params.getCommonStringTables(), indexes)));
                }
            });
        }
        else
        {
            query3Params.getPerRepoConnection().withIndexSearchers(requiredPerRepoReaders, new LuceneConnection.IndexSearcherActionN<LuceneIndexes>() {
                public void perform(final Map<LuceneIndexes, IndexSearcher> perRepoSearchers) throws DbException {
                    // The callbacks are nested so both searcher sets are in hand while the query
                    // runs.
                    query3Params.getCrossRepoConnection().withIndexSearchers(requiredCrossRepoReaders, new LuceneConnection.IndexSearcherActionN<CrossRepLuceneIndexes>() {
                        public void perform(Map<CrossRepLuceneIndexes, IndexSearcher> crossRepoSearchers) throws DbException {

                            // The keys are constants of two different enum types, so they never
                            // collide and ImmutableMap's duplicate-key check cannot fail.
                            Map<LuceneConnection.IndexConfig, IndexSearcher> searchers = ImmutableMap.<LuceneConnection.IndexConfig, IndexSearcher>builder().putAll(perRepoSearchers).putAll(crossRepoSearchers).build();
                            result.set(q.asItemSpace(new QueryContext(query3Params.getSource(), query3Params.getCommonStringTables(), searchers)));

                        }
                    });
                }
            });
        }

        // Null if withIndexSearchers returned without calling perform.
        return result.get();
    }


    /**
     * Default adds nothing. Subclasses that search per-repo indexes add them here.
     */
    protected void calculateRequiredPerRepoReaders(EnumSet<LuceneIndexes> requiredReaders)
    {
    }

    /**
     * Default adds nothing. Subclasses that search cross-repo indexes add them here.
     */
    protected void calculateRequiredCrossRepoReaders(EnumSet<CrossRepLuceneIndexes> requiredReaders)
    {
    }

    /**
     * Get the results of this query as a itemspace.
     *
     * @param context information needed to construct the query logic, such as a source itemspace, and lucene readers
     * @return the itemspace represented by the subclass query object
     */
    protected abstract _ItemSpace asItemSpace(QueryContext context) throws DbException;


    /** Check to see if there are any items in this itemspace */
    public boolean existAny(Query3Params query3Params) throws DbException
    {
        try
        {
            _ItemSpace result = asItemSpace(query3Params);
            // Only the first call to next is made, so the matching items are not walked beyond the
            // first.
            _Cu cu = _Cu.alloc();
            return result.next(cu);

        }
        catch (IOException e)
        {
            // An IOException from reading the result surfaces as a DbException, like every other
            // failure here.
            throw new DbException(e);
        }
    }

    //-------------------------------------------------------------------------

    /**
     * Custom hashcode
     *
     * @return a hashcode that is not heavyweight to calculate
     */
    public abstract int hashCode();

    /**
     * Compare for equality
     *
     * @return true if both subclasses have same values
     */
    public abstract boolean equals(Object that);


    public String toString()
    {
        // Subclasses override toString(StringBuffer), so composite queries can write their parts
        // into one buffer.
        StringBuffer s = new StringBuffer();
        toString(s);
        return s.toString();
    }

    public abstract void toString(StringBuffer s);


    /** Convert this query into some simpler form. Default just returns this */
    public Query3 simplify()
    {
        // The returned query is run in place of this one, so an override must give the same
        // results.
        return this;
    }

    public static SortedIntSet makeBitSet()
    {
        return new SegmentedIntSet();
    }
}
