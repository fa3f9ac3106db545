package com.atlassian.fecru.security;

/**
 * A password sent with the repository URL.
 */
public class PasswordCredentials implements Credentials {
    private final String password;

    public PasswordCredentials(String password) {
        this.password = password;
    }

    public String getPassword() {
        return password;
    }
}
