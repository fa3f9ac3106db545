package com.evbevex.crucible.util;

import com.atlassian.fisheye.StoppableVisitor;
import com.evbevex.crucible.CrucibleSysProps;

import java.util.List;

import org.hibernate.Criteria;
import org.hibernate.Session;
import org.hibernate.criterion.Restrictions;

/**
 * Loads the entities of a class whose property is in a list of values that may be long, in
 * batches of at most CrucibleSysProps.SQL_IN_CLAUSE_SIZE_LIMIT values. The entities are handed to
 * a visitor, which can stop the run by returning false.
 */
public class CriteriaBatchedInClauseHelper<T> {
    /**
     * Adds to the criteria of each batch (fetch modes, further restrictions).
     */
    public interface CriteriaBuilder {
        Criteria build(Criteria baseCriteria);
    }

    private final Session session;
    private final Class<?> entityClass;
    private final CriteriaBuilder builder;
    private final String propertyName;
    private final List<T> values;

    public CriteriaBatchedInClauseHelper(Session session, Class<?> entityClass, CriteriaBuilder builder,
                                         String propertyName, List<T> values) {
        this.session = session;
        this.entityClass = entityClass;
        this.builder = builder;
        this.propertyName = propertyName;
        this.values = values;
    }

    @SuppressWarnings("unchecked")
    public <R> void execute(StoppableVisitor<R> visitor) {
        int batchSize = Math.max(1, CrucibleSysProps.SQL_IN_CLAUSE_SIZE_LIMIT);
        for (int start = 0; start < values.size(); start += batchSize) {
            List<T> batch = values.subList(start, Math.min(values.size(), start + batchSize));
            Criteria criteria = session.createCriteria(entityClass).add(Restrictions.in(propertyName, batch));
            if (builder != null) {
                criteria = builder.build(criteria);
            }
            for (Object row : criteria.list()) {
                if (!visitor.visit((R) row)) {
                    return;
                }
            }
        }
    }
}
