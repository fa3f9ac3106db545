// Stand-in for the remote sign-in service's client library (Crowd). The service is not rebuilt:
// binds sign-in tokens to the request's remote address.
package com.atlassian.crowd.integration.http.util;

import com.atlassian.crowd.model.authentication.ValidationFactor;

import java.util.Collections;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

public final class CrowdHttpValidationFactorExtractorImpl implements CrowdHttpValidationFactorExtractor {
    private static final CrowdHttpValidationFactorExtractorImpl INSTANCE = new CrowdHttpValidationFactorExtractorImpl();

    private CrowdHttpValidationFactorExtractorImpl() {
    }

    public static CrowdHttpValidationFactorExtractor getInstance() {
        return INSTANCE;
    }

    public List<ValidationFactor> getValidationFactors(HttpServletRequest request) {
        return Collections.singletonList(new ValidationFactor("remote_address", request.getRemoteAddr()));
    }
}
