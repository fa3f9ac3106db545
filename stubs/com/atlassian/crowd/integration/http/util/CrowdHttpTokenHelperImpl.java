// Stand-in for the remote sign-in service's client library (Crowd). The service is not rebuilt:
// reads the single sign-on token cookie of a request.
package com.atlassian.crowd.integration.http.util;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

public final class CrowdHttpTokenHelperImpl implements CrowdHttpTokenHelper {
    private final CrowdHttpValidationFactorExtractor validationFactorExtractor;

    private CrowdHttpTokenHelperImpl(CrowdHttpValidationFactorExtractor validationFactorExtractor) {
        this.validationFactorExtractor = validationFactorExtractor;
    }

    public static CrowdHttpTokenHelper getInstance(CrowdHttpValidationFactorExtractor validationFactorExtractor) {
        return new CrowdHttpTokenHelperImpl(validationFactorExtractor);
    }

    public String getCrowdToken(HttpServletRequest request, String tokenName) {
        Cookie[] cookies = request.getCookies();
        if (cookies != null) {
            for (Cookie cookie : cookies) {
                if (cookie.getName().equals(tokenName))
                    return cookie.getValue();
            }
        }
        return null;
    }
}
