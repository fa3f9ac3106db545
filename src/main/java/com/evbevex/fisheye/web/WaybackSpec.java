/*
 * WaybackSpec holds a set of optional changeset filters: branch, tag, author, user, an "as of"
 * date, a start/end date range, comment words, file name and file extension, plus two volatile
 * flags. A spec is filled from servlet request parameters by fromRequest or from a CommandString
 * by fromCommandString, and both share parseDate to turn date text into millisecond bounds.
 * matchesRevision then tests a FileRevision against whichever filters are present. The spec can be
 * written back out as "~"-prefixed URL command segments, an escaped display string or a multimap
 * of command parameters. immutableCopyOf produces a snapshot whose overridden setters throw.
 */
package com.evbevex.fisheye.web;

import com.evbevex.fisheye.AppConfig;
import com.evbevex.fisheye.rep.FileRevision;
import com.evbevex.fisheye.util.DateHelper;
import com.evbevex.fisheye.util.StringUtil;
import com.evbevex.fisheye.web.tags.ExpressionUtil;
import com.evbevex.fisheye.web.util.WayBackUrlEncoder;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ListMultimap;

import java.io.Serializable;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;

/**
 * Represents a constraint string that is used to filter the contents of a changesets
 * for display.
 *
 */
public class WaybackSpec implements Serializable {

    /**
     * Put after the leading "/" by every URL command builder, so a spec with only a branch becomes
     * "/~br=" followed by the encoded branch.
     */
    public static final String URL_TOKEN_PREFIX = "~";
    public static final String BRANCH_URL_TOKEN = "br=";
    private String branch;
    private String tag;
    /**
     * Raw text of the "as of" date. The two builders set it only together with date, after
     * DateHelper.parseDate succeeds, and matchesRevision uses date only when neither range end is
     * set.
     */
    private String dateStr;
    private String author;
    private String user;
    private String commentSearchText = null;
    private String fileName = null;
    private String fileExtension = null;

    /**
     * These strings act as presence markers: matchesRevision enforces startTime or endTime only
     * when the paired string is non-null, because the long fields default to 0.
     */
    private String startDateStr = null;
    private String endDateStr = null;

    /**
     * Inclusive millisecond bounds produced by parseDate. Date-only input is widened to the start
     * or end of the day in the configured time zone.
     */
    private long startTime;
    private long endTime;

    /**
     * Millisecond upper bound for the "as of" filter; matchesRevision keeps revisions dated at or
     * before it.
     */
    private long date;

    /**
     * These names are used as request parameter names, as command parameter keys, as keys in URL
     * and display output, and as query-string parameters to strip.
     */
    private static final String START_DATE = "startDate";
    private static final String END_DATE = "endDate";
    private static final String COMMENT_TEXT = "commentText";
    private static final String FILENAME = "fileName";
    private static final String FILE_EXTENSION = "fileExtension";
    /**
     * BRANCH and COMPULSORY_COMMITTER are only read, as fallback aliases for "wbbr"/"br" and
     * "wbauthor"/"author". The output builders always write "br" and "author" instead.
     */
    private static final String BRANCH = "branchConstraint";
    private static final String COMPULSORY_COMMITTER = "committerConstraint";

    // start of volatile parameters
    private static final String DIRECTEDTOROOT = "dtr";
    private static final String MULTIPLEBRANCHES = "mbrs";
    /**
     * The volatile flags are kept out of equals, hashCode, isEmpty and isNoOp. They appear only in
     * getUrlCommandWithVolatileParams. A missing key or a null value reads as false.
     */
    private Map<String, Boolean> volatileParams = new HashMap<String, Boolean>();

    public boolean isDirectedToRoot() {
        // The stored Boolean may be null, so it is null-checked before unboxing.
        Boolean dtr = volatileParams.get(DIRECTEDTOROOT);
        return dtr != null && dtr;
    }

    @SuppressWarnings("unused")
    public void setDirectedToRoot(Boolean dtr) {
        volatileParams.put(DIRECTEDTOROOT, dtr);
    }

    public boolean isMultipleBranches() {
        Boolean mbrs = volatileParams.get(MULTIPLEBRANCHES);
        return mbrs != null && mbrs;
    }

    @SuppressWarnings("unused")
    public void setMultipleBranches(Boolean mbrs) {
        volatileParams.put(MULTIPLEBRANCHES, mbrs);
    }
    // end of volatile params

    public WaybackSpec() {

    }

    /**
     * Copies every field. The flag map is copied into a Guava ImmutableMap, which refuses null
     * values, so a flag previously set to null makes this copy throw NullPointerException.
     */
    private WaybackSpec(WaybackSpec other) {
        this.author = other.author;
        this.user = other.user;
        this.branch = other.branch;
        this.commentSearchText = other.commentSearchText;
        this.date = other.date;
        this.dateStr = other.dateStr;
        this.endDateStr = other.endDateStr;
        this.endTime = other.endTime;
        this.fileExtension = other.fileExtension;
        this.fileName = other.fileName;
        this.startDateStr = other.startDateStr;
        this.startTime = other.startTime;
        this.tag = other.tag;
        this.volatileParams = ImmutableMap.copyOf(other.volatileParams);
    }

    /**
     * Returns null for null input. Otherwise it returns an anonymous subclass whose overridden
     * setters throw UnsupportedOperationException. Because equals compares getClass(), such a copy
     * never equals a plain WaybackSpec that holds the same values.
     */
    public static WaybackSpec immutableCopyOf(WaybackSpec other) {
        if (other == null) {
            return null;
        } else {
            return new WaybackSpec(other) {
                @Override
                public void setDirectedToRoot(Boolean dtr) {
                    throw new UnsupportedOperationException();
                }

                @Override
                public void setMultipleBranches(Boolean mbrs) {
                    throw new UnsupportedOperationException();
                }

                @Override
                public void setAuthor(String s) {
                    throw new UnsupportedOperationException();
                }

                @Override
                public void setUser(String user) {
                    throw new UnsupportedOperationException();
                }

                @Override
                public void setBranch(String branch) {
                    throw new UnsupportedOperationException();
                }

                @Override
                public void setTag(String tag) {
                    throw new UnsupportedOperationException();
                }

                @Override
                public void setDateStr(String dateStr) {
                    throw new UnsupportedOperationException();
                }

                @Override
                public void setDate(long date) {
                    throw new UnsupportedOperationException();
                }

                @Override
                public void setFileName(String fileName) {
                    throw new UnsupportedOperationException();
                }

                @Override
                public void setFileExtension(String extn) {
                    throw new UnsupportedOperationException();
                }

                @Override
                public void setStartDateStr(String startDate) {
                    throw new UnsupportedOperationException();
                }

                @Override
                public void setEndDateStr(String endDate) {
                    throw new UnsupportedOperationException();
                }

                @Override
                public void setStartTime(long startTime) {
                    throw new UnsupportedOperationException();
                }

                @Override
                public void setEndTime(long endTime) {
                    throw new UnsupportedOperationException();
                }
            };
        }
    }

    public String getAuthor() {
        return author;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public String getBranch() {
        return branch;
    }

    public String getTag() {
        return tag;
    }

    /**
     * Return the branch or tag - branch takes precedence
     *
     * @return a string or null
     */
    public String getBranchOrTag() {
        // Branch wins whenever StringUtil.nullOrEmpty rejects it. For example, branch "" with tag
        // "v1" yields "v1", and if both are rejected the result is null.
        if (!StringUtil.nullOrEmpty(branch)) {
            return branch;
        }
        if (!StringUtil.nullOrEmpty(tag)) {
            return tag;
        }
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
        // Uses commons-lang isBlank, which treats null, "" and whitespace-only text as unset.
        // matchesRevision, by contrast, applies the tag constraint whenever tag is non-null.
        return !StringUtils.isBlank(tag);
    }

    public boolean isBranchSet() {
        return !StringUtils.isBlank(branch);
    }

    public boolean matchesRevision(FileRevision info, boolean ignoreBranchAndTagConstraints) {
        // Starts from true and ANDs in each constraint whose field is non-null, so a spec with no
        // fields set matches every revision. The flag skips only the branch and tag tests.
        boolean matches = true;
        if (branch != null && !ignoreBranchAndTagConstraints) {
            // The branch matches if it is in the revision's branch list, equals its own branch, or
            // is one of its branch points. A null branch list is tolerated and simply falls
            // through to the other two tests.
            matches = (info.getBranches() != null && info.getBranches().contains(branch)) ||
                    branch.equals(info.getBranch()) || info.getBranchPoints().contains(branch);
        }
        if (this.author != null) {
            // equalsIgnoreCase returns false for a null argument, so a revision with no author
            // fails any author constraint.
            matches &= this.author.equalsIgnoreCase(info.getAuthor());
        }
        if (tag != null && !ignoreBranchAndTagConstraints) {
            matches &= info.getTags().contains(tag);
        }
        // A range takes precedence over the "as of" date. If either startDateStr or endDateStr is
        // set, dateStr is ignored here, even though fromRequest and fromCommandString may set both
        // from the same date value.
        if (startDateStr != null || endDateStr != null) {
            if (startDateStr != null) {
                // Both ends are inclusive. A revision dated exactly at startTime or exactly at
                // endTime passes.
                matches &= info.getDate() >= startTime;
            }
            if (endDateStr != null) {
                matches &= info.getDate() <= endTime;
            }
        } else {
            if (dateStr != null) {
                matches &= info.getDate() <= date;
            }
        }

        // Every whitespace-separated word must occur somewhere in the comment, lower-cased with
        // Locale.US. For example, "fix  NPE" needs both "fix" and "npe". A null comment counts as
        // empty.
        if (!StringUtil.nullOrEmpty(this.commentSearchText)) {
            String comment = info.getComment() == null ? "" : info.getComment().toLowerCase(Locale.US);
            String[] operands = this.commentSearchText.trim().toLowerCase(Locale.US).split("\\s+");
            boolean matchesComment = true;
            for (String operand : operands) {
                matchesComment &= comment.contains(operand);
            }
            matches &= matchesComment;
        }

        return matches;
    }

    /**
     * Url command excluding branch and tag info.
     *
     * @return url command string, INCLUDING the leading '/', or "" if nothing to command
     */
    public String getUrlCommandNoBranchOrTag() {
        // Passing false drops the br and tag keys, so a spec holding only a branch yields "".
        String params = getUrlCommandParams(false);
        if (params.length() == 0) {
            return "";
        }
        return "/" + URL_TOKEN_PREFIX + params;
    }

    /**
     * Url command including ONLY branch or tag info if present.
     * Included branch before tag if both present, seperated by comma
     *
     * @return url command string, INCLUDING the leading '/', or "" if nothing to command
     */
    public String getUrlCommandBranchOrTag() {
        // Both a branch "main" and a tag "v1" give "/~br=main,tag=v1", with each value passed
        // through commandUrlEncode. sep becomes "," only after the first key is written, so the
        // output never starts with a comma.
        StringBuilder buf = new StringBuilder();
        String sep = "";
        if (branch != null) {
            buf.append(sep);
            buf.append("br=").append(WayBackUrlEncoder.commandUrlEncode(branch));
            sep = ",";
        }
        if (tag != null) {
            buf.append(sep);
            buf.append("tag=").append(WayBackUrlEncoder.commandUrlEncode(tag));
        }
        final String params = buf.toString();
        if (params.length() == 0) {
            return "";
        }
        return "/" + URL_TOKEN_PREFIX + params;
    }

    /**
     * converts the command into something that can be put into a url.
     * a leading slash '/' is added, and the command string is URL encoded
     *
     * @return url command, or "" if nothing to command
     */
    public String getUrlCommand() {
        String params = getUrlCommandParams();
        if (params.length() == 0) {
            return "";
        }
        return "/" + WaybackSpec.URL_TOKEN_PREFIX + params;
    }

    /**
     * converts the command into something that can be put into a url. Adds volatile params if present.
     * a leading slash '/' is added, and the command string is URL encoded
     *
     * @return url command, or "" if nothing to command
     */
    public String getUrlCommandWithVolatileParams() {
        // Starts from the full parameter list and appends "dtr=true" and then "mbrs=true" only for
        // flags that read true; false flags are left out. A spec holding only the
        // multiple-branches flag gives "/~mbrs=true".
        StringBuilder paramsBuilder = new StringBuilder(getUrlCommandParams());
        String sep = "";
        if (paramsBuilder.length() != 0) {
            sep = ",";
        }
        if (isDirectedToRoot()) {
            paramsBuilder.append(sep).append(DIRECTEDTOROOT).append("=").append("true");
            sep = ",";
        }
        if (isMultipleBranches()) {
            paramsBuilder.append(sep).append(MULTIPLEBRANCHES).append("=").append("true");
        }

        if (paramsBuilder.length() == 0) {
            return "";
        }
        return "/" + WaybackSpec.URL_TOKEN_PREFIX + paramsBuilder.toString();
    }

    public String getUrlCommandParams2() {
        // The leading comma is always added, so an empty spec gives ",".
        return "," + getUrlCommandParams();
    }

    /**
     * Url command params including branch and tag if present. NO leading slash.
     *
     * @return e.g. 'br=xyz,author=abc'
     */
    public String getUrlCommandParams() {
        return getUrlCommandParams(true);
    }

    /**
     * Keys are written in a fixed order: br, author, user, tag, date, fileExtension, fileName,
     * commentText, startDate, endDate. A comma goes between keys only once one has been written.
     * These are the same keys fromCommandString reads back.
     */
    public String getUrlCommandParams(boolean includeBranchesAndTags) {
        StringBuilder buf = new StringBuilder();
        String sep = "";
        if (includeBranchesAndTags && branch != null) {
            buf.append(sep);
            buf.append("br=").append(WayBackUrlEncoder.commandUrlEncode(branch));
            sep = ",";
        }
        if (author != null) {
            buf.append(sep);
            buf.append("author=").append(WayBackUrlEncoder.commandUrlEncode(author));
            sep = ",";
        }
        if (user != null) {
            buf.append(sep);
            buf.append("user=").append(WayBackUrlEncoder.commandUrlEncode(user));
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

    public String getUrlCommandParamsBrowse() {
        // Produces the same keys, order and encoding as getUrlCommandParams(true).
        StringBuilder buf = new StringBuilder();
        String sep = "";
        if (branch != null) {
            buf.append(sep);
            buf.append("br=").append(WayBackUrlEncoder.commandUrlEncode(branch));
            sep = ",";
        }
        if (author != null) {
            buf.append(sep);
            buf.append("author=").append(WayBackUrlEncoder.commandUrlEncode(author));
            sep = ",";
        }
        if (user != null) {
            buf.append(sep);
            buf.append("user=").append(WayBackUrlEncoder.commandUrlEncode(user));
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

    @Override
    public String toString() {
        // Returns the comma-separated command params with no "/~" prefix, so an empty spec prints
        // as "".
        return getUrlCommandParams();
    }

    public boolean isNoOp() {
        // Checks the same ten string fields as isEmpty. Neither method looks at the volatile flags
        // or the long time fields.
        return branch == null && author == null && user == null && tag == null && dateStr == null && commentSearchText == null
                && fileExtension == null && fileName == null && startDateStr == null && endDateStr == null;
    }

    /**
     * This is supposed to send the original text back to the UI
     *
     * @return String - escaped text inc branch=foo, author=bar etc to show in the box
     */
    public String getDisplayString() {
        // Unlike the URL builders, this writes the key "branch" rather than "br", and it escapes
        // values with ExpressionUtil.escapeString instead of URL-encoding them. The key order is
        // otherwise the same.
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
        if (user != null) {
            buf.append(sep);
            buf.append("user=").append(ExpressionUtil.escapeString(user));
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
        }
        return buf.toString();
    }

    /**
     * Strips the wayback params out of the query string.
     *
     * @param queryString - the query string we started with
     * @return the query string with wb according params removed
     */
    public String removeWbFromQueryString(String queryString) {
        // Each call removes every occurrence of one parameter name, so the order of these calls
        // does not affect the result.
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

    public static String removeParamFromQueryString(String param, String queryString) {
        // A null or empty query string is returned unchanged.
        if (!StringUtil.nullOrEmpty(queryString)) {
            // The first alternative removes "&name" or "&name=value" before the next "&" or the
            // end. The second removes a leading "name[=value]" together with its trailing "&". So
            // "a=1&wbbr=x&b=2" becomes "a=1&b=2", "wbbr=x&b=2" becomes "b=2", and "&wbbrx=1" is
            // kept because the name must end at "=", "&" or the end of the string.
            queryString = queryString.replaceAll("&" + param + "(=[^&]*)?(?=&|$)|^" + param + "(=[^&]*)?(&|$)|^" + param + "(=[^&]*)?(?=&|$)", "");
        }
        return queryString;
    }

    public static WaybackSpec fromRequest(HttpServletRequest req) {
        // Always returns a new spec.
        return fromRequest(req, null);
    }

    /**
     * Fills the given spec in place, or a new one when wb is null. A field is set only when its
     * parameter is non-blank, and the value is trimmed, so values already in wb survive when their
     * parameter is absent.
     */
    public static WaybackSpec fromRequest(HttpServletRequest req, WaybackSpec wb) {
        if (wb == null) {
            wb = new WaybackSpec();
        }
        // Populate the WaySpec from URL parameters.
        String param;
        param = req.getParameter("wbtag");
        if (!StringUtils.isBlank(param)) {
            wb.setTag(param.trim());
        }

        param = req.getParameter("wbbr");
        // "wbbr" takes precedence, and branchConstraint is read only when "wbbr" is blank or
        // missing. The author lookup below follows the same pattern with committerConstraint.
        if (!StringUtils.isBlank(param)) {
            wb.setBranch(param.trim());
        } else {
            // fall back to BRANCH
            param = req.getParameter(BRANCH);
            if (!StringUtils.isBlank(param)) {
                wb.setBranch(param.trim());
            }
        }

        param = req.getParameter("wbauthor");
        if (!StringUtils.isBlank(param)) {
            wb.setAuthor(param.trim());
        } else {
            // fall back to COMPULSORY_COMMITTER
            param = req.getParameter(COMPULSORY_COMMITTER);
            if (!StringUtils.isBlank(param)) {
                wb.setAuthor(param.trim());
            }
        }

        param = req.getParameter("wbuser");
        if (!StringUtils.isBlank(param)) {
            wb.setUser(param.trim());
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

        // Start and end are each parsed through parseDate. A value that is blank or fails to parse
        // leaves that end unset.
        parseDate(wb, req.getParameter(START_DATE), true);
        parseDate(wb, req.getParameter(END_DATE), false);
        // fall back to wbdate if endDate not set
        if (wb.getEndDateStr() == null) {
            parseDate(wb, req.getParameter("wbdate"), false);
        }

        // "wbdate" is also stored as the "as of" date. When it has been taken as the range end as
        // well, matchesRevision applies the range, so this date is not used for matching.
        param = req.getParameter("wbdate");
        if (!StringUtils.isBlank(param)) {
            param = param.trim();
            long now = System.currentTimeMillis();
            TimeZone tz = AppConfig.getsConfig().getTimezone();
            Long d = DateHelper.parseDate(param, now, tz);
            if (d != null) {
                wb.setDateStr(param);
                wb.setDate(d);
            }
        }
        return wb;
    }

    /**
     * Compares the date strings rather than the date field, and ignores the volatile flags.
     * getClass() must match exactly, so subclasses never equal the base class.
     */
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        WaybackSpec that = (WaybackSpec) o;

        return equalOrBothNull(author, that.author)
                && equalOrBothNull(user, that.user)
                && equalOrBothNull(branch, that.branch)
                && equalOrBothNull(dateStr, that.dateStr)
                && equalOrBothNull(tag, that.tag)
                && endTime == that.endTime
                && startTime == that.startTime
                && equalOrBothNull(commentSearchText, that.commentSearchText)
                && equalOrBothNull(endDateStr, that.endDateStr)
                && equalOrBothNull(fileExtension, that.fileExtension)
                && equalOrBothNull(fileName, that.fileName)
                && equalOrBothNull(startDateStr, that.startDateStr);
    }

    private boolean equalOrBothNull(Object a, Object b) {
        // Equal when both are null, or when a.equals(b).
        return a != null ? (a.equals(b)) : (b == null);
    }

    public int hashCode() {
        // Hashes the same fields equals compares, combined with the multiplier 29. Each long is
        // folded into an int by XOR-ing its high and low 32 bits.
        int result = branch != null ? branch.hashCode() : 0;
        result = 29 * result + (tag != null ? tag.hashCode() : 0);
        result = 29 * result + (dateStr != null ? dateStr.hashCode() : 0);
        result = 29 * result + (author != null ? author.hashCode() : 0);
        result = 29 * result + (user != null ? user.hashCode() : 0);
        result = 29 * result + (commentSearchText != null ? commentSearchText.hashCode() : 0);
        result = 29 * result + (fileName != null ? fileName.hashCode() : 0);
        result = 29 * result + (fileExtension != null ? fileExtension.hashCode() : 0);
        result = 29 * result + (startDateStr != null ? startDateStr.hashCode() : 0);
        result = 29 * result + (endDateStr != null ? endDateStr.hashCode() : 0);
        result = 29 * result + (int) (startTime ^ (startTime >>> 32));
        result = 29 * result + (int) (endTime ^ (endTime >>> 32));
        return result;
    }

    public static WaybackSpec createWaybackSpec(FishEyePathInfo pi) {
        // Never returns null. A null path info, or one whose command string yields no spec, gives
        // a fresh empty WaybackSpec.
        WaybackSpec wb = pi == null ? null : fromPathInfo(pi);
        return wb == null ? new WaybackSpec() : wb;
    }

    public static WaybackSpec fromPathInfo(FishEyePathInfo pi) {
        // pi must be non-null. The result is null when the command string is null or carries no
        // filter.
        return fromCommandString(pi.getCommandString());
    }

    /**
     * Every field is assigned directly from its command parameter, including nulls. The result is
     * null when isEmpty holds, so a command carrying only "dtr=true" yields null.
     */
    public static WaybackSpec fromCommandString(CommandString cs) {
        if (cs == null) return null;
        WaybackSpec wb = new WaybackSpec();
        String s = cs.getCommandParam("br");
        // "br" takes precedence over branchConstraint, and "author" over committerConstraint, as
        // in fromRequest.
        if (s == null) s = cs.getCommandParam(BRANCH);
        wb.setBranch(s);
        s = cs.getCommandParam("author");
        if (s == null) s = cs.getCommandParam(COMPULSORY_COMMITTER);
        wb.setAuthor(s);
        wb.setUser(cs.getCommandParam("user"));
        wb.setTag(cs.getCommandParam("tag"));
        s = cs.getCommandParam("date");

        // Unlike parseDate, this text is not trimmed. If DateHelper.parseDate returns null,
        // dateStr stays null and the date is dropped.
        if (s != null) {
            long now = System.currentTimeMillis();
            TimeZone tz = AppConfig.getsConfig().getTimezone();
            Long d = DateHelper.parseDate(s, now, tz);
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
        // fall back to date if endDate not set
        if (wb.getEndDateStr() == null) {
            // The "date" value also serves as the range end when endDate was absent or failed to
            // parse.
            parseDate(wb, cs.getCommandParam("date"), false);
        }

        // populating volatile params
        wb.setDirectedToRoot("true".equals(cs.getCommandParam(DIRECTEDTOROOT)));
        // The flags are always stored as non-null Booleans. The comparison is case-sensitive, so
        // "TRUE" reads as false.
        wb.setMultipleBranches("true".equals(cs.getCommandParam(MULTIPLEBRANCHES)));

        return wb.isEmpty() ? null : wb;
    }

    public CommandString toCommandString() {
        // Built from getCommandParams, so the volatile flags are not carried over.
        return new CommandString(null, this.getCommandParams());
    }

    public ListMultimap<String, String> getCommandParams() {
        // Holds at most one raw, unencoded value per key, using the same key names as the URL
        // output.
        ListMultimap<String, String> params = ArrayListMultimap.create();
        if (branch != null) {
            params.put("br", branch);
        }
        if (author != null) {
            params.put("author", author);
        }
        if (user != null) {
            params.put("user", user);
        }
        if (tag != null) {
            params.put("tag", tag);
        }
        if (dateStr != null) {
            params.put("date", dateStr);
        }
        if (commentSearchText != null) {
            params.put(COMMENT_TEXT, commentSearchText);
        }
        if (fileExtension != null) {
            params.put(FILE_EXTENSION, fileExtension);
        }
        if (fileName != null) {
            params.put(FILENAME, fileName);
        }
        if (startDateStr != null) {
            params.put(START_DATE, startDateStr);
        }
        if (endDateStr != null) {
            params.put(END_DATE, endDateStr);
        }
        return params;

    }

    public String getCommentSearchText() {
        return commentSearchText;
    }

    public void setCommentSearchText(String s) {
        commentSearchText = s;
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
        // Strips only one leading dot, so ".java" becomes "java" and "..x" becomes ".x".
        if (fileExtension != null && fileExtension.startsWith(".")) {
            fileExtension = fileExtension.substring(1);
        }
        this.fileExtension = fileExtension;
    }

    public String getStartDateStr() {
        return startDateStr;
    }

    public void setStartDateStr(String startDate) {
        this.startDateStr = startDate;
    }

    public String getEndDateStr() {
        return endDateStr;
    }

    public void setEndDateStr(String endDate) {
        this.endDateStr = endDate;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startDate) {
        this.startTime = startDate;
    }

    public long getEndTime() {
        return endTime;
    }

    public void setEndTime(long endDate) {
        this.endTime = endDate;
    }

    /**
     * Returns true only when param is non-blank and DateHelper.parseDate yields a value. Otherwise
     * wb is left untouched. The trimmed text is stored as the date string, paired with the
     * computed milliseconds.
     */
    static boolean parseDate(WaybackSpec wb, String param, boolean isStart) {
        boolean success = false;
        if (!StringUtils.isBlank(param)) {
            param = param.trim();
            long now = System.currentTimeMillis();
            TimeZone tz = AppConfig.getsConfig().getTimezone();
            Long d = DateHelper.parseDate(param, now, tz);
            if (d != null) {
                if (isStart) {
                    // A value without 'T' is taken as date-only, so the start is widened to
                    // 00:00:00 of that day in tz, making the range inclusive of the whole day.
                    if (!(param.contains("T"))) {
                        Calendar c = Calendar.getInstance(tz);
                        c.setTimeInMillis(d);
                        c.set(Calendar.HOUR_OF_DAY, 0);
                        c.set(Calendar.MINUTE, 0);
                        c.set(Calendar.SECOND, 0);
                        d = c.getTimeInMillis();
                    }
                    wb.setStartDateStr(param);
                    wb.setStartTime(d);
                } else {
                    // A value without 'T' is taken as date-only, and the end is widened to
                    // 23:59:59 of that day in tz. MILLISECOND is not reset here or in the start
                    // branch, so it keeps whatever the parsed value carried.
                    if (!(param.contains("T"))) {
                        Calendar c = Calendar.getInstance(tz);
                        c.setTimeInMillis(d);
                        c.set(Calendar.HOUR_OF_DAY, 23);
                        c.set(Calendar.MINUTE, 59);
                        c.set(Calendar.SECOND, 59);
                        d = c.getTimeInMillis();
                    }
                    wb.setEndDateStr(param);
                    wb.setEndTime(d);
                }
                success = true;
            }
        }
        return success;
    }

    /**
     * A spec is empty when no string filter is set. The volatile flags and the long time fields
     * are not considered.
     */
    public boolean isEmpty() {
        return branch == null &&
                tag == null &&
                isEmptyWithoutBranchOrTag();
    }

    /**
     * Uses the same checks as isEmpty except branch and tag, so a branch-only spec is empty here
     * but not in isEmpty.
     */
    public boolean isEmptyWithoutBranchOrTag() {
        return dateStr == null &&
                author == null &&
                user == null &&
                commentSearchText == null &&
                fileName == null &&
                fileExtension == null &&
                startDateStr == null && endDateStr == null;
    }
}
