package com.atlassian.fisheye.jira;

import com.atlassian.applinks.api.ApplicationLink;
import com.atlassian.applinks.spi.auth.AuthenticationConfigurationManager;
import com.atlassian.fisheye.jira.soap.JiraSoapInvokerFactory;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Makes the JiraServer view of an issue tracker application link.
 */
@Component("jiraServerFactory")
public class JiraServerFactory {
    private final JiraSoapInvokerFactory invokerFactory;
    private final AuthenticationConfigurationManager authenticationConfigurationManager;

    @Autowired
    public JiraServerFactory(JiraSoapInvokerFactory invokerFactory, AuthenticationConfigurationManager authenticationConfigurationManager) {
        this.invokerFactory = invokerFactory;
        this.authenticationConfigurationManager = authenticationConfigurationManager;
    }

    /**
     * @return a new server object for the link, with its own caches
     */
    public JiraServer getJiraServer(ApplicationLink applicationLink) {
        return new JiraServerImpl(applicationLink, invokerFactory, authenticationConfigurationManager);
    }
}
