package com.evbevex.fisheye.user.plugin;

/**
 * The details a custom authenticator reports for a user it has authenticated.
 */
public interface AuthToken {

    String getUsername();

    /**
     * @return the user's full name, may be null
     */
    String getDisplayName();

    /**
     * @return the user's email address, may be null
     */
    String getEmail();
}
