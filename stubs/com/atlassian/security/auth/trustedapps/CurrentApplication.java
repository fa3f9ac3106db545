// Stand-in for the vendor's trusted-applications library (com.atlassian.security.auth.trustedapps):
// this server's own identity, whose private key signs its requests.
package com.atlassian.security.auth.trustedapps;

public interface CurrentApplication extends Application {
}
