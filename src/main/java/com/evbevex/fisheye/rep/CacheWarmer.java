package com.evbevex.fisheye.rep;

import com.evbevex.fisheye.AppConfig;
import com.evbevex.fisheye.config.RepositoryManager;
import com.evbevex.fisheye.logging.Logs;
import com.evbevex.fisheye.util.Disposer;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Fills the directory tree cache of repositories in the background, after they start and after
 * each change, so the first page views are quick. Runs on its own thread; repositories are
 * queued by name and each is warmed once however often it was queued meanwhile.
 */
public class CacheWarmer implements Runnable {

    private final BlockingQueue<String> queue = new LinkedBlockingQueue<String>();

    public void sendMessage(String repositoryName) {
        if (!queue.contains(repositoryName)) {
            queue.offer(repositoryName);
        }
    }

    public void run() {
        while (true) {
            String name;
            try {
                name = queue.take();
            } catch (InterruptedException e) {
                return;
            }
            warm(name);
        }
    }

    private void warm(String name) {
        RepositoryManager manager = AppConfig.getsConfig() == null ? null : AppConfig.getsConfig().getRepositoryManager();
        RepositoryHandle handle = manager == null ? null : manager.getRepository(name);
        if (handle == null || !handle.isRunning()) {
            return;
        }
        Disposer.pushThreadInstance();
        try {
            handle.acquireEngine().getDirTreeCache().warm();
        } catch (RepositoryHandle.StateException e) {
            // stopped meanwhile
        } catch (Exception e) {
            Logs.APP_LOG.warn("Unable to warm the caches of repository " + name, e);
        } finally {
            Disposer.popThreadInstance();
        }
    }
}
