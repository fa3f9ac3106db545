/*
 * Builds a JiraSoapInvoker for one JIRA server by wiring an Axis client whose http and https
 * transports both send through an AxisUALSender over the server's application-link request
 * factory. The authentication kind comes from the server object: basic auth only for a
 * JiraServerImpl flagged for it, trusted apps otherwise. The same test decides whether the invoker
 * gets a username and password.
 */
package com.atlassian.fisheye.jira.soap;

import com.atlassian.applinks.api.ApplicationLinkRequestFactory;
import com.atlassian.applinks.api.auth.types.BasicAuthenticationProvider;
import com.atlassian.applinks.api.auth.types.TrustedAppsAuthenticationProvider;
import com.atlassian.fisheye.jira.JiraServer;
import com.atlassian.fisheye.jira.JiraServerImpl;
import com.atlassian.fisheye.jira.RemoteJiraException;
import com.atlassian.fisheye.jira.soap.axis.JiraSoapServiceClient;

import org.apache.axis.client.Service;
import org.apache.axis.configuration.SimpleProvider;
import org.apache.axis.SimpleTargetedChain;
import org.springframework.stereotype.Component;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * Makes the invokers that reach a remote tracker's SOAP service. The SOAP messages travel through
 * the server's application link, authenticated by the link's basic-auth or trusted-apps setup.
 */
@Component("jiraSoapInvokerFactory")
public class JiraSoapInvokerFactory {
    /** Where the SOAP service sits below the remote tracker's base URL. */
    public static final String SOAP_SERVICE_PATH = "/rpc/soap/jirasoapservice-v2";

    /**
     * Any JiraServer that is not a JiraServerImpl counts as not basic auth, so it goes through
     * trusted apps.
     */
    private static boolean isBasicAuth(JiraServer server) {
        return server instanceof JiraServerImpl && ((JiraServerImpl) server).isUseBasicAuthentication();
    }

    /**
     * @return the link's request factory: basic auth when the server has a username, otherwise
     *         trusted apps
     */
    public static ApplicationLinkRequestFactory requestFactoryFor(JiraServer server) throws RemoteJiraException {
        ApplicationLinkRequestFactory requestFactory = server.getApplicationLink().createAuthenticatedRequestFactory(
                isBasicAuth(server) ? BasicAuthenticationProvider.class : TrustedAppsAuthenticationProvider.class);
        // A null factory means the link has no provider of the chosen kind; it is reported as a
        // RemoteJiraException instead of reaching the transport.
        if (requestFactory == null) {
            throw new RemoteJiraException("No authentication is set up for " + server.getDisplayUrl());
        }
        return requestFactory;
    }

    public JiraSoapInvoker createSoapInvoker(JiraServer server) throws RemoteJiraException {
        boolean basicAuth = isBasicAuth(server);
        ApplicationLinkRequestFactory requestFactory = requestFactoryFor(server);
        SimpleProvider config = new SimpleProvider();
        SimpleTargetedChain transport = new SimpleTargetedChain(new AxisUALSender(requestFactory));
        config.deployTransport("http", transport);
        config.deployTransport("https", transport);
        URL endpoint;
        try {
            // Trailing slashes are stripped before the service path is appended, so a base ending
            // in "jira//" yields "jira/rpc/soap/jirasoapservice-v2" with a single slash.
            endpoint = new URL(server.getApplicationLink().getRpcUrl().toString().replaceAll("/+$", "") + SOAP_SERVICE_PATH);
        } catch (MalformedURLException e) {
            throw new RemoteJiraException("Invalid URL for " + server.getDisplayUrl(), e);
        }
        // Credentials go to the invoker only for basic auth. With a null username the invoker
        // skips login and sends an empty token, leaving authentication to the link's trusted-apps
        // factory.
        return new JiraSoapInvoker(new JiraSoapServiceClient(new Service(config), endpoint),
                basicAuth ? ((JiraServerImpl) server).getUsername() : null,
                basicAuth ? ((JiraServerImpl) server).getPassword() : null,
                server.getDisplayUrl());
    }
}
