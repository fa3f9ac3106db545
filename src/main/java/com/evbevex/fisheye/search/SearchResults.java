package com.evbevex.fisheye.search;

import com.evbevex.fisheye.Path;
import com.evbevex.fisheye.rep.FileRevision;
import com.evbevex.fisheye.search.aggregation.ReturnFieldAggregator;
import com.evbevex.fisheye.search.query.FishQuery;
import com.evbevex.fisheye.search.query.ReturnClause;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

/**
 * The result of one query: the matching revisions ordered as the query asks (by date, then kept
 * together by group), and, when the query has a return clause, the table of rows built from them
 * (one row per revision, or one aggregated row per group). The query's limit applies to the rows
 * of the table, or to the revisions when there is no table.
 */
public class SearchResults {
    private final FishQuery query;
    private ReturnClause returnClause;
    private final List<FileRevision> revisions;
    private final List<String> revisionGroups;
    private final List<ResultRow> rows;
    private final int preLimitSize;

    public SearchResults(FishQuery query, List<FileRevision> matches) {
        this.query = query;
        this.returnClause = query.getReturnClause();
        List<FileRevision> ordered = new ArrayList<FileRevision>(matches);
        if (query.getOrderByType() == FishQuery.ORDER_BY_TYPE.DATE) {
            final boolean descending = query.getOrderByDirection() == FishQuery.ORDER_BY_DIR.DESCENDING;
            Collections.sort(ordered, new Comparator<FileRevision>() {
                public int compare(FileRevision a, FileRevision b) {
                    int c = Long.compare(a.getDate(), b.getDate());
                    return descending ? -c : c;
                }
            });
        }
        // groups are listed in the order their first revision comes
        Map<String, List<FileRevision>> groups = new LinkedHashMap<String, List<FileRevision>>();
        FishQuery.GROUP_BY groupBy = query.getGroupByType();
        for (FileRevision rev : ordered) {
            String group = groupBy.getGroupID(rev);
            List<FileRevision> members = groups.get(group);
            if (members == null) {
                members = new ArrayList<FileRevision>();
                groups.put(group, members);
            }
            members.add(rev);
        }

        List<FileRevision> revs = new ArrayList<FileRevision>(ordered.size());
        List<String> revGroups = new ArrayList<String>(ordered.size());
        for (Map.Entry<String, List<FileRevision>> e : groups.entrySet()) {
            for (FileRevision rev : e.getValue()) {
                revs.add(rev);
                revGroups.add(e.getKey());
            }
        }

        if (returnClause != null) {
            List<ResultRow> table = new ArrayList<ResultRow>();
            if (returnClause.hasAggregates()) {
                if (groupBy == FishQuery.GROUP_BY.NONE && groups.isEmpty()) {
                    // an aggregate over no revisions still gives its one row (e.g. a count of 0)
                    groups.put("None", Collections.<FileRevision>emptyList());
                }
                for (Map.Entry<String, List<FileRevision>> e : groups.entrySet()) {
                    table.add(aggregateRow(e.getKey(), e.getValue()));
                }
            } else {
                for (int i = 0; i < revs.size(); i++) {
                    table.add(new ResultRow(revGroups.get(i), revs.get(i), null));
                }
            }
            preLimitSize = table.size();
            rows = limit(table);
            revisions = revs;
            revisionGroups = revGroups;
        } else {
            preLimitSize = revs.size();
            rows = Collections.emptyList();
            int from = Math.min(getLimitOffset(), revs.size());
            int to = query.getLimitDuration() == null ? revs.size() : Math.min(revs.size(), from + query.getLimitDuration());
            revisions = revs.subList(from, to);
            revisionGroups = revGroups.subList(from, to);
        }
    }

    private ResultRow aggregateRow(String group, List<FileRevision> members) {
        Object[] values = new Object[returnClause.numFields()];
        for (int i = 0; i < values.length; i++) {
            ReturnFieldAggregator aggregator = returnClause.getField(i).getAggregator();
            for (FileRevision rev : members) {
                aggregator.add(rev);
            }
            values[i] = aggregator.getValue();
        }
        return new ResultRow(group, null, values);
    }

    private List<ResultRow> limit(List<ResultRow> table) {
        int from = Math.min(getLimitOffset(), table.size());
        int to = query.getLimitDuration() == null ? table.size() : Math.min(table.size(), from + query.getLimitDuration());
        return table.subList(from, to);
    }

    public FishQuery getQuery() {
        return query;
    }

    public ReturnClause getReturnClause() {
        return returnClause;
    }

    public void setReturnClause(ReturnClause returnClause) {
        this.returnClause = returnClause;
    }

    /** @return the number of revisions (after the limit when there is no table) */
    public int size() {
        return revisions.size();
    }

    public boolean hasTabularResults() {
        return query.getReturnClause() != null;
    }

    /** @return the number of rows of the table, or of revisions when there is no table */
    public int getTabularSize() {
        return hasTabularResults() ? rows.size() : revisions.size();
    }

    public boolean isGrouped() {
        return query.getGroupByType() != FishQuery.GROUP_BY.NONE;
    }

    public FishQuery.GROUP_BY getGroupByTerm() {
        return query.getGroupByType();
    }

    /** @return what the results counted are: the groups of an aggregated table (e.g. "changesets"), else "revisions" */
    public String getType() {
        return returnClause != null && returnClause.hasAggregates() ? query.getGroupByType().getAggregatesResultsType() : "revisions";
    }

    public boolean isLimited() {
        return query.isLimited();
    }

    public int getPreLimitSize() {
        return preLimitSize;
    }

    public int getLimitOffset() {
        return query.getLimitOffset() == null ? 0 : query.getLimitOffset();
    }

    public int getLimitDuration() {
        return query.getLimitDuration() == null ? preLimitSize : query.getLimitDuration();
    }

    public RevisionResultsIterator iterateRevisions(int start) {
        return new RevisionResultsIterator(start);
    }

    public TabularResultsIterator iterateData(int start) {
        return new TabularResultsIterator(start);
    }

    /**
     * Walks the revisions from a start index. A revision starts a group when it is the first or its
     * group differs from the one before; without grouping every revision starts its own.
     */
    public class RevisionResultsIterator implements Iterator<FileRevision> {
        private int next;
        private boolean startOfGroup;

        RevisionResultsIterator(int start) {
            next = start;
        }

        public boolean hasNext() {
            return next < revisions.size();
        }

        public FileRevision nextItem() {
            if (!hasNext()) {
                throw new NoSuchElementException();
            }
            startOfGroup = !isGrouped() || next == 0 || !revisionGroups.get(next).equals(revisionGroups.get(next - 1));
            return revisions.get(next++);
        }

        public FileRevision next() {
            return nextItem();
        }

        /** @return whether the revision last returned starts a group */
        public boolean isStartOfGroup() {
            return startOfGroup;
        }

        public void remove() {
            throw new UnsupportedOperationException();
        }
    }

    /**
     * Walks the rows of the table from a start index.
     */
    public class TabularResultsIterator implements Iterator<ResultRow> {
        private int next;
        private boolean startOfGroup;

        TabularResultsIterator(int start) {
            next = start;
        }

        public boolean hasNext() {
            return next < rows.size();
        }

        public ResultRow nextRow() {
            if (!hasNext()) {
                throw new NoSuchElementException();
            }
            startOfGroup = next == 0 || !rows.get(next).group.equals(rows.get(next - 1).group);
            return rows.get(next++);
        }

        public ResultRow next() {
            return nextRow();
        }

        /** @return whether the row last returned starts a group */
        public boolean isStartOfGroup() {
            return startOfGroup;
        }

        public void remove() {
            throw new UnsupportedOperationException();
        }
    }

    /**
     * One row of the table: the values of the return fields for one revision, or the aggregated
     * values of one group. Columns are numbered as the return clause's fields.
     */
    public class ResultRow {
        private final String group;
        private final FileRevision rev;
        private final Object[] values;

        ResultRow(String group, FileRevision rev, Object[] values) {
            this.group = group;
            this.rev = rev;
            this.values = values;
        }

        /** @return the id of the row's group (a path, directory or changeset id) */
        public String getCurrentGroupHumanReadable() {
            return group;
        }

        private ReturnClause.Field field(int c) {
            return returnClause.getField(c);
        }

        public int getInt(int c) {
            if (rev != null) {
                return field(c).asInt(rev);
            }
            return values[c] instanceof Number ? ((Number) values[c]).intValue() : 0;
        }

        public long getDate(int c) {
            if (rev != null) {
                return field(c).asDate(rev);
            }
            Object v = values[c];
            return v instanceof Date ? ((Date) v).getTime() : v instanceof Number ? ((Number) v).longValue() : 0L;
        }

        public String getString(int c) {
            if (rev != null) {
                return field(c).getType() == ReturnClause.Type.STRING_ARRAY ? getStringFromArray(c) : field(c).asString(rev);
            }
            Object v = values[c];
            if (v instanceof Object[]) {
                return getStringFromArray(c);
            }
            return v == null ? null : v.toString();
        }

        public String getDisplayString(int c) {
            return rev != null && field(c).getType() != ReturnClause.Type.STRING_ARRAY ? field(c).asDisplayString(rev) : getString(c);
        }

        public String[] getStringArray(int c) {
            if (rev != null) {
                return field(c).asStringArray(rev);
            }
            return values[c] instanceof String[] ? (String[]) values[c] : new String[0];
        }

        /** @return the strings of an array column joined with ", " */
        public String getStringFromArray(int c) {
            StringBuilder sb = new StringBuilder();
            for (String s : getStringArray(c)) {
                if (sb.length() > 0) {
                    sb.append(", ");
                }
                sb.append(s);
            }
            return sb.toString();
        }

        public Map[] getMapArray(int c) {
            if (rev != null) {
                return field(c).asMapArray(rev);
            }
            return values[c] instanceof Map[] ? (Map[]) values[c] : new Map[0];
        }

        public Path getPath(int c) {
            if (rev != null) {
                return field(c).asPath(rev);
            }
            return values[c] instanceof Path ? (Path) values[c] : null;
        }

        public Collection getList(int c) {
            if (rev != null) {
                return field(c).asList(rev);
            }
            Object v = values[c];
            if (v instanceof Collection) {
                return (Collection) v;
            }
            return v instanceof Object[] ? Arrays.asList((Object[]) v) : Collections.EMPTY_LIST;
        }
    }
}
