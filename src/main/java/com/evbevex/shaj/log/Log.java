package com.evbevex.shaj.log;

/**
 * The log the native authentication support writes to; the program installs one backed by its own
 * logger through {@link Factory#setInstance}.
 */
public interface Log
{
    boolean isDebugEnabled();

    void debug(String message);

    void error(String message, Throwable cause);

    /**
     * Holds the log in use (until one is installed, messages are dropped).
     */
    final class Factory
    {
        private static volatile Log instance;

        private Factory()
        {
        }

        public static void setInstance(Log log)
        {
            instance = log;
        }

        /**
         * @return the installed log, or null when none was installed
         */
        public static Log getInstance()
        {
            return instance;
        }
    }
}
