package com.atlassian.fisheye.jira.soap;

import com.atlassian.applinks.api.CredentialsRequiredException;
import com.atlassian.crucible.spi.services.NotPermittedException;
import com.atlassian.fisheye.jira.RemoteJiraException;
import com.atlassian.fisheye.jira.soap.axis.JiraSoapService;

import org.apache.axis.AxisFault;

import java.io.IOException;
import java.rmi.RemoteException;

/**
 * Runs SOAP operations against one remote tracker, logging in first when the server is set up
 * with a username, and turning remote faults into the program's exceptions.
 */
public class JiraSoapInvoker {
    private final JiraSoapService service;
    private final String username;
    private final String password;
    private final String serverName;

    JiraSoapInvoker(JiraSoapService service, String username, String password, String serverName) {
        this.service = service;
        this.username = username;
        this.password = password;
        this.serverName = serverName;
    }

    /**
     * @throws CredentialsRequiredException if the link has no authorised session for the user
     * @throws NotPermittedException        if the remote tracker refused the user
     * @throws RemoteJiraException          for any other fault the remote tracker reported
     * @throws IOException                  if the remote tracker could not be reached
     */
    public <T> T invoke(JiraSoapOperation<T> operation)
            throws IOException, RemoteJiraException, CredentialsRequiredException, NotPermittedException {
        try {
            // With no username the link authenticates each request itself and no token is needed.
            String token = username == null ? "" : service.login(username, password);
            return operation.run(service, token);
        } catch (AxisFault fault) {
            Throwable cause = fault.getCause();
            if (cause instanceof CredentialsRequiredException) {
                throw (CredentialsRequiredException) cause;
            }
            if (cause instanceof IOException) {
                throw (IOException) cause;
            }
            String message = fault.getFaultString();
            if (message != null && (message.contains("RemotePermissionException") || message.contains("RemoteAuthenticationException"))) {
                throw new NotPermittedException("Not permitted by " + serverName + ": " + message);
            }
            throw new RemoteJiraException("Error from " + serverName + ": " + message, fault);
        } catch (RemoteException e) {
            throw new RemoteJiraException("Error from " + serverName + ": " + e.getMessage(), e);
        }
    }
}
