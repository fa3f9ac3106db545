package com.atlassian.crucible.resource;

import com.evbevex.fisheye.util.ConfigurableThreadFactory;

import org.springframework.stereotype.Component;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The shared pool of background threads of the server: database migration, backups, managed
 * repository operations, recently-visited bookkeeping.
 */
@Component("threadPool")
public class ThreadPool {
    private final ExecutorService executor = Executors.newCachedThreadPool(new ConfigurableThreadFactory("ThreadPool", true));

    public ExecutorService getExecutor() {
        return executor;
    }
}
