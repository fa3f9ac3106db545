/*
 * Read-only user record sent to the browser by GWT RPC: username, display name and avatar url, set
 * once by the full constructor; fields are non-final so GWT serialization can fill them.
 */
package com.atlassian.fecru.gwt.comments.shared;

import com.google.gwt.user.client.rpc.IsSerializable;

/**
 * A user as the comment widgets show it.
 */
public class UserModel implements IsSerializable {
    private String username;
    private String displayName;
    private String avatarUrl;

    /**
     * For GWT serialization.
     */
    public UserModel() {
    }

    public UserModel(String username, String displayName, String avatarUrl) {
        this.username = username;
        this.displayName = displayName;
        this.avatarUrl = avatarUrl;
    }

    public String getUsername() {
        return username;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

}
