package com.atlassian.fisheye.bucket;

import com.evbevex.fisheye.Path;
import com.evbevex.fisheye.rep.DbException;
import com.evbevex.fisheye.rep.impl.CommonSchema;

import java.util.Iterator;

/**
 * A logical directory; files are normalised into directories by using uplifts
 * at each directory level.
 */
class Dir {

    /**
     * Min depth from which to directly cache any subtotal. -1 = go lower
     * than the shallowest directory in the repository.
     */
    private static final int SUBDIR_CACHE_MIN_DEPTH = -1;

    /**
     * Max depth at wich to cache subtotals. 5 = don't cache subtotals for
     * anything in or beneath the 5th directory component.
     */
    private static int SUBDIR_CACHE_MAX_DEPTH = 5;


    /**
     * Stays -1 until a constructor sets it. Every read and write for this node is keyed on this
     * id.
     */
    private long pathId = -1;
    private final InfinityDBConnector con;


    /**
     * Create a directory object.
     *
     * @param path    the path for the dir.
     * @param pconn   connection to the persistance framework
     * @throws com.evbevex.fisheye.rep.DbException only in the case of serious database errors.
     */
    Dir(Path path, InfinityDBConnector pconn) throws DbException {
        this.con = pconn;
        this.pathId = pconn.getPathId(path);
    }

    private Dir(long pathId, InfinityDBConnector pconn) {
        this.con = pconn;
        this.pathId = pathId;

    }

    /**
     * set the directory cache depth
     *
     * @param n the number of levels to cache at when aggregating buckets
     */
    static void setCacheDepth(int n) {
        // Stored one lower so that getCacheDepth returns n. For example, setCacheDepth(6) stores a
        // max of 5, and 5 - (-1) gives back 6.
        SUBDIR_CACHE_MAX_DEPTH = -1 + n;
    }

    /**
     * return the directory cache depth
     *
     * @return the number of levels to cache at when aggregating buckets
     */
    static int getCacheDepth() {
        return SUBDIR_CACHE_MAX_DEPTH - SUBDIR_CACHE_MIN_DEPTH;
    }

    /**
     * The range is half-open, [-1, max). With max 5, depths -1 through 4 use cached subtotals.
     * insertData writes A_CACHE only inside this range and the getBuckets methods read it only
     * inside it. Changing the range after data is indexed leaves cache rows that do not match what
     * queries expect.
     */
    private static boolean useSubtotalCache(final int depth) {
        return (depth >= SUBDIR_CACHE_MIN_DEPTH && depth < SUBDIR_CACHE_MAX_DEPTH);
    }

    /**
     * Given a query and the current position within it, recursively collect sums for the query in the subspace defined
     * at this level.
     *
     * @param params the parameters defining the current query
     * @param dataDepth the current depth of recursion
     * @param sum a SumCollector to store the results of the recursion
     * @throws com.evbevex.fisheye.rep.DbException only in the case of serious database errors.
     * @see #getBuckets(com.atlassian.fisheye.bucket.ParameterSetQuery,int,SumCollector,String)
     */
    void getBuckets(ParameterSetQuery params, final int dataDepth, SumCollector sum) throws DbException {
        // Positions before the last component fall through to default and add nothing.
        switch (params.getPosition(dataDepth)) {
            case AtLast:
            case AfterLast:
                // Each child gets its whole subtree summed under its own last path component as
                // the label. getSubdirIDs returns child files as well as child directories.
                if (params.getBreakdown() == BreakdownOption.SUBDIR) {                //sub totals
                    // data added directly in this dir
                    sum.add(con.getBuckets(pathId, params, ". (this dir)", CommonSchema.A_DATA));
                    for (long subdirId : con.getSubdirIDs(pathId)) {
                        sum.addRecursion(loadSubdir(subdirId), params, dataDepth + 1, getLastPath(con.getPath(subdirId)));
                    }
                    return;
                }
                else {                                                                                //total
                    // This node's own rows are added first. What lies beneath comes from either
                    // the cached subtotal or a walk over the children, never both, so nothing is
                    // counted twice.
                    sum.add(con.getBuckets(pathId, params, CommonSchema.A_DATA));
                    if (useSubtotalCache(dataDepth)) {
                        sum.add(con.getBuckets(pathId, params, CommonSchema.A_CACHE));
                        return;
                    }
                    else {
                        for (long subdirId : con.getSubdirIDs(pathId)) {
                             sum.addRecursion(loadSubdir(subdirId), params, dataDepth + 1);
                        }
                        return;
                    }

                }

            default:
                break;
        }


    }

    /**
     * Returns the last component and ignores one trailing slash, so "/a/b/" and "/a/b" both give
     * "b". A string with no slash is returned as it is. The string must be non-empty, because its
     * last character is read first.
     */
    private String getLastPath(String fullPath) {
        if(fullPath.charAt(fullPath.length() -1) == '/') {
            fullPath = fullPath.substring(0, fullPath.length() - 1);
        }
        int lastSlash = fullPath.lastIndexOf("/");
        if(lastSlash > -1 && lastSlash < fullPath.length() - 1) {
            return fullPath.substring(lastSlash + 1);
        }
        return fullPath;
    }

    /**
     * Given a query, the current position within it, and a string constructed by this Dir's ancestors, recursively collect sums
     * for the query at and beneath this Dir
     *
     * @param params the parameters defining the current query
     * @param dataDepth the current depth of recursion
     * @param sum a SumCollector into which to store results
     * @param ancestorPath the path constructed by Dir instances at ancestor levels
     * @throws com.evbevex.fisheye.rep.DbException only in the case of serious database errors.
     */
    void getBuckets(ParameterSetQuery params,
            final int dataDepth, SumCollector sum,
            String ancestorPath) throws DbException {

        // At the requested path's own depth, its rows are labelled ". (this dir)". Deeper levels
        // keep the label passed down by the caller, so a subtree adds into its ancestor's column.
        if (dataDepth == params.getPath().numComponents()) {
            // we've reached the level of the last component for the requested path
            // bucket subpath the requested path together with the total for this dir
            sum.add(con.getBuckets(pathId, params, ". (this dir)", CommonSchema.A_DATA));


        } else {
            // bucket subdirs of the requested path together with the total for this dir
            sum.add(con.getBuckets(pathId, params, ancestorPath, CommonSchema.A_DATA));
        }

        if (useSubtotalCache(dataDepth)) {
            sum.add(con.getBuckets(pathId, params, ancestorPath, CommonSchema.A_CACHE));
        }
        else {
            for (long subdirId : con.getSubdirIDs(pathId)) {
                 // ancestorPath is passed on unchanged, so all descendants share one label.
                 sum.addRecursion(loadSubdir(subdirId), params, dataDepth + 1, ancestorPath);
            }
        }

    }

    /**
     * Add data pulled from a changeset into the count and cache data for this Dir and (if called for)
     * recursively into subdirs.
     *
     * @param params the parameters gleaned from the changeset
     * @param depth the current depth of recursion
     * @param it an iterator in which to track the path currently being recursed into and store dirs that have added count data
     * @throws com.evbevex.fisheye.rep.DbException only in the case of serious database errors.
     */
    void insertData(ParameterSetInsertion params, final int depth, InsertIterator it) throws DbException {
        // Only AtLast and BeforeLast write; other positions are ignored.
        switch (params.getPosition(depth)) {
            case AtLast:
                // The node at the end of the inserted path gets the A_DATA rows.
                addToData(params);
                break;

            case BeforeLast:
                //keep a collection track of all extensions
                con.addToExtensionCache(this.pathId, params.getExtension());
                //update the cache only when required
                if (useSubtotalCache(depth)) {
                    // Each ancestor inside the cache range also gets the increment as a cached
                    // subtotal. This is what lets a query stop at that depth instead of recursing.
                    addToCache(params);
                }
                // The child comes from params, so the walk follows the inserted path one component
                // at a time.
                it.addRecursion(params.loadSubdir(this, depth), params, depth + 1);
                break;

            default:
                break;
        }
    }

    String toStringFull() throws DbException {
        StringBuffer sb = new StringBuffer();
        toStringNodes("", sb);
        return sb.toString();
    }

    /**
     * Dumps this node's data and cache rows, then those of every child, depth first.
     */
    private void toStringNodes(String path, StringBuffer sb) throws DbException {
        final String myPath = con.getPath(pathId);
        con.dataToString(pathId, myPath + " data ", sb, CommonSchema.A_DATA);
        con.dataToString(pathId, myPath + " cache ", sb, CommonSchema.A_CACHE);
        for (long l : con.getSubdirIDs(pathId)) {
            long subdirId = l;
            Dir subdir = new Dir(subdirId, con);
            subdir.toStringNodes(path + con.getPath(subdirId), sb);
        }

    }

    /**
     * Load a dir object representing the path given relative to this one
     *
     * @param p needs to be less than our path, not just a subcomponent but a full subdir
     * @return the dir object
     * @throws com.evbevex.fisheye.rep.DbException on any database error
     */
    Dir loadSubdir(Path p) throws DbException {
        return new Dir(p, con);
    }

    /**
     * Takes an existing id, so no path lookup is made.
     */
    Dir loadSubdir(long index) {
        return new Dir(index, con);
    }

    private void addToData(ParameterSetInsertion params) throws DbException {
        con.addToData(pathId, params, CommonSchema.A_DATA);
    }

    private void addToCache(ParameterSetInsertion params) throws DbException {
        con.addToData(pathId, params, CommonSchema.A_CACHE);
    }

    @Override
    public String toString() {
        return "DirInfDB " + pathId;
    }

}
