// Stand-in for the vendor's shared access layer (its authentication controller): plain stand-in,
// no request is authenticated through it.
package com.atlassian.sal.core.auth;

import com.atlassian.sal.api.auth.AuthenticationController;

import javax.servlet.http.HttpServletRequest;

public class DefaultAuthenticationController implements AuthenticationController
{
    public boolean shouldAttemptAuthentication(HttpServletRequest request)
    {
        return false;
    }
}
