// Stand-in for the remote sign-in service's client library (Crowd). The service is not rebuilt:
// reads the single sign-on token of a request.
package com.atlassian.crowd.integration.http.util;

import javax.servlet.http.HttpServletRequest;

public interface CrowdHttpTokenHelper {

    /**
     * @return the token cookie's value, or null
     */
    String getCrowdToken(HttpServletRequest request, String tokenName);
}
