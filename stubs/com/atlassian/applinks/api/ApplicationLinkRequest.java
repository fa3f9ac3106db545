// Stand-in for the vendor's application links library (com.atlassian.applinks.api):
// plain stand-in; the links themselves are kept in memory by core.DefaultApplicationLinkService.
package com.atlassian.applinks.api;

import com.atlassian.sal.api.net.Request;
import com.atlassian.sal.api.net.ResponseException;

public interface ApplicationLinkRequest extends Request
{
    <R> R execute(ApplicationLinkResponseHandler<R> responseHandler) throws ResponseException;
}
