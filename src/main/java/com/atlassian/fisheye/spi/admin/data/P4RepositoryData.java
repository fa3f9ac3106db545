/*
 * Holds the settings of a repository of type PERFORCE. The name, server and path are given at
 * construction, and the credentials, port and scan tuning are set later through setters. Every
 * optional field is a boxed type that stays null until it is set, so callers can tell "not given"
 * apart from a value; the getters return that null unchanged. getLocationDescription joins the
 * server, port and path into one display string.
 */
package com.atlassian.fisheye.spi.admin.data;

import java.nio.charset.Charset;

/**
 * A Perforce repository: server, depot path, credentials and scan tuning.
 */
public class P4RepositoryData extends RepositoryData {
    private String server;
    private String path;
    private String username;
    private String password;
    /**
     * Null until set; getLocationDescription then leaves out both the colon and the port.
     */
    private Integer port;
    private Integer blockSize;
    /**
     * Boxed, so isCaseSensitive may return null; using it directly in a condition such as if
     * (data.isCaseSensitive()) throws NullPointerException while it is unset. The same holds for
     * every Boolean field below.
     */
    private Boolean caseSensitive;
    private Boolean disableMutli;
    private Boolean unicode;
    private Boolean skipLabels;
    private Boolean initialImport;
    private Charset charset;
    /**
     * Kept as text; nothing here parses or checks it.
     */
    private String commandTimeout;
    private Float connectionsPerSecond;
    private Integer fileLogLimit;
    /**
     * Null until set; no range check is made on the value.
     */
    private Long startRevision;

    /**
     * Only the name, server and path are taken here; every other field stays null until its setter
     * runs.
     */
    public P4RepositoryData(String name, String server, String path) {
        super(name);
        this.server = server;
        this.path = path;
    }

    public String getServer() {
        return server;
    }

    public void setServer(String server) {
        this.server = server;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public Integer getPort() {
        return port;
    }

    public void setPort(Integer port) {
        this.port = port;
    }

    public Integer getBlockSize() {
        return blockSize;
    }

    public void setBlockSize(Integer blockSize) {
        this.blockSize = blockSize;
    }

    public Boolean isCaseSensitive() {
        return caseSensitive;
    }

    public void setCaseSensitive(Boolean caseSensitive) {
        this.caseSensitive = caseSensitive;
    }

    public Boolean isDisableMutli() {
        return disableMutli;
    }

    public void setDisableMutli(Boolean disableMutli) {
        this.disableMutli = disableMutli;
    }

    public Boolean isUnicode() {
        return unicode;
    }

    public void setUnicode(Boolean unicode) {
        this.unicode = unicode;
    }

    public Boolean isSkipLabels() {
        return skipLabels;
    }

    public void setSkipLabels(Boolean skipLabels) {
        this.skipLabels = skipLabels;
    }

    public Boolean isInitialImport() {
        return initialImport;
    }

    public void setInitialImport(Boolean initialImport) {
        this.initialImport = initialImport;
    }

    public Charset getCharset() {
        return charset;
    }

    public void setCharset(Charset charset) {
        this.charset = charset;
    }

    public String getCommandTimeout() {
        return commandTimeout;
    }

    public void setCommandTimeout(String commandTimeout) {
        this.commandTimeout = commandTimeout;
    }

    public Float getConnectionsPerSecond() {
        return connectionsPerSecond;
    }

    public void setConnectionsPerSecond(Float connectionsPerSecond) {
        this.connectionsPerSecond = connectionsPerSecond;
    }

    public Integer getFileLogLimit() {
        return fileLogLimit;
    }

    public void setFileLogLimit(Integer fileLogLimit) {
        this.fileLogLimit = fileLogLimit;
    }

    public Long getStartRevision() {
        return startRevision;
    }

    public void setStartRevision(Long startRevision) {
        this.startRevision = startRevision;
    }

    /**
     * Fixed for this subclass, so Type.visit on the result always reaches visitP4.
     */
    public Type getType() {
        return Type.PERFORCE;
    }

    public String getLocationDescription() {
        // The port and the path are each added only when non-null. For example, server "p4host",
        // port 1666 and path "//depot/x" give "p4host:1666 //depot/x", while the same server with
        // port and path null gives just "p4host".
        return server + (port != null ? ":" + port : "") + (path != null ? " " + path : "");
    }
}
