package com.evbevex.fisheye.web;

import javax.servlet.ServletContext;

import org.springframework.web.context.ConfigurableWebApplicationContext;
import org.springframework.web.context.ContextLoader;

public class FisheyeContextLoader extends ContextLoader {

    public static final String PROFILING_CONTEXT_XML = "WEB-INF/profilingContext.xml";
    public static final String APP_CONTEXT_XML = "WEB-INF/applicationContext.xml";
    public static final String RESTORE_CONTEXT_XML = "WEB-INF/restoreApplicationContext.xml";

    public static final String PRODUCTION_APP_CONTEXT_XML = "WEB-INF/productionApplicationContext.xml";

    /**
     * When set before the context starts, this replaces the default locations entirely; it may
     * list several files separated by ';'.
     */
    public static String contextConfigurationResources = null;

    protected void customizeContext(ServletContext servletContext, ConfigurableWebApplicationContext applicationContext) {
        if (contextConfigurationResources != null) {
            applicationContext.setConfigLocation(contextConfigurationResources);
        } else {
            // By default the files load in this order, so a bean in the production file overrides
            // a same-named bean in the base file.
            applicationContext.setConfigLocation(APP_CONTEXT_XML + ";" + PROFILING_CONTEXT_XML + ";" + PRODUCTION_APP_CONTEXT_XML);
        }
    }

}
