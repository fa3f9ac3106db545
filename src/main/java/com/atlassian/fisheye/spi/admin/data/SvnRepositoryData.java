/*
 * Holds the settings of a repository of type SUBVERSION. The url is given at construction, and the
 * path, credentials, scan tuning, import mode and three lists of symbolic rules are set later.
 * Optional fields are boxed and stay null until they are set. The rule-list setters copy the
 * collection they are given into a new ArrayList, while the getters return that stored list
 * itself. getLocationDescription joins the url and the path with exactly one slash between them.
 */
package com.atlassian.fisheye.spi.admin.data;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * A Subversion repository: url, path, credentials, scan tuning, initial import mode and the
 * symbolic rules that find trunks, branches and tags.
 */
public class SvnRepositoryData extends RepositoryData {
    /**
     * A rule that recognises trunk, branch or tag paths by a regular expression, with the name and
     * logical path prefix it gives them.
     */
    public static class SymbolicRule {
        /**
         * Kept as uncompiled text; nothing here checks that it is a valid expression.
         */
        private final String regex;
        private final String name;
        private final String logicalPathPrefix;

        public SymbolicRule(String regex, String name, String logicalPathPrefix) {
            this.regex = regex;
            this.name = name;
            this.logicalPathPrefix = logicalPathPrefix;
        }

        public String getRegex() {
            return regex;
        }

        public String getName() {
            return name;
        }

        public String getLogicalPathPrefix() {
            return logicalPathPrefix;
        }
    }

    /**
     * Needed by getLocationDescription whenever a non-empty path is set, because endsWith is
     * called on it there.
     */
    private String url;
    private String path;
    private String username;
    private String password;
    private Integer blockSize;
    private String commandTimeout;
    private Float connectionsPerSecond;
    private Charset charset;
    /**
     * Stored as given; nothing here reads it.
     */
    private String accessCode;
    private Long startRevision;
    /**
     * An ImportMode value here, not a Boolean as in the PERFORCE data; null until it is set.
     */
    private ImportMode initialImport;
    /**
     * Boxed: isFollowBase returns null while it is unset, and unboxing that null throws
     * NullPointerException.
     */
    private Boolean followBase;
    /**
     * Same null rule as followBase.
     */
    private Boolean usingInbuiltSymbolicRules;
    /**
     * Each of the three lists is null when it was never set or was set to null; otherwise it is a
     * private copy made by its setter.
     */
    private List<SymbolicRule> trunks;
    private List<SymbolicRule> branches;
    private List<SymbolicRule> tags;

    public SvnRepositoryData(String name, String url) {
        super(name);
        this.url = url;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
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

    public Integer getBlockSize() {
        return blockSize;
    }

    public void setBlockSize(Integer blockSize) {
        this.blockSize = blockSize;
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

    public Charset getCharset() {
        return charset;
    }

    public void setCharset(Charset charset) {
        this.charset = charset;
    }

    public String getAccessCode() {
        return accessCode;
    }

    public void setAccessCode(String accessCode) {
        this.accessCode = accessCode;
    }

    public Long getStartRevision() {
        return startRevision;
    }

    public void setStartRevision(Long startRevision) {
        this.startRevision = startRevision;
    }

    public ImportMode getInitialImport() {
        return initialImport;
    }

    public void setInitialImport(ImportMode initialImport) {
        this.initialImport = initialImport;
    }

    public Boolean isFollowBase() {
        return followBase;
    }

    public void setFollowBase(Boolean followBase) {
        this.followBase = followBase;
    }

    public Boolean isUsingInbuiltSymbolicRules() {
        return usingInbuiltSymbolicRules;
    }

    public void setUsingInbuiltSymbolicRules(Boolean usingInbuiltSymbolicRules) {
        this.usingInbuiltSymbolicRules = usingInbuiltSymbolicRules;
    }

    public List<SymbolicRule> getTrunks() {
        return trunks;
    }

    public void setTrunks(Collection<SymbolicRule> trunks) {
        // Copying keeps the stored list independent of the caller's collection and keeps that
        // collection's iteration order. A null argument is stored as null, not turned into an
        // empty list.
        this.trunks = trunks == null ? null : new ArrayList<SymbolicRule>(trunks);
    }

    public List<SymbolicRule> getBranches() {
        return branches;
    }

    public void setBranches(Collection<SymbolicRule> branches) {
        // Same copy and null rules as setTrunks.
        this.branches = branches == null ? null : new ArrayList<SymbolicRule>(branches);
    }

    public List<SymbolicRule> getTags() {
        return tags;
    }

    public void setTags(Collection<SymbolicRule> tags) {
        // Same copy and null rules as setTrunks.
        this.tags = tags == null ? null : new ArrayList<SymbolicRule>(tags);
    }

    /**
     * Fixed for this subclass, so Type.visit on the result always reaches visitSvn.
     */
    public Type getType() {
        return Type.SUBVERSION;
    }

    public String getLocationDescription() {
        // A null or empty path gives the url alone. Otherwise exactly one slash joins the two
        // parts: url "base" with path "trunk", and url "base/" with path "/trunk", both give
        // "base/trunk". Path "/" gives "base/", because substring(1) leaves nothing.
        return path == null || path.length() == 0 ? url : (url.endsWith("/") ? url : url + "/") + (path.startsWith("/") ? path.substring(1) : path);
    }
}
