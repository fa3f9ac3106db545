// Stand-in for the vendor's shared access layer (com.atlassian.sal.api.net): called members only.
package com.atlassian.sal.api.net;

/**
 * An HTTP request to another application.
 */
public interface Request
{
    enum MethodType
    {
        GET, POST, PUT, DELETE, HEAD, OPTIONS, TRACE
    }

    Request setHeader(String name, String value);

    Request addHeader(String name, String value);

    Request setRequestBody(String requestBody);

    Request setEntity(Object entity);

    Request addBasicAuthentication(String username, String password);
}
