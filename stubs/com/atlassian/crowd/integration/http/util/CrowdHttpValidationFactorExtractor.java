// Stand-in for the remote sign-in service's client library (Crowd). The service is not rebuilt:
// reads the validation factors of a request.
package com.atlassian.crowd.integration.http.util;

import com.atlassian.crowd.model.authentication.ValidationFactor;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

public interface CrowdHttpValidationFactorExtractor {

    List<ValidationFactor> getValidationFactors(HttpServletRequest request);
}
