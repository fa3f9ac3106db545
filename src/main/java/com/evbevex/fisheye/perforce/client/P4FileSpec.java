package com.evbevex.fisheye.perforce.client;

import java.text.ParsePosition;

/**
 * A depot path at a file revision, or at a range of file revisions ("//depot/a.c#3", or
 * "//depot/a.c#2,#5" for an integration source).
 */
public class P4FileSpec {

    private final String path;
    private final int startRev;
    private final int fileRev;

    public P4FileSpec(String path, int fileRev) {
        this.path = path;
        this.startRev = fileRev;
        this.fileRev = fileRev;
    }

    /**
     * Revisions as p4 prints them in filelog, "#3" or "3"; "#none" is revision 0.
     *
     * @throws NumberFormatException when a revision is not a number
     */
    public P4FileSpec(String path, String startRev, String endRev) {
        this.path = path;
        this.fileRev = parseRev(endRev);
        this.startRev = startRev == null ? this.fileRev : parseRev(startRev);
    }

    /**
     * Reads a file spec ("//depot/a.c#3", "//depot/a.c#1,#3" or "//depot/a.c#none") starting at
     * the position, and moves the position to just after it. Returns null, leaving the position,
     * when there is none.
     */
    public static P4FileSpec match(String line, ParsePosition pos) {
        int start = pos.getIndex();
        int hash = line.indexOf('#', start);
        if (start >= line.length() || hash == -1) {
            return null;
        }
        int end = hash + 1;
        String startRev = revAt(line, end);
        if (startRev == null) {
            return null;
        }
        end += startRev.length();
        String endRev = startRev;
        if (line.startsWith(",#", end)) {
            String second = revAt(line, end + 2);
            if (second != null) {
                endRev = second;
                end += 2 + second.length();
            }
        }
        pos.setIndex(end);
        return new P4FileSpec(line.substring(start, hash), startRev, endRev);
    }

    private static String revAt(String line, int index) {
        if (line.startsWith("none", index)) {
            return "none";
        }
        int end = index;
        while (end < line.length() && Character.isDigit(line.charAt(end))) {
            end++;
        }
        return end == index ? null : line.substring(index, end);
    }

    private static int parseRev(String rev) {
        String r = rev.startsWith("#") ? rev.substring(1) : rev;
        return "none".equals(r) ? 0 : Integer.parseInt(r);
    }

    public String getPath() {
        return path;
    }

    /**
     * The (last) file revision.
     */
    public int getFileRev() {
        return fileRev;
    }

    public int getStartRev() {
        return startRev;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof P4FileSpec)) {
            return false;
        }
        P4FileSpec that = (P4FileSpec) o;
        return fileRev == that.fileRev && startRev == that.startRev && path.equals(that.path);
    }

    @Override
    public int hashCode() {
        return path.hashCode() * 31 + fileRev;
    }

    @Override
    public String toString() {
        return startRev == fileRev ? path + "#" + fileRev : path + "#" + startRev + ",#" + fileRev;
    }
}
