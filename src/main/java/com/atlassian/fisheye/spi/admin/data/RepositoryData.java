package com.atlassian.fisheye.spi.admin.data;

/**
 * A repository of the configuration: name, description, whether diffs are stored and whether it
 * is enabled (null when not given). One subclass per repository type.
 */
public abstract class RepositoryData {
    /**
     * The kinds of repository, each with the name its configuration type goes by.
     */
    public enum Type {
        CVS("cvs") {
            public <T> T visit(Visitor<T> visitor) {
                return visitor.visitCvs();
            }
        },
        SUBVERSION("svn") {
            public <T> T visit(Visitor<T> visitor) {
                return visitor.visitSvn();
            }
        },
        PERFORCE("p4") {
            public <T> T visit(Visitor<T> visitor) {
                return visitor.visitP4();
            }
        },
        GIT("git") {
            public <T> T visit(Visitor<T> visitor) {
                return visitor.visitGit();
            }
        },
        HG("hg") {
            public <T> T visit(Visitor<T> visitor) {
                return visitor.visitHg();
            }
        },
        CLEARCASE("clearcase") {
            public <T> T visit(Visitor<T> visitor) {
                return visitor.visitClearcase();
            }
        };

        public final String name;

        Type(String name) {
            this.name = name;
        }

        public abstract <T> T visit(Visitor<T> visitor);

        public interface Visitor<T> {
            T visitCvs();

            T visitSvn();

            T visitP4();

            T visitGit();

            T visitHg();

            T visitClearcase();
        }
    }

    private String name;
    private String description;
    private boolean storeDiff;
    private Boolean enabled;
    private boolean managed;
    private String parent;

    protected RepositoryData(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public boolean isStoreDiff() {
        return storeDiff;
    }

    public void setStoreDiff(boolean storeDiff) {
        this.storeDiff = storeDiff;
    }

    public Boolean getEnabled() {
        return enabled;
    }

    public void setEnabled(Boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * @return whether the repository is a managed one, hosted by this server
     */
    public boolean isManaged() {
        return managed;
    }

    public void setManaged(boolean managed) {
        this.managed = managed;
    }

    /**
     * @return the name of the repository this one was forked from, or null
     */
    public String getParent() {
        return parent;
    }

    public void setParent(String parent) {
        this.parent = parent;
    }

    public abstract Type getType();

    /**
     * @return where the repository is read from, as shown to administrators
     */
    public abstract String getLocationDescription();

    /**
     * @return whether the repository is of a kind that is no longer supported
     */
    public boolean isObsolete() {
        return false;
    }
}
