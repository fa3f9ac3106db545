package com.evbevex.fisheye.rep.ping;

/**
 * Told when a ping request has been processed.
 */
public interface PingCallback {

    void done();
}
