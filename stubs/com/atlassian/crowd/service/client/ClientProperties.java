// Stand-in for the remote sign-in service's client library (Crowd). The service is not rebuilt:
// the client's connection settings.
package com.atlassian.crowd.service.client;

public interface ClientProperties {

    String getApplicationName();
}
