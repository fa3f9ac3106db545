/*
 * Lists recent changesets in one repository for plugin callers, after checking that the current
 * user may access it. listChangesets validates the name and permission in getRepository. Then,
 * inside a Disposer push/pop bracket, it acquires the engine, converts QueryParameters into
 * RecentChangesParams2 and runs SpiRecentChangesSearcher2 over the engine's revision cache and
 * cross-repository Lucene connection. An empty repository name, an unknown repository or an
 * unknown maxCsid raises IllegalArgumentException. Repository state errors are logged at debug
 * level and rethrown as RuntimeException.
 */
package com.atlassian.fisheye.spi.services;

import com.atlassian.crucible.spi.impl.SPIUserUtils;
import com.atlassian.crucible.spi.impl.SPIUtils;
import com.atlassian.fisheye.spi.data.ChangesetDataFE;
import com.atlassian.plugin.spring.AvailableToPlugins;
import com.evbevex.fisheye.Path;
import com.evbevex.fisheye.cache.RecentChangesParams2;
import com.evbevex.fisheye.config.RepositoryManager;
import com.evbevex.fisheye.csindex.SpiRecentChangesSearcher2;
import com.evbevex.fisheye.logging.Logs;
import com.evbevex.fisheye.rep.ChangeSet;
import com.evbevex.fisheye.rep.DbException;
import com.evbevex.fisheye.rep.RepositoryEngine;
import com.evbevex.fisheye.rep.RepositoryHandle;
import com.evbevex.fisheye.util.Disposer;
import com.evbevex.fisheye.util.StringUtil;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
@AvailableToPlugins
public class DefaultRecentChangesetsService implements RecentChangesetsService
{
    private final RepositoryManager repositoryManager;
    private SPIUtils spiUtils;
    private final SPIUserUtils spiUserUtils;

    /**
     * All three collaborators are supplied through constructor injection.
     */
    @Autowired
    public DefaultRecentChangesetsService(RepositoryManager repositoryManager, SPIUtils spiUtils, SPIUserUtils spiUserUtils)
    {
        this.repositoryManager = repositoryManager;
        this.spiUtils = spiUtils;
        this.spiUserUtils = spiUserUtils;
    }

    public List<ChangesetDataFE> listChangesets(String repository, QueryParameters parameters)
    {
        // Runs before the push, so name, permission and existence failures throw without touching
        // the Disposer stack.
        RepositoryHandle rep = getRepository(repository);
        Disposer.pushThreadInstance();
        try
        {
            RepositoryEngine engine = rep.acquireEngine();
            // An IllegalArgumentException for an unknown changeset passes through unwrapped, since
            // only StateException is caught. The finally block still pops.
            RecentChangesParams2 params = getParameters(parameters, engine);

            SpiRecentChangesSearcher2 searcher = new SpiRecentChangesSearcher2(engine.getRevisionCache(),
                    engine.getCrossRepLuceneConnection(), spiUtils);
            return searcher.findRecentChangeSets(params);
        }
        catch (RepositoryHandle.StateException e)
        {
            Logs.APP_LOG.debug("Repository state exception", e);
            throw new RuntimeException(e);
        }
        finally
        {
            Disposer.popThreadInstance();
        }
    }

    /**
     * The path is set only when non-empty. Committer, comment and p4JobFixed are passed through as
     * given, null included.
     */
    private RecentChangesParams2 getParameters(QueryParameters parameters, RepositoryEngine engine) throws DbException
    {
        // set optional criteria
        RecentChangesParams2 rcParams = new RecentChangesParams2();
        if (!StringUtil.nullOrEmpty(parameters.getPath()))
            rcParams.setBasePath(new Path(parameters.getPath()));
        rcParams.setCompulsoryCommitter(parameters.getCommitter());
        rcParams.setCommentSearchText(parameters.getComment());
        rcParams.setP4JobFixed(parameters.getP4JobFixed());
        // When maxReturn is absent, whatever limit RecentChangesParams2 holds by default is left
        // in place.
        if (parameters.getMaxReturn() != null)
        {
            rcParams.setMaxReturn(parameters.getMaxReturn());
        }
        if (parameters.getMaxCsid() != null)
        {
            // The changeset id is resolved through the revision cache. For example,
            // beforeCsid("1234") makes this look up changeset "1234", and a miss throws below with
            // both the id and the repository name.
            ChangeSet cs = engine.getRevisionCache().getChangeSet(parameters.getMaxCsid());
            if (cs == null) throw new IllegalArgumentException(
                    "Could not find changeset '" + parameters.getMaxCsid() + "' in repository '" + engine.getName() + "'");
            rcParams.setMaxChangeset(cs, false);
        }
        return rcParams;
    }

    private RepositoryHandle getRepository(String repository)
    {


        // Checks run in a fixed order: non-empty name first, then the user's permission, then
        // whether the repository exists.
        if (StringUtil.nullOrEmpty(repository))
            throw new IllegalArgumentException("Must supply a repository name");
        spiUserUtils.requireUserHasPermissionToAccess(repository);
        RepositoryHandle rep = repositoryManager.getRepository(repository);
        if (rep == null)
            throw new IllegalArgumentException("The repository " + repository + " does not exist");
        return rep;
    }

    public QueryParameters.Builder getQueryBuilder()
    {
        return new QueryParametersImpl.BuilderImpl();
    }

    public static class QueryParametersImpl implements QueryParameters
    {
        private String path;
        private String committer;
        private String comment;
        private String p4JobFixed;
        private Integer maxReturn;
        private String maxCsid;

        private QueryParametersImpl(String path, String committer, String comment, String p4JobFixed,
                                    Integer maxReturn, String maxCsid)
        {
            this.path = path;
            this.committer = committer;
            this.comment = comment;
            this.p4JobFixed = p4JobFixed;
            this.maxReturn = maxReturn;
            this.maxCsid = maxCsid;
        }

        public Integer getMaxReturn()
        {
            return maxReturn;
        }

        public String getPath()
        {
            return path;
        }

        public String getCommitter()
        {
            return committer;
        }

        public String getComment()
        {
            return comment;
        }

        public String getP4JobFixed()
        {
            return p4JobFixed;
        }

		/**
		 * Always true. No field backs it.
		 */
		public boolean isPathRecursive() {
			return true;
		}

        public String getMaxCsid() {
			return maxCsid;
		}

		public static class BuilderImpl implements Builder
        {
            private Integer maxReturn;
            private String path;
            private String committer;
            private String p4JobFixed;
            private String comment;
            private String maxCsid;

            private BuilderImpl()
            { /* force usage of getQueryBuilder() */ }

            public QueryParameters build()
            {
                return new QueryParametersImpl(path, committer, comment, p4JobFixed, maxReturn, maxCsid);
            }

            public Builder path(String path)
            {
                // Delegates with recursive set to true.
                return path(path, true);
            }

            public RecentChangesetsService.QueryParameters.Builder path(final String path, final boolean recursive) {
                this.path = path;
				return this;
            }

			public Builder committer(final String name)
            {
                this.committer = name;
                return this;
            }

            public Builder comment(final String comment)
            {
                this.comment = comment;
                return this;
            }


            public Builder p4JobFixed(String p4JobKey)
            {
                this.p4JobFixed = p4JobKey;
                return this;
            }

            /**
             * Null is accepted and clears the limit, and zero is accepted too. Only a negative
             * value such as -1 throws.
             */
            public Builder maxReturn(final Integer maxReturn)
            {
                if (maxReturn != null && maxReturn < 0)
                {
                    throw new IllegalArgumentException("maxReturn must not be negative (received " + maxReturn + ")");
                }

                this.maxReturn = maxReturn;
                return this;
            }

            /**
             * Stored as maxCsid. getParameters resolves it to a ChangeSet and uses it as the upper
             * changeset bound of the search.
             */
            public Builder beforeCsid(String csid)
            {
                this.maxCsid = csid;
                return this;
            }
        }
    }
}
