/*
 * Tests the filter's URL rewriting with no servlet container, using java.lang.reflect.Proxy fakes.
 * The fake request answers with its URI and context path and an empty parameter map. When the
 * filter asks for a dispatcher, the fake stores the requested path in forwardedTo and hands back a
 * fake dispatcher. That dispatcher stores the request it is given in forwarded. The tests then
 * read these two fields to see where the filter forwarded and which parameters it added.
 */
package com.evbevex.fisheye.web.filters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Collections;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.Test;

public class TotalityFilterTest {
    /**
     * Stays null unless the filter asked the fake request for a dispatcher.
     */
    private String forwardedTo;
    /**
     * Holds the request handed to the dispatcher, so the parameters the filter derived from the
     * URL can be read back.
     */
    private ServletRequest forwarded;

    @Test
    public void friendlyUrlsAreForwardedWithTheirParameters() throws Exception {
        TotalityFilter filter = new TotalityFilter(null, null, null);
        filter.init(null);

        // The /fe context path comes off before matching: /fe/avatar/jdoe goes to
        // /action/avatar.do with username jdoe.
        filter.doFilter(request("/fe", "/fe/avatar/jdoe"), response(), null);
        assertEquals("/action/avatar.do", forwardedTo);
        assertEquals("jdoe", forwarded.getParameter("username"));

        // With an empty context path, /graph/myrepo/src/main gives repoName myrepo and path
        // /src/main, the remainder keeping its leading slash.
        filter.doFilter(request("", "/graph/myrepo/src/main"), response(), null);
        assertEquals("/fe/viewRepositoryGraph.do", forwardedTo);
        assertEquals("myrepo", forwarded.getParameter("repoName"));
        assertEquals("/src/main", forwarded.getParameter("path"));
    }

    /** A committer's address is not rewritten (to "/user/NAME", which the user list's rule takes). */
    @Test
    public void committerAddressIsLeftToTheCommitterPage() throws Exception {
        TotalityFilter filter = new TotalityFilter(null, null, null) {
            @Override
            protected boolean requiresSetup() {
                return true; // as in a new instance: the page is sent to the setup
            }
        };
        filter.init(null);
        filter.doFilter(request("", "/committer/testrep/alice"), response(), null);
        // Nothing was forwarded, so forwardedTo is still null.
        assertNull(forwardedTo);
    }

    private HttpServletRequest request(final String contextPath, final String uri) {
        return proxy(HttpServletRequest.class, new InvocationHandler() {
            public Object invoke(Object p, Method m, Object[] args) {
                String n = m.getName();
                if (n.equals("getRequestURI")) return uri;
                if (n.equals("getContextPath")) return contextPath;
                // An empty parameter map means any parameter read from the forwarded request came
                // from the URL.
                if (n.equals("getParameterMap")) return Collections.emptyMap();
                if (n.equals("getRequestDispatcher")) {
                    forwardedTo = (String) args[0];
                    return proxy(RequestDispatcher.class, new InvocationHandler() {
                        public Object invoke(Object d, Method fm, Object[] fargs) {
                            // Any call on the fake dispatcher records its first argument as the
                            // forwarded request. It returns null, which is correct for a void
                            // method.
                            forwarded = (ServletRequest) fargs[0];
                            return null;
                        }
                    });
                }
                // Every other request method answers null.
                return null;
            }
        });
    }

    private HttpServletResponse response() {
        return proxy(HttpServletResponse.class, new InvocationHandler() {
            public Object invoke(Object p, Method m, Object[] args) {
                // Methods returning boolean get false, because a null cannot be unboxed to a
                // primitive boolean.
                return m.getReturnType() == boolean.class ? Boolean.FALSE : null;
            }
        });
    }

    @SuppressWarnings("unchecked")
    private static <T> T proxy(Class<T> type, InvocationHandler handler) {
        // The proxy implements only the one interface given.
        return (T) Proxy.newProxyInstance(TotalityFilterTest.class.getClassLoader(), new Class[]{type}, handler);
    }
}
