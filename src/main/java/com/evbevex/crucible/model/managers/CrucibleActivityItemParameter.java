package com.evbevex.crucible.model.managers;

import java.util.Arrays;
import java.util.Collection;

/**
 * One condition of an activity query: a key, an operator and the values compared with it (none
 * for the IS_* operators). Usernames, LogActions and Dates are given as such and converted to the
 * stored user ids, action keys and epoch milliseconds.
 */
public class CrucibleActivityItemParameter {
    /**
     * What a condition tests, by the property of CrucibleActivityItem it names.
     */
    public enum ActivityItemKey {
        REVIEW_ID("review.id"),
        PROJECT_KEY("project.projKey"),
        USERNAME("userId"),
        LOG_ACTION("action"),
        CREATE_DATE("createDateTime");

        private final String property;

        ActivityItemKey(String property) {
            this.property = property;
        }

        public String value() {
            return property;
        }
    }

    public enum Operator {
        EQ,
        NOT,
        IN,
        NOT_IN,
        GE,
        GT,
        LE,
        LT,
        IS_EMPTY,
        IS_NOT_EMPTY,
        IS_NULL,
        IS_NOT_NULL
    }

    private final ActivityItemKey key;
    private final Operator operator;
    private final Collection<?> values;

    public CrucibleActivityItemParameter(ActivityItemKey key, Operator operator, Collection<?> values) {
        this.key = key;
        this.operator = operator;
        this.values = values;
    }

    public CrucibleActivityItemParameter(ActivityItemKey key, Operator operator, Object... values) {
        this(key, operator, Arrays.asList(values));
    }

    public ActivityItemKey getKey() {
        return key;
    }

    public Operator getOperator() {
        return operator;
    }

    public Collection<?> getValues() {
        return values;
    }
}
