/*
 * Jetty web application context that marks session cookies HttpOnly, normalises request paths
 * before resource lookup, and publishes its class loader through a static field. When a custom
 * content directory is set, doStart wraps the base resource in a MultiPathResource after the
 * superclass has started. The custom directory is searched first and the original base second.
 * setCustomContentDir therefore only takes effect if it is called before the context starts.
 */
package com.evbevex.fisheye.web.jetty;

import com.evbevex.fisheye.logging.Logs;

import java.io.File;
import java.net.MalformedURLException;

import org.eclipse.jetty.server.SessionManager;
import org.eclipse.jetty.server.handler.HandlerCollection;
import org.eclipse.jetty.server.session.AbstractSessionManager;
import org.eclipse.jetty.util.URIUtil;
import org.eclipse.jetty.util.resource.Resource;
import org.eclipse.jetty.webapp.WebAppContext;

public class FishEyeWebApplicationContext extends WebAppContext
{
    /**
     * Static, so with several contexts it holds whatever the most recent setClassLoader call on
     * any instance passed in.
     */
    public static ClassLoader webClassLoader; // set in setClassLoader()

    private File customContentDir;

    public FishEyeWebApplicationContext( HandlerCollection handlers, String path, String webcontext)
    {
        super(handlers, path, webcontext);
        SessionManager sm = getSessionHandler().getSessionManager();
        // Only an AbstractSessionManager exposes setHttpOnly here; any other session manager keeps
        // its own cookie setting.
        if ( sm instanceof AbstractSessionManager )
        {
            AbstractSessionManager asm = (AbstractSessionManager)(sm);
            asm.setHttpOnly(true);
        }
    }

    protected void doStart() throws Exception
    {
        super.doStart();
        // Wrapping runs after super.doStart() so that the base resource the superclass configured
        // becomes the primary of the wrapper.
        if ( customContentDir != null )
        {
            Resource orig = getBaseResource();
            MultiPathResource c = new MultiPathResource(orig);
            // addOther prepends, so files in the custom directory shadow same-named files in the
            // webapp.
            c.addOther(Resource.newResource(customContentDir.toURI().toURL()));
            setBaseResource(c);
        }
        // A failed start is recorded as an unavailable exception rather than thrown, so it is only
        // visible through this log entry.
        Throwable exception = super.getUnavailableException();
        if ( exception != null )
            Logs.APP_LOG.error("The Web context could not be started", exception);
    }

    public void setCustomContentDir(File customContentDir)
    {
        this.customContentDir = customContentDir;
    }

    public File getCustomContentDir()
    {
        return this.customContentDir;
    }

    public Resource getResource(String uriInContext) throws MalformedURLException
    {
        // normalise backslashes to forward slashes and resolve dot segments before resolving;
        // a path that would climb above the context root is not found
        String canonical = URIUtil.canonicalPath(uriInContext.replace("\\", "/"));
        // Returning null means not found, and super.getResource is never reached with a path that
        // escapes the root.
        if ( canonical == null )
            return null;
        return super.getResource(canonical);
    }

    public void setClassLoader(ClassLoader classLoader)
    {
        super.setClassLoader(classLoader);
        setWebClassLoader(classLoader);
    }

    private static void setWebClassLoader(ClassLoader classLoader)
    {
       webClassLoader = classLoader;
    }
}
