/*
 * Turns the simple search form of one request into a FishQuery. Each non-blank form field adds one
 * clause to a single AND, and the two date fields together form one inclusive range. Results are
 * always ordered by date, newest first. The fields used are copied onto the search URL so that
 * paging repeats the search, and parseReturnField separately maps query-language column names to
 * return fields.
 */
package com.evbevex.fisheye.search;

import com.evbevex.fisheye.AppConfig;
import com.evbevex.fisheye.Path;
import com.evbevex.fisheye.search.query.AndClause;
import com.evbevex.fisheye.search.query.AuthorsClause;
import com.evbevex.fisheye.search.query.CommentClause;
import com.evbevex.fisheye.search.query.DateRangeClause;
import com.evbevex.fisheye.search.query.FishQuery;
import com.evbevex.fisheye.search.query.OnBranchClause;
import com.evbevex.fisheye.search.query.PathClause;
import com.evbevex.fisheye.search.query.ReturnClause;
import com.evbevex.fisheye.search.query.TaggedExactClause;
import com.evbevex.fisheye.util.DateHelper;
import com.evbevex.fisheye.web.UrlHelper;

import java.util.Arrays;

import javax.servlet.http.HttpServletRequest;

/**
 * The fields of the simple search form (comment text, author, branch, tag, path pattern, date
 * range, grouping), turned into the query they stand for.
 */
public class SimpleSearchParameters {

    /** The columns shown for results that have no return clause. */
    public static final String[] DEFAULT_COLUMNS = {"path", "revision", "author", "date", "comment"};

    /**
     * These names are copied back onto searchUrl; groupBy is among them although it adds no where
     * clause.
     */
    private static final String[] FORM_PARAMS = {"comment", "author", "branch", "tag", "path", "startDate", "endDate", "groupBy"};

    /**
     * Every param call reads from this request again; no value is stored.
     */
    private final HttpServletRequest req;

    public SimpleSearchParameters(HttpServletRequest req) {
        this.req = req;
    }

    /**
     * Builds the query from the form. Every form field used is also put on searchUrl, so that
     * paging links repeat the search.
     *
     * @return the query, or null when the form is empty
     */
    public FishQuery parseUserData(Path searchPath, UrlHelper searchUrl) {
        AndClause where = new AndClause();
        String comment = param("comment");
        if (comment != null) {
            where.addClause(new CommentClause(comment));
        }
        String author = param("author");
        // The author field is split on commas along with any whitespace around them, so "ann ,
        // bob" gives the two authors "ann" and "bob".
        if (author != null) {
            where.addClause(new AuthorsClause(Arrays.asList(author.split("\\s*,\\s*"))));
        }
        String branch = param("branch");
        if (branch != null) {
            where.addClause(new OnBranchClause(branch, false, false, false));
        }
        String tag = param("tag");
        if (tag != null) {
            where.addClause(new TaggedExactClause(tag));
        }
        String path = param("path");
        if (path != null) {
            where.addClause(new PathClause(path, true, false));
        }
        Long start = date("startDate");
        Long end = date("endDate");
        // If only one bound is given, the range stays open on the other side; for example, with
        // only startDate it matches every revision from that instant on.
        if (start != null || end != null) {
            DateRangeClause dates = new DateRangeClause();
            if (start != null) {
                dates.setMin(start);
                dates.setMinInclusive(true);
            }
            if (end != null) {
                dates.setMax(end);
                dates.setMaxInclusive(true);
            }
            where.addClause(dates);
        }
        // Clauses are added only for non-blank fields, so zero sub-clauses means every filter
        // field was blank; a form with only groupBy set also returns null, and searchUrl is then
        // left unchanged.
        if (where.getNumSubClases() == 0) {
            return null;
        }
        FishQuery query = new FishQuery();
        query.setWhereClause(where);
        query.setFromPath(searchPath);
        // The ordering is fixed here and is not taken from the form.
        query.setOrderBy(FishQuery.ORDER_BY_TYPE.DATE);
        query.setOrderByDirection(FishQuery.ORDER_BY_DIR.DESCENDING);
        String groupBy = param("groupBy");
        if (groupBy != null) {
            query.setGroupBy(FishQuery.GROUP_BY.fromString(groupBy));
        }
        // This runs only after the query has been built, and it copies the trimmed values of
        // non-blank fields only, so blank fields never appear in paging links.
        for (String name : FORM_PARAMS) {
            String value = param(name);
            if (value != null) {
                searchUrl.getParams().put(name, value);
            }
        }
        return query;
    }

    /**
     * @return the return field named by a column name of the query language (e.g. "path",
     *         "author"), or null for an unknown name
     */
    public static ReturnClause.Field parseReturnField(String column) {
        // Names are matched case-sensitively with equals, each call returns a new field instance,
        // and a null column falls through to null.
        if ("path".equals(column)) return new ReturnClause.PathField();
        if ("dir".equals(column)) return new ReturnClause.DirField();
        if ("revision".equals(column)) return new ReturnClause.RevisionField();
        if ("author".equals(column)) return new ReturnClause.AuthorField();
        if ("date".equals(column)) return new ReturnClause.DateField();
        if ("comment".equals(column)) return new ReturnClause.CommentField();
        if ("csid".equals(column)) return new ReturnClause.ChangeSetField();
        if ("reviews".equals(column)) return new ReturnClause.ReviewsField();
        return null;
    }

    private String param(String name) {
        String value = req.getParameter(name);
        // Values are trimmed, so a field holding only whitespace counts as absent.
        return value == null || value.trim().length() == 0 ? null : value.trim();
    }

    private Long date(String name) {
        String value = param(name);
        // parseDate receives the current time and the configured timezone along with the trimmed
        // text.
        return value == null ? null : DateHelper.parseDate(value, System.currentTimeMillis(), AppConfig.getsConfig().getTimezone());
    }
}
