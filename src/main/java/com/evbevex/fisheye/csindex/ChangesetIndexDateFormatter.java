package com.evbevex.fisheye.csindex;

import com.evbevex.fisheye.util.DateHelper;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Formats a changeset's date into the terms indexed with it (hour, day, week, month, ...), so that
 * charts can count commits by each. The timestamp is in GMT; the calendar terms are in the
 * server's time zone.
 */
public class ChangesetIndexDateFormatter {

    /**
     * The date terms indexed, each with its format.
     */
    public enum IndexedDateFormat {
        TIMESTAMP("yyyyMMddHHmmssSSS"),
        HOUR_OF_DAY("HH"),
        DAY_OF_WEEK("EEE"),
        DAY_OF_MONTH("dd"),
        YEAR_MONTH("yyyyMM"),
        YEAR_WEEK("YYYYww");

        private final String pattern;

        IndexedDateFormat(String pattern) {
            this.pattern = pattern;
        }

        /**
         * @return a new format (formats are not thread-safe)
         */
        public SimpleDateFormat getSimpleDateFormat() {
            SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
            if (this == TIMESTAMP) {
                format.setTimeZone(DateHelper.GMT);
            }
            return format;
        }

        public DateFormat getDateFormat() {
            return getSimpleDateFormat();
        }
    }

    public String formatTimestamp(Date date) {
        return IndexedDateFormat.TIMESTAMP.getSimpleDateFormat().format(date);
    }

    public String formatHourOfDay(Date date) {
        return IndexedDateFormat.HOUR_OF_DAY.getSimpleDateFormat().format(date);
    }

    public String formatDayOfWeek(Date date) {
        return IndexedDateFormat.DAY_OF_WEEK.getSimpleDateFormat().format(date);
    }

    public String formatDayOfMonth(Date date) {
        return IndexedDateFormat.DAY_OF_MONTH.getSimpleDateFormat().format(date);
    }

    public String formatYearMonth(Date date) {
        return IndexedDateFormat.YEAR_MONTH.getSimpleDateFormat().format(date);
    }

    public static String formatYearWeek(Date date) {
        return IndexedDateFormat.YEAR_WEEK.getSimpleDateFormat().format(date);
    }
}
