package com.evbevex.fisheye.rep.ping;

import java.util.concurrent.CountDownLatch;

/**
 * Lets the thread that queued a request wait until it has been processed.
 */
public class SynchronousCallback implements PingCallback {

    private final CountDownLatch latch = new CountDownLatch(1);

    public void done() {
        latch.countDown();
    }

    /**
     * Waits until the request is done, or the waiting thread is interrupted.
     */
    public void await() {
        try {
            latch.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
