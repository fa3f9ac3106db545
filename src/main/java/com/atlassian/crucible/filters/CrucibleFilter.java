package com.atlassian.crucible.filters;

import com.atlassian.crucible.scm.SCMRepository;
import com.atlassian.fecru.user.EffectiveUserProvider;
import com.atlassian.fisheye.scm.SCMSource;
import com.evbevex.crucible.hibernate.TxHelper;
import com.evbevex.crucible.model.Principal;
import com.evbevex.crucible.model.managers.ProjectManager;
import com.evbevex.crucible.revision.source.Source;
import com.evbevex.crucible.revision.source.SourceFactory;
import com.evbevex.fisheye.AppConfig;
import com.evbevex.fisheye.config.SpringContext;
import com.evbevex.fisheye.util.Disposer;
import com.evbevex.fisheye.util.Pair;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.stereotype.Component;

/**
 * Holds what the review pages share during one request: the request and response, the sources
 * made for it (one per name and principal, so a page asking for a source many times makes it
 * once) and the project keys. Outside a request none of this is there (hasContext() is false).
 * Each request is also one unit of work of the thread's Disposer and of its Hibernate session.
 */
@Component("crucibleFilter")
public class CrucibleFilter implements Filter {

    private static final ThreadLocal<Context> context = new ThreadLocal<Context>();

    private static class Context {
        private final HttpServletRequest request;
        private final HttpServletResponse response;
        private final Map<Pair<String, Principal>, Source> sourceCache = new HashMap<Pair<String, Principal>, Source>();
        private final Map<Pair<Principal, SCMRepository>, SCMSource> scmSourceCache = new HashMap<Pair<Principal, SCMRepository>, SCMSource>();
        private List<String> projectCodes;

        Context(HttpServletRequest request, HttpServletResponse response) {
            this.request = request;
            this.response = response;
        }
    }

    public void init(FilterConfig filterConfig) throws ServletException {
    }

    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
        Context old = context.get();
        context.set(new Context((HttpServletRequest) request, (HttpServletResponse) response));
        // what the request acquires (repository engines, temporary files) is released when it ends
        Disposer.pushThreadInstance();
        try {
            chain.doFilter(request, response);
        } finally {
            // the review actions commit but leave their Hibernate session open for the page; it
            // ends with the request, so the thread's next request reads the stored state afresh
            new TxHelper().closeSession();
            Disposer.popThreadInstance();
            context.set(old);
        }
    }

    public void destroy() {
    }

    public static boolean hasContext() {
        return context.get() != null;
    }

    /**
     * @return the request being handled, or null outside a request
     */
    public static HttpServletRequest getRequest() {
        Context c = context.get();
        return c == null ? null : c.request;
    }

    public static HttpServletResponse getResponse() {
        Context c = context.get();
        return c == null ? null : c.response;
    }

    /**
     * @return the sources made during this request, or null outside a request
     */
    public static Map<Pair<String, Principal>, Source> getSourceCache() {
        Context c = context.get();
        return c == null ? null : c.sourceCache;
    }

    public static Map<Pair<Principal, SCMRepository>, SCMSource> getSCMSourceCache() {
        Context c = context.get();
        return c == null ? null : c.scmSourceCache;
    }

    /**
     * @return the named source as the current user sees it, or null for no such source
     */
    public static Source getSource(String sourceName) {
        Principal principal = SpringContext.getComponentByClass(EffectiveUserProvider.class).getEffectivePrincipal();
        return SpringContext.getComponentByClass(SourceFactory.class).getSource(sourceName, principal);
    }

    /**
     * @return the keys of all projects, now and before they were renamed; read once per request
     */
    public static List<String> getAllProjectCodes() {
        Context c = context.get();
        if (c == null) {
            return SpringContext.getComponentByClass(ProjectManager.class).getAllCurrentAndHistoricalProjectKeys();
        }
        if (c.projectCodes == null) {
            c.projectCodes = SpringContext.getComponentByClass(ProjectManager.class).getAllCurrentAndHistoricalProjectKeys();
        }
        return c.projectCodes;
    }

    /**
     * @return the URL the site is reached at, without a trailing "/"
     */
    public static String getSiteURL() {
        return AppConfig.getsConfig().getSiteURL();
    }
}
