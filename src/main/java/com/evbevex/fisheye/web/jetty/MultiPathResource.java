/*
 * Jetty Resource that layers several roots: addPath resolves a path in each root in order and
 * picks the first result that exists, while every other operation delegates to the single primary
 * resource. The list starts with the primary, and addOther prepends, so the most recently added
 * root is searched first. Each addPath result is itself a MultiPathResource carrying the children
 * from every root, so nested lookups keep the same layering.
 */
package com.evbevex.fisheye.web.jetty;

import com.evbevex.fisheye.logging.Logs;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.NotImplementedException;
import org.eclipse.jetty.util.resource.Resource;

public class MultiPathResource extends Resource
{
    /**
     * The resource every query delegates to; on a result of addPath this is the chosen child, not
     * a root.
     */
    private final Resource primary;
    /**
     * Search order for addPath, with index 0 searched first; the public constructor seeds it with
     * primary.
     */
    private final List<Resource> others;

    public MultiPathResource(Resource primary)
    {
        this.primary = primary;
        this.others = new ArrayList<Resource>();
        others.add(primary);
    }

    /**
     * Used by addPath; it takes the given list as is, and primary need not be one of its elements.
     */
    private MultiPathResource(Resource primary, List others)
    {
        this.primary = primary;
        this.others = others;
    }

    /**
     * @param other is searched before the resources already added
     */
    public void addOther(Resource other)
    {
        others.add(0, other);
    }

    public Resource addPath(String path) throws IOException, MalformedURLException
    {
        Resource best = null;
        Resource last = null;
        List<Resource> children = new ArrayList<Resource>();
        // Example: roots [custom, base] and a path that exists only in base: custom's child goes
        // into children but is skipped as best, and base's child becomes best.
        for (int i = 0; i < others.size(); i++)
        {
            Resource other = others.get(i);
            Resource r = other.addPath(path);
            // last is overwritten on every pass, even with null, so when no child exists the
            // result is whatever the final root returned.
            last = r;
            if ( r != null )
            {
                children.add(r);
            }
            // Only the first existing child is kept; later roots cannot override it.
            if ( best == null && r != null && r.exists() )
            {
                best = r;
            }
        }
        // give back the first existing resource, otherwise the last one tried;
        // other.addPath(..) may return null for each entry
        Resource result = best != null ? best : last;
        // The result keeps this path resolved against every root, so a further addPath on it
        // resolves beneath path in each root, in the same order.
        return result == null ? null : new MultiPathResource(result, children);
    }

    public String encode(String uri)
    {
        return primary.encode(uri);
    }

    public URL getAlias()
    {
        return primary.getAlias();
    }

    public boolean isContainedIn(Resource r) throws MalformedURLException
    {
        Logs.APP_LOG.error("MultiPathResource.isContainedIn() called, not implemented currently", new NotImplementedException());
        return false;
    }

    public void release()
    {
        primary.release();
    }

    public boolean exists()
    {
        return primary.exists();
    }

    public boolean isDirectory()
    {
        return primary.isDirectory();
    }

    public long lastModified()
    {
        return primary.lastModified();
    }

    public long length()
    {
        return primary.length();
    }

    public URL getURL()
    {
        return primary.getURL();
    }

    public File getFile() throws IOException
    {
        return primary.getFile();
    }

    public String getName()
    {
        return primary.getName();
    }

    public InputStream getInputStream() throws IOException
    {
        return primary.getInputStream();
    }

    public OutputStream getOutputStream() throws IOException, SecurityException
    {
        return primary.getOutputStream();
    }

    public boolean delete() throws SecurityException
    {
        return primary.delete();
    }

    public boolean renameTo(Resource dest) throws SecurityException
    {
        return primary.renameTo(dest);
    }

    public String[] list()
    {
        return primary.list();
    }

    /**
     * Equality and hash depend only on primary, so two instances with different root lists but the
     * same primary compare equal.
     */
    public boolean equals(Object o)
    {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        MultiPathResource that = (MultiPathResource) o;

        if (!primary.equals(that.primary)) return false;

        return true;
    }

    public int hashCode()
    {
        return primary.hashCode();
    }

    public String toString() {
        return "Multi[" + primary.toString() + "]";        
    }
}
