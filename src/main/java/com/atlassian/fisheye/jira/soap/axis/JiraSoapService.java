/*
 * Declares the remote tracker's SOAP operations that this program calls; JiraSoapServiceClient
 * implements each method as one rpc/encoded call named after the method. Every method reports
 * remote and transport failures as RemoteException, which JiraSoapInvoker turns into the program's
 * own exceptions.
 */
package com.atlassian.fisheye.jira.soap.axis;

import java.rmi.RemoteException;

/**
 * The operations of the remote issue tracker's SOAP service that this program uses. Every call
 * but login takes the token login returned (or an empty token when the transport authenticates
 * the request itself).
 */
public interface JiraSoapService {
    String login(String username, String password) throws RemoteException;

    RemoteServerInfo getServerInfo(String token) throws RemoteException;

    RemoteIssue getIssue(String token, String issueKey) throws RemoteException;

    void deleteIssue(String token, String issueKey) throws RemoteException;

    RemoteProject[] getProjectsNoSchemes(String token) throws RemoteException;

    RemoteIssueType[] getIssueTypes(String token) throws RemoteException;

    RemoteIssueType[] getSubTaskIssueTypes(String token) throws RemoteException;

    RemoteResolution[] getResolutions(String token) throws RemoteException;

    RemoteStatus[] getStatuses(String token) throws RemoteException;

    RemoteUser getUser(String token, String username) throws RemoteException;

    RemoteNamedObject[] getAvailableActions(String token, String issueKey) throws RemoteException;

    RemoteField[] getFieldsForAction(String token, String issueKey, String actionId) throws RemoteException;

    /**
     * The action id is one of the ids getAvailableActions lists for the issue, and fieldValues
     * pair ids of the fields that getFieldsForAction lists with their values.
     */
    RemoteIssue progressWorkflowAction(String token, String issueKey, String actionId, RemoteFieldValue[] fieldValues)
            throws RemoteException;

    /**
     * The three worklog methods differ only in what becomes of the issue's remaining estimate:
     * kept, adjusted by the remote side, or replaced by newRemainingEstimate.
     */
    void addWorklogAndRetainRemainingEstimate(String token, String issueKey, RemoteWorklog worklog) throws RemoteException;

    void addWorklogAndAutoAdjustRemainingEstimate(String token, String issueKey, RemoteWorklog worklog) throws RemoteException;

    void addWorklogWithNewRemainingEstimate(String token, String issueKey, RemoteWorklog worklog, String newRemainingEstimate)
            throws RemoteException;
}
