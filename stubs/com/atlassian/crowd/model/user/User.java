// Stand-in for the remote sign-in service's client library (Crowd). The service is not rebuilt:
// a user as the service reports it.
package com.atlassian.crowd.model.user;

public interface User {

    String getName();

    String getDisplayName();

    String getFirstName();

    String getLastName();

    String getEmailAddress();
}
