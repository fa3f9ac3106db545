/*
 * Supplies an object pool with new p4 clients for one repository. Every client gets the same
 * repository info, throttle and status instances passed in here. Only makeObject is overridden, so
 * the pool's other lifecycle hooks keep the base class defaults.
 */
package com.evbevex.fisheye.perforce.client;

import com.evbevex.fisheye.perforce.P4RepositoryInfo;
import com.evbevex.fisheye.rep.RepositoryStatus;
import com.evbevex.fisheye.util.Throttle;

import org.apache.commons.pool.BasePoolableObjectFactory;

/**
 * Makes the pooled p4 clients of one repository; each logs in when made.
 */
public class P4ClientFactory extends BasePoolableObjectFactory {

    private final P4RepositoryInfo repoInfo;
    private final Throttle throttle;
    private final RepositoryStatus status;

    public P4ClientFactory(P4RepositoryInfo repoInfo, Throttle throttle, RepositoryStatus status) {
        this.repoInfo = repoInfo;
        this.throttle = throttle;
        this.status = status;
    }

    /**
     * Any P4ClientException thrown while the client is built passes through the pool to the caller
     * that asked for an object.
     */
    @Override
    public Object makeObject() throws P4ClientException {
        return new P4Client(repoInfo, throttle, status);
    }
}
