package com.evbevex.crucible.reports;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * A span of time for reports, from one date to another; either end may be open (null). Dates are
 * written and read as yyyy-MM-dd.
 */
public class Period {
    private static final String DATE_FORMAT = "yyyy-MM-dd";

    private Date from;
    private Date to;

    public Date getFrom() {
        return from;
    }

    public void setFrom(Date from) {
        this.from = from;
    }

    public Date getTo() {
        return to;
    }

    public void setTo(Date to) {
        this.to = to;
    }

    /**
     * Sets the period to end now and start count units back.
     *
     * @param calendarField the unit, a {@link Calendar} field such as Calendar.DAY_OF_YEAR
     */
    public void tMinus(int count, int calendarField) {
        Calendar cal = Calendar.getInstance();
        to = cal.getTime();
        cal.add(calendarField, -count);
        from = cal.getTime();
    }

    /**
     * Sets the period to the last 14 days.
     */
    public void lastFortnight() {
        tMinus(14, Calendar.DAY_OF_YEAR);
    }

    public String getFromStr() {
        return format(from);
    }

    /**
     * An empty or unreadable date leaves the start open.
     */
    public void setFromStr(String fromStr) {
        from = parse(fromStr);
    }

    public String getToStr() {
        return format(to);
    }

    /**
     * An empty or unreadable date leaves the end open.
     */
    public void setToStr(String toStr) {
        to = parse(toStr);
    }

    private static String format(Date date) {
        return date == null ? "" : new SimpleDateFormat(DATE_FORMAT).format(date);
    }

    private static Date parse(String text) {
        if (text == null || text.trim().length() == 0) {
            return null;
        }
        try {
            return new SimpleDateFormat(DATE_FORMAT).parse(text.trim());
        } catch (ParseException e) {
            return null;
        }
    }

    public String toString() {
        return getFromStr() + ".." + getToStr();
    }
}
