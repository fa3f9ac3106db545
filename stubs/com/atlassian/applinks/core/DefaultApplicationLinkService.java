// Stand-in for the vendor's application links library (its application link service): keeps the
// links added here in memory; a link's requests go out as plain HTTP to its RPC URL, once the
// authentication configuration store holds a provider of the asked type for the link. Reciprocal
// links and remote authentication set-up are not available.
package com.atlassian.applinks.core;

import com.atlassian.applinks.api.ApplicationId;
import com.atlassian.applinks.api.ApplicationLink;
import com.atlassian.applinks.api.ApplicationLinkRequest;
import com.atlassian.applinks.api.ApplicationLinkRequestFactory;
import com.atlassian.applinks.api.ApplicationLinkResponseHandler;
import com.atlassian.applinks.api.ApplicationType;
import com.atlassian.applinks.api.auth.types.BasicAuthenticationProvider;
import com.atlassian.applinks.spi.auth.AuthenticationConfigurationManager;
import com.atlassian.applinks.spi.auth.AuthenticationScenario;
import com.atlassian.applinks.spi.link.ApplicationLinkDetails;
import com.atlassian.applinks.spi.link.MutatingApplicationLinkService;
import com.atlassian.applinks.spi.link.ReciprocalActionException;
import com.atlassian.sal.api.net.Request;
import com.atlassian.sal.api.net.Response;
import com.atlassian.sal.api.net.ResponseException;

import org.springframework.beans.factory.annotation.Autowired;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class DefaultApplicationLinkService implements MutatingApplicationLinkService
{
    /**
     * Links live only in this map and vanish with the service, whereas the library stores them
     * persistently.
     */
    private final Map<ApplicationId, Link> links = new ConcurrentHashMap<ApplicationId, Link>();
    private AuthenticationConfigurationManager authenticationConfigurationManager = new DefaultAuthenticationConfigurationManager();

    @Autowired(required = false)
    public void setAuthenticationConfigurationManager(AuthenticationConfigurationManager authenticationConfigurationManager)
    {
        this.authenticationConfigurationManager = authenticationConfigurationManager;
    }

    public ApplicationLink getApplicationLink(ApplicationId id)
    {
        return links.get(id);
    }

    public Iterable<ApplicationLink> getApplicationLinks(Class<? extends ApplicationType> type)
    {
        List<ApplicationLink> result = new ArrayList<ApplicationLink>();
        for (Link link : links.values())
        {
            if (type.isInstance(link.type))
            {
                result.add(link);
            }
        }
        return result;
    }

    public ApplicationLink addApplicationLink(ApplicationId id, ApplicationType type, ApplicationLinkDetails details)
    {
        Link link = new Link(id, type, details);
        links.put(id, link);
        return link;
    }

    public ApplicationLink createApplicationLink(ApplicationType type, ApplicationLinkDetails details)
    {
        return addApplicationLink(new ApplicationId(UUID.randomUUID().toString()), type, details);
    }

    public void deleteApplicationLink(ApplicationLink link)
    {
        links.remove(link.getId());
    }

    public boolean isAdminUserInRemoteApplication(URI url, String username, String password)
    {
        // Always false, without contacting the remote application, unlike the library, which
        // checks the credentials there.
        return false;
    }

    public void createReciprocalLink(URI remoteRpcUrl, URI localRpcUrl, String username, String password)
            throws ReciprocalActionException
    {
        throw new UnsupportedOperationException("Reciprocal application links are not available");
    }

    public void configureAuthenticationForApplicationLink(ApplicationLink link, AuthenticationScenario scenario,
                                                          String username, String password)
    {
        throw new UnsupportedOperationException("Remote authentication set-up is not available");
    }

    private class Link implements ApplicationLink
    {
        private final ApplicationId id;
        private final ApplicationType type;
        private final ApplicationLinkDetails details;
        private final Map<String, Object> properties = new ConcurrentHashMap<String, Object>();

        Link(ApplicationId id, ApplicationType type, ApplicationLinkDetails details)
        {
            this.id = id;
            this.type = type;
            this.details = details;
        }

        public ApplicationId getId()
        {
            return id;
        }

        public String getName()
        {
            return details.getName();
        }

        public URI getDisplayUrl()
        {
            return details.getDisplayUrl();
        }

        public URI getRpcUrl()
        {
            return details.getRpcUrl() != null ? details.getRpcUrl() : details.getDisplayUrl();
        }

        public Object getProperty(String key)
        {
            return properties.get(key);
        }

        public Object putProperty(String key, Object value)
        {
            return properties.put(key, value);
        }

        public ApplicationLinkRequestFactory createAuthenticatedRequestFactory(Class<?> providerClass)
        {
            final Map<String, String> configuration = authenticationConfigurationManager.getConfiguration(id, providerClass);
            if (configuration == null)
            {
                return null;
            }
            final boolean basic = BasicAuthenticationProvider.class.equals(providerClass);
            return new ApplicationLinkRequestFactory()
            {
                public ApplicationLinkRequest createRequest(Request.MethodType methodType, String url)
                {
                    HttpRequest request = new HttpRequest(methodType, url);
                    if (basic)
                    {
                        request.addBasicAuthentication(configuration.get("username"), configuration.get("password"));
                    }
                    return request;
                }

                public URI getAuthorisationURI()
                {
                    return getDisplayUrl();
                }

                // The callback is ignored and the display URL returned, unlike the library, whose
                // authorisation URIs lead back to the callback.
                public URI getAuthorisationURI(URI callback)
                {
                    return getDisplayUrl();
                }
            };
        }

        @Override
        public String toString()
        {
            return getName() + " (" + getRpcUrl() + ")";
        }
    }

    /**
     * Writes a header name in its usual case ("content-type" as "Content-Type").
     */
    private static String canonicalName(String name)
    {
        StringBuilder result = new StringBuilder(name.length());
        boolean upper = true;
        for (char c : name.toCharArray())
        {
            result.append(upper ? Character.toUpperCase(c) : Character.toLowerCase(c));
            upper = c == '-';
        }
        return result.toString();
    }

    /**
     * One plain HTTP request; a 401 answer is handed to the handler as "credentials required".
     */
    private static class HttpRequest implements ApplicationLinkRequest
    {
        private final Request.MethodType methodType;
        private final String url;
        private final Map<String, String> headers = new LinkedHashMap<String, String>();
        private String body;

        HttpRequest(Request.MethodType methodType, String url)
        {
            this.methodType = methodType;
            this.url = url;
        }

        public Request setHeader(String name, String value)
        {
            headers.put(name, value);
            return this;
        }

        /**
         * Replaces an earlier value of the same header, unlike SAL's addHeader, which adds another
         * value; here it acts like setHeader.
         */
        public Request addHeader(String name, String value)
        {
            headers.put(name, value);
            return this;
        }

        public Request setRequestBody(String requestBody)
        {
            body = requestBody;
            return this;
        }

        public Request setEntity(Object entity)
        {
            body = String.valueOf(entity);
            return this;
        }

        public Request addBasicAuthentication(String username, String password)
        {
            try
            {
                headers.put("Authorization", "Basic " + java.util.Base64.getEncoder().encodeToString(
                        (username + ":" + (password == null ? "" : password)).getBytes("UTF-8")));
            }
            catch (IOException e)
            {
                throw new IllegalStateException(e);
            }
            return this;
        }

        public <R> R execute(ApplicationLinkResponseHandler<R> responseHandler) throws ResponseException
        {
            try
            {
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setRequestMethod(methodType.name());
                for (Map.Entry<String, String> header : headers.entrySet())
                {
                    connection.setRequestProperty(header.getKey(), header.getValue());
                }
                if (body != null)
                {
                    connection.setDoOutput(true);
                    OutputStream out = connection.getOutputStream();
                    out.write(body.getBytes("UTF-8"));
                    out.close();
                }
                final int status = connection.getResponseCode();
                final String statusText = connection.getResponseMessage();
                InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
                final byte[] bytes = in == null ? new byte[0] : org.apache.commons.io.IOUtils.toByteArray(in);
                final Map<String, String> responseHeaders = new LinkedHashMap<String, String>();
                for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet())
                {
                    if (header.getKey() != null && !header.getValue().isEmpty())
                    {
                        responseHeaders.put(canonicalName(header.getKey()), header.getValue().get(0));
                    }
                }
                Response response = new Response()
                {
                    public int getStatusCode()
                    {
                        return status;
                    }

                    public String getStatusText()
                    {
                        return statusText;
                    }

                    public boolean isSuccessful()
                    {
                        return status >= 200 && status < 300;
                    }

                    public Map<String, String> getHeaders()
                    {
                        return responseHeaders;
                    }

                    public InputStream getResponseBodyAsStream()
                    {
                        return new ByteArrayInputStream(bytes);
                    }
                };
                return status == 401 ? responseHandler.credentialsRequired(response) : responseHandler.handle(response);
            }
            catch (IOException e)
            {
                throw new ResponseException(e);
            }
        }
    }
}
