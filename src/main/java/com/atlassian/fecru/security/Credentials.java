package com.atlassian.fecru.security;

/**
 * The credentials a repository is accessed with.
 */
public interface Credentials {
}
