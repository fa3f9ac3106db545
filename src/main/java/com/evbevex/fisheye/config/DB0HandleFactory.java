package com.evbevex.fisheye.config;

import java.io.IOException;

/**
 * Opens the db0 store for the tasks that move its data into the database.
 */
public interface DB0HandleFactory {

    DB0Handle getInstance() throws IOException;
}
