package com.atlassian.fecru.gwt.admin.shared.repositories;

/**
 * The result of testing a repository's connection, with the log of the test.
 */
public class RepositoryConnectionTest implements com.google.gwt.user.client.rpc.IsSerializable {
    private boolean pass;
    private String log;

    public RepositoryConnectionTest() {
    }

    public boolean isPass() {
        return pass;
    }

    public void setPass(boolean pass) {
        this.pass = pass;
    }

    public String getLog() {
        return log;
    }

    public void setLog(String log) {
        this.log = log;
    }
}
