package com.evbevex.fisheye.web;

import com.evbevex.fisheye.logging.Logs;
import com.evbevex.fisheye.rep.RepositoryHandle;
import com.evbevex.fisheye.util.StringUtil;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.mortbay.util.UrlEncoded;

public class ServletUtils {
    // after our forwarding weblink filter runs,
    // these attributes are set to the orginal paths before the forward
    // (this is an advanced usage of Servlet filters with RequestDispatcher's using forward())
    public static final String ORIG_REQUEST_URI = "fisheye.forward.request_uri";
    public static final String ORIG_CONTEXT_PATH = "fisheye.forward.context_path";
    public static final String ORIG_QUERY_STRING = "fisheye.forward.query_string";
    private static final String GLOBAL_REALM = "fecru";

    public static void send404(HttpServletRequest request, HttpServletResponse response, String msg) throws IOException {
        Logs.APP_LOG.info("404: " + msg + " referer=" + request.getHeader("Referer"));
        response.sendError(HttpServletResponse.SC_NOT_FOUND, msg);
    }

    public static void send403(HttpServletRequest request, HttpServletResponse response, String msg) throws IOException {
        Logs.APP_LOG.info("403: " + msg + " referer=" + request.getHeader("Referer"));
        response.sendError(HttpServletResponse.SC_FORBIDDEN, msg);
    }

    /**
     * Sends a Basic authentication challenge for the realm "fecru".
     */
    public static void send401(HttpServletResponse response) throws IOException {
        response.addHeader("WWW-Authenticate", "Basic realm=\"" + GLOBAL_REALM + "\"");
        response.sendError(HttpServletResponse.SC_UNAUTHORIZED, "Auth required");
    }

    /**
     * Redirects to url, logging which page ("login", ...) sent the user there.
     */
    public static void sendRedirectFrom(HttpServletResponse response, String url, String from) throws IOException {
        Logs.APP_LOG.debug("redirect from " + from + " to " + url);
        response.sendRedirect(url);
    }

    public static void sendRepositoryNotRunning(HttpServletRequest request, HttpServletResponse response, RepositoryHandle handle) throws IOException, ServletException {
        request.setAttribute("state", handle.getStateDescription());
        String msg = handle.getStatus().getMessage();
        // "status" is set only for a non-blank message, so the JSP can test whether it is absent.
        if (StringUtils.isNotBlank(msg)) {
            request.setAttribute("status", msg);
        }
        request.getRequestDispatcher("/WEB-INF/jsp/common/repositoryNotRunning.jsp").forward(request, response);
    }

    public static void sendRepositoryNotEnabled(HttpServletRequest request, HttpServletResponse response, RepositoryHandle handle) throws IOException, ServletException {
        request.setAttribute("state", handle.getStateDescription());
        String msg = handle.getStatus().getMessage();
        if (StringUtils.isNotBlank(msg)) {
            request.setAttribute("status", msg);
        }
        request.getRequestDispatcher("/WEB-INF/jsp/common/repositoryDisabled.jsp").forward(request, response);
    }

    /**
     * Both parts are decoded before the prefix is cut off, so their lengths match. For example,
     * URI "/a/b/xyz/1/2" with context "/a/b/xyz" gives "/1/2", and equal values give "/". This
     * relies on the decoded URI starting with the decoded context path.
     */
    public static String getPostContextPath(HttpServletRequest req) {
        // get the request path xyz/1/2/3
        String uri = decodeString(req.getRequestURI());
        // context path is of the form /a/b/xyz
        String cp = decodeString(req.getContextPath());
        String result = uri.substring(cp.length());
        if (!result.startsWith("/")) {
            result = "/" + result;
        }
        return result;
    }

    /**
     * Returns the path after the context of the original request, using the request info that a filter on the
     * RequestDispatcher keeps across a forward() (e.g. to an error page).
     *
     * @param req the request
     * @return the path after the context
     */
    public static String getOriginalPostContextPath(HttpServletRequest req) {
        // get the request path xyz/1/2/3
        String uri = decodeString(getOriginalRequestURI(req));

        // context path is of the form /a/b/xyz
        String cp = decodeString(getOriginalContextPath(req));
        // Same cut as getPostContextPath, but using the values from before the forward.
        String result = uri.substring(cp.length());
        if (!result.startsWith("/")) {
            result = "/" + result;
        }
        return result;
    }

    public static String getOriginalContextPath(HttpServletRequest req) {
        // context path is of the form /a/b/xyz
        String cp = (String) req.getAttribute(ORIG_CONTEXT_PATH);
        // Each original-value getter falls back to the current request when the forwarding
        // attribute is absent, which is the case when no forward happened.
        return cp == null ? req.getContextPath() : cp;
    }

    public static String getOriginalRequestURIAndQueryString(HttpServletRequest req) {
        String qs = getOriginalQueryString(req);
        // "?" is added only for a non-null query string; an empty one still leaves a trailing "?".
        return getOriginalRequestURI(req) + (qs == null ? "" : "?" + qs);
    }

    public static String getOriginalRequestURI(HttpServletRequest req) {
        String uri = (String) req.getAttribute(ORIG_REQUEST_URI);
        return uri == null ? req.getRequestURI() : uri;
    }

    public static String getOriginalQueryString(HttpServletRequest req) {
        String qs = (String) req.getAttribute(ORIG_QUERY_STRING);
        return qs == null ? req.getQueryString() : qs;
    }

    /**
     * A missing or non-numeric parameter yields defaultVal.
     */
    public static long parseLongFromRequest(String paramName, long defaultVal,
                                            HttpServletRequest request) {
        Long l = parseLongFromRequest(paramName, request);
        if (l == null) {
            return defaultVal;
        }
        return l;
    }


    /**
     * Read a boolean from the request parameter. If the parameter doesn't exist or can't be converted, return the
     * default value, otherwise treat as a string.
     *
     * @param name         the requested parameter name
     * @param defaultValue the value to return if the parameter doesn't exist or can't be converted.
     * @param request      the request in question
     * @return the parameter as a boolean or defaultValue.
     */
    public static boolean parseBooleanFromRequest(String name, boolean defaultValue, HttpServletRequest request) {
        String val = request.getParameter(name);

        // Missing or empty gives the default. Any other value except "true" in any letter case
        // gives false; for example, "yes" gives false, not the default.
        if (StringUtil.nullOrEmpty(val)) return defaultValue;

        return "true".equalsIgnoreCase(val);
    }

    /**
     * Returns null when the parameter is absent or does not parse, as with "12a" or a value
     * outside the long range.
     */
    public static Long parseLongFromRequest(String paramName, HttpServletRequest request) {
        String str = request.getParameter(paramName);
        if (str != null) {
            try {
                return Long.valueOf(str);
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return null;
    }

    public static String decodeString(String s) {
        // null becomes "", so callers can take its length without checking. %XX escapes are
        // decoded as UTF-8.
        return s == null ? "" : UrlEncoded.decodeString(s, 0, s.length(), "UTF-8");
    }

    public static void forward(String jspFile, HttpServletRequest req, HttpServletResponse resp) throws IOException, ServletException {
        req.getRequestDispatcher(jspFile).forward(req, resp);
    }


    public static Map<String, String[]> copyParameterMap(Map<String, String[]> parameterMap) {
        Map<String, String[]> copy = new HashMap<String, String[]>();
        for (Map.Entry<String, String[]> e : parameterMap.entrySet()) {
            // Each value array is cloned, so changing the copy's arrays leaves the original map
            // untouched; the strings inside are shared.
            copy.put(e.getKey(), e.getValue().clone());
        }
        return copy;
    }

    public static String toQueryString(Map<String, String[]> params) {
        UrlHelper helper = new UrlHelper();
        for (Map.Entry<String, String[]> e : params.entrySet()) {
            for (String s : e.getValue()) {
                // Every value of a multi-valued parameter becomes a separate entry.
                helper.putMulti(e.getKey(), s);
            }

        }
        return helper.toString();
    }


    public static String getBaseUrl(HttpServletRequest req) {
        StringBuilder url = new StringBuilder(48);
        String scheme = req.getScheme();
        url.append(scheme);
        url.append("://");
        url.append(req.getServerName());
        int port = req.getServerPort();
        if (port > 0
                && ((scheme.equalsIgnoreCase("http") && port != 80)
                || (scheme.equalsIgnoreCase("https") && port != 443))) {
            url.append(':');
            url.append(port);
        }

        String ctx = req.getContextPath();
        // A context path without a leading slash gets one. The root context is empty and adds
        // nothing.
        if (StringUtils.isNotEmpty(ctx) && !ctx.startsWith("/")) {
            url.append("/");
        }

        url.append(ctx);

        return url.toString();
    }

    public static List<Object> asList(Object o) {
        // The argument's static type is Object, so it becomes the single element of a fixed-size
        // list, even when it is an array.
        return Arrays.asList(o);
    }

    public static String getSanitisedURL(HttpServletRequest req) {
        return getSanitisedURL(req.getRequestURI());
    }

    public static String getSanitisedReferer(HttpServletRequest req) {
        return getSanitisedURL(req.getHeader("Referer"));
    }

    /**
     * Cuts the query string and then decodes the rest. A null input gives null.
     */
    public static String getSanitisedURL(String url) {
        if (url == null) {
            return null;
        }
        int queryStart = url.indexOf('?');
        if (queryStart != -1) {
            url = url.substring(0, queryStart);
        }

        url = decodeString(url);

        return url;
    }
}
