package com.evbevex.fisheye.csindex;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.TreeMap;

/**
 * Commit counts by month, year by year, for the activity calendar chart.
 */
public class ActivityCalendar {

    private final TreeMap<Integer, Year> years = new TreeMap<Integer, Year>();

    /**
     * Adds commits to a month.
     *
     * @param yearMonth the month as indexed, "yyyyMM"
     */
    public void addResult(String yearMonth, int count) {
        if (yearMonth == null || yearMonth.length() != 6) {
            return;
        }
        int year;
        int month;
        try {
            year = Integer.parseInt(yearMonth.substring(0, 4));
            month = Integer.parseInt(yearMonth.substring(4, 6));
        } catch (NumberFormatException e) {
            return;
        }
        if (month < 1 || month > 12) {
            return;
        }
        Year y = years.get(year);
        if (y == null) {
            y = new Year(year);
            years.put(year, y);
        }
        y.months.get(month - 1).count += count;
    }

    /**
     * @return the years with commits, oldest first
     */
    public Collection<Year> getYears() {
        return years.values();
    }

    public static class Year {
        private final int year;
        private final List<Month> months = new ArrayList<Month>(12);

        Year(int year) {
            this.year = year;
            for (int i = 1; i <= 12; i++) {
                months.add(new Month(i));
            }
        }

        public int getYear() {
            return year;
        }

        /**
         * @return the twelve months, January first
         */
        public List<Month> getMonths() {
            return months;
        }
    }

    public static class Month {
        private final int month;
        private int count;

        Month(int month) {
            this.month = month;
        }

        /**
         * @return the month, 1 for January
         */
        public int getMonth() {
            return month;
        }

        public int getCount() {
            return count;
        }
    }
}
