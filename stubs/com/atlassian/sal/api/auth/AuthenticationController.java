// Stand-in for the vendor's shared access layer (com.atlassian.sal.api.auth): called members only.
package com.atlassian.sal.api.auth;

import javax.servlet.http.HttpServletRequest;

public interface AuthenticationController
{
    boolean shouldAttemptAuthentication(HttpServletRequest request);
}
