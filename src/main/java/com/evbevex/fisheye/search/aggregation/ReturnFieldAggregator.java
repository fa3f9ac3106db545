package com.evbevex.fisheye.search.aggregation;

import com.evbevex.fisheye.rep.FileRevision;
import com.evbevex.fisheye.search.query.ReturnClause;

import java.util.HashSet;
import java.util.Set;

/**
 * Folds the revisions of one result group into the value of one return field. Each group gets a
 * fresh aggregator from {@link ReturnClause.Field#getAggregator()}; {@link #add} is called for
 * every revision of the group, then {@link #getValue} gives the cell value (Integer for the
 * numeric aggregates, otherwise the field's own value type).
 */
public abstract class ReturnFieldAggregator {
    protected final ReturnClause.Field field;

    protected ReturnFieldAggregator(ReturnClause.Field field) {
        this.field = field;
    }

    public ReturnClause.Field getField() {
        return field;
    }

    public abstract void add(FileRevision rev);

    public abstract Object getValue();

    /** The field's value for the first revision of the group. */
    public static class SingleDistinctValue extends ReturnFieldAggregator {
        private boolean seen;
        private Object value;

        public SingleDistinctValue(ReturnClause.Field field) {
            super(field);
        }

        public void add(FileRevision rev) {
            if (!seen) {
                seen = true;
                value = field.asObject(rev);
            }
        }

        public Object getValue() {
            return value;
        }
    }

    /** The earliest date of the group. */
    public static class MinDate extends ReturnFieldAggregator {
        private Long min;

        public MinDate(ReturnClause.Field field) {
            super(field);
        }

        public void add(FileRevision rev) {
            long d = field.asDate(rev);
            if (min == null || d < min) {
                min = d;
            }
        }

        public Object getValue() {
            return min == null ? null : new java.util.Date(min);
        }
    }

    /** Base of the aggregates over the referenced numeric field. */
    abstract static class Numeric extends ReturnFieldAggregator {
        protected int count;
        protected long sum;
        protected int max = Integer.MIN_VALUE;
        protected int min = Integer.MAX_VALUE;

        Numeric(ReturnClause.AggregateField field) {
            super(field);
        }

        public void add(FileRevision rev) {
            int v = ((ReturnClause.AggregateField) field).getReferencedField().asInt(rev);
            count++;
            sum += v;
            max = Math.max(max, v);
            min = Math.min(min, v);
        }
    }

    public static class Sum extends Numeric {
        public Sum(ReturnClause.AggregateField field) {
            super(field);
        }

        public Object getValue() {
            return (int) sum;
        }
    }

    /** The mean, rounded to the nearest int; 0 for an empty group. */
    public static class Average extends Numeric {
        public Average(ReturnClause.AggregateField field) {
            super(field);
        }

        public Object getValue() {
            return count == 0 ? 0 : (int) Math.round((double) sum / count);
        }
    }

    public static class Max extends Numeric {
        public Max(ReturnClause.AggregateField field) {
            super(field);
        }

        public Object getValue() {
            return count == 0 ? 0 : max;
        }
    }

    public static class Min extends Numeric {
        public Min(ReturnClause.AggregateField field) {
            super(field);
        }

        public Object getValue() {
            return count == 0 ? 0 : min;
        }
    }

    /** The number of revisions in the group. */
    public static class Counter extends ReturnFieldAggregator {
        private int count;

        public Counter(ReturnClause.AggregateField field) {
            super(field);
        }

        public void add(FileRevision rev) {
            count++;
        }

        public Object getValue() {
            return count;
        }
    }

    /** The number of revisions for which the referenced boolean field is "true". */
    public static class TrueCounter extends ReturnFieldAggregator {
        private int count;

        public TrueCounter(ReturnClause.AggregateField field) {
            super(field);
        }

        public void add(FileRevision rev) {
            if ("true".equals(((ReturnClause.AggregateField) field).getReferencedField().asString(rev))) {
                count++;
            }
        }

        public Object getValue() {
            return count;
        }
    }

    /** The number of distinct values of the referenced field in the group. */
    public static class DistinctCounter extends ReturnFieldAggregator {
        private final Set<Object> values = new HashSet<Object>();

        public DistinctCounter(ReturnClause.AggregateField field) {
            super(field);
        }

        public void add(FileRevision rev) {
            ReturnClause.Field referenced = ((ReturnClause.AggregateField) field).getReferencedField();
            Object v = referenced.asObject(rev);
            if (v instanceof Object[]) {
                for (Object o : (Object[]) v) {
                    values.add(o);
                }
            } else if (v != null) {
                values.add(v);
            }
        }

        public Object getValue() {
            return values.size();
        }
    }
}
