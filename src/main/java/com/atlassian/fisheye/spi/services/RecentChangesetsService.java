package com.atlassian.fisheye.spi.services;

import com.atlassian.fisheye.spi.data.ChangesetDataFE;
import java.util.List;

/**
 * The latest changesets of a repository, filtered by query parameters.
 */
public interface RecentChangesetsService {
    /**
     * Filters for the queries of this service; made by {@link #getQueryBuilder()}.
     */
    interface QueryParameters {
        Integer getMaxReturn();

        String getPath();

        String getCommitter();

        String getComment();

        String getP4JobFixed();

        boolean isPathRecursive();

        String getMaxCsid();

        interface Builder {
            QueryParameters build();

            Builder path(String path);

            Builder path(String path, boolean recursive);

            Builder committer(String name);

            Builder comment(String comment);

            Builder p4JobFixed(String p4JobKey);

            Builder maxReturn(Integer maxReturn);

            Builder beforeCsid(String csid);
        }
    }

    List<ChangesetDataFE> listChangesets(String repository, QueryParameters parameters);

    QueryParameters.Builder getQueryBuilder();
}
