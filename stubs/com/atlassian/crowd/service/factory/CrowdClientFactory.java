// Stand-in for the remote sign-in service's client library (Crowd). The service is not rebuilt:
// creates clients.
package com.atlassian.crowd.service.factory;

import com.atlassian.crowd.service.client.ClientProperties;
import com.atlassian.crowd.service.client.CrowdClient;

public interface CrowdClientFactory {

    CrowdClient newInstance(ClientProperties clientProperties);
}
