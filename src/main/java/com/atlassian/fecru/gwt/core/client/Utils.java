/*
 * Static client-side helpers that show, hide and restyle DOM elements and widgets, report errors,
 * and format dates. Errors go to up to three places: the GWT development log, the server log
 * through a logging RPC, and a modal ErrorDialog. The date formatters use the TimeZone from
 * getTimeZone, which reads an offset from a host-page window variable on every call and falls back
 * to the browser's offset. Page values such as the context are read through JSNI from $wnd, so the
 * host page must define them before this code runs.
 */
package com.atlassian.fecru.gwt.core.client;

import com.atlassian.fecru.gwt.core.client.ui.ErrorDialog;
import com.atlassian.fecru.gwt.core.shared.HumanReadableError;
import com.google.gwt.core.client.GWT;
import com.google.gwt.dom.client.Element;
import com.google.gwt.dom.client.Style;
import com.google.gwt.i18n.client.DateTimeFormat;
import com.google.gwt.i18n.client.TimeZone;
import com.google.gwt.user.client.DOM;
import com.google.gwt.user.client.ui.UIObject;
import com.google.gwt.user.datepicker.client.CalendarUtil;

import java.util.Date;

public class Utils {
    /**
     * Visibility hidden keeps the element's layout space, unlike hideElement, which sets display
     * none and collapses it.
     */
    public static void makeElementVisible(Element e, boolean visible) {
        e.getStyle().setVisibility(visible ? Style.Visibility.VISIBLE : Style.Visibility.HIDDEN);
    }

    public static void hideElement(Element e) {
        e.getStyle().setDisplay(Style.Display.NONE);
    }

    public static void showElementBlock(Element e) {
        e.getStyle().setDisplay(Style.Display.BLOCK);
    }

    public static void showElementInline(Element e) {
        e.getStyle().setDisplay(Style.Display.INLINE);
    }

    public static void showElementInlineBlock(Element e) {
        e.getStyle().setDisplay(Style.Display.INLINE_BLOCK);
    }

    /**
     * Returns the DOM parent of the widget's root element.
     */
    public static Element getGrandParent(UIObject object) {
        return object.getElement().getParentElement();
    }

    public static void addOrRemoveStyleName(UIObject uiObject, String name, boolean add) {
        if (add) {
            uiObject.addStyleName(name);
        } else {
            uiObject.removeStyleName(name);
        }
    }

    /**
     * Adds one name and removes the other, so exactly one of a two-state pair stays applied: state
     * true adds trueName and removes falseName. The add happens first, so if both names are equal
     * the class ends up removed.
     */
    public static void swapStyleNames(UIObject uiObject, String trueName, String falseName, boolean state) {
        String addName;
        String removeName;

        if (state) {
            addName = trueName;
            removeName = falseName;
        } else {
            addName = falseName;
            removeName = trueName;
        }

        uiObject.addStyleName(addName);
        uiObject.removeStyleName(removeName);
    }

    /**
     * Reports in three steps: the development log, the server log, then a dialog for the user. The
     * RPC result goes to an EmptyAsyncCallback, so the dialog appears without waiting for the
     * server.
     */
    public static void reportError(String errorMessage) {
        GWT.log("Error:" + errorMessage);
        // Report to server-side logs
        LoggingRPCService.App.getInstance().error(errorMessage, new EmptyAsyncCallback());

        // Show the user
        reportUserError(errorMessage);
    }

    /**
     * Only shows the dialog and writes nothing to the server log, so messages meant for users do
     * not fill the server logs.
     */
    public static void reportUserError(String errorMessage) {
        ErrorDialog ed = new ErrorDialog();
        ed.addError(errorMessage);
        ed.show();
    }

    public static void reportError(String errorMessage, Throwable t) {
        GWT.log(errorMessage, t);

        // Builds one text holding the message, the throwable and each stack frame on its own
        // indented line. The same text goes to the server and the dialog.
        String s = errorMessage + ":" + t.toString();
        for (StackTraceElement e : t.getStackTrace()) {
            s += "\n        " + e.toString();
        }

        // Report to server-side logs
        LoggingRPCService.App.getInstance().error(s, new EmptyAsyncCallback());

        // Show the user
        ErrorDialog ed = new ErrorDialog();
        ed.addError(s);
        ed.show();
    }

    /**
     * Like reportError but shows no dialog. getTimeZone uses it, so a missing offset never
     * interrupts the user.
     */
    public static void logError(String errorMessage) {
        GWT.log(errorMessage);

        // Report to server-side logs
        LoggingRPCService.App.getInstance().error(errorMessage, new EmptyAsyncCallback());
    }

    /**
     * Errors marked HumanReadableError show only their readable text and are not logged to the
     * server. Any other throwable is fully reported, with source as the message prefix.
     */
    public static GWT.UncaughtExceptionHandler uncaughtExceptionHandler(final String source) {
        return new GWT.UncaughtExceptionHandler() {
            public void onUncaughtException(Throwable e) {
                if (e instanceof HumanReadableError) {
                    reportUserError(((HumanReadableError)e).getHumanReadableError());
                } else {
                    reportError(source, e);
                }
            }
        };
    }

    private static DateTimeFormat FORMAT_LONG = DateTimeFormat.getFormat("dd MMMM yyyy HH:mm");

    public static String longDate(Date date) {
        return FORMAT_LONG.format(date, getTimeZone());
    }

    private static final DateTimeFormat FORMAT_BRIEF_TODAY = DateTimeFormat.getFormat("HH:mm");
    private static final DateTimeFormat FORMAT_BRIEF_THIS_YEAR = DateTimeFormat.getFormat("dd MMM");
    private static final DateTimeFormat FORMAT_BRIEF_FULL = DateTimeFormat.getFormat("dd MMM yy");

    /**
     * Picks the briefest unambiguous form. A date later than now gets the full day, month and
     * two-digit year; the same calendar day gives only hours and minutes; the same year gives day
     * and month; anything older gets the full form again.
     */
    public static String shortDate(Date date, Date now) {

        TimeZone timeZone = getTimeZone();

        if (now.getTime() < date.getTime()) {
            return FORMAT_BRIEF_FULL.format(date, timeZone);
        } else if (CalendarUtil.isSameDate(now, date)) {
            return FORMAT_BRIEF_TODAY.format(date, timeZone);
        } else if (isSameYear(now, date)) {
            return FORMAT_BRIEF_THIS_YEAR.format(date, timeZone);
        } else {
            return FORMAT_BRIEF_FULL.format(date, timeZone);
        }
    }

    private static final DateTimeFormat FORMAT_YEAR = DateTimeFormat.getFormat("yyyy");

    /**
     * Compares the four-digit year strings of the two dates.
     */
    private static boolean isSameYear(Date d1, Date d2) {
        return FORMAT_YEAR.format(d1).equals(FORMAT_YEAR.format(d2));
    }

    /**
     * After reporting, this returns null, so callers must check the result before using it.
     */
    public static Element getElementById(String id) {
        Element e = DOM.getElementById(id);
        if (e == null) {
            reportError("Page does not contain an element with id '" + id + "'");
            return null;
        }
        return e;
    }

    /**
     * Returns null when the window value is absent or falsy, after a user-visible report.
     */
    public static String getContext() {
        final String s = readFishEyePageContext();

        if (s == null) {
            reportError("Couldn't find fishEyePageContext value");
        }

        return s;
    }

    /**
     * The fallback, `-getTimezoneOffset()`, is minutes east of UTC: at UTC+2 the browser gives
     * -120, so offset is 120. A parsable window value replaces it, and an unparsable one keeps the
     * browser value. The final negation turns 120 back into -120, the sign convention of
     * Date.getTimezoneOffset that createTimeZone expects.
     */
    public static TimeZone getTimeZone() {
        String s = readFishEyeUserTimeZoneOffset();
        int offset = -new Date().getTimezoneOffset();

        if (s == null) {
            logError("Error: Couldn't find a fishEyeUserTimeZoneOffset value");
        } else {
            try {
                offset = Integer.parseInt(s); // now in minutes
            } catch (NumberFormatException e) {
                logError("Error: Couldn't find a fishEyeUserTimeZoneOffset value");
            }
        }

        return TimeZone.createTimeZone(-offset);
    }

    /**
     * $wnd is the host page's window, not the GWT module's own frame. Any falsy value comes back
     * as null.
     */
    private static native String readFishEyePageContext() /*-{
        if ($wnd.fishEyePageContext) {
            return $wnd.fishEyePageContext;
        } else {
            return null;
        }
    }-*/;

    private static native String readFishEyeUserTimeZoneOffset() /*-{
        if ($wnd.fishEyeUserTimeZoneOffset) {
            return $wnd.fishEyeUserTimeZoneOffset;
        } else {
            return null;
        }
    }-*/;

    /**
     * Counts whitespace-only strings as empty.
     */
    public static boolean isEmptyOrNull(String value) {
        return value == null || "".equals(value.trim());
    }
}
