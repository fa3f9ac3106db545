/*
 * Looks up activity items through a Hibernate Criteria query built from caller-supplied
 * parameters, then removes repeated comment entries in memory. Each parameter that has values, or
 * an operator that needs none, is turned into a Criterion by buildRestriction. Before that,
 * username, log action and create-date values are converted into user ids, action keys and epoch
 * milliseconds. A usable project-key parameter also adds a join alias on the review's project.
 * Results are sorted by creation time, and the row limit is applied before the in-memory
 * filtering, so the returned list can be shorter than maxResults.
 */
package com.evbevex.crucible.model.managers.impl;

import com.atlassian.fecru.user.User;
import com.atlassian.plugin.spring.AvailableToPlugins;
import com.evbevex.crucible.hibernate.HibernateUtil;
import com.evbevex.crucible.model.CrucibleActivityItem;
import com.evbevex.crucible.model.managers.CrucibleActivityItemManager;
import com.evbevex.crucible.model.managers.CrucibleActivityItemParameter;
import com.evbevex.crucible.model.managers.CrucibleActivityItemParameter.ActivityItemKey;
import com.evbevex.crucible.model.managers.CrucibleActivityItemParameter.Operator;
import com.evbevex.crucible.model.managers.CrucibleUserManager;
import com.evbevex.crucible.model.managers.LogAction;
import com.evbevex.crucible.model.managers.Order;
import com.evbevex.fisheye.util.StringUtil;
import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;

import java.util.Collections;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.hibernate.Criteria;
import org.hibernate.FetchMode;
import org.hibernate.Session;
import org.hibernate.criterion.Criterion;
import org.springframework.stereotype.Component;

import static com.evbevex.crucible.model.managers.CrucibleActivityItemParameter.ActivityItemKey.CREATE_DATE;
import static com.evbevex.crucible.model.managers.CrucibleActivityItemParameter.ActivityItemKey.LOG_ACTION;
import static com.evbevex.crucible.model.managers.CrucibleActivityItemParameter.ActivityItemKey.PROJECT_KEY;
import static com.evbevex.crucible.model.managers.CrucibleActivityItemParameter.ActivityItemKey.USERNAME;
import static com.evbevex.crucible.model.managers.CrucibleActivityItemParameter.Operator.IS_EMPTY;
import static com.evbevex.crucible.model.managers.CrucibleActivityItemParameter.Operator.IS_NOT_EMPTY;
import static com.evbevex.crucible.model.managers.CrucibleActivityItemParameter.Operator.IS_NOT_NULL;
import static com.evbevex.crucible.model.managers.CrucibleActivityItemParameter.Operator.IS_NULL;
import static org.hibernate.criterion.Restrictions.eq;
import static org.hibernate.criterion.Restrictions.ge;
import static org.hibernate.criterion.Restrictions.gt;
import static org.hibernate.criterion.Restrictions.in;
import static org.hibernate.criterion.Restrictions.isEmpty;
import static org.hibernate.criterion.Restrictions.isNotEmpty;
import static org.hibernate.criterion.Restrictions.isNotNull;
import static org.hibernate.criterion.Restrictions.isNull;
import static org.hibernate.criterion.Restrictions.le;
import static org.hibernate.criterion.Restrictions.lt;
import static org.hibernate.criterion.Restrictions.not;

@Component("crucibleActivityItemManager")
@AvailableToPlugins
public class DefaultCrucibleActivityItemManager
        implements CrucibleActivityItemManager {

    /**
     * Operators that build a restriction from the key alone. Parameters using them are kept even
     * when their value collection is null or empty, and buildRestriction ignores their values.
     */
    private static final EnumSet<Operator> NO_VALUE_OPERATOR = EnumSet.of(IS_EMPTY, IS_NOT_EMPTY, IS_NOT_NULL, IS_NULL);

    /**
     * Turns a LogAction into its key string so it can be compared with the stored action. Any
     * other type throws IllegalArgumentException, which fails the whole query.
     */
    private static final Function<Object, String> toKeyFunction = new Function<Object, String>() {
        @Override
        public String apply(Object logAction) {
            if (logAction instanceof LogAction) {
                return ((LogAction) logAction).getKey();
            }
            throw new IllegalArgumentException("Object should be of type LogAction but was " + logAction.getClass());
        }
    };

    /**
     * Resolves a username to its numeric user id. An unknown name yields 0 instead of null, so the
     * not-null filter in buildRestriction keeps it and it takes part in the restriction.
     */
    private static final Function<Object, Integer> toUserIdFunction = new Function<Object, Integer>() {
        @Override
        public Integer apply(Object username) {
            final User user = CrucibleUserManager.getUserByName(String.valueOf(username));
            return user == null ? 0 : user.getId().intValue();
        }
    };

    /**
     * Turns a Date into milliseconds since the epoch. Any other type throws
     * IllegalArgumentException.
     */
    private static final Function<Object, Long> toDateTimeFunction = new Function<Object, Long>() {
        @Override
        public Long apply(Object date) {
            if (date instanceof Date) {
                return ((Date) date).getTime();
            }
            throw new IllegalArgumentException("Object should be of type java.util.Date but was " + date.getClass());
        }
    };

    /**
     * Keys found here have their values mapped by the paired function before nulls are filtered
     * out. Values for every other key go into the restriction unchanged.
     */
    private static final Map<ActivityItemKey, Function<Object, ?>> activityItemKeyValueTransforms = ImmutableMap.<ActivityItemKey, Function<Object, ?>>builder()
            .put(USERNAME, toUserIdFunction)
            .put(LOG_ACTION, toKeyFunction)
            .put(CREATE_DATE, toDateTimeFunction)
            .build();

    /**
     * Every query runs on the current session from HibernateUtil. This class does not open or
     * close any session itself.
     */
    private static Session session() {
        return HibernateUtil.currentSession();
    }

    /**
     * Same as the three-argument form, but without a row limit.
     */
    @Override
    public List<CrucibleActivityItem> getActivityForReviewsAndUsers(Iterable<CrucibleActivityItemParameter> parameters, Order order) {
        return getActivityForReviewsAndUsers(parameters, null, order);
    }

    @Override
    public List<CrucibleActivityItem> getActivityForReviewsAndUsers(Iterable<CrucibleActivityItemParameter> parameters,
                                                                    Integer maxResults,
                                                                    Order order) {

        // Join-fetches each item's review in the same query, and the review.project alias below
        // relies on that association path.
        final Criteria c = session().createCriteria(CrucibleActivityItem.class)
                .setFetchMode("review", FetchMode.JOIN);

        // The alias is created only when a project-key parameter has values or an operator that
        // takes none, as its restriction on the project path needs it to resolve.
        if (hasParam(parameters, PROJECT_KEY)) {
            c.createAlias("review.project", "project");
        }

        // Iterate over criteria, build correct criterion for key, operator & value combo
        for (CrucibleActivityItemParameter param : parameters) {
            // Skips parameters whose value collection is null or empty unless their operator needs
            // no value. buildRestriction can still return null if every value was null, or became
            // null after transformation.
            if (!CollectionUtils.isEmpty(param.getValues()) || NO_VALUE_OPERATOR.contains(param.getOperator())) {
                Criterion q = buildRestriction(param);
                if (q != null) {
                    c.add(q);
                }
            }
        }

        // The limit is applied in the database, before the comment filtering below removes rows.
        if (maxResults != null) {
            c.setMaxResults(maxResults);
        }

        // Any value other than ASC, including null, sorts newest first.
        if (Order.ASC.equals(order)) {
            c.addOrder(org.hibernate.criterion.Order.asc("createDateTime"));
        } else {
            c.addOrder(org.hibernate.criterion.Order.desc("createDateTime"));
        }

        // The checked list rejects any element that is not a CrucibleActivityItem while copying
        // the untyped Criteria result. The LinkedList makes the removals in the loop below cheap.
        final List<CrucibleActivityItem> list = Collections.checkedList(new LinkedList<CrucibleActivityItem>(), CrucibleActivityItem.class);
        list.addAll(c.list());

        // Walk from oldest to newest, dropping comment updates and repeated comment messages
        Set<String> messages = new HashSet<String>();
        // Iteration starts at the list's end. With descending order that is the oldest item, but
        // with ASC it is the newest, so the newest copy of a repeated message survives instead.
        for (ListIterator<CrucibleActivityItem> iterator = list.listIterator(list.size()); iterator.hasPrevious(); ) {
            final CrucibleActivityItem item = iterator.previous();
            LogAction action = LogAction.getAction(item.getAction());
            if (LogAction.COMMENT_ADDED == action
                    || LogAction.COMMENT_UPDATED == action
                    || LogAction.COMMENT_CHANGED == action) {
                // Every COMMENT_UPDATED item is removed. For example, two COMMENT_ADDED items that
                // both read "done": the first one visited is kept and its text recorded, and the
                // second is removed. Null or empty descriptions are never treated as repeats.
                if (LogAction.COMMENT_UPDATED == action || (!StringUtil.nullOrEmpty(item.getDescription())
                        && messages.contains(item.getDescription()))) {
                    iterator.remove();
                } else {
                    messages.add(item.getDescription());
                }
            }
        }

        return list;
    }

    private Criterion buildRestriction(CrucibleActivityItemParameter param) {
        // Values are copied into an ImmutableSet, so equal values collapse to one. For example,
        // LOG_ACTION values COMMENT_ADDED and COMMENT_ADDED become a single key, which lets EQ
        // work. A null collection becomes an empty set.
        final Set<?> values = param.getValues() == null ? ImmutableSet.of() : activityItemKeyValueTransforms.containsKey(param.getKey()) ?
                ImmutableSet.copyOf(Iterables.filter(
                                Iterables.transform(param.getValues(), activityItemKeyValueTransforms.get(param.getKey())), Predicates.notNull()))
                : ImmutableSet.copyOf(Iterables.filter(param.getValues(), Predicates.notNull()));
        // With no non-null values left and an operator that needs a value, no restriction is built
        // and the caller adds nothing for this parameter.
        if (Iterables.isEmpty(values) && !NO_VALUE_OPERATOR.contains(param.getOperator())) {
            return null;
        }

        // EQ, NOT, GE, GT, LE and LT use getOnlyElement, which throws IllegalArgumentException
        // when more than one distinct value remains. The property name comes from the key's
        // value().
        switch (param.getOperator()) {
            case EQ:
                return eq(param.getKey().value(), Iterables.getOnlyElement(values));
            case NOT:
                return not(eq(param.getKey().value(), Iterables.getOnlyElement(values)));
            case IN:
                return in(param.getKey().value(), values);
            case NOT_IN:
                return not(in(param.getKey().value(), values));
            case GE:
                return ge(param.getKey().value(), Iterables.getOnlyElement(values));
            case GT:
                return gt(param.getKey().value(), Iterables.getOnlyElement(values));
            case LE:
                return le(param.getKey().value(), Iterables.getOnlyElement(values));
            case LT:
                return lt(param.getKey().value(), Iterables.getOnlyElement(values));
            case IS_EMPTY:
                return isEmpty(param.getKey().value());
            case IS_NOT_EMPTY:
                return isNotEmpty(param.getKey().value());
            case IS_NULL:
                return isNull(param.getKey().value());
            case IS_NOT_NULL:
                return isNotNull(param.getKey().value());
            // Reached only by an operator that has no case above.
            default:
                throw new IllegalArgumentException("Invalid operator type");
        }
    }

    /**
     * True when at least one parameter has the given key and would actually be used by the query
     * loop.
     */
    private boolean hasParam(final Iterable<CrucibleActivityItemParameter> parameters, final ActivityItemKey activityItemKey) {
        return Iterables.any(parameters, withItemKey(activityItemKey));
    }

    private Predicate<CrucibleActivityItemParameter> withItemKey(final ActivityItemKey activityItemKey) {
        return new WithItemKey(activityItemKey);
    }

    /**
     * Its condition mirrors the check in the query loop, so the project alias is created exactly
     * when a project-key parameter will add a restriction that may reference it.
     */
    private static final class WithItemKey implements Predicate<CrucibleActivityItemParameter> {

        private final ActivityItemKey activityItemKey;

        public WithItemKey(ActivityItemKey activityItemKey) {
            this.activityItemKey = activityItemKey;
        }

        @Override
        public boolean apply(CrucibleActivityItemParameter param) {
            // Matches only when the key is the same and the parameter has at least one value or
            // an operator that takes none.
            return activityItemKey == param.getKey() && (param.getValues() != null && !Iterables.isEmpty(param.getValues())
                    || NO_VALUE_OPERATOR.contains(param.getOperator()));
        }
    }
}
