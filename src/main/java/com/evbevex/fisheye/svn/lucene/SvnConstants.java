package com.evbevex.fisheye.svn.lucene;

import java.nio.charset.Charset;

/**
 * Subversion defaults shared by the indexing, client-pool and loader code.
 */
public class SvnConstants {

    public static final long REVBLOCK_SIZE_DEFAULT=400L;   // index revs in blocks of this size
    public static final long BLOCK_LOOKAHEAD=1024L;        // generate this size blocks after wanted rev

    public static final String FISHEYE_ACCESS_PROPERTY = "fisheye.access";

    public static final int MAX_CLIENTS = 50; //Maximum number of clients to use
    /**
     * 20000 ms is 20 seconds.
     */
    public static final long MAX_CLIENT_WAIT = 20000; //Maximum number of milliseconds to wait for a client
    public static final int MAX_IDLE_CLIENTS  = 3;  //When closing only ever retain this many idle clients.





    public static final String LINK_SPECIFIER = "link ";

       public static final String DEFAULT_COMMENT = ""; //Default comment to give when null is given

    public static final Charset DEFAULT_SVN_ENCODING = Charset.forName("UTF-8");

    /**
     * Evaluated in int arithmetic before widening to long: 3,600,000 fits, but larger factors
     * would need an L suffix to avoid overflow.
     */
    public static final long DEFAULT_SVN_COMMAND_TIMEOUT = 60*60*1000; // 1 hour default timeout

    public static final String SVN_MIME_TYPE="svn:mime-type";
}
