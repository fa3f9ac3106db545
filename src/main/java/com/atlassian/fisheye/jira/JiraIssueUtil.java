package com.atlassian.fisheye.jira;

import com.atlassian.applinks.api.CredentialsRequiredException;
import com.atlassian.fecru.applinks.CredentialsRequiredMessage;
import com.evbevex.fisheye.logging.Logs;
import com.evbevex.fisheye.util.StringUtil;
import com.evbevex.fisheye.web.tags.ExpressionUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Utilities relating to interacting with Jira and Jira Issues.
 */
public class JiraIssueUtil
{
    private JiraIssueUtil() {}

    /**
     * Greedy match up to the last dash followed only by digits, so "ABC-DEF-12" gives "ABC-DEF". A
     * key not ending in "-<digits>" gives no project.
     */
    private static final Pattern PROJECT_PATTERN = Pattern.compile("^(.*)-\\d+$");
    /**
     * Group 1 is the whole key and group 2 its project part. The project part is 1 to 50 letters
     * or underscores and the number 1 to 9 digits. Longer numbers are cut, so "ABC-1234567890"
     * yields "ABC-123456789".
     */
    private static final String JIRA_ISSUE_REGEXP_BASE = "(([A-Z_]{1,50})-\\d{1,9})";
    /**
     * Only letters and underscores may not precede the key, so "1ABC-2" and "x-ABC-2" both yield
     * "ABC-2". (?i) also makes lowercase keys match.
     */
    public static final String JIRA_ISSUE_REGEXP_LIBERAL = "(?i)(?:[^A-Z_]|^)"+JIRA_ISSUE_REGEXP_BASE;

    /** Use this constant if your API expect a simple issue key without any wrapping characters.
     * If not sure search for usages of JIRA_ISSUE_PATTERN and choose the one that fits better.
     */
    public static final String JIRA_ISSUE_REGEXP = "(?i)(?:[^-\\w]|^)"+JIRA_ISSUE_REGEXP_BASE;

    /**
     * Stricter: the key must start the text or follow a character that is neither a word character
     * nor a dash. "1ABC-2" and "x-ABC-2" are skipped.
     */
    public static final Pattern JIRA_ISSUE_PATTERN = Pattern.compile(JIRA_ISSUE_REGEXP);

    public static final Pattern JIRA_ISSUE_PATTERN_LIBERAL = Pattern.compile(JIRA_ISSUE_REGEXP_LIBERAL);

    /**
     * Returns null when the key has no trailing number. A null key throws NullPointerException
     * from the matcher.
     */
    public static String getProjectKey(String jiraIssueKey) {
        final Matcher m = PROJECT_PATTERN.matcher(jiraIssueKey);
        if (m.find()) {
            return m.group(1);
        }
        return null;
    }

    /** Extract all string that look like jira issues' keys in the given string and returns them cleanly upper cased (using US locale).
     * This method is stricter than {@link #getJiraKeysFromStringLiberally(String)}, which also extracts keys that are
     * directly preceded by digits or dashes.
     * @param message the string to search for
     * @return returns the List of issues' keys uppercase. Not null.
     */
    public static List<String> getJiraKeysFromString(final String message) {
        return getJiraKeysFromString(message, JIRA_ISSUE_PATTERN);
    }

    /**
     * Just like getJiraKeysFromString except it extract more liberally all possible Jira`s issue keys from given string
     * @param message the string to search for
     * @return returns the List of issues' keys uppercase. Not null.
     */
    public static List<String> getJiraKeysFromStringLiberally(final String message) {
        return getJiraKeysFromString(message, JIRA_ISSUE_PATTERN_LIBERAL);
    }

    /**
     * A null or empty message gives an empty, never null, list. Keys stay in the order found and
     * duplicates are kept. Locale.US keeps "i" from becoming a dotted capital in locales such as
     * Turkish.
     */
    private static List<String> getJiraKeysFromString(final String message, final Pattern pattern) {
        final List<String> hits = new ArrayList<String>();

        if (!StringUtil.nullOrEmpty(message)) {
            final Matcher matcher = pattern.matcher(message);
            while (matcher.find()) {
                final String jiraKey = matcher.group(1);
                hits.add(jiraKey.toUpperCase(Locale.US));
            }
        }

        return hits;
    }

    public static CredentialsRequiredMessage buildCredentialsRequired(final JiraServer jiraServer, final CredentialsRequiredException cre, final boolean useHtml) {
        final String messageHtml = String.format(useHtml ? "The JIRA server <strong>%s</strong> requires credentials." : "The JIRA server %s requires credentials.", jiraServer.getEscapedName());
        return new CredentialsRequiredMessage(jiraServer.getApplicationLink(), messageHtml, cre.getAuthorisationURI());
    }

    public static JiraExceptionMessage buildJiraException(final JiraServer jiraServer, final Exception e, final boolean useHtml) {
        // Strips a leading class-name prefix, e.g. "com.atlassian.foo.BarException: no such issue"
        // becomes "no such issue". A null message stays null.
        final String jiraErrorMessage = e.getMessage() == null ? null : e.getMessage().replaceFirst("^com\\.atlassian([^\\s:])+:\\s+", "");
        // The log always gets the plain-text form, built before any HTML form replaces it.
        String errorMessage = generateErrorMessage(jiraServer, jiraErrorMessage, false);
        Logs.APP_LOG.debug(errorMessage, e);
        if (useHtml) {
            errorMessage = generateErrorMessage(jiraServer,jiraErrorMessage, true);
        }

        return new JiraExceptionMessage(e, errorMessage, jiraServer);
    }

    /**
     * A null message gives a null result. Only the HTML form escapes the message. The plain form
     * uses the application link's name unescaped.
     */
    private static String generateErrorMessage(JiraServer jiraServer, String errorMessage, boolean useHtml) {
        if (errorMessage == null) {
            return null;
        }
        if (useHtml) {
            return String.format("JIRA Server <strong>%s</strong>: %s", jiraServer.getEscapedName(), ExpressionUtil.escapeString(errorMessage));
        } else {
            return String.format("JIRA Server %s: %s", jiraServer.getApplicationLink().getName(), errorMessage);
        }
    }
}
