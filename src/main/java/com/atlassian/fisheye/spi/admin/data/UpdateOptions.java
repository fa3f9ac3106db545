package com.atlassian.fisheye.spi.admin.data;

/**
 * How the server learns of new commits in a repository.
 */
public abstract class UpdateOptions {

}
