/*
 * Passes each Log call unchanged to the log4j Logger given at construction, so that logger's level
 * decides which debug messages are written.
 */
package com.evbevex.shaj.log;

import org.apache.log4j.Logger;

/**
 * A {@link Log} writing to a log4j logger.
 */
public class Log4Log implements Log
{
    private final Logger logger;

    public Log4Log(Logger logger)
    {
        this.logger = logger;
    }

    public boolean isDebugEnabled()
    {
        return logger.isDebugEnabled();
    }

    public void debug(String message)
    {
        logger.debug(message);
    }

    public void error(String message, Throwable cause)
    {
        logger.error(message, cause);
    }
}
