// Stand-in for the vendor's application links library (com.atlassian.applinks.api):
// plain stand-in; the links themselves are kept in memory by core.DefaultApplicationLinkService.
package com.atlassian.applinks.api;

import com.atlassian.sal.api.net.Response;
import com.atlassian.sal.api.net.ResponseException;

public interface ApplicationLinkResponseHandler<R>
{
    R credentialsRequired(Response response) throws ResponseException;

    R handle(Response response) throws ResponseException;
}
