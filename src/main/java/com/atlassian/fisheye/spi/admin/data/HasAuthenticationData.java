package com.atlassian.fisheye.spi.admin.data;

/**
 * Repository data that carries authentication settings.
 */
public interface HasAuthenticationData {
    AuthenticationData getAuthentication();

    void setAuthentication(AuthenticationData authentication);
}
