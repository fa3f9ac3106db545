package com.evbevex.fisheye.cvsrep.cache;

/**
 * Part of a CVS changeset id as a user may type it: the date (yyyyMMddHHmmss, or any leading
 * part of it), optionally after the author, optionally after the branch
 * ([[BRANCH:]AUTHOR:]DATE).
 */
public class PartialCvsCSID {

    private static final String ZEROS = "00000101000000";

    private final String branch;
    private final String author;
    private final long date;

    private PartialCvsCSID(String branch, String author, long date) {
        this.branch = branch;
        this.author = author;
        this.date = date;
    }

    /**
     * Null when the text holds no date of at least a year.
     */
    public static PartialCvsCSID parse(String id) {
        if (id == null) {
            return null;
        }
        String[] parts = id.trim().split(":", -1);
        if (parts.length > 4) {
            return null;
        }
        String datePart = parts.length == 4 ? parts[2] : parts[parts.length - 1];
        if (datePart.length() < 4 || datePart.length() > ZEROS.length() || !datePart.matches("[0-9]+")) {
            return null;
        }
        Long date = CvsCSID.parseDate(datePart + ZEROS.substring(datePart.length()));
        if (date == null) {
            return null;
        }
        String author = null;
        String branch = null;
        if (parts.length == 2) {
            author = parts[0];
        } else if (parts.length >= 3) {
            branch = parts[0];
            author = parts[1];
        }
        return new PartialCvsCSID(empty(branch), empty(author), date);
    }

    private static String empty(String s) {
        return s == null || s.length() == 0 ? null : s;
    }

    /**
     * Null when not given.
     */
    public String getBranch() {
        return branch;
    }

    /**
     * Null when not given.
     */
    public String getAuthor() {
        return author;
    }

    public long getDate() {
        return date;
    }
}
