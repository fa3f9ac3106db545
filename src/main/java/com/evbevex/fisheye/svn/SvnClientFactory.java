/*
 * Serves as the commons-pool factory for Subversion clients. Each pooled object is a
 * SvnThrottledClient bound to this repository's throttle and timeout, and that client gets its raw
 * client through createSvnClient. The destroy, activate and passivate hooks do nothing, and
 * validation accepts every object, so the pool never discards a client for failing validation.
 */
package com.evbevex.fisheye.svn;

import com.evbevex.fisheye.rep.activity.ActivityLog;
import com.evbevex.fisheye.util.RecentHistory;
import com.evbevex.fisheye.util.Throttle;

import org.apache.commons.pool.PoolableObjectFactory;
import org.apache.subversion.javahl.ISVNClient;
import org.apache.subversion.javahl.SVNClient;

public class SvnClientFactory implements PoolableObjectFactory {
    private final SvnPasswordSupplier passwordSupplier;
    private final Throttle throttle;
    private final long timeout;
    private String repoDescriptor;
    private String repoURL;
    private RecentHistory<ActivityLog> recentActivities;

    public SvnClientFactory(String repoDescriptor, Throttle throttle, String repoURL, SvnPasswordSupplier passwordSupplier, long timeout,
                            RecentHistory<ActivityLog> recentActivities) {
        this.repoDescriptor = repoDescriptor;
        this.throttle = throttle;
        this.repoURL = repoURL;
        this.passwordSupplier = passwordSupplier;
        this.timeout = timeout;
        this.recentActivities = recentActivities;
    }

    public Object makeObject() throws Exception {
        return createClient();
    }

    public SvnThrottledClient createClient() {
        // Without a throttle no client can be made, and the pool sees this as an
        // IllegalStateException from makeObject.
        if (throttle == null)
            throw new IllegalStateException("SVN client factory throttle not set");

        return new SvnThrottledClient(repoDescriptor, throttle, this, timeout);
    }

    public ISVNClient createSvnClient() {
        SVNClient client = new SVNClient();
        // For svn+ssh URLs no username is set on the client. The password supplier is installed as
        // the prompt in every case.
        if (!repoURL.startsWith("svn+ssh://") && passwordSupplier.getUsername() != null) {
          client.username(passwordSupplier.getUsername());
        }
        client.setPrompt(passwordSupplier);
        return client;
    }

    public void destroyObject(Object object) throws Exception { }

    public boolean validateObject(Object object) {
        return true;
    }

    public void activateObject(Object object) throws Exception { }

    public void passivateObject(Object object) throws Exception { }
}
