/*
 * Recognises JIRA issue keys and turns JIRA connection failures into user-facing messages. The key
 * helpers are stateless regex matches. The message builders produce either HTML, with the server
 * name bold and escaped, or plain text. handleJiraException logs the plain form before returning
 * either its own message or a generic one when an earlier error was already recorded.
 */
package com.atlassian.fisheye.jira;

import com.atlassian.applinks.api.CredentialsRequiredException;
import com.atlassian.fecru.applinks.CredentialsRequiredMessage;
import com.evbevex.fisheye.logging.Logs;
import com.evbevex.fisheye.util.StringUtil;
import com.evbevex.fisheye.web.tags.ExpressionUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class JiraIssueUtil
{
    private JiraIssueUtil()
    {
    }

    /**
     * Greedy, so only the last hyphen-digits suffix is cut: "ABC-DEF-12" gives "ABC-DEF", and a
     * key with no such suffix, like "ABC", gives null.
     */
    private static final Pattern PROJECT_PATTERN = Pattern.compile("^(.*)-\\d+$");
    private static final String JIRA_KEY_TEMPLATE;

    static
    {
        final String KEY_BOUNDARY = "[^a-zA-Z0-9-]";
        // Group 1 is the start or one boundary character, group 2 the whole key and group 3 the
        // project alternation filled in by String.format. The lookahead checks the trailing
        // boundary without consuming it, so in "ABC-1 ABC-2" the space is still there for the
        // second match. A hyphen is not a boundary, so "X-ABC-1" yields nothing.
        JIRA_KEY_TEMPLATE = "(^|" + KEY_BOUNDARY + ")((%s)-\\d+)(?=$|" + KEY_BOUNDARY + ")";
    }

    public static String getProjectKey(String jiraIssueKey)
    {
        Matcher m = PROJECT_PATTERN.matcher(jiraIssueKey);
        if (m.find())
        {
            return m.group(1);
        }
        return null;
    }


    public static List<String> getJiraKeysFromString(String message, Collection<String> projectKeys)
    {
        List<String> hits = new ArrayList<String>();
        if (!StringUtil.nullOrEmpty(message))
        {
            StringBuilder keys = new StringBuilder();
            String sep = "";
            for (String key : projectKeys)
            {
                // Each project key is quoted so that characters such as '.' match literally, then
                // the keys are joined with '|'.
                keys.append(sep).append(Pattern.quote(key));
                sep = "|";
            }
            String pattern = String.format(JIRA_KEY_TEMPLATE, keys);
            Matcher matcher = Pattern.compile(pattern).matcher(message);
            while (matcher.find())
            {
                // Group 2 leaves out the leading boundary character: with project ABC, "fix
                // ABC-12, not xABC-3" yields only "ABC-12".
                hits.add(matcher.group(2));
            }
        }
        return hits;
    }

    public static CredentialsRequiredMessage handleCredentialsRequired(final JiraServer jiraServer,
                                                                       final CredentialsRequiredException cre, final boolean useHtml)
    {
        String messageHtml = String.format(useHtml? "The JIRA server <strong>%s</strong> requires credentials." : "The JIRA server %s requires credentials.", jiraServer.getEscapedName());
        return new CredentialsRequiredMessage(jiraServer.getApplicationLink(), messageHtml, cre.getAuthorisationURI());
    }

    public static JiraExceptionMessage handleJiraException(final String existingErrorMessage,
                                                           final JiraServer jiraServer, final Exception e,
                                                           boolean useHtml)
    {
        // Strips a leading class-name prefix, so "com.atlassian.Foo: bad key" becomes "bad key"; a
        // message without that prefix is kept as is.
        String jiraErrorMessage = (e.getMessage() == null)? null : e.getMessage().replaceFirst("^com\\.atlassian([^\\s:])+:\\s+", "");
        String errorMessage = generateErrorMessage(jiraServer, jiraErrorMessage, false);
        Logs.APP_LOG.debug(errorMessage, e);

        if (useHtml)
        {
            errorMessage = generateErrorMessage(jiraServer, jiraErrorMessage, true);
        }

        // When an earlier error message is present, this exception's text is replaced by a generic
        // summary, and its detail appears only in the debug log.
        if (StringUtil.nullOrEmpty(existingErrorMessage))
        {
            return new JiraExceptionMessage(e, errorMessage);
        }
        else
        {
            return new JiraExceptionMessage(e, "Multiple exceptions occurred when connecting to linked JIRA servers. See logs for details.");
        }
    }

    private static String generateErrorMessage(final JiraServer jiraServer, final String errorMessage, boolean useHtml)
    {
        // A null exception message gives a null result, so the returned JiraExceptionMessage can
        // carry a null message.
        if (errorMessage == null) return null;
        if (useHtml)
        {
            return String.format("Exception encountered while contacting JIRA Server <strong>%s</strong>: %s", jiraServer.getEscapedName(), ExpressionUtil.escapeString(errorMessage));
        }
        else
        {
            return String.format("Exception encountered while contacting JIRA Server %s: %s", jiraServer.getApplicationLink().getName(), errorMessage);
        }
    }
}
