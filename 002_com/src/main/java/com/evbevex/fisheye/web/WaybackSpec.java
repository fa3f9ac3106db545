/*
 * Holds a set of revision filters and moves them between three forms: servlet request parameters,
 * a command string parsed from the path, and outgoing URL fragments such as "/~br=x,author=y". The
 * filters are branch or tag, author, a point date or a start/end range, comment words, file name
 * and file extension. fromRequest and fromCommandString (reached through createWaybackSpec and
 * fromPathInfo) fill an instance, and parseDate turns date text into epoch millis in the
 * configured time zone. matchesRevision then tests a FileRevision against the branch, tag, author,
 * date and comment fields. The getUrlCommand* methods, getCommandParams and getDisplayString write
 * the same fields back out in one fixed order, so links keep the filter. Two volatile flags travel
 * only through command strings and getUrlCommandWithVolatileParams, and are left out of equality,
 * hashing and the emptiness checks.
 */
package com.evbevex.fisheye.web;

import com.evbevex.fisheye.AppConfig;
import com.evbevex.fisheye.rep.FileRevision;
import com.evbevex.fisheye.util.DateHelper;
import com.evbevex.fisheye.util.MultiMap;
import com.evbevex.fisheye.util.StringUtil;
import com.evbevex.fisheye.web.tags.ExpressionUtil;
import com.evbevex.fisheye.web.util.WayBackUrlEncoder;

import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;

/**
 * Mutable and unsynchronised. A string filter is unset when its field is null, and null is what
 * every serialiser and emptiness check tests; the long fields stay zero until set.
 */
public class WaybackSpec {
    /**
     * Every getUrlCommand* method prepends "/" plus this prefix to the comma-joined key=value
     * list, giving for example "/~br=x,tag=y".
     */
    public static final String URL_TOKEN_PREFIX = "~";
    public static final String BRANCH_URL_TOKEN = "br=";

    private String branch;
    private String tag;
    private String dateStr;
    private String author;
    /**
     * Epoch millis for dateStr, always set together with it by fromRequest and fromCommandString.
     * It stays zero while dateStr is null, and matchesRevision reads it only when neither range
     * bound is set.
     */
    private long date;

    // the current "spec" has text to match, singular
    private String commentSearchText = null;

    private String fileName = null;

    // filename extension specified as extension without the leading dot
    private String fileExtension = null;

    // there is a range. strings as provided originally
    private String startDateStr = null;
    private String endDateStr = null;

    // epoch equivalents of strings
    private long startTime;
    /**
     * Written by parseDate or the setters. A day-only start is moved to 00:00:00 and a day-only
     * end to 23:59:59 of its day, and matchesRevision treats both bounds as inclusive.
     */
    private long endTime;


    /**
     * The same names serve as request parameter names, command-string keys and URL keys for the
     * range bounds.
     */
    private static final String START_DATE = "startDate";
    private static final String END_DATE = "endDate";

    /* *********************************************************************/
    ///-- Volatile Params ----------------------------------
    /* ***********************************************************************/

    private enum VolatileParam {
        /**
         * Each id is the key written to URLs and read from command strings. fromCommandString
         * turns a flag on only for the exact value "true".
         */
        DIRECTEDTOROOT("dtr", Boolean.class),
        MULTIPLEBRANCHES("mbrs", Boolean.class);

        private final String id;
        private final Class type;

        VolatileParam(String id, Class type) {
            this.id = id;
            this.type = type;
        }
    }

    /**
     * Keyed by flag and kept in insertion order. The setters may store null, and both a missing
     * entry and a null value read as false in the is* getters.
     */
    private Map<VolatileParam, Boolean> volatileParams = new LinkedHashMap<VolatileParam, Boolean>();

    public boolean isDirectedToRoot() {
        Boolean dtr = volatileParams.get(VolatileParam.DIRECTEDTOROOT);
        return dtr != null && dtr;
    }

    public void setDirectedToRoot(Boolean dtr) {
        volatileParams.put(VolatileParam.DIRECTEDTOROOT, dtr);
    }

    public boolean isMultipleBranches() {
        Boolean mbrs = volatileParams.get(VolatileParam.MULTIPLEBRANCHES);
        return mbrs != null && mbrs;
    }

    public void setMultipleBranches(Boolean mbrs) {
        volatileParams.put(VolatileParam.MULTIPLEBRANCHES, mbrs);
    }



    public String getAuthor() {
        return author;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public String getBranch() {
        return branch;
    }

    public String getTag() {
        return tag;
    }

    /**
     * Branch wins when both branch and tag are set, so a tag alone is returned only when the
     * branch is null or empty.
     */
    public String getBranchOrTag() {
        if (!StringUtil.nullOrEmpty(branch)) return branch;
        if (!StringUtil.nullOrEmpty(tag)) return tag;
        return null;
    }

    public String getDateStr() {
        return dateStr;
    }

    public void setBranch(String branch) {
        this.branch = branch;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public void setDateStr(String dateStr) {
        this.dateStr = dateStr;
    }

    public void setDate(long date) {
        this.date = date;
    }

    public boolean isTagSet() {
        // Uses isBlank, so a whitespace-only tag counts as unset here, while the serialisers,
        // which check only for null, still write it out.
        return !StringUtils.isBlank(tag);
    }

    public boolean isBranchSet() {
        return !StringUtils.isBlank(branch);
    }

    /**
     * Starts from true and ANDs in one test per set field, so an unset field adds no constraint.
     * Passing true for ignoreBranchAndTagConstraints skips the branch and tag tests. fileName and
     * fileExtension are not tested here.
     */
    public boolean matchesRevision(FileRevision info, boolean ignoreBranchAndTagConstraints) {
        boolean matches = true;
        // The branch passes if it is any one of: in the revision's branch list (when that list is
        // non-null), equal to its own branch, or among its branch points. Each comparison is exact
        // and case-sensitive.
        if (branch != null && !ignoreBranchAndTagConstraints)
            matches &=
                    (info.getBranches() != null && info.getBranches().contains(branch)) ||
                            branch.equals(info.getBranch()) ||
                            info.getBranchPoints().contains(branch);
        if (author != null)
            matches &= author.equalsIgnoreCase(info.getAuthor());
        if (tag != null && !ignoreBranchAndTagConstraints)
            matches &= info.getTags().contains(tag);
        // Setting either range bound switches to range mode, and dateStr is then ignored.
        // fromRequest and fromCommandString copy the point date into the end bound whenever no
        // endDate is given, so specs from those paths normally take the range branch, with a
        // day-only date stretched to 23:59:59.
        if (startDateStr == null && endDateStr == null) {
            if (dateStr != null)
                matches &= info.getDate() <= date;
        } else {
            // range
            if (startDateStr != null)
                matches &= info.getDate() >= startTime;
            if (endDateStr != null)
                matches &= info.getDate() <= endTime;
        }

        // commentTextSpec may add more criteria
        if (!StringUtil.nullOrEmpty(commentSearchText)) {
            // break query into parts, matches every word and not phrase
            String comment = info.getComment() == null ? "" : info.getComment().toLowerCase(Locale.US);
            // Trimming before the split stops leading whitespace from producing an empty first
            // operand. Whitespace-only text still yields one empty operand, which every comment
            // contains.
            String[] operands = commentSearchText.trim().
                    toLowerCase(Locale.US).
                    split("\\s+");
            boolean matchesComment = true;
            for (String operand: operands)
                matchesComment &= comment.contains(operand);
            
            matches &= matchesComment;
        }

        return matches;
    }

    /**
     * Returns "" when only branch and tag (or nothing) are set, so callers can append the result
     * without checking.
     */
    public String getUrlCommandNoBranchOrTag() {
        String params = getUrlCommandParams(false);
        if (params.length() == 0) return "";
        return "/" + URL_TOKEN_PREFIX + params;
    }

    /**
     * Writes only branch then tag, e.g. "/~br=x,tag=y", as the counterpart to
     * getUrlCommandNoBranchOrTag.
     */
    public String getUrlCommandBranchOrTag() {
        StringBuilder buf = new StringBuilder();
        String sep = "";
        if (branch != null) {
            buf.append(sep);
            buf.append(BRANCH_URL_TOKEN).append(WayBackUrlEncoder.commandUrlEncode(branch));
            sep = ",";
        }
        if (tag != null) {
            buf.append(sep);
            buf.append("tag=").append(WayBackUrlEncoder.commandUrlEncode(tag));
        }

        String params = buf.toString();
        if (params.length() == 0) return "";
        return "/" + URL_TOKEN_PREFIX + params;
    }

    public String getUrlCommand() {
        String params = getUrlCommandParams();
        if (params.length() == 0) return "";
        return "/" + URL_TOKEN_PREFIX + params;
    }

    public String getUrlCommandWithVolatileParams() {
        // Starts from the full filter list and adds "dtr=true" and then "mbrs=true" for flags that
        // are on. For example, branch x with directed-to-root gives "/~br=x,dtr=true", and the
        // flag alone gives "/~dtr=true".
        final StringBuilder paramsBuilder = new StringBuilder(getUrlCommandParams());
        String sep = "";
        // A comma is needed before the first flag only when filters were already written.
        if (paramsBuilder.length() != 0) {
            sep = ",";
        }

        if (isDirectedToRoot()) {
            paramsBuilder.append(sep).append(VolatileParam.DIRECTEDTOROOT.id).append("=true");
            sep = ",";
        }

        if (isMultipleBranches()) {
            paramsBuilder.append(sep).append(VolatileParam.MULTIPLEBRANCHES.id).append("=true");
            sep = ",";
        }

        if (paramsBuilder.length() == 0)
            return "";

        return "/" + URL_TOKEN_PREFIX + paramsBuilder.toString();
    }

    /**
     * Notice that it PREFIXES the params with a comma
     *
     * @return
     */
    public String getUrlCommandParams2() {
        // With no filters set this returns just ",".
        return "," + getUrlCommandParams();
    }

    public String getUrlCommandParams() {
        return getUrlCommandParams(true);
    }

    /**
     * The order is br, author, tag, date, fileExtension, fileName, commentText, startDate,
     * endDate, and each value passes through WayBackUrlEncoder.commandUrlEncode. Passing false
     * drops br and tag. Volatile flags are never included.
     */
    public String getUrlCommandParams(boolean includeBranchesAndTags) {
        StringBuilder buf = new StringBuilder();
        String sep = "";
        // sep is empty until the first pair is written, which keeps a leading comma off the
        // result.
        if (includeBranchesAndTags && branch != null) {
            buf.append(sep);
            buf.append(BRANCH_URL_TOKEN).append(WayBackUrlEncoder.commandUrlEncode(branch));
            sep = ",";
        }
        if (author != null) {
            buf.append(sep);
            buf.append("author=").append(WayBackUrlEncoder.commandUrlEncode(author));
            sep = ",";
        }
        if (includeBranchesAndTags && tag != null) {
            buf.append(sep);
            buf.append("tag=").append(WayBackUrlEncoder.commandUrlEncode(tag));
            sep = ",";
        }
        if (dateStr != null) {
            buf.append(sep);
            buf.append("date=").append(WayBackUrlEncoder.commandUrlEncode(dateStr));
            sep = ",";
        }
        if (fileExtension != null) {
            buf.append(sep);
            buf.append(FILE_EXTENSION).append("=").append(WayBackUrlEncoder.commandUrlEncode(fileExtension));
            sep = ",";
        }
        if (fileName != null) {
            buf.append(sep);
            buf.append(FILENAME).append("=").append(WayBackUrlEncoder.commandUrlEncode(fileName));
            sep = ",";
        }
        if (commentSearchText != null) {
            buf.append(sep);
            buf.append(COMMENT_TEXT).append("=").append(WayBackUrlEncoder.commandUrlEncode(commentSearchText));
            sep = ",";
        }
        if (startDateStr != null) {
            buf.append(sep);
            buf.append(START_DATE).append("=").append(WayBackUrlEncoder.commandUrlEncode(startDateStr));
            sep = ",";
        }
        if (endDateStr != null) {
            buf.append(sep);
            buf.append(END_DATE).append("=").append(WayBackUrlEncoder.commandUrlEncode(endDateStr));
        }

        return buf.toString();
    }

    /**
     * Writes the same keys in the same order as getUrlCommandParams(true), so the two give
     * identical output.
     */
    public String getUrlCommandParamsBrowse() {
        StringBuilder buf = new StringBuilder();
        String sep = "";
        if (branch != null) {
            buf.append(sep);
            buf.append(BRANCH_URL_TOKEN).append(WayBackUrlEncoder.commandUrlEncode(branch));
            sep = ",";
        }
        if (author != null) {
            buf.append(sep);
            buf.append("author=").append(WayBackUrlEncoder.commandUrlEncode(author));
            sep = ",";
        }
        if (tag != null) {
            buf.append(sep);
            buf.append("tag=").append(WayBackUrlEncoder.commandUrlEncode(tag));
            sep = ",";
        }
        if (dateStr != null) {
            buf.append(sep);
            buf.append("date=").append(WayBackUrlEncoder.commandUrlEncode(dateStr));
            sep = ",";
        }
        if (fileExtension != null) {
            buf.append(sep);
            buf.append(FILE_EXTENSION).append("=").append(WayBackUrlEncoder.commandUrlEncode(fileExtension));
            sep = ",";
        }
        if (fileName != null) {
            buf.append(sep);
            buf.append(FILENAME).append("=").append(WayBackUrlEncoder.commandUrlEncode(fileName));
            sep = ",";
        }
        if (commentSearchText != null) {
            buf.append(sep);
            buf.append(COMMENT_TEXT).append("=").append(WayBackUrlEncoder.commandUrlEncode(commentSearchText));
            sep = ",";
        }
        if (startDateStr != null) {
            buf.append(sep);
            buf.append(START_DATE).append("=").append(WayBackUrlEncoder.commandUrlEncode(startDateStr));
            sep = ",";
        }
        if (endDateStr != null) {
            buf.append(sep);
            buf.append(END_DATE).append("=").append(WayBackUrlEncoder.commandUrlEncode(endDateStr));
        }
        return buf.toString();
    }

    public String toString() {
        // Returns the unprefixed list, or "" for an empty spec.
        return getUrlCommandParams();
    }

    public boolean isNoOp() {
        // Tests the same nine fields as isEmpty.
        return branch == null && author == null && tag == null && dateStr == null &&
                commentSearchText == null && fileExtension == null && fileName == null &&
                startDateStr == null && endDateStr == null;
    }

    private static final String COMMENT_TEXT = "commentText";
    private static final String FILENAME = "fileName";
    private static final String FILE_EXTENSION = "fileExtension";

    /**
     * Alternative parameter names for branch and author. fromRequest and fromCommandString accept
     * them when the primary name is absent, and removeWbFromQueryString strips them, but no
     * serialiser writes them.
     */
    private static final String BRANCH = "branchConstraint";
    private static final String COMPULSORY_COMMITTER = "committerConstraint"; 

    /* *********************************************************************/

    /**
     * This is a human readable string, with NO url escaping.
     *
     * @return
     */
    public String getDisplayString() {
        // Uses the key "branch=" where the URL forms use "br=", and escapes values with
        // ExpressionUtil.escapeString. Otherwise the field order matches getUrlCommandParams.
        StringBuilder buf = new StringBuilder();
        String sep = "";
        if (branch != null) {
            buf.append(sep);
            buf.append("branch=").append(ExpressionUtil.escapeString(branch));
            sep = ",";
        }
        if (author != null) {
            buf.append(sep);
            buf.append("author=").append(ExpressionUtil.escapeString(author));
            sep = ",";
        }
        if (tag != null) {
            buf.append(sep);
            buf.append("tag=").append(ExpressionUtil.escapeString(tag));
            sep = ",";
        }
        if (dateStr != null) {
            buf.append(sep);
            buf.append("date=").append(ExpressionUtil.escapeString(dateStr));
            sep = ",";
        }

        if (fileExtension != null) {
            buf.append(sep);
            buf.append(FILE_EXTENSION).append("=").append(ExpressionUtil.escapeString(fileExtension));
            sep = ",";
        }

        if (fileName != null) {
            buf.append(sep);
            buf.append(FILENAME).append("=").append(ExpressionUtil.escapeString(fileName));
            sep = ",";
        }

        if (commentSearchText != null) {
            buf.append(sep);
            buf.append(COMMENT_TEXT).append("=").append(ExpressionUtil.escapeString(commentSearchText));
            sep = ",";
        }

        if (startDateStr != null) {
            buf.append(sep);
            buf.append(START_DATE).append("=").append(ExpressionUtil.escapeString(startDateStr));
            sep = ",";
        }

        if (endDateStr != null) {
            buf.append(sep);
            buf.append(END_DATE).append("=").append(ExpressionUtil.escapeString(endDateStr));
            sep = ",";
        }

        return buf.toString();
    }

    /**
     * This is a fairly brute force method to remove all the bits from query string
     * that we might stick on in here.
     *
     * @param queryString as supplied by servlet
     * @return a query string without the wayback parameters as best it can
     */
    public String removeWbFromQueryString(String queryString) {
        // Each call removes every occurrence of one name, so the order of the calls does not
        // change the result.
        queryString = removeParamFromQueryString("wbjump", queryString);

        queryString = removeParamFromQueryString("wbbr", queryString);
        queryString = removeParamFromQueryString("wbtag", queryString);

        queryString = removeParamFromQueryString(BRANCH, queryString);
        queryString = removeParamFromQueryString(COMPULSORY_COMMITTER, queryString);
        queryString = removeParamFromQueryString(FILE_EXTENSION, queryString);
        queryString = removeParamFromQueryString(FILENAME, queryString);
        queryString = removeParamFromQueryString(COMMENT_TEXT, queryString);

        queryString = removeParamFromQueryString(START_DATE, queryString);
        queryString = removeParamFromQueryString(END_DATE, queryString);

        queryString = removeParamFromQueryString("wbdate", queryString);
        return queryString;
    }

    /**
     * Deletes every param or param=value pair named exactly param. The lookaheads and the trailing
     * (&|$) stop a longer name with the same prefix from matching.
     */
    public static String removeParamFromQueryString(String param, String queryString) {
        if (!StringUtil.nullOrEmpty(queryString)) {
            // Traces: with param "wbbr", "a=1&wbbr=x&b=2" loses "&wbbr=x" through the first
            // alternative and becomes "a=1&b=2". "wbbr=x&b=2" loses "wbbr=x&" through the second
            // and becomes "b=2". "a=1&wbbrx=2" is left alone.
            queryString = queryString.
                    replaceAll("&" + param + "(=[^&]*)?(?=&|$)" + // un-anchored param at end
                            "|^" + param + "(=[^&]*)?(&|$)" + //    anchored param
                            "|^" + param + "(=[^&]*)?(?=&|$)",
                            ""); // un-anchored param at start
        }
        // A null or empty query string comes back unchanged.
        return queryString;
    }

    /**
     * @param req the current request
     * @return the wayback contained within the servlet request params
     */
    public static WaybackSpec fromRequest(HttpServletRequest req) {
        return fromRequest(req, null);
    }

    /**
     * @param req the current request
     * @param wb  a pre-allocated wayback, to be set from the request and returned (can be null)
     * @return the wayback contained within the servlet request params, which may be a modified wb
     */
    public static WaybackSpec fromRequest(HttpServletRequest req, WaybackSpec wb) {
        // A reused wb keeps any field the request does not supply, because this method never
        // clears anything.
        if (wb == null)
            wb = new WaybackSpec();

        // Values are trimmed, and blank parameters are ignored.
        String wbtag = req.getParameter("wbtag");
        if (!StringUtils.isBlank(wbtag))
            wb.setTag(wbtag.trim());

        // "wbbr" takes precedence. The branchConstraint parameter is read only when wbbr is blank
        // or missing.
        String param = req.getParameter("wbbr");
        if (!StringUtils.isBlank(param))
            wb.setBranch(param.trim());
        else {
            param = req.getParameter(BRANCH);
            if (!StringUtils.isBlank(param))
                wb.setBranch(param.trim());
        }

        // Author follows the same precedence, with wbauthor over committerConstraint.
        param = req.getParameter("wbauthor");
        if (!StringUtils.isBlank(param))
            wb.setAuthor(param.trim());
        else {
            param = req.getParameter(COMPULSORY_COMMITTER);
            if (!StringUtils.isBlank(param)) {
                wb.setAuthor(param.trim());
            }
        }

        param = req.getParameter(FILE_EXTENSION);
        if (!StringUtils.isBlank(param)) {
            wb.setFileExtension(param.trim());
        }

        param = req.getParameter(FILENAME);
        if (!StringUtils.isBlank(param)) {
            wb.setFileName(param.trim());
        }

        param = req.getParameter(COMMENT_TEXT);
        if (!StringUtils.isBlank(param)) {
            wb.setCommentSearchText(param.trim());
        }

        // The range bounds are parsed first. Then wbdate is parsed as a day-inclusive end bound,
        // but only if endDate produced none.
        parseDate(wb, req.getParameter(START_DATE), true);
        parseDate(wb, req.getParameter(END_DATE), false);
        // use wbdate if end date is unset
        if (wb.getEndDateStr() == null)
            parseDate(wb, req.getParameter("wbdate"), false);

        // wbdate is parsed a second time as the point date. A request carrying only wbdate
        // therefore sets both dateStr and endDateStr, and a value DateHelper cannot parse leaves
        // both as they were.
        String wbdate = req.getParameter("wbdate");
        if (!StringUtils.isBlank(wbdate)) {
            wbdate = wbdate.trim();
            final long now = System.currentTimeMillis();
            final TimeZone tz = AppConfig.getsConfig().getTimezone();
            final Long d = DateHelper.parseDate(wbdate, now, tz);
            if (d != null) {
                wb.setDateStr(wbdate);
                wb.setDate(d);
            }
        }


        return wb;
    }

    /**
     * Compares the nine string fields plus startTime and endTime. The point-date millis and the
     * volatile flags are not compared, which keeps equals in line with hashCode.
     */
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        WaybackSpec that = (WaybackSpec) o;

        return equalOrBothNull(author, that.author) &&
                equalOrBothNull(branch, that.branch) &&
                equalOrBothNull(dateStr, that.dateStr) &&
                equalOrBothNull(tag, that.tag) &&
                this.endTime == that.endTime &&
                this.startTime == that.startTime &&
                equalOrBothNull(commentSearchText, that.commentSearchText) &&
                equalOrBothNull(endDateStr, that.endDateStr) &&
                equalOrBothNull(fileExtension, that.fileExtension) &&
                equalOrBothNull(fileName, that.fileName) &&
                equalOrBothNull(startDateStr, that.startDateStr);

    }

    private boolean equalOrBothNull(Object lhs, Object rhs) {
        return lhs != null ? lhs.equals(rhs) : rhs == null;
    }

    /**
     * Hashes exactly the fields equals compares, combining them with multiplier 29. Each long is
     * folded to an int by XOR-ing its high and low 32 bits.
     */
    public int hashCode() {
        int result;
        result = (branch != null ? branch.hashCode() : 0);
        result = 29 * result + (tag != null ? tag.hashCode() : 0);
        result = 29 * result + (dateStr != null ? dateStr.hashCode() : 0);
        result = 29 * result + (author != null ? author.hashCode() : 0);
        result = 29 * result + (commentSearchText != null ? commentSearchText.hashCode() : 0);
        result = 29 * result + (fileName != null ? fileName.hashCode() : 0);
        result = 29 * result + (fileExtension != null ? fileExtension.hashCode() : 0);
        result = 29 * result + (startDateStr != null ? startDateStr.hashCode() : 0);
        result = 29 * result + (endDateStr != null ? endDateStr.hashCode() : 0);
        result = 29 * result + (int) (startTime ^ (startTime >>> 32));
        result = 29 * result + (int) (endTime ^ (endTime >>> 32));
        return result;
    }
    /* *********************************************************************/
    ///-- factory methods ----------------------------------
    /* *********************************************************************/


    /**
     * Construct a WayBack instance from the path info
     *
     * @param pi the path info, can be null
     * @return a wayback with NON-null values (a new empty wayback if none was in the path info)
     */
    public static WaybackSpec createWaybackSpec(FishEyePathInfo pi) {
        // The result is never null: a null pi, or path info whose command string holds no filters,
        // yields a fresh empty spec.
        WaybackSpec wb = (pi == null) ? null : fromPathInfo(pi);

        wb = (wb == null) ? new WaybackSpec() : wb;

        return wb;
    }

    /**
     * Construct a WayBack instance from the path info
     *
     * @param pi the path info
     * @return the wayback or NULL if none present
     */
    public static WaybackSpec fromPathInfo(FishEyePathInfo pi) {
        // pi must not be null because it is dereferenced directly. Returns null when there is no
        // command string or it holds no filters.
        return fromCommandString(pi.getCommandString());
    }

    public static WaybackSpec fromCommandString(CommandString cs) {
        // Unlike fromRequest, values are stored as given, without trimming.
        if (cs == null) return null;
        WaybackSpec wb = new WaybackSpec();
        // "br" takes precedence over branchConstraint. If both are absent, null is stored and the
        // branch stays unset.
        String s = cs.getCommandParam("br");
        if (s == null) s = cs.getCommandParam(BRANCH);
        wb.setBranch(s);

        s = cs.getCommandParam("author");
        if (s == null) s = cs.getCommandParam(COMPULSORY_COMMITTER);
        wb.setAuthor(s);

        wb.setTag(cs.getCommandParam("tag"));
        // An unparseable date leaves dateStr null, and the end-bound attempt below fails on the
        // same text too.
        s = cs.getCommandParam("date");
        if (s != null) {
            final long now = System.currentTimeMillis();
            final TimeZone tz = AppConfig.getsConfig().getTimezone();
            final Long d = DateHelper.parseDate(s, now, tz);
            if (d != null) {
                wb.setDateStr(s);
                wb.setDate(d);
            }
        }

        wb.setCommentSearchText(cs.getCommandParam(COMMENT_TEXT));
        wb.setFileExtension(cs.getCommandParam(FILE_EXTENSION));
        wb.setFileName(cs.getCommandParam(FILENAME));
        parseDate(wb, cs.getCommandParam(START_DATE), true);
        parseDate(wb, cs.getCommandParam(END_DATE), false);
        // use date parameter if no end date
        if (wb.getEndDateStr() == null)
            parseDate(wb, cs.getCommandParam("date"), false);

        // Any value other than exactly "true", including a missing one, stores false.
        wb.setDirectedToRoot("true".equals(cs.getCommandParam(VolatileParam.DIRECTEDTOROOT.id)));
        wb.setMultipleBranches("true".equals(cs.getCommandParam(VolatileParam.MULTIPLEBRANCHES.id)));

        // return null if query results in empty spec
        return wb.isEmpty() ? null : wb;
    }

    public CommandString toCommandString() {
        // Built from getCommandParams, so the volatile flags are not carried over.
        return new CommandString(null, getCommandParams());
    }

    public MultiMap<String, String> getCommandParams() {
        // Insertion order follows the LinkedHashMap, and values are raw rather than URL-encoded.
        // The keys are the primary names that fromCommandString reads.
        MultiMap<String, String> params = new MultiMap<String, String>(new LinkedHashMap());
        if (branch != null)
            params.add("br", branch);
        if (author != null)
            params.add("author", author);
        if (tag != null)
            params.add("tag", tag);
        if (dateStr != null)
            params.add("date", dateStr);

        if (commentSearchText != null)
            params.add(COMMENT_TEXT, commentSearchText);
        if (fileExtension != null)
            params.add(FILE_EXTENSION, fileExtension);
        if (fileName != null)
            params.add(FILENAME, fileName);

        if (startDateStr != null)
            params.add("startDate", startDateStr);
        if (endDateStr != null)
            params.add("endDate", endDateStr);

        return params;
    }


    public String getCommentSearchText() {
        return commentSearchText;
    }

    public void setCommentSearchText(String commentSearchText) {
        this.commentSearchText = commentSearchText;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getFileExtension() {
        return fileExtension;
    }

    public void setFileExtension(String fileExtension) {
        // Only one leading dot is removed: ".java" becomes "java" and "..java" becomes ".java".
        // Null is stored as null.
        if (fileExtension != null && fileExtension.startsWith(".")) {
            fileExtension = fileExtension.substring(1);
        }
        this.fileExtension = fileExtension;
    }

    public String getStartDateStr() {
        return startDateStr;
    }

    public void setStartDateStr(String startDateStr) {
        this.startDateStr = startDateStr;
    }

    public String getEndDateStr() {
        return endDateStr;
    }

    public void setEndDateStr(String endDateStr) {
        this.endDateStr = endDateStr;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }


    /**
     * Returns false and leaves wb untouched when param is blank or DateHelper cannot parse it. Any
     * "T" anywhere in the trimmed text counts as a time being present. Without one, a start is
     * moved to 00:00:00 of its day and an end to 23:59:59. Milliseconds are kept as parsed. The
     * day is taken in the configured tz passed to DateHelper.
     */
    static boolean parseDate(WaybackSpec wb, String param, boolean isStart) {
        boolean success = false;
        // Blank text returns false before any config or clock lookup.
        if (!StringUtils.isBlank(param)) {
            param = param.trim();
            final long now = System.currentTimeMillis();
            final TimeZone tz = AppConfig.getsConfig().getTimezone();
            // The current time and the configured zone are passed with the text, and null from
            // DateHelper means the text could not be parsed.
            final Long d = DateHelper.parseDate(param, now, tz);
            if (d != null) {
                // for start date, make sure the start of day is covered.
                if (isStart) {
                    long modifiedMS = d;
                    // if time is missing
                    if (!param.contains("T")) {
                        // The Calendar uses the configured zone, so midnight is local to that zone
                        // rather than to the JVM default.
                        Calendar c = Calendar.getInstance(tz);
                        c.setTimeInMillis(d);
                        c.set(Calendar.HOUR_OF_DAY, 0);
                        c.set(Calendar.MINUTE, 0);
                        c.set(Calendar.SECOND, 0);
                        modifiedMS = c.getTimeInMillis();
                    }
                    // The trimmed text is kept as typed, so the serialisers echo what was
                    // supplied, while the adjusted millis drive matching.
                    wb.setStartDateStr(param);
                    wb.setStartTime(modifiedMS);
                }

                // for end date, make sure it covers the whole day.
                else {
                    long modifiedMS = d;
                    // if time is missing
                    if (!param.contains("T")) {
                        Calendar c = Calendar.getInstance(tz);
                        c.setTimeInMillis(d);
                        // A day-only end is pushed to 23:59:59 so the whole named day is inside
                        // the inclusive upper bound.
                        c.set(Calendar.HOUR_OF_DAY, 23);
                        c.set(Calendar.MINUTE, 59);
                        c.set(Calendar.SECOND, 59);
                        modifiedMS = c.getTimeInMillis();
                    }
                    wb.setEndDateStr(param);
                    wb.setEndTime(modifiedMS);
                }

                success = true;
            }
        }
        return success;
    }

    public boolean isEmpty() {
        // Ignores the volatile flags, and fromCommandString relies on this to return null for
        // specs with no filters.
        return branch == null &&
                tag == null &&
                isEmptyWithoutBranchOrTag();
    }

    public boolean isEmptyWithoutBranchOrTag() {
        // True when every filter other than branch and tag is unset, so a spec holding only a
        // branch or tag still counts as empty here.
        return dateStr == null &&
                author == null &&
                commentSearchText == null &&
                fileName == null &&
                fileExtension == null &&
                startDateStr == null &&
                endDateStr == null;
    }

}
