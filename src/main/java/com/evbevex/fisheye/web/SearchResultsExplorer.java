/*
 * Adapts SearchResults for the results JSP and handles paging and links. The constructor gives
 * non-tabular results a default return clause. init must run before the paging or URL methods,
 * because it sets baseUrl, the paging calculator, pageUrl and, for aggregate results, the group
 * query builder. Page-bounded views are offered over revisions (getItems), tabular rows
 * (TabularRowDetailIterator) or groups of revisions (getGroups), each reading from the page start
 * to the page end. RowDetail and CellDetail present one row and one cell, GroupItem collects one
 * group's revisions, and GroupRowsQueryBuilder rewrites the query to list the rows behind an
 * aggregate row.
 */
package com.evbevex.fisheye.web;

import com.evbevex.fisheye.Path;
import com.evbevex.fisheye.rep.DbException;
import com.evbevex.fisheye.rep.FileRevision;
import com.evbevex.fisheye.search.SearchResults;
import com.evbevex.fisheye.search.SimpleSearchParameters;
import com.evbevex.fisheye.search.query.AndClause;
import com.evbevex.fisheye.search.query.Clause;
import com.evbevex.fisheye.search.query.CsidExactMatchClause;
import com.evbevex.fisheye.search.query.FishQuery;
import com.evbevex.fisheye.search.query.PathClause;
import com.evbevex.fisheye.search.query.ReturnClause;
import com.evbevex.fisheye.util.Pair;
import com.evbevex.fisheye.util.StringUtil;
import com.evbevex.fisheye.web.paging.PagingCalculator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

public class SearchResultsExplorer {

    private final SearchResults hits;                     // calculated search results
    /**
     * Set by init. It is cloned before parameters are added, so paging and group links leave it
     * unchanged.
     */
    private UrlHelper baseUrl;

    /**
     * Stays null until init runs.
     */
    private PagingCalculator pages = null;
    /**
     * Created only when the return clause has aggregates. getCurrentGroupRowsQueryURL throws while
     * it is null.
     */
    private GroupRowsQueryBuilder groupRowsQueryBuilder = null;
    /**
     * URL of the current page with its query and page number, used as the base for row anchors.
     */
    private String pageUrl;


    /**
     * Results without tabular data are given a return clause of the default columns, so the column
     * and row accessors always have a field list. This modifies the passed SearchResults.
     */
    public SearchResultsExplorer(SearchResults hits) {
        this.hits = hits;

        if (!hits.hasTabularResults()) {
            ReturnClause md = new ReturnClause();
            for (String column : SimpleSearchParameters.DEFAULT_COLUMNS) {
                md.addField(SimpleSearchParameters.parseReturnField(column));
            }
            hits.setReturnClause(md);
        }
    }


    public void init(HttpServletRequest req, UrlHelper base) {
        baseUrl = base;
        if (isHasAggregates()) {
            groupRowsQueryBuilder = new GroupRowsQueryBuilder();
        }
        // The page window comes from the request and the total tabular size.
        pages = PagingCalculator.getPagingCalculator(req, hits.getTabularSize());

        UrlHelper rowLinkHelper = baseUrl.getClone();
        // The query is regenerated as EyeQL, so the link reproduces the search even when it was
        // built from simple parameters.
        rowLinkHelper.putParam("ql", hits.getQuery().makeQueryString());
        rowLinkHelper.putParam("page", pages.getPage());
        pageUrl = rowLinkHelper.getUrlAndParams();
    }

    public UrlHelper getBaseUrl() {
        return baseUrl;
    }

    public boolean isEmpty() {
        return hits.getTabularSize() == 0;
    }

    public PagingCalculator getPagingCalculator() {
        return pages;
    }

    protected void setPagingCalculator(PagingCalculator pagingCalculator) {
        this.pages = pagingCalculator;
    }

    public int getSize() {
        return hits.getTabularSize();
    }

    /* this iterator only works for revision results, as they are the only type that use the Iterator stuff
     */
    public Iterator getItems() throws DbException {
        // The revision iterator starts at the page start. hasNext counts up to the page end
        // instead of asking the underlying iterator. For example, start 20 and end 40 yield 20
        // items.
        final int start = pages.getCurrentPageStart();
        final int end = pages.getCurrentPageEnd();

        final SearchResults.RevisionResultsIterator iter = hits.iterateRevisions(start);
        return new Iterator() {
            int i = start;

            @Override
            public boolean hasNext() {
                return i < end;
            }

            @Override
            public Object next() {
                i++;
                return iter.next();
            }

            @Override
            public void remove() {
                throw new UnsupportedOperationException();
            }

        };
    }

    /**
     * Walks tabular rows from start to end. pos holds the absolute row position, and currentRow
     * keeps the last row returned so its group URL can be built.
     */
    public class TabularRowDetailIterator implements Iterator<RowDetail> {

        private int pos;
        private final int end;
        private final SearchResults.TabularResultsIterator iter;
        private SearchResults.ResultRow currentRow;

        public TabularRowDetailIterator(int start, int end) throws DbException {
            pos = start;
            this.end = end;
            this.iter = hits.iterateData(start);
        }

        @Override
        public boolean hasNext() {
            return pos < end;
        }

        @Override
        public RowDetail next() {
            try {
                currentRow = iter.nextRow();
                // In ungrouped results every row counts as the start of a group.
                boolean startOfGroup = !hits.isGrouped() || iter.isStartOfGroup();
                // The row index is pos before it is incremented.
                RowDetail rowDetail = new RowDetail(currentRow, pos, startOfGroup, hits.getReturnClause());
                pos++;
                return rowDetail;
            } catch (Exception e) {
                // Checked exceptions are wrapped because Iterator.next cannot declare them.
                throw new RuntimeException(e);
            }
        }

        @Override
        public void remove() {
            throw new UnsupportedOperationException();
        }

        /**
         * Uses the row from the last next() call, so it must be called after next().
         */
        public String getCurrentGroupRowsQueryURL() {
            if (groupRowsQueryBuilder != null) {
                return groupRowsQueryBuilder.getURLFor(currentRow);
            } else {
                throw new RuntimeException("Attempt to get current group query url when no groups!");
            }
        }

        public int getCurrentRowIndex() {
            // Adds the limit offset to pos. Since pos has already been incremented by next(),
            // reading from start 0 with offset 100 gives 101 after the first row.
            return getLimitOffset() + pos;
        }

        public String getCurrentRowsURL() {
            // Appends the row index as an anchor, e.g. pageUrl followed by "#101".
            return pageUrl + "#" + getCurrentRowIndex();
        }
    }

    public TabularRowDetailIterator getTabularRows() throws DbException {
        return new TabularRowDetailIterator(pages.getCurrentPageStart(), pages.getCurrentPageEnd());
    }

    /**
     * Returns pairs of column name and human-readable name, in return clause order.
     */
    public List<Pair<String, String>> getTabularColumnNames() {
        ReturnClause md = hits.getReturnClause();
        List<Pair<String, String>> result = new ArrayList<Pair<String, String>>(md.numFields());
        for (ReturnClause.Field field : md.getFields()) {
            result.add(Pair.newInstance(field.getColumnName(), field.getHumanReadableColumnName()));
        }
        return result;
    }

    /**
     * Walks the current page of revisions and starts a new GroupItem at the first item and at each
     * group start. If the page opens in the middle of a group, that first group gets
     * previousItemsInGroup set to true.
     */
    public List<GroupItem> getGroups() throws Exception {
        final int start = pages.getCurrentPageStart();
        final int end = pages.getCurrentPageEnd();

        final SearchResults.RevisionResultsIterator iter = hits.iterateRevisions(start);
        List<GroupItem> groups = new ArrayList<GroupItem>(end - start);
        GroupItem group = null;
        for (int i = start; i < end; i++) {
            FileRevision item = iter.nextItem();
            boolean startOfGroup = iter.isStartOfGroup();
            if (group == null || startOfGroup) {
                group = new GroupItem(!startOfGroup); // previousItemsInGroup is logical inverse of startOfGroup
                groups.add(group);
            }
            group.add(item);
        }

        // set flag to show if more items in group, this is poked in by the iterator on the next iteration
        if (group != null) {
            // Reads one item past the page end on this local iterator, to see whether the last
            // group continues onto the next page.
            if (iter.hasNext()) {
                // this gets the item after the end of this page
                iter.nextItem();

                // if there is yet more results, and its still in the same group then we have more items in the group
                if (!iter.isStartOfGroup()) {
                    group.setMoreItemsInGroup(true);
                }
            }
        }

        return groups;
    }

    /**
     * Gives the singular type: the group-by term's aggregate type when there are aggregates,
     * otherwise "revision".
     */
    public String getTabularResultType() {
        if (isHasAggregates()) {
            return hits.getGroupByTerm().getAggregateResultType();
        } else {
            return "revision";
        }
    }

    public String getTabularResultsType() {
        boolean plural = this.hits.getTabularSize() > 1;
        // The plural form applies only for more than one row. Zero or one row falls back to the
        // singular type.
        if (this.hits.getTabularSize() > 1) {
            if (isHasAggregates()) {
                return hits.getGroupByTerm().getAggregatesResultsType();
            } else {
                return "revisions";
            }
        } else {
            return getTabularResultType();
        }
    }

    public String getResultType() {
        return hits.getType();
    }

    public boolean isTabularData() {
        return hits.hasTabularResults();
    }

    public boolean isHasAggregates() {
        return hits.getReturnClause().hasAggregates();
    }

    public boolean isLimited() {
        return hits.isLimited();
    }

    public int getPreLimitSize() {
        return hits.getPreLimitSize();
    }

    public int getLimitOffset() {
        return hits.getLimitOffset();
    }

    public int getLimitDuration() {
        return hits.getLimitDuration();
    }

    public String getUrl() {
        return baseUrl.getUrl();
    }

    public String getParams() {
        String params = baseUrl.getParamString();
        // Strips the leading '?', e.g. "?a=1&b=2" becomes "a=1&b=2". A null or empty string is
        // returned as is.
        if (!StringUtil.nullOrEmpty(params)) {
            // remove the leading '?'
            params = params.substring(1);
        }
        return params;
    }

    public String getUrlWithParams() {
        return baseUrl.getUrlAndParams();
    }

    public String getPageUrl(int page) {
        // Clones the base URL so each page link only replaces "page".
        UrlHelper url = baseUrl.getClone();
        url.putParam("page", page);
        return url.toString();
    }

    /**
     * Fixed view of one tabular row with its index, its group-start flag and the return clause.
     * getColumns builds one CellDetail per field, in order.
     */
    public static class RowDetail {

        private final SearchResults.ResultRow row;
        private final int rowIndex;
        private final boolean startOfGroup;
        private final ReturnClause metadata;

        public RowDetail(SearchResults.ResultRow row, int rowIndex, boolean startOfGroup, ReturnClause metadata) {
            this.row = row;
            this.rowIndex = rowIndex;
            this.startOfGroup = startOfGroup;
            this.metadata = metadata;
        }

        public boolean isStartOfGroup() {
            return startOfGroup;
        }

        public int getRowIndex() {
            return rowIndex;
        }

        public String getGroupTitle() {
            return row.getCurrentGroupHumanReadable();
        }

        public List<CellDetail> getColumns() {
            ArrayList<CellDetail> result = new ArrayList<CellDetail>();
            for (int i = 0; i < metadata.numFields(); i++) {
                ReturnClause.Field field = metadata.getField(i);
                result.add(new CellDetail(row, i, field));
            }
            return result;
        }

    }

    /**
     * Binds a row and a column index to that column's field. Each getter reads the row at that
     * index, and which getter fits depends on the field's type.
     */
    public static class CellDetail {

        private final SearchResults.ResultRow row;
        private final int index;
        private final ReturnClause.Field field;

        public CellDetail(SearchResults.ResultRow row, int index, ReturnClause.Field field) {
            this.row = row;
            this.index = index;
            this.field = field;
        }

        public boolean isNumber() {
            return field.isInt();
        }

        public boolean isDate() {
            return field.isDate();
        }

        public String getField() {
            return field.getField();
        }

        public String getColumnName() {
            return field.getColumnName();
        }

        public String getHumanColumnName() {
            return field.getHumanReadableColumnName();
        }

        public String getAsString() {
            return row.getString(index);
        }

        public String getAsDisplayString() {
            return row.getDisplayString(index);
        }

        public String getAsStringArray() {
            return row.getStringFromArray(index);
        }

        public Map[] getAsMapArray() {
            return row.getMapArray(index);
        }

        public Path getAsPath() {
            return row.getPath(index);
        }

        public int getAsInt() {
            return row.getInt(index);
        }

        public long getAsDate() {
            return row.getDate(index);
        }

        public Date getAsDateValue() {
            // The long from getDate is wrapped as a Date, which java.util.Date reads as
            // milliseconds since the epoch.
            return new Date(row.getDate(index));
        }

        public Collection getAsList() {
            return row.getList(index);
        }

        @Override
        public String toString() {
            return index + ":(" + field.getHumanReadableColumnName() + "):" + getAsDisplayString();
        }
    }

    /**
     * Revisions of one group in the order they are added. previousItemsInGroup is fixed at
     * construction, while moreItemsInGroup is set afterwards by getGroups.
     */
    public static class GroupItem {
        private final List<FileRevision> items = new LinkedList<FileRevision>();
        private final boolean previousItemsInGroup;
        private boolean moreItemsInGroup = false;


        public GroupItem(boolean previousItemsInGroup) {
            this.previousItemsInGroup = previousItemsInGroup;
        }

        void add(FileRevision item) {
            items.add(item);
        }

        void setMoreItemsInGroup(boolean moreItemsInGroup) {
            this.moreItemsInGroup = moreItemsInGroup;
        }

        public boolean isPreviousItemsInGroup() {
            return previousItemsInGroup;
        }

        public boolean isMoreItemsInGroup() {
            return moreItemsInGroup;
        }

        public FileRevision getFirst() {
            // Throws if the group is empty. Groups built by getGroups hold at least one item.
            return items.get(0);
        }

        public List<FileRevision> getItems() {
            return items;
        }

        public Set<Integer> getReviewIds() {
            // A LinkedHashSet removes duplicate review ids across revisions and keeps first-seen
            // order.
            Set<Integer> reviewIds = new LinkedHashSet<Integer>();

            for (FileRevision frx : items) {
                reviewIds.addAll(frx.getReviewIds());
            }

            return reviewIds;
        }
    }


    /**
     * Built once per explorer from a shallow copy of the query with grouping cleared. Its return
     * clause lists path first, then each non-path field, with each aggregate replaced by the field
     * it references. For example, [aggregate over author, path] becomes [path, author].
     */
    public class GroupRowsQueryBuilder {

        // a copy of the original query with the group by cleared
        private FishQuery query;
        private Clause originalClause;


        public GroupRowsQueryBuilder() {
            query = hits.getQuery().getShallowCopy();
            query.setGroupBy(FishQuery.GROUP_BY.NONE);

            ReturnClause rc = new ReturnClause();
            rc.addField(new ReturnClause.PathField());
            for (ReturnClause.Field field : query.getReturnClause().getFields()) {
                if (field instanceof ReturnClause.AggregateField) {
                    field = ((ReturnClause.AggregateField) field).getReferencedField();
                }
                if (!(field instanceof ReturnClause.PathField)) {
                    rc.addField(field);
                }
            }
            query.setReturnClause(rc);
            // Kept so that each getURLFor call builds its where clause from the original, rather
            // than stacking restrictions from earlier rows.
            originalClause = query.getWhereClause();
        }

        public String getURLFor(SearchResults.ResultRow row) {
            if (hits.getGroupByTerm() != FishQuery.GROUP_BY.NONE) {
                Clause groupWhere = null;
                switch (hits.getGroupByTerm()) {
                    case FILE:
                        groupWhere = new PathClause(row.getCurrentGroupHumanReadable(), false, false);
                        break;
                    case CHANGESET:
                        groupWhere = new CsidExactMatchClause(row.getCurrentGroupHumanReadable());
                        break;
                    case DIRECTORY:
                        groupWhere = new PathClause(row.getCurrentGroupHumanReadable() + "/*", true, false);
                        break;
                    default:
                    // nothing
                }
                // The group restriction is ANDed with the original where clause when there is one.
                if (originalClause != null) {
                    AndClause whereClause = new AndClause();
                    whereClause.addClause(groupWhere);
                    whereClause.addClause(originalClause);

                    query.setWhereClause(whereClause);
                } else {
                    query.setWhereClause(groupWhere);
                }
            } else {
                // Without grouping, the original where clause is restored unchanged.
                query.setWhereClause(originalClause);
            }

            String eyeQL = query.makeQueryString();
            // The base URL is cloned and its ql parameter set to the rewritten query.
            UrlHelper groupingQuery = baseUrl.getClone();
            groupingQuery.putParam("ql", eyeQL);
            return groupingQuery.getUrlAndParams();
        }

    }


}
