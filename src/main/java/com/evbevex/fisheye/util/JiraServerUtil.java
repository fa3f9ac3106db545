package com.evbevex.fisheye.util;

import com.atlassian.fisheye.jira.JiraServerService;
import com.evbevex.fisheye.config.SpringContext;

/**
 * Questions about the JIRA servers linked to this instance.
 */
public final class JiraServerUtil
{
    private JiraServerUtil()
    {
    }

    /**
     * @return whether at least one JIRA server is linked, so JIRA activity can be shown
     */
    public static boolean isJiraActivityAvailable()
    {
        JiraServerService service = (JiraServerService) SpringContext.getComponent("jiraServerService");
        return service != null && service.getJiraServers().iterator().hasNext();
    }
}
