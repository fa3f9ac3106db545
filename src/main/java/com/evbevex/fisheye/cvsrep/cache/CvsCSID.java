package com.evbevex.fisheye.cvsrep.cache;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * The id of a CVS changeset, which CVS itself does not have: the branch, the author and the date
 * of the commit, and a counter telling apart changesets that share those. Written as
 * BRANCH:AUTHOR:yyyyMMddHHmmss (UTC), with ":COUNT" added when the counter is not 0.
 */
public class CvsCSID implements Comparable<CvsCSID> {

    private static final String DATE_FORMAT = "yyyyMMddHHmmss";

    private final String branch;
    private final String author;
    private final long date;
    private final int count;

    public CvsCSID(String branch, String author, long date, int count) {
        this.branch = branch;
        this.author = author;
        this.date = date;
        this.count = count;
    }

    /**
     * Null when the text is not a changeset id.
     */
    public static CvsCSID parse(String id) {
        if (id == null) {
            return null;
        }
        String[] parts = id.split(":", -1);
        if (parts.length != 3 && parts.length != 4) {
            return null;
        }
        Long date = parseDate(parts[2]);
        if (date == null) {
            return null;
        }
        int count = 0;
        if (parts.length == 4) {
            try {
                count = Integer.parseInt(parts[3]);
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return new CvsCSID(parts[0], parts[1], date, count);
    }

    static Long parseDate(String text) {
        if (text.length() != DATE_FORMAT.length()) {
            return null;
        }
        try {
            return format().parse(text).getTime();
        } catch (ParseException e) {
            return null;
        }
    }

    static SimpleDateFormat format() {
        SimpleDateFormat format = new SimpleDateFormat(DATE_FORMAT);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        format.setLenient(false);
        return format;
    }

    public String getBranch() {
        return branch;
    }

    public String getAuthor() {
        return author;
    }

    public long getDate() {
        return date;
    }

    public int getCount() {
        return count;
    }

    /**
     * Orders by date, then counter, then branch and author: the greatest id is the latest
     * changeset.
     */
    public int compareTo(CvsCSID o) {
        if (date != o.date) {
            return date < o.date ? -1 : 1;
        }
        if (count != o.count) {
            return count < o.count ? -1 : 1;
        }
        int cmp = branch.compareTo(o.branch);
        return cmp != 0 ? cmp : author.compareTo(o.author);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof CvsCSID)) {
            return false;
        }
        CvsCSID that = (CvsCSID) o;
        return date == that.date && count == that.count && branch.equals(that.branch) && author.equals(that.author);
    }

    @Override
    public int hashCode() {
        return (branch.hashCode() * 31 + author.hashCode()) * 31 + (int) (date ^ (date >>> 32)) + count;
    }

    @Override
    public String toString() {
        String id = branch + ":" + author + ":" + format().format(new Date(date));
        return count == 0 ? id : id + ":" + count;
    }
}
