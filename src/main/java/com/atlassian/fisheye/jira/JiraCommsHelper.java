/*
 * Wraps one server for three calls: reading its version over SOAP, naming the remote account
 * requests run as, and posting a URL-encoded form through the server's application link. After a
 * post, it pulls values out of the reply page with regular expressions. The only state is the
 * server, so the methods can be called in any order.
 */
package com.atlassian.fisheye.jira;

import com.atlassian.applinks.api.ApplicationLinkRequest;
import com.atlassian.applinks.api.ApplicationLinkRequestFactory;
import com.atlassian.applinks.api.ApplicationLinkResponseHandler;
import com.atlassian.applinks.api.CredentialsRequiredException;
import com.atlassian.crucible.spi.services.NotPermittedException;
import com.atlassian.fecru.user.User;
import com.atlassian.fisheye.jira.soap.JiraSoapInvokerFactory;
import com.atlassian.fisheye.jira.soap.JiraSoapOperation;
import com.atlassian.fisheye.jira.soap.axis.JiraSoapService;
import com.atlassian.fisheye.jira.soap.axis.RemoteServerInfo;
import com.atlassian.sal.api.net.Request;
import com.atlassian.sal.api.net.Response;
import com.atlassian.sal.api.net.ResponseException;
import com.evbevex.crucible.tags.ReviewUtil;
import com.evbevex.fisheye.util.MultiMap;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;

import java.io.IOException;
import java.net.URLEncoder;
import java.rmi.RemoteException;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Talks to a remote tracker outside its SOAP operations: its version, the account requests run
 * as, and posting its web forms.
 */
class JiraCommsHelper {
    private final JiraServer server;

    JiraCommsHelper(JiraServer server) {
        this.server = server;
    }

    /**
     * Runs getServerInfo through a SOAP invoker made for this server, so every failure reaches the
     * caller as an IOException.
     */
    public RemoteJiraServerVersion getRemoteJiraServerVersion() throws IOException {
        try {
            RemoteServerInfo info = new JiraSoapInvokerFactory().createSoapInvoker(server).invoke(new JiraSoapOperation<RemoteServerInfo>() {
                public RemoteServerInfo run(JiraSoapService jiraSoapService, String authToken) throws RemoteException {
                    return jiraSoapService.getServerInfo(authToken);
                }
            });
            return new RemoteJiraServerVersion(info.getVersion(), info.getBuildNumber());
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            // Any other failure is wrapped in an IOException that names the server's display URL.
            throw new IOException("Cannot read the version of " + server.getDisplayUrl() + ": " + e.getMessage(), e);
        }
    }

    /**
     * @return the remote account requests run as: the configured username with basic auth,
     *         otherwise the current user, whom trusted apps sign requests for
     */
    public String remoteWhoAmI() {
        // Only a JiraServerImpl can report basic authentication; any other server falls through to
        // the current user.
        if (server instanceof JiraServerImpl && ((JiraServerImpl) server).isUseBasicAuthentication()) {
            return ((JiraServerImpl) server).getUsername();
        }
        User user = ReviewUtil.getEffectiveUser();
        // Returns null when there is no effective user.
        return user == null ? null : user.getUsername();
    }

    /**
     * Posts the form to the given path of the tracker. Each entry of resultValues holds a pattern
     * on the way in and, on the way out, the first group of its first match in the reply page, or
     * null if it did not match.
     */
    public void postToJIRA(String path, MultiMap<String, String> params, Map<String, String> resultValues)
            throws IOException, RemoteJiraException, CredentialsRequiredException, NotPermittedException {
        // Each value of a key becomes its own key=value pair, with both parts encoded as UTF-8 and
        // pairs joined by '&'. For example, key a with values 1 and 2 plus key b with value "x y"
        // gives a=1&a=2&b=x+y, in the map's entry order.
        StringBuilder body = new StringBuilder();
        for (Map.Entry<String, List<String>> entry : params.entrySet()) {
            for (String value : entry.getValue()) {
                if (body.length() > 0) {
                    body.append('&');
                }
                body.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=').append(URLEncoder.encode(value, "UTF-8"));
            }
        }
        // A trailing slash of the RPC URL is dropped so that a path starting with '/' does not
        // double it: a base ending in /jira/ with path /secure/X gives .../jira/secure/X.
        String url = StringUtils.removeEnd(server.getApplicationLink().getRpcUrl().toString(), "/") + path;
        ApplicationLinkRequestFactory requestFactory = JiraSoapInvokerFactory.requestFactoryFor(server);
        ApplicationLinkRequest request = requestFactory.createRequest(Request.MethodType.POST, url);
        request.setHeader("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
        request.setRequestBody(body.toString());
        String page;
        try {
            // The null returned when credentials are required is the signal turned into a
            // CredentialsRequiredException below.
            page = request.execute(new ApplicationLinkResponseHandler<String>() {
                public String credentialsRequired(Response response) throws ResponseException {
                    return null;
                }

                public String handle(Response response) throws ResponseException {
                    try {
                        // The body is always decoded as UTF-8, whatever the response headers say.
                        return IOUtils.toString(response.getResponseBodyAsStream(), "UTF-8");
                    } catch (IOException e) {
                        throw new ResponseException("Error reading response body: " + e.getMessage(), e);
                    }
                }
            });
        } catch (ResponseException e) {
            // Reply failures are rethrown as IOExceptions carrying the URL that was posted to.
            throw new IOException("Posting to " + url + " failed: " + e.getMessage(), e);
        }
        if (page == null) {
            throw new CredentialsRequiredException(requestFactory, "You do not have an authorized session for the remote resource.");
        }
        for (Map.Entry<String, String> entry : resultValues.entrySet()) {
            // DOTALL lets '.' span the page's line breaks. Each pattern must contain at least one
            // capturing group, since group(1) is read on a match.
            Matcher matcher = Pattern.compile(entry.getValue(), Pattern.DOTALL).matcher(page);
            // Writes through the entry, so the map passed in is changed in place and must allow
            // setValue.
            entry.setValue(matcher.find() ? matcher.group(1) : null);
        }
    }
}
