package com.atlassian.fecru.gwt.admin.shared.repositories;

/**
 * The kinds of repository the admin UI handles. A ClearCase repository is no longer supported and is
 * shown as a disabled (obsolete) one.
 */
public enum RepositoryKind implements com.google.gwt.user.client.rpc.IsSerializable {
    CVS("CVS") {
        public <T> T map(Mapper<T> mapper) {
            return mapper.forCvs();
        }
    },
    SUBVERSION("Subversion") {
        public <T> T map(Mapper<T> mapper) {
            return mapper.forSubversion();
        }
    },
    PERFORCE("Perforce") {
        public <T> T map(Mapper<T> mapper) {
            return mapper.forPerforce();
        }
    },
    GIT("Git") {
        public <T> T map(Mapper<T> mapper) {
            return mapper.forGit();
        }
    },
    MERCURIAL("Mercurial") {
        public <T> T map(Mapper<T> mapper) {
            return mapper.forMercurial();
        }
    },
    CLEARCASE("ClearCase") {
        public <T> T map(Mapper<T> mapper) {
            return mapper.forDisabled();
        }
    };

    private final String prettyName;

    RepositoryKind(String prettyName) {
        this.prettyName = prettyName;
    }

    public String getPrettyName() {
        return prettyName;
    }

    /**
     * Calls the mapper's method for this kind.
     */
    public abstract <T> T map(Mapper<T> mapper);

    /**
     * One method per kind, so that code handling every kind is checked to handle each.
     */
    public interface Mapper<T> {
        T forCvs();

        T forSubversion();

        T forPerforce();

        T forGit();

        T forMercurial();

        T forDisabled();
    }
}
