/*
 * Holds one row of a statistics table. The display name and status are fixed when the row is
 * built, while the three counts can be changed later through setters. ColumnComparators supplies
 * one comparator per sortable column. The numeric columns put larger values first and break ties
 * by case-insensitive name, so rows with equal figures still come out in a stable, readable order.
 */
package com.evbevex.fisheye.web;

import java.util.Comparator;

/**
 * One row of a sortable statistics table (repositories, people): a name with its lines of code,
 * commits and reviews.
 */
public class TableDisplayData {
    private final String displayName;
    /**
     * The counts are not final because callers can set them after the row is built.
     */
    private long loc;
    private long numCommits;
    private long numReviews;
    private final String status;

    /**
     * The columns a table can be sorted on. Numbers sort largest first; names sort in
     * alphabetical order, ignoring case.
     */
    public enum ColumnComparators implements Comparator<TableDisplayData> {
        DISPLAY_NAME {
            public int compare(TableDisplayData a, TableDisplayData b) {
                // Case is ignored, so "apple" and "Apple" compare as equal; both display names
                // must be non-null.
                return String.CASE_INSENSITIVE_ORDER.compare(a.getDisplayName(), b.getDisplayName());
            }
        },
        LOC {
            public int compare(TableDisplayData a, TableDisplayData b) {
                return descending(a.getLoc(), b.getLoc(), a, b);
            }
        },
        COMMITS {
            public int compare(TableDisplayData a, TableDisplayData b) {
                return descending(a.getNumCommits(), b.getNumCommits(), a, b);
            }
        },
        REVIEW {
            public int compare(TableDisplayData a, TableDisplayData b) {
                return descending(a.getNumReviews(), b.getNumReviews(), a, b);
            }
        };

        /** larger first; equal numbers by name */
        private static int descending(long x, long y, TableDisplayData a, TableDisplayData b) {
            // Compares the values instead of subtracting them, so no long overflow can flip the
            // sign. For example, on LOC with a=500 and b=200 this returns -1, putting a first;
            // with 300 and 300 it falls back to the names, so "alpha" comes before "Beta".
            return x != y ? (x > y ? -1 : 1) : DISPLAY_NAME.compare(a, b);
        }
    }

    public TableDisplayData(String displayName, long loc, long numCommits, long numReviews, String status) {
        this.displayName = displayName;
        this.loc = loc;
        this.numCommits = numCommits;
        this.numReviews = numReviews;
        this.status = status;
    }

    public String getDisplayName() {
        return displayName;
    }

    public long getLoc() {
        return loc;
    }

    public void setLoc(long loc) {
        this.loc = loc;
    }

    public long getNumCommits() {
        return numCommits;
    }

    public void setNumCommits(long numCommits) {
        this.numCommits = numCommits;
    }

    public long getNumReviews() {
        return numReviews;
    }

    public void setNumReviews(long numReviews) {
        this.numReviews = numReviews;
    }

    public String getStatus() {
        return status;
    }
}
