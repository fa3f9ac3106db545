package com.evbevex.fisheye.web;

import org.springframework.web.context.ContextLoader;
import org.springframework.web.context.ContextLoaderListener;

/**
 * Starts the application's Spring context with the web application (registered in web.xml),
 * from the files FisheyeContextLoader names.
 */
public class FisheyeContextLoaderListener extends ContextLoaderListener {
    @Override
    @SuppressWarnings("deprecation")
    protected ContextLoader createContextLoader() {
        return new FisheyeContextLoader();
    }
}
