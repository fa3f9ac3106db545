/*
 * Wraps a Crowd user as an auth token, copying its email and a display name once at construction
 * so later getters return stored fields; a null user leaves both null. The initial token stays
 * package-visible because CrowdAuth replaces it when the Crowd session token changes for the same
 * user.
 */
package com.evbevex.fisheye.user.crowd;

import com.atlassian.crowd.model.user.User;
import com.evbevex.fisheye.user.AuthTok;

import org.apache.commons.lang.StringUtils;

public class CrowdAuthTok extends AuthTok {


    User user;
    String initialToken;
    String displayName;
    String email;

    public CrowdAuthTok(long permCacheTTL, User user, String initialToken) {
        super(permCacheTTL);
        this.user = user;
        this.initialToken = initialToken;
        processAll();
    }

    public String getEmail() {
        return email;
    }

    public String getUsername() {
        return user.getName();
    }

    public String getDisplayName() {
        return displayName;
    }

    public com.atlassian.fecru.user.User.AuthType getAuthType() {
        return com.atlassian.fecru.user.User.AuthType.CROWD;
    }

    private void processAll() {
        if (user != null) {
            processEmail();
            processFullName();
        }
    }

    /**
     * A non-blank Crowd display name wins; otherwise first and last names are joined, e.g. "Jo"
     * and "Smith" give "Jo Smith", while a missing first name yields just "Smith" with no leading
     * space.
     */
    protected void processFullName() {
        if(StringUtils.isNotBlank(user.getDisplayName())) {
            displayName = user.getDisplayName();
            return;
        }
        String firstName = StringUtils.defaultString(user.getFirstName());
        String lastName = StringUtils.defaultString(user.getLastName());
        StringBuilder fullName = new StringBuilder(firstName);
        if (fullName.length() > 0)
            fullName.append(' ');
        displayName = fullName.append(lastName).toString();

    }

    protected void processEmail() {
        // A null email address becomes an empty string.
        email = StringUtils.defaultString(user.getEmailAddress());
    }
}
