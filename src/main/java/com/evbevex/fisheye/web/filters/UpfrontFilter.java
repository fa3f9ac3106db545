/*
 * Prepares each HTTP request before later filters run. It defaults POST bodies to UTF-8, stores a
 * global JSP context under the "global" attribute, records the original context path, URI and
 * query string, and adds response headers. Build-stamped static paths get long-lived cache
 * headers, and for IE the response is wrapped so text/plain content is sent with nosniff. doFilter
 * runs these steps in a fixed order and then calls the chain with the possibly wrapped response.
 */
package com.evbevex.fisheye.web.filters;

import com.atlassian.fecru.utils.HttpUtils;
import com.atlassian.fisheye.plugin.webresource.FisheyeWebResourceIntegration;
import com.evbevex.fisheye.FisheyeVersionInfo;
import com.evbevex.fisheye.web.mime.BrowserUtils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("upfrontFilter")
public class UpfrontFilter implements Filter{
    private static final String GLOBAL = "global";
    private final GlobalJspContextFactory globalJspContextFactory;

    @Autowired
    public UpfrontFilter(GlobalJspContextFactory globalJspContextFactory) {
          this.globalJspContextFactory = globalJspContextFactory;
      }

    /**
     * fixupCharset runs first because the servlet API ignores setCharacterEncoding once parameters
     * or the body have been read.
     */
    public void doFilter(final ServletRequest req, ServletResponse res, final FilterChain chain) throws IOException, ServletException {
        if (req instanceof HttpServletRequest) {
            HttpServletRequest request = (HttpServletRequest) req;
            fixupCharset(request);
            request.setAttribute(GLOBAL, globalJspContextFactory.make(request));
            FisheyeWebResourceIntegration.setContextPath(request);
            setStaticCacheHeaders(res, request);
            recordOriginalUrl(request);
            preventMSIECompatibilityMode((HttpServletResponse) res);
            res = createIENoSniffResponse(request, res);
            chain.doFilter(req, res);
        }
    }

    /**
     * Tells Internet Explorer to render with its latest engine instead of a compatibility mode.
     *
     * @param httpResponse
     */
    private void preventMSIECompatibilityMode(HttpServletResponse httpResponse) {
        httpResponse.addHeader("X-UA-Compatible","IE=Edge");
    }

    /**
     * Wraps only when the response is HTTP and the request comes from IE; otherwise the response
     * is returned as given.
     */
    private ServletResponse createIENoSniffResponse(HttpServletRequest request, ServletResponse res) {
         if (res instanceof HttpServletResponse && BrowserUtils.isIE(request)) {
            res = new IENoSniffHttpServletResponse((HttpServletResponse) res);
         }
        return res;
    }

    /**
     * Set aggressive caching headers on /static/&lt;build stamp&gt;/* requests
     *
     * @param res
     * @param request
     */
    private void setStaticCacheHeaders(final ServletResponse res, final HttpServletRequest request) {
        // indexOf(...) == 0 is a prefix test: a servlet path starting with "/static/" plus the
        // current build stamp gets the cache headers, and other static paths do not.
        final String staticRequestPath = "/static/" + FisheyeVersionInfo.BUILD_STAMP;
        final String actualRequestPath = request.getServletPath();
        if (actualRequestPath.indexOf(staticRequestPath) == 0) {
            HttpServletResponse httpServletResponse = (HttpServletResponse) res;
            // Add aggressive expire headers
            HttpUtils.addCacheHeaders(httpServletResponse, 31556925993L);
        }
    }

    /**
     * Each attribute is set only when absent, so a value already present is never overwritten; a
     * null query string leaves its attribute unset, because setting a null value removes it.
     */
    private void recordOriginalUrl(HttpServletRequest request) {
        if (request.getAttribute("fisheye.forward.context_path") == null)
            request.setAttribute("fisheye.forward.context_path", request.getContextPath());
        if (request.getAttribute("fisheye.forward.request_uri") == null)
            request.setAttribute("fisheye.forward.request_uri", request.getRequestURI());
        if (request.getAttribute("fisheye.forward.query_string") == null)
            request.setAttribute("fisheye.forward.query_string", request.getQueryString());
    }

    /**
     * Only POST requests with no declared encoding get UTF-8; GET requests and requests that
     * already declare an encoding are untouched.
     */
    private void fixupCharset(final HttpServletRequest request) throws UnsupportedEncodingException {
        if (request.getMethod().equals("POST") && request.getCharacterEncoding() == null) {
            request.setCharacterEncoding("UTF-8");
        }
    }

    public void init(final FilterConfig filterConfig) throws ServletException {
    }

    public void destroy() {
    }

    public static class IENoSniffHttpServletResponse extends HttpServletResponseWrapper {
		public IENoSniffHttpServletResponse(HttpServletResponse response) {
            super(response);
        }

        /**
         * text/plain types add nosniff; any other type replaces an existing header with an empty
         * value, so a response switched away from text/plain no longer carries nosniff.
         */
        @Override
        public void setContentType(String type) {
            super.setContentType(type);
            if (type.startsWith("text/plain")) {
                setHeader("X-Content-Type-Options", "nosniff");
            } else {
                if (containsHeader("X-Content-Type-Options"))
                    setHeader("X-Content-Type-Options", "");
            }
        }
    }
}
