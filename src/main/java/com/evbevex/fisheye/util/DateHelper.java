package com.evbevex.fisheye.util;

import antlr.Token;
import antlr.TokenStreamException;

import com.evbevex.fisheye.search.query.QueryLangLexer;
import com.evbevex.fisheye.web.tags.ExpressionUtil;

import java.io.StringReader;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.DateTimeFormatterBuilder;

/**
 * Helps parsing and formatting dates.
 */
public class DateHelper {
    // static fields ======================================================================

    public static final int HOURS_IN_DAY = 24;
    public static final int DAYS_IN_WEEK = 7;
    public static final int MINUTES_IN_HOUR = 60;
    public static final int MINUTES_IN_DAY = HOURS_IN_DAY * MINUTES_IN_HOUR;

    public static final long MS_IN_SECOND = 1000L;
    public static final long MS_IN_MINUTE = MS_IN_SECOND * 60L;
    public static final long MS_IN_HOUR = MS_IN_MINUTE * 60L;
    public static final long MS_IN_DAY = MS_IN_HOUR * 24L;
    public static final long MS_IN_WEEK = MS_IN_DAY * 7L;
    public static final long MS_IN_MONTH = MS_IN_DAY * 30L; // approximation: 30 days
    /**
     * The average Gregorian year is 86,400,000 × 365.242199, which is 31,556,925,993.6, truncated
     * to 31,556,925,993 ms.
     */
    public static final long MS_IN_YEAR = (long) (MS_IN_DAY * 365.242199);

    public static final TimeZone GMT = TimeZone.getTimeZone("GMT");
    public static final LinkedHashSet AVAILABLE_TIMEZONE_IDS = new LinkedHashSet<>();

    private static final String standardGmtDateFormat = "d MMM yyyy HH:mm:ss 'GMT'";


    static {
        String[] ids = TimeZone.getAvailableIDs();
        // The IDs are sorted before insertion, and the LinkedHashSet keeps that alphabetical
        // order.
        Arrays.sort(ids);
        AVAILABLE_TIMEZONE_IDS.addAll(Arrays.asList(ids));
    }


    private static String canonicalFormat = "yyyyMMddHHmmssSSS";
    private static final DurationUnit DEFAULT_DURATION_UNIT = DurationUnit.MINUTE; // what to assume without unit hint
    /**
     * Group 1 is an optionally negative number, such as "12", "1.5" or ".5". Group 2 is the unit
     * letters, which may be absent, after at most one space.
     */
    private static final Pattern DURATION_REGEX = Pattern.compile("(-?\\d+(?:\\.\\d+)?|-?\\.\\d+) ?([a-z]*)");


    public enum Relation {
        TODAY,
        YESTERDAY,
        TOMORROW,
        NEITHER;
    }

    /**
     * Get the map that can be used to populate a time select box.  Keys are a string
     * representation of time as iso time (time part only, no date), values are a string
     * representation of time in a more human readable form (12 hour hh:mm a)
     *
     * @param incrementInMinutes - the increment of the time select box.  e.g A value of 5
     *                           will give you an increment of 5 minutes
     * @return map of iso time values to display values, in order over one day
     */
    public static Map<String, String> getTimeSelectMap(int incrementInMinutes) {
        if (incrementInMinutes <= 0) {
            throw new IllegalArgumentException("increment should be greater than 0, got [" + incrementInMinutes + "]");
        }
        DateTimeFormatter displayFormat = new DateTimeFormatterBuilder()
                .appendClockhourOfHalfday(2)
                .appendLiteral(':')
                .appendMinuteOfHour(2)
                .appendLiteral(' ')
                .appendHalfdayOfDayText()
                .toFormatter();

        DateTimeFormatter valueFormat = new DateTimeFormatterBuilder()
                .appendLiteral('T')
                .appendHourOfDay(2)
                .appendLiteral(':')
                .appendMinuteOfHour(2)
                .appendLiteral(':')
                .appendSecondOfMinute(2)
                .toFormatter();

        // Only the time of day is used. The date part is a fixed base that never shows in either
        // format.
        DateTime time = new DateTime(0, 1, 1, 0, 0, 0, 0);
        // Increments that do not divide 1440 drop the last short interval. For example, 7 gives
        // 205 entries, and the last one is 23:48.
        int increments = MINUTES_IN_DAY / incrementInMinutes;
        // Insertion order is kept, so iteration runs from midnight upward.
        Map<String, String> timeMap = new LinkedHashMap<>(increments);
        for (int i = 0; i < increments; i++) {
            // Keys look like "T09:30:00". Display values use a 12-hour clock, so midnight shows as
            // 12:00.
            timeMap.put(time.toString(valueFormat), time.toString(displayFormat));
            time = time.plusMinutes(incrementInMinutes);
        }
        return timeMap;
    }

    /**
     * Formats the date in a Canonical fashion, hence the method name.
     *
     * @param date the date
     * @return the date format as a string
     */
    public static String formatCanonicalDate(Date date) {
        // A new formatter is made on each call because SimpleDateFormat is not thread-safe. The
        // default time zone applies, and the output is always 17 digits.
        SimpleDateFormat sdf = new SimpleDateFormat(canonicalFormat);
        return sdf.format(date);
    }

    /**
     * Formats a date in a more generic fashion
     *
     * @param date    the time to format
     * @param pattern the pattern for formatting
     * @param tz      the timezone for formatting
     * @return the formatted date
     */
    public static String formatDate(Date date, String pattern, TimeZone tz) {
        SimpleDateFormat sdf = new SimpleDateFormat(pattern);
        if (tz != null) {
            sdf.setTimeZone(tz);
        }
        return sdf.format(date);
    }

    /**
     * Converts a time interval into a nicely formatted string describing the age of
     * an event.  At most the largest 2 units of time will be displayed.  When the timestamp
     * is less than 72 hours old it will show only hours.  After that it will show days,
     * months or years.
     *
     * Eg. Results might look like:
     *     "10 seconds" "5 minutes" "26 hours" "10 days" "3 months and 4 days" "1 year and 7 months"
     *
     * @param msDate the time of the event in milliseconds
     * @param msNow  the current time in milliseconds
     * @return the converted duration as a string
     */
    public static String age(long msDate, long msNow) {
        // we shouldn't get negative, but it's good to be tolerant.
        if (msNow < msDate) {
            long tmp = msDate;
            msDate = msNow;
            msNow = tmp;
        }
        long msDelta = msNow - msDate;

        double dYearsVal, dMonthsVal;
        long dYears, dMonths, dDays, dHours, dMins, dSecs;
        long dMonthsRemainder;

        // work out each largest time unit. Integer division truncates.
        dSecs = msDelta / 1000;                      // int milliseconds => int seconds

        // Each unit is used until it reaches two of the next larger unit. For example, 119 s stays
        // "119 seconds", and 71 hours stays "71 hours".
        if (dSecs < 120) {
            return durationToString(dSecs, "second");         // less than 2mins
        }
        dMins = dSecs / 60;                          // int seconds => int minutes
        if (dMins < 120) {
            return durationToString(dMins, "minute");          // less than 2 hours
        }
        dHours = dMins / 60;                         // int minutes => int hours.
        if (dHours < 72) {
            return durationToString(dHours, "hour");           // less than 3 days
        }
        dDays = dHours / 24;                           // int hours => int days
        if (dDays < 60) {
            return durationToString(dDays, "day");             // less than 2 months
        }
        // years and months are computed as fractions of the average gregorian year
        dYearsVal = dDays / 365.242199;                 // int days => float years
        dMonthsVal = dYearsVal * 12;                  // fractional years => fractional months

        dMonths = (long) dMonthsVal;                       // round months to int

        // below 6 months, show months and days
        if (dMonths < 6) {
            // 0.2855 × 30.4368499 gives 8.69, which truncates to 8, so the result is "3 months and
            // 8 days".
            long dDaysRemainder = (long) ((dMonthsVal - dMonths) * 30.4368499);  // 365.242199 / 12 = 30.4368499  days
            // A zero day remainder falls through to the plain month form below.
            if (dDaysRemainder != 0) {
                return durationToString(dMonths, "month") + " and " + durationToString(dDaysRemainder, "day");
            }
        }
        if (dMonths < 24) {
            return durationToString(dMonths, "month");         // less than 2 years
        }

        dYears = (long) dYearsVal;
        // For example, 800 days gives 2.190 years and 26.28 months. 26 % 12 = 2, so the result is
        // "2 years and 2 months".
        dMonthsRemainder = dMonths % 12;
        if (dMonthsRemainder == 0) {
            return durationToString(dYears, "year");
        } else {
            return durationToString(dYears, "year") + " and " + durationToString(dMonthsRemainder, "month");
        }
    }

    private static String durationToString(long dur, String unit) {
        // Only exactly 1 is singular. Zero is pluralised, as in "0 seconds".
        if (dur == 1)
            return dur + " " + unit;    // if it's just one, don't add an S
        else
            return dur + " " + unit + "s";
    }

    /**
     * Produces output like:
     * in {AGE}
     * today
     * yesterday
     * Sunday
     * last Sunday
     * a moment ago
     * just now
     *
     * @param targetDateMs the target date in millis
     * @param nowMs        the comparison date in millis
     * @param tz           the time zone to use
     * @param locale       the locale to use
     * @return date description
     */
    public static String fuzzyDate(long targetDateMs, long nowMs, TimeZone tz, Locale locale) {
        Date target = new Date(targetDateMs);
        Date now = new Date(nowMs);
        long delta = Math.abs(nowMs - targetDateMs);

        Relation targetDateRelation = getDayRelation(now, target, tz);

        // Equal times count as historical and fall into "a moment ago".
        if (target.after(now)) {
            // upcoming
            if (delta < MS_IN_HOUR) {
                // Arguments are passed in reverse order here. fuzzyAge measures the absolute gap,
                // so the order only affects its day-relation check.
                return "in " + fuzzyAge(nowMs, targetDateMs, tz, locale);
            } else if (targetDateRelation == Relation.TODAY) {
                return "at " + newTimeFormat(DateFormat.SHORT, tz, locale).format(target.getTime());
            } else if (targetDateRelation == Relation.TOMORROW) {
                return "at " + newTimeFormat(DateFormat.SHORT, tz, locale).format(target.getTime())
                        + " tomorrow";
            } else {
                return fuzzyDayName(targetDateMs, nowMs, tz, locale);
            }
        } else {
            // historical
            if (delta < MS_IN_MINUTE) {
                return "a moment ago";
            } else if (delta < MS_IN_MINUTE * 10) {
                return "just now";
            } else if (targetDateRelation == Relation.TODAY) {
                DateFormat df = newTimeFormat(DateFormat.SHORT, tz, locale);
                return df.format(target.getTime());
            } else if (targetDateRelation == Relation.YESTERDAY) {
                DateFormat df = newTimeFormat(DateFormat.SHORT, tz, locale);
                return df.format(target.getTime()) + " yesterday";
            } else {
                return fuzzyDayName(targetDateMs, nowMs, tz, locale);
            }
        }
    }

    /**
     * Produces output like:
     * today
     * tomorrow
     * yesterday
     * Sunday
     * last Sunday
     *
     * @param targetDateMs the target date in millis
     * @param nowMs        the comparison date in millis
     * @param tz           the time zone to use
     * @param locale       the locale to use
     * @return date description
     */
    public static String fuzzyDayName(long targetDateMs, long nowMs, TimeZone tz, Locale locale) {
        Date targetDate = new Date(targetDateMs);
        Date now = new Date(nowMs);

        Relation targetDateRelation = getDayRelation(now, targetDate, tz);

        // Today, tomorrow and yesterday are checked first. So the weekday forms below only apply
        // from two calendar days away.
        if (targetDateRelation == Relation.TODAY) {
            return "today";
        } else if (targetDateRelation == Relation.TOMORROW) {
            return "tomorrow";
        } else if (targetDateRelation == Relation.YESTERDAY) {
            return "yesterday";
        }

        // upcoming dates only show the weekday name within the next six days
        if (targetDate.after(now)) { // upcoming
            // Upcoming dates get a bare weekday up to six days ahead. The historical branch below
            // allows seven days, with "last" in front, so the same weekday never names both this
            // week and next.
            if (withinInterval(6, Calendar.DAY_OF_YEAR, now.getTime(), targetDate.getTime(), tz)) {
                return newDateFormat("EEEE", tz, locale).format(targetDate);
            } else if (withinInterval(1, Calendar.MONTH, now.getTime(), targetDate.getTime(), tz)) {
                return newDateFormat("MMM d", tz, locale).format(targetDate.getTime());
            } else if (withinInterval(0, Calendar.YEAR, now.getTime(), targetDate.getTime(), tz)) {
                return newDateFormat("MMMM", tz, locale).format(targetDate);
            } else {
                return newDateFormat("MMM yyyy", tz, locale).format(targetDate);
            }
        }

        // historical
        if (withinInterval(DAYS_IN_WEEK, Calendar.DAY_OF_YEAR, targetDate.getTime(), now.getTime(), tz)) {
            DateFormat df = newDateFormat("EEEE", tz, locale);
            return "last " + df.format(targetDate);
        } else if (withinInterval(1, Calendar.MONTH, targetDate.getTime(), now.getTime(), tz)) {
            return newDateFormat("MMM d", tz, locale).format(targetDate.getTime());
        } else if (withinInterval(0, Calendar.YEAR, targetDate.getTime(), now.getTime(), tz)) {
            DateFormat df = newDateFormat("MMMM", tz, locale);
            return df.format(targetDate);
        } else {
            DateFormat df = newDateFormat("MMM yyyy", tz, locale);
            return df.format(targetDate);
        }
    }

    /**
     * Produces output like:
     * a few seconds
     * a few minutes
     * 2 hours
     * 47 mins
     * 5 months
     * 8 years
     *
     * @param targetDateMs the target date in millis
     * @param nowMs        the comparison date in millis
     * @param tz           the time zone to use
     * @param locale       the locale to use
     * @return date description
     */
    public static String fuzzyAge(long targetDateMs, long nowMs, TimeZone tz, Locale locale) {
        String unit;
        String units;
        Date target = new Date(targetDateMs);
        Date now = new Date(nowMs);
        Relation targetDateRelation = getDayRelation(now, target, tz);
        Date older;
        Date newer;
        long age;

        if (target.after(now)) { // upcoming
            age = target.getTime() - now.getTime();
            newer = target;
            older = now;
        } else {
            age = now.getTime() - target.getTime();
            newer = now;
            older = target;
        }

        int ageCount;
        if (age < MS_IN_MINUTE) {
            return "a few seconds";
        }
        if (age < MS_IN_MINUTE * 10L) {
            return "a few minutes";
        }

        // Gaps under an hour always show minutes, even when they cross midnight. The day-relation
        // test only applies from one hour up, which gives up to about 47 hours.
        if (age < MS_IN_HOUR) {
            // less than an hour? age is represented in mins
            unit = "min";
            units = "mins";
            ageCount = (int) Math.floor(age / (MS_IN_MINUTE));
        } else if (targetDateRelation == Relation.TODAY || targetDateRelation == Relation.YESTERDAY
                || targetDateRelation == Relation.TOMORROW) {
            // today, yesterday, or tomorrow? age is rep in hours
            unit = "hour";
            units = "hours";
            ageCount = (int) Math.floor(age / (MS_IN_HOUR));
        } else if (withinInterval(DAYS_IN_WEEK * 2 - 1, Calendar.DAY_OF_YEAR, older.getTime(), newer.getTime(), tz)) {
            // <2 weeks away? rep as days
            unit = "day";
            units = "days";
            ageCount = (int) Math.floor(age / MS_IN_DAY);
        } else if (withinInterval(2, Calendar.MONTH, older.getTime(), newer.getTime(), tz)) {
            // <2 months away? rep as weeks
            unit = "week";
            units = "weeks";
            ageCount = (int) Math.floor(age / MS_IN_WEEK);
        } else if (withinInterval(2, Calendar.YEAR, older.getTime(), newer.getTime(), tz)) {
            // <2 years away? rep as months
            unit = "month";
            units = "months";
            // The long division truncates to whole days before dividing by 30.4. For example, 100
            // days gives 3.29, which becomes 3 months.
            ageCount = (int) Math.floor(age / MS_IN_DAY / 30.4);
        } else {
            // more than 2 years away? rep as years
            unit = "year";
            units = "years";
            // For example, 800 days / 365.3 gives 2.19, which becomes 2 years.
            ageCount = (int) Math.floor(age / MS_IN_DAY / 365.3);
        }
        return ageCount + " " + ExpressionUtil.pluralise(unit, units, ageCount);
    }

    /**
     * @param birth    birth time
     * @param now      now time
     * @param timeZone the user's time zone
     * @param locale   the user's locale
     * @return the fuzzy age
     */
    public static String fuzzyTime(Date birth, Date now, TimeZone timeZone, Locale locale) {
        return fuzzyTime(birth, now, timeZone, locale, "h:mm a");
    }

    public static String fuzzyTime(Date birth, Date now, TimeZone timeZone, Locale locale, String nonfuzzyFormat) {
        long age = now.getTime() - birth.getTime();
        // Birth times in the future skip this shortcut, because age is negative.
        if (age >= 0 && age < MS_IN_MINUTE) { // < 1 min?
            return "1 min ago";
        }

        if (getDayRelation(now, birth, timeZone) == Relation.TODAY) {
            int ageCount;
            String unit, units;
            if (age < MS_IN_HOUR) { // < 1 hr?
                // age is <1 hour so represent age as minutes
                unit = "min";
                units = "mins";
                ageCount = (int) Math.floor(age / MS_IN_SECOND / 60);
            } else {
                // age is >1 hour and on the same day, so represent age as hours
                unit = "hr";
                units = "hrs";
                ageCount = (int) Math.floor(age / MS_IN_SECOND / 60 / 60);
            }
            return ageCount + " " + ExpressionUtil.pluralise(unit, units, ageCount) + " ago";
        } else {
            // not today, so format with the non-fuzzy pattern, lower-cased
            return newDateFormat(nonfuzzyFormat, timeZone, locale).format(birth).toLowerCase(Locale.US);
        }
    }

    /**
     * Calculates whether one date is within a certain number of fields (e.g. 6 days) before another.
     *
     * @param n             number of fields (e.g. 3)
     * @param calendarField field (e.g. Calendar.MONTH). Note that DAY_OF_MONTH, DAY_OF_YEAR and DAY_OF_WEEK will
     *                      produce the same result. However if you want weeks, you have to use WEEK_OF_YEAR (not DAY_OF_WEEK).
     * @param timeA         time A is assumed to be older (before) time B
     * @param timeB         time B is assumed to be newer (after) time A
     * @param tz            timezone to use in calculations
     * @return true iff time A is no earlier than n calendarField(s) before the start of time B's calendarField.
     */
    public static boolean withinInterval(int n, int calendarField, long timeA, long timeB, TimeZone tz) {
        // The arguments may come in either order. After the swap, timeA is always the earlier of
        // the two.
        if (timeA > timeB) { // put them in ascending order
            long tmp = timeA;
            timeA = timeB;
            timeB = tmp;
        }
        GregorianCalendar a = new GregorianCalendar(tz);
        a.setTimeInMillis(timeA);

        GregorianCalendar b = new GregorianCalendar(tz);
        b.setTimeInMillis(timeB);
        // B is moved to the start of its field, then back n fields. For example, with n = 6 and
        // DAY_OF_YEAR, B at a Friday afternoon gives the previous Saturday at midnight. With n = 0
        // and YEAR, it gives January 1 of B's year, so the test becomes "same calendar year".
        roundDownToNearest(b, calendarField);
        b.add(calendarField, -n);

        return a.getTimeInMillis() >= b.getTimeInMillis();
    }

    public static void roundDownToNearest(Calendar cal, int calendarField) {
        // Year, month and week fields first set the day within that field to its minimum, then
        // fall through to the shared truncation to midnight below. Hour, minute and second fields
        // return early so the larger fields stay untouched.
        switch (calendarField) {
            case Calendar.YEAR:
            case Calendar.MONTH:
            case Calendar.WEEK_OF_YEAR:
            case Calendar.WEEK_OF_MONTH:
                switch (calendarField) {
                    case Calendar.YEAR:
                        setMinimumValue(cal, Calendar.DAY_OF_YEAR);
                        break;
                    case Calendar.MONTH:
                        setMinimumValue(cal, Calendar.DAY_OF_MONTH);
                        break;
                    default:
                        setMinimumValue(cal, Calendar.DAY_OF_WEEK);
                        break;
                }
                break;
            // Day fields need no day adjustment. They only go through the truncation to midnight
            // below.
            case Calendar.DAY_OF_MONTH: // fall through
            case Calendar.DAY_OF_YEAR: // fall through
            case Calendar.DAY_OF_WEEK:
                break;
            case Calendar.HOUR: // fall through
            case Calendar.HOUR_OF_DAY:
                setMinimumValue(cal, Calendar.MINUTE);
                setMinimumValue(cal, Calendar.SECOND);
                setMinimumValue(cal, Calendar.MILLISECOND);
                return;
            case Calendar.MINUTE:
                setMinimumValue(cal, Calendar.SECOND);
                setMinimumValue(cal, Calendar.MILLISECOND);
                return;
            case Calendar.SECOND:
                setMinimumValue(cal, Calendar.MILLISECOND);
                return;
            // Any other field, such as ERA or AM_PM, is rejected rather than silently ignored.
            default:
                throw new IllegalArgumentException("Unsupported Calendar field: " + calendarField);
        }
        // day and larger fields: truncate to the start of the day
        setMinimumValue(cal, Calendar.HOUR_OF_DAY);
        setMinimumValue(cal, Calendar.MINUTE);
        setMinimumValue(cal, Calendar.SECOND);
        setMinimumValue(cal, Calendar.MILLISECOND);
    }

    private static void setMinimumValue(Calendar cal, int calendarField) {
        // getActualMinimum is used, so the minimum is taken for the calendar's current state.
        cal.set(calendarField, cal.getActualMinimum(calendarField));
    }

    private static DateFormat newTimeFormat(int style, TimeZone tz, Locale locale) {
        DateFormat df = DateFormat.getTimeInstance(style, locale);
        df.setTimeZone(tz);
        return df;
    }

    private static DateFormat newDateFormat(String pattern, TimeZone tz, Locale locale) {
        SimpleDateFormat df = new SimpleDateFormat(pattern, locale);
        df.setTimeZone(tz);
        return df;
    }

    /**
     * A way to deconstruct time into components useful for display.
     * @param time the time to deconstruct
     * @return an int array that contains [year, month (1-12), day, hour (0-23), min, sec]
     */
    public static int[] timeToComponents(long time) {
        // Always in GMT, whatever the default zone is, so it round-trips with the GMT overload of
        // componentsToTime.
        GregorianCalendar date = new GregorianCalendar(GMT);
        date.setTimeInMillis(time);
        int[] components = new int[6];
        components[0] = date.get(Calendar.YEAR);
        // The array holds 1 to 12, while componentsToTime subtracts 1 again.
        components[1] = date.get(Calendar.MONTH) + 1; // Calendar months are 0-based
        components[2] = date.get(Calendar.DAY_OF_MONTH);
        components[3] = date.get(Calendar.HOUR_OF_DAY);
        components[4] = date.get(Calendar.MINUTE);
        components[5] = date.get(Calendar.SECOND);
        return components;
    }

    public static long componentsToTime(int[] components) {
        return componentsToTime(
                components[0],
                components[1],
                components[2],
                components[3],
                components[4],
                components[5]);
    }

    /**
     * Break-down components (as returned from timeToComponents() ) back into a millisecond timestamp.
     * <p/>
     * Matches the GMT assumption made in {@link #timeToComponents(long)}.
     */
    public static long componentsToTime(int year, int month1, int date, int hr, int min, int sec) {
        return componentsToTime(year, month1, date, hr, min, sec, GMT);
    }

    public static long componentsToTime(int year, int month1, int date, int hr, int min, int sec, TimeZone tz) {
        GregorianCalendar date1 = new GregorianCalendar(tz);
        // set(year, month, ...) does not touch milliseconds, and a new calendar starts at the
        // current instant. Without this line, the result would carry the current millisecond.
        date1.set(Calendar.MILLISECOND, 0);
        date1.set(year, month1 - 1, date, hr, min, sec); // months are 0-11 so we have to
        // correct for 1-12
        long ms = date1.getTimeInMillis();
        return (ms / 1000) * 1000; // truncate to whole seconds
    }

    /**
     * Parses a textual date using the query language lexer.
     *
     * @param date the text to parse. If no date is given at all, you'll get null so check.
     * @param now  if parsing relative dates (i.e. 'now', '1 day ago' etc) this is the 'now' date.
     * @param tz   the user's timezone
     * @return the parsed time in milliseconds, or null if the text is not a date
     */
    public static Long parseDate(String date, long now, TimeZone tz) {
        if (date == null || date.length() == 0) {
            return null;
        }

        QueryLangLexer lex = new QueryLangLexer(new StringReader(date));
        // now and timezone must be set before the first token is read, because relative dates such
        // as "1 day ago" resolve against them.
        lex.now = now;
        lex.timezone = tz;

        Token tok;
        try {
            // Only the first token is examined, so any text after a leading date is ignored.
            tok = lex.nextToken(); // we're only interested in a date and in nothing else.
        } catch (TokenStreamException e) {
            return null;
        }
        // 90 is the lexer's date token type
        if (tok.getType() != 90) {
            return null;
        }

        QueryLangLexer.DateToken dt = (QueryLangLexer.DateToken) tok;
        return dt.date;
    }

    /**
     * @param date time
     * @param tz   timezone
     * @return Calendar object representing time, modified for the timezone tz.
     */
    public static Calendar timeAsCalendar(long date, TimeZone tz) {
        GregorianCalendar cal = new GregorianCalendar(tz);
        cal.setTimeInMillis(date);
        return cal;
    }

    /**
     * @param day the day in question
     * @param tz  the TimeZone in question
     * @return date set to the last millisecond of the day, according to the specified timezone.
     */
    public static Date getEndOfDay(Date day, TimeZone tz) {
        GregorianCalendar cal = new GregorianCalendar(tz);
        cal.setTime(day);
        // getMaximum gives 23:59:59.999 in tz.
        cal.set(Calendar.HOUR_OF_DAY, cal.getMaximum(Calendar.HOUR_OF_DAY));
        cal.set(Calendar.MINUTE, cal.getMaximum(Calendar.MINUTE));
        cal.set(Calendar.SECOND, cal.getMaximum(Calendar.SECOND));
        cal.set(Calendar.MILLISECOND, cal.getMaximum(Calendar.MILLISECOND));
        return cal.getTime();
    }

    /**
     * @param day the day in question
     * @param tz  the TimeZone in question
     * @return date set to the first millisecond of the day, according to the specified timezone.
     */
    public static Date getStartOfDay(Date day, TimeZone tz) {
        return getStartOfDayAsCalendar(day, tz).getTime();
    }

    /**
     * @param day the day in question
     * @param tz  the TimeZone in question
     * @return calendar set to the first millisecond of the day, according to the specified timezone.
     */
    public static Calendar getStartOfDayAsCalendar(Date day, TimeZone tz) {
        GregorianCalendar cal = new GregorianCalendar(tz);
        cal.setTime(day);
        // getMinimum gives 00:00:00.000 in tz.
        cal.set(Calendar.HOUR_OF_DAY, cal.getMinimum(Calendar.HOUR_OF_DAY));
        cal.set(Calendar.MINUTE, cal.getMinimum(Calendar.MINUTE));
        cal.set(Calendar.SECOND, cal.getMinimum(Calendar.SECOND));
        cal.set(Calendar.MILLISECOND, cal.getMinimum(Calendar.MILLISECOND));
        return cal;
    }

    public static String toGmtString(Date date) {
        SimpleDateFormat fmt = new SimpleDateFormat(standardGmtDateFormat, Locale.ENGLISH);
        fmt.setTimeZone(GMT);
        return fmt.format(date);
    }

    /**
     * Return a calendar representing the start of today in the given timezone.
     */
    public static Calendar getStartOfTodayAsCalendar(TimeZone tz) {
        return getStartOfDayAsCalendar(new Date(), tz);
    }

    /**
     * Given the date to consider as 'today' and another, returns a relationship between the two.
     * This is calendar-aware and deals with daylight savings etc.
     *
     * @param today you can pass now as this, the start time does not have to be for only a day.
     * @param test  the date to test for.
     * @param tz    the timezone
     * @return whether yesterday, today or tomorrow, otherwise neither.
     */
    public static Relation getDayRelation(Date today, Date test, TimeZone tz) {
        // Each boundary is built with add(DATE) rather than by adding MS_IN_DAY, so days that are
        // 23 or 25 hours long across a daylight-saving change keep their real midnight.
        Calendar startOfDay = getStartOfDayAsCalendar(today, tz);

        GregorianCalendar startOfYesterday = new GregorianCalendar(tz);
        // A separate calendar is used so that startOfDay is never moved by the additions.
        startOfYesterday.setTimeInMillis(startOfDay.getTimeInMillis());
        startOfYesterday.add(Calendar.DATE, -1);

        GregorianCalendar startOfTomorrow = new GregorianCalendar(tz);
        startOfTomorrow.setTimeInMillis(startOfDay.getTimeInMillis());
        startOfTomorrow.add(Calendar.DATE, 1);

        GregorianCalendar startOfDayAfterTomorrow = new GregorianCalendar(tz);
        startOfDayAfterTomorrow.setTimeInMillis(startOfTomorrow.getTimeInMillis());
        startOfDayAfterTomorrow.add(Calendar.DATE, 1);

        DateHelper.Relation relation = DateHelper.Relation.NEITHER;
        // Each range is half-open. Midnight at the start of tomorrow counts as TOMORROW, not
        // TODAY.
        if (test.getTime() >= startOfDay.getTimeInMillis() && test.getTime() < startOfTomorrow.getTimeInMillis()) {
            relation = DateHelper.Relation.TODAY;
        } else if (test.getTime() >= startOfYesterday.getTimeInMillis() && test.getTime() < startOfDay.getTimeInMillis()) {
            relation = DateHelper.Relation.YESTERDAY;
        } else if (test.getTime() >= startOfTomorrow.getTimeInMillis() && test.getTime() < startOfDayAfterTomorrow.getTimeInMillis()) {
            relation = DateHelper.Relation.TOMORROW;
        }
        return relation;
    }

    /**
     * Comapares two dates based on the calendar field provided. So e.g. pass in calendar.MONTH to compare only the
     * months of the two dates.
     */
    public static boolean sameDateComponent(Date a, Date b, int calendarField) {
        // The default time zone is used. Only the one field is compared, so the same month in
        // different years counts as equal.
        GregorianCalendar cal = new GregorianCalendar();

        cal.setTime(a);
        int val = cal.get(calendarField);

        cal.setTime(b);
        int bval = cal.get(calendarField);

        return val == bval;
    }

    /**
     * Represents a unit of time used in duration.
     */
    private static enum DurationUnit {
        HOUR("hour", "h", 60),
        MINUTE("minute", "m", 1);

        private String name;
        private long minutes;
        private String shortFormat;

        DurationUnit(String name, String shortFormat, long minutes) {
            this.name = name;
            this.minutes = minutes;
            this.shortFormat = shortFormat;
        }

        public long minutes() {
            return minutes;
        }

        public String shortFormat() {
            return shortFormat;
        }

        public static DurationUnit fromPrefix(String prefix) {
            DurationUnit result = null;
            // An empty prefix returns null here. Callers substitute the default unit before they
            // get this far.
            if (prefix.length() > 0) {
                for (DurationUnit unit : values()) {
                    String plural = unit.name + "s";
                    // A prefix matches only at the start of the plural name. Units are tried in
                    // declaration order, so the first plural starting with the text wins. For
                    // example, "h" and "hours" give HOUR, and "m" and "min" give MINUTE.
                    if (plural.startsWith(prefix)) {
                        result = unit;
                        break;
                    }
                }
            }

            return result;
        }
    }

    /**
     * Given a duration string in the format produced by {@link #formatDurationMinutes(long)}, extract and return the
     * total number of minutes indicated by the duration. If the unit component of the duration is not present,
     * we treat it as minutes.
     * <p/>
     * Examples of valid durations:
     * <pre>
     *  1h 45m
     *  45m
     *  60
     * </pre>
     * Abbreviations such as h and m are supported but full names will also work.
     *
     * @param text duration string
     * @return duration minutes or null if text is invalid/no duration found
     */
    public static Long getDurationMinutes(String text) {
        long minutes = 0;
        boolean validDurationSeen = false;

        // The text must not be null. It is lowercased because the regex only accepts lowercase
        // unit letters. find() skips any text between matches, so "1h, 45m" still gives 105.
        Matcher matcher = DURATION_REGEX.matcher(text.trim().toLowerCase());
        while (matcher.find()) {
            // The unit is applied before rounding. So "1.5h" gives 1.5 times 60, which is 90
            // minutes.
            double magnitude = Double.valueOf(matcher.group(1)).doubleValue();
            DurationUnit unit = (StringUtil.nullOrEmpty(matcher.group(2))) ? DEFAULT_DURATION_UNIT :
                    DurationUnit.fromPrefix(matcher.group(2));

            // One negative magnitude or unrecognised unit makes the whole text invalid, even when
            // earlier parts were valid.
            if (magnitude < 0 || unit == null) {
                return null;
            }

            validDurationSeen = true;
            minutes += Math.round(magnitude * unit.minutes());
        }

        // Null means no number was found at all, for example for empty or purely alphabetic text.
        return (!validDurationSeen) ? null : minutes;
    }

    /**
     * Given a duration string in the format produced by {@link #formatDurationMilliseconds(long)}, extract and
     * return the total number of milliseconds indicated by the duration. If the unit component of the duration is not
     * present, we treat it as minutes.
     * <p/>
     * Examples of valid durations:
     * <pre>
     *  1h 45m
     *  45m
     *  60
     * </pre>
     * Abbreviations such as h and m are supported but full names will also work.
     *
     * @param text duration string
     * @return duration milliseconds or null if text is invalid/no duration found
     */
    public static Long getDurationMilliseconds(String text) {
        Long minutes = getDurationMinutes(text);
        return minutes == null ? null : minutes * MS_IN_MINUTE;
    }

    /**
     * Given a number of minutes, return a string representation using terse units such as h and m.
     * <p/>
     * Examples:
     * <pre>
     *  10 => 10m
     *  120 => 2h
     *  150 => 2h 30m
     * </pre>
     *
     * @param minutes minutes
     * @return string representation in the format described above
     * @see #formatDurationMilliseconds(long)
     */
    public static String formatDurationMinutes(long minutes) {
        // Zero and negative inputs both format as "0m".
        if (minutes <= 0) {
            return "0" + DEFAULT_DURATION_UNIT.shortFormat();
        }

        List<String> components = new ArrayList<String>();
        // values() runs HOUR before MINUTE, and each step keeps only the remainder for the next
        // one. For example, 150 gives 2h, leaves 30, then gives 30m, so the result is "2h 30m".
        for (DurationUnit unit : DurationUnit.values()) {
            long quotient = Double.valueOf(Math.floor((double) minutes / unit.minutes())).longValue();
            // Units whose quotient is zero are left out, so 120 gives "2h", not "2h 0m".
            if (quotient > 0) {
                components.add(String.format("%d%s", quotient, unit.shortFormat()));
            }

            minutes = minutes % unit.minutes();
        }

        return StringUtil.join(components, " ");
    }

    /**
     * Given a number of milliseconds, return a string representation using terse units such as h and m.
     * <p/>
     * Examples:
     * <pre>
     *  600000 => 10m
     *  7200000 => 2h
     *  9000000 => 2h 30m
     * </pre>
     *
     * @param milliseconds milliseconds
     * @return string representation in the format described above
     * @see #formatDurationMinutes(long)
     */
    public static String formatDurationMilliseconds(long milliseconds) {
        // Milliseconds are truncated to whole minutes first, so 90000 gives 1 minute, which
        // formats as "1m".
        return formatDurationMinutes(milliseconds / MS_IN_MINUTE);
    }

    /**
     * As its name suggests, this is a convenience method, primarily intended for use in display logic when presenting
     * the difference between two dates.
     * <p/>
     * For a given timezone, are two days on the same 'day' ?
     * <pre>
     * <ul>
     *
     * <li>2pm 7th July versus 9:30 am 7th July : same day
     * <li>9am 7th Aug versus 9.30 am 6th Aug : not same day
     * <li>9.30 am 7th Aug versus 9.30 am 6th Aug : not same day
     *
     * </ul>
     * </pre>
     * It's not intended to be internationally or chronologically perfect, but does deal with rollovers etc.
     * <p/>
     * You need to supply a timezone that the user is likely to have entered the dates in.
     */
    public static boolean isSameDay(Date date1, Date date2, TimeZone tz) {
        // This compares the exact instants of the two midnights in tz.
        return getStartOfDay(date1, tz).equals(getStartOfDay(date2, tz));
    }

    /**
     * Compares day, month and year of the two dates in the given timezone.
     *
     * @param timeZone timezone to use
     * @param date1    Date 1
     * @param date2    Date 2
     * @return true if both dates fall on the same day
     */
    public static boolean isSameDay(TimeZone timeZone, Date date1, Date date2) {
        Calendar c1 = Calendar.getInstance(timeZone);
        c1.setTime(date1);
        Calendar c2 = Calendar.getInstance(timeZone);
        c2.setTime(date2);
        // Day, month and year must all match. Matching the day of the month alone is not enough.
        return ((c1.get(Calendar.DAY_OF_MONTH) == c2.get(Calendar.DAY_OF_MONTH)) &&
                (c1.get(Calendar.MONTH) == c2.get(Calendar.MONTH)) &&
                (c1.get(Calendar.YEAR) == c2.get(Calendar.YEAR)));
    }

    /**
     * Same as {@link #isSameYear(Date, Date, TimeZone)} with the timezone first.
     *
     * @param timeZone local timezone of the user
     * @param date1    Date 1
     * @param date2    Date2
     * @return t/f
     */
    public static boolean isSameYear(TimeZone timeZone, Date date1, Date date2) {
        return isSameYear(date1, date2, timeZone);
    }

    public static boolean isSameYear(Date date1, Date date2, TimeZone tz) {
        Calendar c1 = Calendar.getInstance(tz);
        c1.setTime(date1);
        Calendar c2 = Calendar.getInstance(tz);
        c2.setTime(date2);
        return (c1.get(Calendar.YEAR) == c2.get(Calendar.YEAR));
    }

    /**
     * Round to the nearest half hour Eg 3:15-3:45 rounds to 3:30, 3:45 - 4:15 rounds to 4:00
     *
     * @param input the date to round
     * @return the rounded date
     */
    public static Date getNearestHalfHour(Date input) {
        // The default time zone applies.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(input);
        int minute = calendar.get(Calendar.MINUTE);
        // For example, 3:44 rounds to 3:30 and 3:45 rounds to 4:00. add() carries into the next
        // day when the hour is 23.
        if (minute >= 45) {
            calendar.add(Calendar.HOUR, 1);
            minute = 0;
        } else if (minute >= 15) {
            minute = 30;
        } else {
            minute = 0;
        }
        calendar.set(Calendar.MINUTE, minute);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }
}
