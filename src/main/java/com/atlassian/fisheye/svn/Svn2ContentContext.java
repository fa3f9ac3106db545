/*
 * Bundles an Svn2RepositoryEngine with a RepositoryIndexer built once, at construction, from the
 * engine's indexer, its cache's Lucene connection and its configuration. The other getters ask the
 * engine on every call, so they reflect its current cache, repository info and status.
 */
package com.atlassian.fisheye.svn;

import com.evbevex.fisheye.rep.RepositoryIndexer;
import com.evbevex.fisheye.rep.RepositoryStatus;
import com.evbevex.fisheye.rep.impl.CommonIndexer;
import com.evbevex.fisheye.svn.SvnRepositoryInfo;

public class Svn2ContentContext
{
    private final RepositoryIndexer repositoryIndexer;
    private final Svn2RepositoryEngine engine;

    public Svn2ContentContext(final Svn2RepositoryEngine engine)
    {
        this.engine = engine;

        final CommonIndexer indexer = engine.getIndexer();
        // Built eagerly, so the engine must already expose its indexer, cache and config when this
        // context is created.
        repositoryIndexer = new RepositoryIndexer(indexer,
                ((Svn2Cache)engine.getInternalRevisionCache()).getLuceneConnection(),
                engine.getCfg());
    }

    public RepositoryIndexer getRepositoryIndexer()
    {
        return repositoryIndexer;
    }

    public Svn2RepositoryEngine getEngine()
    {
        return engine;
    }

    public Svn2Cache getCache()
    {
        return engine.getInternalRevisionCache();
    }

    public SvnRepositoryInfo getRepositoryInfo()
    {
        return engine.getRepositoryInfo();
    }

    public RepositoryStatus getStatus()
    {
        return engine.getStatus();
    }
}
