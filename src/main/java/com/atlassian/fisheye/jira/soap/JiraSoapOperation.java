package com.atlassian.fisheye.jira.soap;

import com.atlassian.fisheye.jira.soap.axis.JiraSoapService;

import java.rmi.RemoteException;

/**
 * One unit of work against a remote tracker's SOAP service, run by a {@link JiraSoapInvoker}.
 */
public interface JiraSoapOperation<T> {
    T run(JiraSoapService jiraSoapService, String authToken) throws RemoteException;
}
