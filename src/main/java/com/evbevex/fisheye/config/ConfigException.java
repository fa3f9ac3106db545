package com.evbevex.fisheye.config;

/**
 * A problem with the configuration: a missing or invalid setting, or a resource it names that
 * cannot be used.
 */
public class ConfigException extends Exception {

    public ConfigException(String message) {
        super(message);
    }

    public ConfigException(Throwable cause) {
        super(cause);
    }

    public ConfigException(String message, Throwable cause) {
        super(message, cause);
    }
}
