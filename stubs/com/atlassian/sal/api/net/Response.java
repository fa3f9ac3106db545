// Stand-in for the vendor's shared access layer (com.atlassian.sal.api.net): called members only.
package com.atlassian.sal.api.net;

import java.io.InputStream;
import java.util.Map;

public interface Response
{
    int getStatusCode();

    String getStatusText();

    boolean isSuccessful();

    Map<String, String> getHeaders();

    InputStream getResponseBodyAsStream() throws ResponseException;
}
