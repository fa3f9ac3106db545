package com.evbevex.fisheye.user;

import com.atlassian.fecru.user.User;

import java.io.Serializable;

/**
 * A null field means "no filter on this property", so a fresh instance matches every user. Setters
 * mutate and return this for chaining.
 */
public class UserSearchCriteria implements Serializable
{
    private User.AuthType authType;
    private Boolean crucibleEnabled;

    private UserSearchCriteria(){
    }
    
    /**
     * Creates an object matching all users
     */
    public static UserSearchCriteria create(){
        return new UserSearchCriteria();
    }

    /**
     * Sets the auth type to match, by display name, case-insensitive. A null name leaves it unchanged.
     */
    public UserSearchCriteria authType(String authTypeDisplayNameIgnoreCase){
        if (authTypeDisplayNameIgnoreCase != null)
            this.authType = User.AuthType.fromDisplayNameIgnoreCase(authTypeDisplayNameIgnoreCase);
        return this;
    }

    /**
     * Clears both filters, putting the criteria back to matching all users.
     */
    public UserSearchCriteria all(){
        authType = null;
        crucibleEnabled = null;
        return this;
    }
    
    /**
     * Sets the auth type to match
     */
    public UserSearchCriteria authType(User.AuthType authType){
        this.authType = authType;
        return this;
    }

    /**
     * Sets the Crucible-enabled flag to match
     */
    public UserSearchCriteria crucibleEnabled(Boolean crucibleEnabled){
        this.crucibleEnabled = crucibleEnabled;
        return this;
    }

    public User.AuthType authType(){
        return authType;
    }

    public Boolean crucibleEnabled(){
        return crucibleEnabled;
    }
    
    public boolean isAuthTypeSet(){
        return authType != null;
    }

    public boolean isCrucibleEnableSet(){
        return crucibleEnabled != null;
    }
}
