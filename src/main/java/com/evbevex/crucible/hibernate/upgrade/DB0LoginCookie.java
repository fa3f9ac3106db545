/*
 * Holds one remembered login as loaded from data0.bin so it can be written to SQL. It is a plain
 * bean whose fields are set one by one through setters, none of which checks or converts the
 * value. Nothing is set at construction, so unset strings stay null and unset numbers stay zero.
 */
package com.evbevex.crucible.hibernate.upgrade;

/**
 * A "remember me" login cookie as the old embedded database (data0.bin) stored it, read for
 * migration to SQL.
 */
public class DB0LoginCookie {
    private String username;
    private long loginId;
    private int type;
    private String rnd;
    private long createDate;
    private boolean recursiveUrl;
    private String url;

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public long getLoginId() {
        return loginId;
    }

    public void setLoginId(long loginId) {
        this.loginId = loginId;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getRnd() {
        return rnd;
    }

    public void setRnd(String rnd) {
        this.rnd = rnd;
    }

    public long getCreateDate() {
        return createDate;
    }

    public void setCreateDate(long createDate) {
        this.createDate = createDate;
    }

    public boolean getRecursiveUrl() {
        return recursiveUrl;
    }

    public void setRecursiveUrl(boolean recursiveUrl) {
        this.recursiveUrl = recursiveUrl;
    }

    /**
     * @return the URL the cookie is limited to, or null
     */
    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    /**
     * Prints only the username and login id, so log lines naming a cookie leave out rnd and the
     * URL.
     */
    public String toString() {
        return "DB0LoginCookie{" + username + ", " + loginId + "}";
    }
}
