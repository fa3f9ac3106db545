/*
 * Holds what the admin form sends for a Subversion repository: the URL, path, login and an
 * optional AdvancedOptions block. The public constructor fixes the kind to SUBVERSION and sets
 * every value, and no setters exist, so an object does not change once built. AdvancedOptions and
 * the SvnSymbolicRules it holds implement IsSerializable, so they can travel over GWT RPC.
 * SvnRepositoryClientValidator reads these objects and skips every advanced check when the block
 * is null.
 */
package com.atlassian.fecru.gwt.admin.shared.repositories;

/**
 * A Subversion repository: its URL, path inside it, login and advanced options (null for the defaults).
 */
public class SvnRepositoryDetails extends RepositoryDetails {
    private String url;
    private String path;
    private String username;
    private String password;
    private AdvancedOptions advancedOptions;

    /**
     * Leaves every field null, so each getter of an object made this way returns null.
     */
    protected SvnRepositoryDetails() {
    }

    public String getUrl() {
        return url;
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

    public AdvancedOptions getAdvancedOptions() {
        return advancedOptions;
    }

    public SvnRepositoryDetails(String name, String description, String url, String path, String username, String password,
                                AdvancedOptions advancedOptions) {
        // Passes SUBVERSION as the kind whatever the caller supplies; name and description are
        // kept by RepositoryDetails.
        super(RepositoryKind.SUBVERSION, name, description);
        this.url = url;
        this.path = path;
        this.username = username;
        this.password = password;
        this.advancedOptions = advancedOptions;
    }

    /**
     * The settings a Subversion repository may leave at their defaults.
     */
    public static class AdvancedOptions implements com.google.gwt.user.client.rpc.IsSerializable {
        private boolean storeDiffInfo;
        /**
         * A boxed field left null means no value was given; SvnRepositoryClientValidator checks
         * blockSize, startRevision and throttle only when they are non-null.
         */
        private Integer blockSize;
        private String opTimeout;
        private Float throttle;
        private String charset;
        private String accessCode;
        private Long startRevision;
        private boolean initialImport;
        private boolean followBaseMoves;
        private boolean useBuiltinSymbolicRules;
        /**
         * The validator checks these rules whenever they are non-null, whatever
         * useBuiltinSymbolicRules holds.
         */
        private SvnSymbolicRules customSymbolicRules;

        /**
         * GWT RPC rebuilds the object through a no-argument constructor; this one leaves the
         * booleans false and the rest null.
         */
        protected AdvancedOptions() {
        }

        public AdvancedOptions(boolean storeDiffInfo, Integer blockSize, String opTimeout, Float throttle, String charset, String accessCode, Long startRevision, boolean initialImport, boolean followBaseMoves, boolean useBuiltinSymbolicRules, SvnSymbolicRules customSymbolicRules) {
            this.storeDiffInfo = storeDiffInfo;
            this.blockSize = blockSize;
            this.opTimeout = opTimeout;
            this.throttle = throttle;
            this.charset = charset;
            this.accessCode = accessCode;
            this.startRevision = startRevision;
            this.initialImport = initialImport;
            this.followBaseMoves = followBaseMoves;
            this.useBuiltinSymbolicRules = useBuiltinSymbolicRules;
            this.customSymbolicRules = customSymbolicRules;
        }

        public boolean isStoreDiffInfo() {
            return storeDiffInfo;
        }

        public Integer getBlockSize() {
            return blockSize;
        }

        public String getOpTimeout() {
            return opTimeout;
        }

        public Float getThrottle() {
            return throttle;
        }

        public String getCharset() {
            return charset;
        }

        public String getAccessCode() {
            return accessCode;
        }

        public Long getStartRevision() {
            return startRevision;
        }

        public boolean getInitialImport() {
            return initialImport;
        }

        public boolean isFollowBaseMoves() {
            return followBaseMoves;
        }

        public boolean isUseBuiltinSymbolicRules() {
            return useBuiltinSymbolicRules;
        }

        public SvnSymbolicRules getCustomSymbolicRules() {
            return customSymbolicRules;
        }
    }
}
