package com.atlassian.fisheye.bucket;

import com.evbevex.fisheye.Path;
import com.evbevex.fisheye.rep.DbException;

import static com.evbevex.fisheye.rep.impl.CommonSchema.BucketDataNew.A_CACHE;
import static com.evbevex.fisheye.rep.impl.CommonSchema.BucketDataNew.A_DATA;

// represents a directory
class Dir
{
    // A cache of my subdirs may cover up to this many levels of subdirectories.
    // If number = 0, I cache all of my direct subdirs;
    // if number > 0, I cache direct subdirs of all parents in a tree of depth number.
    private static final int SUBDIR_CACHE_MIN_DEPTH = -1;
    /**
     * Shared by every Dir and changed by setCacheDepth; the default of 5 means a cache depth of 6.
     */
    private static int SUBDIR_CACHE_MAX_DEPTH = 5;


    // -1 means I don't exist.
    // if I exist, I have a positive ID
    private long pathId = -1;

    private final InfinityDBConnector con;

    Dir(Path path, InfinityDBConnector con) throws DbException
    {
        this.con = con;
        this.pathId = con.getPathId(path);
    }

    private Dir(long pathId, InfinityDBConnector con)
    {
        this.con = con;
        this.pathId = pathId;
    }

    static void setCacheDepth(int subdirCacheDepth)
    {
        // Stores one less than the requested depth, so getCacheDepth returns the same value:
        // setCacheDepth(3) gives max 2, and 2 - (-1) = 3 cached levels (depths -1, 0 and 1).
        SUBDIR_CACHE_MAX_DEPTH = -1 + subdirCacheDepth;
    }

    static int getCacheDepth()
    {
        return SUBDIR_CACHE_MAX_DEPTH - SUBDIR_CACHE_MIN_DEPTH;
    }

    private static boolean useSubtotalCache(int depth)
    {
        // Half-open range: MIN is cached, MAX is not. Insert and retrieve must both use this test
        // so they agree on which levels hold a cache.
        return depth >= SUBDIR_CACHE_MIN_DEPTH && depth < SUBDIR_CACHE_MAX_DEPTH;
    }

    //************************************************************************************************
    //
    // Retrieve
    //
    //************************************************************************************************

    void getBuckets(ParameterSetQuery parameters, int depth, SumCollector sumCollector) throws DbException  // add the subtree to sum
    {
        // Only end positions contribute data; other positions add nothing.
        switch (parameters.getPosition(depth))
        {
            case AtLast:
            case AfterLast:
                // I am an end point, so I need actual data to consider

                if (parameters.getBreakdown() == BreakdownOption.SUBDIR)
                {
                    // data added directly in this dir
                    sumCollector.add(con.getBuckets(pathId, parameters, ". (this dir)", A_DATA));
                    // gather all my subdirs at this point
                    for (long subdir : con.getSubdirIDs(pathId))
                    {
                        // Each direct subdir starts its own breakdown group, named by its last
                        // path component.
                        sumCollector.addRecursion(loadSubdir(subdir), parameters, depth + 1, getLastPath(con.getPath(subdir)));
                    }
                }
                else
                {
                    sumCollector.add(con.getBuckets(pathId, parameters, A_DATA));
                    // Each insertion passing through a cached level was also added to its cache,
                    // so reading both the cache and the subdirs would count that data twice.
                    if (useSubtotalCache(depth))
                    {
                        // if I have a subtotal cache, get that
                        sumCollector.add(con.getBuckets(pathId, parameters, A_CACHE));
                    }
                    else
                    {
                        // I don't have a cache; move deeper to get more data
                        for (long subdir : con.getSubdirIDs(pathId))
                        {
                            sumCollector.addRecursion(loadSubdir(subdir), parameters, depth + 1);
                        }
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Returns the last component, e.g. "a/b/c/" gives "c". The input must be non-empty, since
     * charAt(-1) throws.
     */
    private String getLastPath(String thisDirPathFull)
    {
        // strip off any trailing "/" char
        if (thisDirPathFull.charAt(thisDirPathFull.length() - 1) == '/')
        {
            thisDirPathFull = thisDirPathFull.substring(0, thisDirPathFull.length() - 1);
        }
        // now strip off all leading chars up to the last "/"
        int ind = thisDirPathFull.lastIndexOf("/");
        if (ind > -1 && ind < thisDirPathFull.length()-1)
        {
            return thisDirPathFull.substring(ind+1);
        }
        return thisDirPathFull;
    }

    void getBuckets(ParameterSetQuery parameters, int depth, SumCollector sumCollector, String subdirName) throws DbException
    {
        // At the queried path's own depth, its direct data is labelled as this dir rather than by
        // a subdir name.
        if (depth == parameters.getPath().numComponents())
        {
            String thisDirName = ". (this dir)";
            sumCollector.add(con.getBuckets(pathId, parameters, thisDirName, A_DATA));
        }
        else
            sumCollector.add(con.getBuckets(pathId, parameters, subdirName, A_DATA));  // data added directly in subdir

        if (useSubtotalCache(depth))
        {
            sumCollector.add(con.getBuckets(pathId, parameters, subdirName, A_CACHE));
        }
        else
        {
            // downstream subdirs
            for (long subdir : con.getSubdirIDs(pathId))
            {
                // Deeper subdirs keep the caller's name, so they sum into the same breakdown
                // group.
                sumCollector.addRecursion(loadSubdir(subdir), parameters, depth + 1, subdirName);
            }
        }

    }


    //************************************************************************************************
    //
    // Insert
    //
    //************************************************************************************************

    void insertData(ParameterSetInsertion parameters, int depth, InsertIterator it) throws DbException
    {
        switch (parameters.getPosition(depth))
        {
            case BeforeLast:
                con.addToExtensionCache(pathId, parameters.getExtension());

                // Keeps the subtotal for everything inserted below this dir, so reads can stop
                // here instead of recursing.
                if (useSubtotalCache(depth))
                    addToCache(parameters);
                it.addRecursion(parameters.loadSubdir(this, depth), parameters, depth + 1);
                break;
            case AtLast:
                addToData(parameters);
                break;
        }
    }


    String toStringFull() throws DbException
    {
        StringBuffer buf = new StringBuffer();
        toStringNodes("", buf);
        return buf.toString();
    }

    private void toStringNodes(String inName, StringBuffer buf) throws DbException
    {
        String thisName = con.getPath(pathId);
        con.dataToString(pathId, thisName + " data ", buf, A_DATA);
        con.dataToString(pathId, thisName + " cache ", buf, A_CACHE);

        // Walks the whole subtree, whatever the cache depth.
        for (long subdirId : con.getSubdirIDs(pathId))
        {
            Dir subdir = new Dir(subdirId, con);
            subdir.toStringNodes(inName + con.getPath(subdirId), buf);
        }
    }

    Dir loadSubdir(Path path) throws DbException
    {
        return new Dir(path, con);
    }

    Dir loadSubdir(long pathId)
    {
        return new Dir(pathId, con);
    }

    private void addToData(ParameterSetInsertion parameters) throws DbException
    {
        con.addToData(pathId, parameters, A_DATA);
    }

    private void addToCache(ParameterSetInsertion parameters) throws DbException
    {
        con.addToData(pathId, parameters, A_CACHE);
    }


    @Override
    public String toString()
    {
        return "DirInfDB " + pathId;
    }


}
