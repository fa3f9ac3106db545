/*
 * Holds one SVN log entry: its revision number, its changed paths wrapped as SvnChangePath, and
 * its revision properties as strings. The author, date and message are read lazily from
 * svn:author, svn:date and svn:log and cached on first access. The first constructor converts raw
 * javahl bytes through SvnPropertyUtil; the other two take values already converted.
 */
package com.evbevex.fisheye.svn;

import com.evbevex.fisheye.svn.util.SvnPropertyUtil;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.subversion.javahl.types.ChangePath;
import org.apache.subversion.javahl.types.Revision;

public class SvnLogMessage {

    private Map<String,String> revProps;
    private List<SvnChangePath> changePaths;
    private long revisionNumber;
    private String author;
    private Date date;
    private String comment;

    public SvnLogMessage(Set<ChangePath> changePaths, long revision, Map<String, byte[]> revProps) {
        // Null input gives the immutable empty list; otherwise a new mutable list is filled in
        // iteration order.
        if (changePaths != null) {
            this.changePaths = new ArrayList<SvnChangePath>(changePaths.size());
            for (ChangePath changePath : changePaths)
                this.changePaths.add(new SvnChangePath(changePath));
        } else {
            this.changePaths = Collections.emptyList();
        }
        this.revisionNumber = revision;
        if (revProps != null) {
            this.revProps = new HashMap<String,String>();
            for (Map.Entry<String, byte[]> entry : revProps.entrySet()) {
                // Each byte value is converted to a string, key by key.
                this.revProps.put(entry.getKey(), SvnPropertyUtil.getStringValue(entry.getValue()));
            }
        }
    }

    public SvnLogMessage(long revisionNumber, Map<String, String> revProps) {
        this.changePaths = Collections.emptyList();
        this.revisionNumber = revisionNumber;
        // The caller's map is stored as is, so later changes to it show through.
        this.revProps = revProps;
    }

    public SvnLogMessage(List<SvnChangePath> changePaths, long revision, Map<String, String> revProps) {
        if (changePaths != null)
            this.changePaths = new ArrayList<SvnChangePath>(changePaths);
        else
            this.changePaths = Collections.emptyList();
        this.revisionNumber = revision;
        this.revProps = revProps;
    }

    public String getAuthor() {
        // Cached after the first call; a missing svn:author becomes "no_author".
        if (author==null) {
            author = revProps.get("svn:author");
            if (author==null)
                author = "no_author";
        }
        return author;
    }

    public Date getDate() {
        // A missing svn:date gives the epoch. A malformed one makes parseDate return null, which
        // leaves date null, so the parse is retried on each call.
        if (date == null) {
            String dateString = revProps.get("svn:date");
            if (dateString != null) {
                date = parseDate(dateString);
            } else {
                date = new Date(0L);
            }
        }
        return date;
    }

    private Date parseDate(String dateString) {
        try {
            // A valid string is 27 characters: 19 for date and time, a dot, six fractional digits
            // and a trailing Z. substring(0, 23) keeps only three fractional digits, and " UTC" is
            // appended so that the z letter reads the time as UTC rather than local time.
            if (dateString == null || dateString.length() != 27 || dateString.charAt(26) != 'Z')
                throw new ParseException("String " + dateString
                        + " is not a valid Subversion date", 0);
            // A new formatter on each call avoids sharing SimpleDateFormat state.
            DateFormat formatter = new SimpleDateFormat(
                    "yyyy-MM-dd'T'HH:mm:ss.SSS z"); // default is local timezone
            return formatter.parse(dateString.substring(0, 23) + " UTC");
        } catch (ParseException e) {
            return null;
        }
    }    

    public String getMessage() {
        // Cached after the first call; a missing svn:log becomes an empty string.
        if (comment==null) {
            comment = revProps.get("svn:log");
            if (comment==null)
                comment = "";
        }
        return comment;
    }

    public List<SvnChangePath> getChangePaths() {
        return changePaths;
    }

    public int getNumChangePaths() {
        return changePaths.size();
    }

    public long getRevisionNumber() {
        return revisionNumber;
    }

    public Revision getRevision() {
        // A new Revision object on each call.
        return new Revision.Number(revisionNumber);
    }

    public Map<String,String> getRevProps() {
        return revProps;
    }
}
