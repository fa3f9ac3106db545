package com.atlassian.fisheye.jira.setup;

import java.net.URI;

/**
 * Links this server with a JIRA server in one step: application links both ways, and this server
 * registered as an application of JIRA's user directory.
 */
public interface JiraSetupService {
    /**
     * @param username,password a JIRA administrator
     * @param groupsToSynchronise the JIRA groups whose users may use this server
     * @param adminGroups the JIRA groups whose users administer this server
     */
    void linkFishEyeToJIRA(URI remoteRpcUrl, URI localRpcUrl, String username, String password,
                           Iterable<String> groupsToSynchronise, Iterable<String> adminGroups) throws JiraSetupException;
}
