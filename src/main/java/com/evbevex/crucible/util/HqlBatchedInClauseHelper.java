package com.evbevex.crucible.util;

import com.atlassian.fisheye.StoppableVisitor;
import com.evbevex.crucible.CrucibleSysProps;

import java.util.List;

import org.hibernate.Query;

/**
 * Runs a query whose "in (:param)" list may be long in batches of at most
 * CrucibleSysProps.SQL_IN_CLAUSE_SIZE_LIMIT values, since databases limit the length of in
 * lists. Rows are handed to a visitor, which can stop the run by returning false.
 */
public class HqlBatchedInClauseHelper<T> {
    private final Query query;
    private final String parameterName;
    private final List<T> values;

    public HqlBatchedInClauseHelper(Query query, String parameterName, List<T> values) {
        this.query = query;
        this.parameterName = parameterName;
        this.values = values;
    }

    @SuppressWarnings("unchecked")
    public <R> void execute(StoppableVisitor<R> visitor) {
        int batchSize = Math.max(1, CrucibleSysProps.SQL_IN_CLAUSE_SIZE_LIMIT);
        for (int start = 0; start < values.size(); start += batchSize) {
            List<T> batch = values.subList(start, Math.min(values.size(), start + batchSize));
            query.setParameterList(parameterName, batch);
            for (Object row : query.list()) {
                if (!visitor.visit((R) row)) {
                    return;
                }
            }
        }
    }

    /**
     * Runs the query once per batch without a visitor: as an update/delete when isUpdate is
     * true, otherwise as a select whose rows are dropped.
     *
     * @return the number of rows updated, or selected
     */
    public int execute(boolean isUpdate) {
        int batchSize = Math.max(1, CrucibleSysProps.SQL_IN_CLAUSE_SIZE_LIMIT);
        int count = 0;
        for (int start = 0; start < values.size(); start += batchSize) {
            List<T> batch = values.subList(start, Math.min(values.size(), start + batchSize));
            query.setParameterList(parameterName, batch);
            count += isUpdate ? query.executeUpdate() : query.list().size();
        }
        return count;
    }
}
