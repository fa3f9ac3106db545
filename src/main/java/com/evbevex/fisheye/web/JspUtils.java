/*
 * Helper methods for JSP pages: date and number formatting, integer ranges, product and security
 * flags read from the global AppConfig, maintenance status from a Spring bean, committer-name
 * cleanup, and turning prefixed map entries into escaped attribute text. The instance methods keep
 * no state, so one instance can serve any number of pages. The static map helpers work as a chain:
 * extractMapEntriesWithAttrKeyPrefix selects the keys that start with "html-", and
 * mapToXMLAttributes renders the resulting entries through ENTRY_TO_XML_ATTRIBUTE.
 */
package com.evbevex.fisheye.web;

import com.atlassian.crucible.maintenance.MaintenanceManager;
import com.atlassian.guava.base.Function;
import com.atlassian.guava.base.Joiner;
import com.atlassian.guava.collect.Iterables;
import com.evbevex.fisheye.AppConfig;
import com.evbevex.fisheye.config.RootConfig;
import com.evbevex.fisheye.config.SpringContext;
import com.evbevex.fisheye.config1.SecurityType;
import com.evbevex.fisheye.logging.Logs;
import com.evbevex.fisheye.rep.DbException;
import com.evbevex.fisheye.user.UserManager;
import com.evbevex.fisheye.util.DateHelper;
import com.evbevex.fisheye.web.tags.ExpressionUtil;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Pattern;

import javax.annotation.Nonnull;

public class JspUtils {

    /**
     * Renders one entry in the form key="value", escaping the key as an HTML id or name and the
     * value as a string, so map contents can be placed inside a tag.
     */
    public static final Function<Map.Entry<String, String>, String> ENTRY_TO_XML_ATTRIBUTE = new Function<Map.Entry<String, String>, String>() {
        public String apply(@Nonnull Map.Entry<String, String> input) {
            return ExpressionUtil.escapeHtmlIdOrName(input.getKey()) + "=\"" + ExpressionUtil.escapeString(input.getValue()) + "\"";
        }
    };

    public String formatDate(long aDate, String format) {
        // A new formatter is built on each call, so no SimpleDateFormat, which is not thread-safe,
        // is shared. Locale.US fixes month and day names whatever the server locale is.
        SimpleDateFormat fmt = new SimpleDateFormat(format, Locale.US);
        return fmt.format(new Date(aDate));
    }

    public long getNow() {
        return System.currentTimeMillis();
    }

    public Date getNowValue() {
        return new Date(getNow());
    }

    public String getServerTimeZone() {
        // Reports the JVM default time zone, not the zone of the user.
        return TimeZone.getDefault().getID();
    }

    @SuppressWarnings("unchecked")
    public List range(int start, int end) {
        // The range is half-open, so range(3, 6) gives [3, 4, 5] and equal bounds give an empty
        // list. When end is below start, len is negative and the ArrayList constructor throws
        // IllegalArgumentException.
        int len = end - start;
        ArrayList list = new ArrayList(len);
        for (int i = 0; i < len; i++) {
            list.add(i + start);
        }
        return list;
    }

    public String age(long birth, long now) {
        return DateHelper.age(birth, now);
    }

    public String formatPercentage(double p) {
        // Uses the default locale's percent format, which multiplies by 100, so 0.25 becomes "25%"
        // in an English locale.
        return NumberFormat.getPercentInstance().format(p);
    }

    public boolean isLoginPossible() {
        UserManager um = AppConfig.getsConfig().getUserManager();
        try {
            return um.isLoginPossible();
        } catch (DbException e) {
            // A database error is logged and the method falls through to true, so pages treat
            // login as possible when the check fails.
            Logs.APP_LOG.warn("problem", e);
        }
        return true;
    }

    public boolean isSignupAllowed() {
        SecurityType securityConfig = AppConfig.getsConfig().getConfig().getSecurity();

        return securityConfig.getBuiltIn().getSignup().getEnabled();
    }

    public boolean isCrucibleOnly() {
        return AppConfig.isCrucibleOnly();
    }

    public boolean isFisheyeOnly() {
        return AppConfig.isFishEyeOnly();
    }

    public boolean isCrucible() {
        return AppConfig.isCrucible();
    }

    public boolean isAdminPasswordSet() {
        return AppConfig.getsConfig().getAdminConfig().haveDoneInitialSetup();
    }

    public String getAppName() {
        return AppConfig.getProductName();
    }

    public boolean getRequiresLogin() {
        RootConfig root = AppConfig.getsConfig();
        // Login is required exactly when the security configuration disallows anonymous access.
        return !root.getConfig().getSecurity().getAllowAnon();
    }

    private MaintenanceManager getMaintenanceManager() {
        // The bean is looked up by name on each call rather than held in a field.
        return (MaintenanceManager) SpringContext.getComponent("maintenanceManager");
    }

    public boolean isDownForMaintenance() {
        return getMaintenanceManager().isDownForMaintenance();
    }

    public String getMaintenanceMessage() {
        return getMaintenanceManager().getMessage();
    }

    /**
     * Matches a trailing "<user@host>" part with the whitespace around it. For example, "Ann
     * <ann@host>" becomes "Ann", while a name with no bracketed address is returned unchanged.
     */
    private static Pattern rgxCommitterEmail = Pattern.compile("\\s*<\\S+@\\S+>\\s*$");

    public static String stripEmailFromCommitter(String committer) {
        if (null == committer) {
            // Null becomes an empty string, so pages can print the result directly.
            return "";
        }

        return rgxCommitterEmail.matcher(committer).replaceFirst("");
    }

    /**
     * Given a Map<String, String> and a prefix, return a map of the entries where the key starts with the prefix.
     * The key in the returned map has the prefix prefix removed.
     * For example, given the map {'foo-one' : 'A', 'bar-one': 'B', 'foo-two' : 'C'} and the prefix 'foo-',
     * this method will return {'one' : 'A', 'two': 'C'}.
     *
     * @param map    The original map to extract the entries from.
     * @param prefix The prefix that entries' keys should have.
     * @return A subset of the original map containing only entries for which the keys start with the supplied prefix.
     */
    public static Map<String, String> extractMapEntriesWithKeyPrefix(Map<String, String> map, String prefix) {
        // The result is a new HashMap, so the input is left untouched and entry order is not kept.
        // A key equal to the prefix is stored under the empty string, and an empty prefix copies
        // every entry.
        Map<String, String> result = new HashMap<String, String>();
        for (Map.Entry<String, String> entry : map.entrySet()) {
            if (entry.getKey().startsWith(prefix)) {
                result.put(entry.getKey().substring(prefix.length()), entry.getValue());
            }
        }

        return result;
    }

    public static Map<String, String> extractMapEntriesWithAttrKeyPrefix(Map<String, String> map) {
        // For example, "html-class" becomes "class", and keys without the prefix are dropped.
        return extractMapEntriesWithKeyPrefix(map, "html-");
    }

    public static String mapToXMLAttributes(Map<String, String> map) {
        // Attributes are separated by single spaces with no leading space, and an empty map gives
        // an empty string.
        return Joiner.on(" ").join(Iterables.transform(map.entrySet(), ENTRY_TO_XML_ATTRIBUTE));
    }
}
