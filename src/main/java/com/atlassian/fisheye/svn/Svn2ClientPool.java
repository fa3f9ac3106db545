package com.atlassian.fisheye.svn;

import com.evbevex.fisheye.svn.SvnClientFactory;
import com.evbevex.fisheye.svn.lucene.SvnConstants;
import com.evbevex.fisheye.svn.SvnThrottledClient;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * The Subversion clients of one repository. A caller takes a client, uses it alone and gives it
 * back; a new client is made when none is free, and only a few idle clients are kept.
 */
public class Svn2ClientPool {

    private final SvnClientFactory clientFactory;
    private final Deque<SvnThrottledClient> idleClients = new ArrayDeque<SvnThrottledClient>();

    public Svn2ClientPool(SvnClientFactory clientFactory) {
        this.clientFactory = clientFactory;
    }

    public SvnThrottledClient allocateClient() {
        synchronized (idleClients) {
            SvnThrottledClient client = idleClients.poll();
            if (client != null) {
                return client;
            }
        }
        return clientFactory.createClient();
    }

    /**
     * A null client is ignored.
     */
    public void returnClient(SvnThrottledClient client) {
        if (client == null) {
            return;
        }
        synchronized (idleClients) {
            if (idleClients.size() < SvnConstants.MAX_IDLE_CLIENTS) {
                idleClients.push(client);
            }
        }
    }
}
