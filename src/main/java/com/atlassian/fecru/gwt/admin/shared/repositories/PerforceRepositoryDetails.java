/*
 * Carries Perforce connection and tuning settings on top of the common repository details, with
 * the kind fixed to PERFORCE by the constructor. Every setting is a String or a boxed type, so
 * each may be null. The class passes the values through unchanged, with no parsing, defaults or
 * checks.
 */
package com.atlassian.fecru.gwt.admin.shared.repositories;

/**
 * A Perforce repository: its server, depot path, login and advanced settings.
 */
public class PerforceRepositoryDetails extends RepositoryDetails {
    private String server;
    /**
     * The port is kept apart from the server name; nothing in this class joins the two.
     */
    private Integer port;
    private String path;
    private String username;
    private String password;
    private Integer blockSize;
    private Boolean caseSensitive;
    private Boolean disableMulti;
    private Boolean unicode;
    private Boolean skipLabels;
    private Boolean initialImport;
    private String charset;
    private String commandTimeout;
    /**
     * A Float, so a fractional rate such as 0.5 can be stored, while the command timeout beside it
     * is plain text.
     */
    private Float connectionsPerSecond;
    private Integer fileLogLimit;
    /**
     * A Long, so values beyond the int range fit; null is allowed.
     */
    private Long startRevision;

    /**
     * GWT RPC needs this no-argument constructor; every field stays null until deserialization
     * sets it.
     */
    protected PerforceRepositoryDetails() {
    }

    public String getServer() {
        return server;
    }

    public Integer getPort() {
        return port;
    }

    public String getPath() {
        return path;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    public Integer getBlockSize() {
        return blockSize;
    }

    public Boolean getCaseSensitive() {
        return caseSensitive;
    }

    public Boolean getDisableMulti() {
        return disableMulti;
    }

    public Boolean getUnicode() {
        return unicode;
    }

    public Boolean getSkipLabels() {
        return skipLabels;
    }

    public Boolean getInitialImport() {
        return initialImport;
    }

    public String getCharset() {
        return charset;
    }

    public String getCommandTimeout() {
        return commandTimeout;
    }

    public Float getConnectionsPerSecond() {
        return connectionsPerSecond;
    }

    public Integer getFileLogLimit() {
        return fileLogLimit;
    }

    public Long getStartRevision() {
        return startRevision;
    }

    /**
     * Arguments are positional, and many share a type: there are five Booleans, eight Strings and
     * three Integers. Swapping two of the same type compiles without error, so check the order
     * against the field list when calling.
     */
    public PerforceRepositoryDetails(String name, String description, String server, Integer port, String path, String username, String password, Integer blockSize, Boolean caseSensitive, Boolean disableMulti, Boolean unicode, Boolean skipLabels, Boolean initialImport, String charset, String commandTimeout, Float connectionsPerSecond, Integer fileLogLimit, Long startRevision) {
        // The kind is always PERFORCE, whatever the caller intends.
        super(RepositoryKind.PERFORCE, name, description);
        this.server = server;
        this.port = port;
        this.path = path;
        this.username = username;
        this.password = password;
        this.blockSize = blockSize;
        this.caseSensitive = caseSensitive;
        this.disableMulti = disableMulti;
        this.unicode = unicode;
        this.skipLabels = skipLabels;
        this.initialImport = initialImport;
        this.charset = charset;
        this.commandTimeout = commandTimeout;
        this.connectionsPerSecond = connectionsPerSecond;
        this.fileLogLimit = fileLogLimit;
        this.startRevision = startRevision;
    }
}
