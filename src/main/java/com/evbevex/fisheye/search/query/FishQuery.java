/*
 * Parsing query text into a query object runs the generated lexer and parser, then, when the
 * return clause has aggregates, checks each returned field against the group-by mode; problems go
 * into the caller's error list and the result is null. The object holds a where clause, return
 * clause, group-by mode, order-by settings, a from path, limit values and an in-memory size hint.
 * getShallowCopy copies all of these field by field. makeQueryString writes most of them back as
 * query text, and equals and hashCode compare the same fields.
 */
package com.evbevex.fisheye.search.query;

import antlr.NoViableAltException;
import antlr.RecognitionException;
import antlr.TokenStreamException;

import com.evbevex.fisheye.AppConfig;
import com.evbevex.fisheye.Path;
import com.evbevex.fisheye.rep.FileRevision;

import java.io.StringReader;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Represents a FishEye query.
 * A query has two main parts, the RESULTS (the select_clause), and the WHERE clause which arranges to select only some of the results.
 * Optionally there may be an ORDER BY.
 *
 */
public class FishQuery {
    public static final int DEFAULT_INMEMORY_RESULT_LIMIT = Integer.MAX_VALUE; //no limit
    /**
     * Each constant carries three things: the key matched by fromString, a plural word for its
     * grouped results, and the only plain column names allowed beside aggregates. For example,
     * CHANGESET allows csid, author, comment and date, while NONE allows none.
     */
    public static enum GROUP_BY {
        NONE("revision", "revisions"),
        FILE("file", "files", "path"),
        DIRECTORY("dir", "directories", "dir"),
        CHANGESET("changeset", "changesets", "csid", "author", "comment", "date");

        /**
         * Built once in the static block below from each constant's param. A duplicate param would
         * keep only the later constant.
         */
        static private Map<String,GROUP_BY> nameToEnum;
        static {
        	nameToEnum = new HashMap<String, GROUP_BY>();
        	for(GROUP_BY type : values()) {
        		nameToEnum.put(type.param, type);
        	}
        }

        private final String param;
        private final String aggregatesResultsType;
        private final String[] nonAggregateFields;

        GROUP_BY(String param, String aggregatesResultsType, String... nonAggregateFields) {
            this.param = param;
            this.aggregatesResultsType = aggregatesResultsType;
            this.nonAggregateFields = nonAggregateFields;
        }

        /**
         * Returns the key that revisions are bucketed by. DIRECTORY uses the parent directory's
         * path, and NONE returns the same fixed string for every revision, so they all share one
         * group.
         */
        public String getGroupID(FileRevision rev) {
            switch(this) {
            case CHANGESET: return rev.getChangeSetId();
            case DIRECTORY: return rev.getPath().getParent().getPath();
            case FILE: return rev.getPath().toString();
            default: return "None";
            }
        }

        /**
         * An aggregate field is always accepted. A plain field passes only if its column name
         * exactly equals one listed for this mode, so under NONE any plain field beside an
         * aggregate is rejected.
         */
        public boolean isValidWithAggregates(ReturnClause.Field field) {
            if (field instanceof ReturnClause.AggregateField)
                return true;
            for (String nonAggregateField : nonAggregateFields)
                if (nonAggregateField.equals(field.getColumnName()))
                    return true;
            return false;
        }

        /**
         * Used in parse's error message, giving text such as "[path]" for FILE.
         */
        public String getValidNonAggregatesWithAggregates() {
            return Arrays.toString(nonAggregateFields);
        }

        /**
         * Lower-cases the constant name, so DIRECTORY prints "directory" rather than its param
         * "dir". makeQueryString writes this form.
         */
        public String toString() {
            return super.toString().toLowerCase();
        }

        /**
         * NONE reports "result"; the others reuse toString, for example "changeset".
         */
        public String getAggregateResultType() {
            if (this == NONE)
                return "result";
            return toString();
        }

        public String getAggregatesResultsType() {
            return aggregatesResultsType;
        }

        /**
         * A null or unknown key falls back to CHANGESET, not NONE. For example, "files" gives
         * CHANGESET because the registered key is "file".
         */
        public static GROUP_BY fromString(String groupByParam) {
            if (groupByParam != null && nameToEnum.containsKey(groupByParam)) 
                return nameToEnum.get(groupByParam);
            else 
                return CHANGESET;
        }

        public String getParam() {
            return param;
        }
    }

    public static enum ORDER_BY_TYPE {
        NONE,
        DATE
    }

    public static enum ORDER_BY_DIR {
        ASCENDING,
        DESCENDING
    }

    /**
     * WHERE clause
     */
    private Clause mWhereClause;

    /**
     * Null when the query has no return clause; parse then skips the aggregate check and
     * makeQueryString omits "return".
     */
    private ReturnClause returnClause;

    /**
     * group by
     */
    private GROUP_BY groupByType = GROUP_BY.NONE;

    /**
     * order by..
     */
    private ORDER_BY_TYPE orderByType = ORDER_BY_TYPE.NONE;

    /**
     * from ...
     */
    private Path mFromPath = null;

    /**
     * The order direction (default ascending).
     */
    private ORDER_BY_DIR orderByDirection = ORDER_BY_DIR.ASCENDING;

    /**
     * Limit/offset
     */
    private Integer limitOffset = null;
    /**
     * With both limit values null the query is unlimited; isLimited is true as soon as either one
     * is set.
     */
    private Integer limitDuration = null;

    /**
     * A hint only, not used by makeQueryString, but still compared by equals and mixed into
     * hashCode.
     */
    private int inMemoryResultLimit = Integer.MAX_VALUE;

    /**
     * Clauses and the path are shared, not copied, so changing a clause object through one query
     * affects the other. The enums and Integers are immutable.
     */
    public FishQuery getShallowCopy() {
        FishQuery fq = new FishQuery();
        fq.mWhereClause = mWhereClause;
        fq.returnClause = returnClause;
        fq.groupByType = groupByType;
        fq.orderByType = orderByType;
        fq.mFromPath = mFromPath;
        fq.orderByDirection = orderByDirection;
        fq.limitOffset = limitOffset;
        fq.limitDuration = limitDuration;
        fq.inMemoryResultLimit = inMemoryResultLimit;
        return fq;
    }

    /**
     * Sets an upper bound for in memory result sets.
     * @param size the maximum result size
     */
    public void setHintInMemoryResultLimit(int size) {
        inMemoryResultLimit = size;
    }

    /**
     * Return a hint for the maximum number of results needed in memory.
     * @return the maximum result size
     */
    public int getHintInMemoryResultLimit() {
        return inMemoryResultLimit;
    }

    public Clause getWhereClause() {
        return mWhereClause;
    }

    public void setWhereClause(Clause whereClause) {
        mWhereClause = whereClause;
    }

    public void setGroupBy(GROUP_BY type) {
        groupByType = type;
    }
    public GROUP_BY getGroupByType() {
        return groupByType;
    }

    public ORDER_BY_TYPE getOrderByType() {
        return orderByType;
    }

    public void setOrderBy(ORDER_BY_TYPE orderByType) {
        this.orderByType = orderByType;
    }

    /**
     * Either value may be null; passing two nulls clears the limit.
     */
    public void setLimit(Integer offset, Integer duration) {
        this.limitOffset = offset;
        this.limitDuration = duration;
    }

    public boolean isLimited() {
        return limitOffset != null || limitDuration != null;
    }

    public Integer getLimitOffset() {
        return limitOffset;
    }

    public Integer getLimitDuration() {
        return limitDuration;
    }

    public void setFromPath(Path path) {
        mFromPath = path;
    }

    public Path getFromPath() {
        return mFromPath;
    }

    public ReturnClause getReturnClause() {
        return returnClause;
    }

    public void setReturnClause(ReturnClause returnClause) {
        this.returnClause = returnClause;
    }

    public ORDER_BY_DIR getOrderByDirection() {
        return orderByDirection;
    }

    public void setOrderByDirection(ORDER_BY_DIR orderByDirection) {
        this.orderByDirection = orderByDirection;
    }

    /**
     * The errors list must be non-null and writable; any parse or validation problem is appended
     * to it and null is returned.
     */
    public static FishQuery parse(String ql, List<String> errors) {
        QueryLangLexer lex = new QueryLangLexer(new StringReader(ql));
        // The lexer is given the timezone from the global configuration before any token is read.
        lex.timezone = AppConfig.getsConfig().getTimezone();
        QueryLangParser parser = new QueryLangParser(lex);
        try {
            FishQuery fishQuery = parser.query();
            // Validation runs only when aggregates are present. Every incompatible field gets its
            // own message before the method decides whether to return.
            if (fishQuery.getReturnClause() != null && fishQuery.getReturnClause().hasAggregates()) {
                for (ReturnClause.Field field : fishQuery.getReturnClause().getFields())
                    if (!fishQuery.getGroupByType().isValidWithAggregates(field))
                        if (fishQuery.getGroupByType() == GROUP_BY.NONE)
                            errors.add("error parsing query: return field \"" + field.getColumnName() + "\" not compatible with aggregates");
                        else
                            errors.add("error parsing query: return field \"" + field.getColumnName() + "\" not compatible with aggregates and group by \"" +
                                fishQuery.getGroupByType() + "\"; valid non-aggregates: " + fishQuery.getGroupByType().getValidNonAggregatesWithAggregates());
                // This tests the whole list, so errors the caller had already placed in it also
                // make the method return null.
                if (!errors.isEmpty())
                    return null;
            }
            return fishQuery;
        } catch (NoViableAltException e) {
            // Must be caught before RecognitionException because it is a subclass. When there is
            // no offending token text, input ran out, so the column is reported instead.
            if (e.token != null && e.token.getText() != null)
                errors.add("error parsing query: " + e.getMessage());
            else
                errors.add("error parsing query: unexpected <EOF> at character " + e.getColumn());
        } catch (RecognitionException e) {
            errors.add("error parsing query: " + e.getMessage());
        } catch (TokenStreamException e) {
            errors.add("error parsing query: " + e.getMessage());
        }
        return null;
    }

    /**
     * Reverse engineer the query into a string form. Note: We ignore the LIMIT clause.
     *
     * @return String representing the query
     */
    public String makeQueryString() {
        // Output always begins with "select revisions" whatever the group-by mode, and limits are
        // never written.
        StringBuffer buf = new StringBuffer();
        buf.append("select revisions");
        if (mFromPath != null) {
            buf.append(" from dir ");
            // The path is prefixed with a slash, so a path "a/b" is written as the quoted form of
            // "/a/b".
            buf.append(Clause.quoteString("/"+mFromPath));
        }
        if (mWhereClause != null) {
            buf.append(" where ");
            mWhereClause.toString(buf);
        }

        if (orderByType == ORDER_BY_TYPE.DATE) {
            buf.append(" order by date ");
            // Any direction other than ASCENDING writes "desc"; the direction appears only when
            // ordering by date.
            buf.append(orderByDirection != ORDER_BY_DIR.ASCENDING? " desc " : " asc ");
        }

        if (groupByType != GROUP_BY.NONE) {
            // Uses the lower-case toString, giving for example "group by directory".
            buf.append(" group by ").append(groupByType);
        }
        if (returnClause != null) {
            buf.append(" return ");
            returnClause.toString(buf);
        }
        return buf.toString();
    }

    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        FishQuery fishQuery = (FishQuery)o;

        // The in-memory hint takes part in equality, so two queries differing only in that hint
        // are not equal.
        if (inMemoryResultLimit != fishQuery.inMemoryResultLimit) return false;
        if (groupByType != fishQuery.groupByType) return false;
        if (limitDuration != null ? !limitDuration.equals(fishQuery.limitDuration) : fishQuery.limitDuration != null) return false;
        if (limitOffset != null ? !limitOffset.equals(fishQuery.limitOffset) : fishQuery.limitOffset != null) return false;
        if (mFromPath != null ? !mFromPath.equals(fishQuery.mFromPath) : fishQuery.mFromPath != null) return false;
        if (mWhereClause != null ? !mWhereClause.equals(fishQuery.mWhereClause) : fishQuery.mWhereClause != null) return false;
        if (orderByDirection != fishQuery.orderByDirection) return false;
        if (orderByType != fishQuery.orderByType) return false;
        if (returnClause != null ? !returnClause.equals(fishQuery.returnClause) : fishQuery.returnClause != null) return false;

        return true;
    }

    /**
     * Mixes the same fields that equals compares, each step multiplying by 31, so equal queries
     * always produce equal hashes.
     */
    public int hashCode() {
        int result;
        result = (mWhereClause != null ? mWhereClause.hashCode() : 0);
        result = 31 * result + (returnClause != null ? returnClause.hashCode() : 0);
        result = 31 * result + (groupByType != null ? groupByType.hashCode() : 0);
        result = 31 * result + (orderByType != null ? orderByType.hashCode() : 0);
        result = 31 * result + (mFromPath != null ? mFromPath.hashCode() : 0);
        result = 31 * result + (orderByDirection != null ? orderByDirection.hashCode() : 0);
        result = 31 * result + (limitOffset != null ? limitOffset.hashCode() : 0);
        result = 31 * result + (limitDuration != null ? limitDuration.hashCode() : 0);
        result = 31 * result + inMemoryResultLimit;
        return result;
    }
}
