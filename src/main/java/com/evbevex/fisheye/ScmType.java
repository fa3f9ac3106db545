/*
 * Maps each supported version-control type to a short id, a display name, and per-type behaviour
 * for building a RepositoryData and choosing an indexer from a RepositoryHandle. Each constant
 * reads its own section of the handle's repository config and copies the repository name, the
 * config's type id and its enabled flag. A static map built once at class load turns an id back
 * into a constant through fromId. GIT and HG share the DVCS indexer, and CLEARCASE alone falls
 * back to the generic one.
 */
package com.evbevex.fisheye;

import com.atlassian.crucible.spi.data.CvsRepositoryData;
import com.atlassian.crucible.spi.data.GitRepositoryData;
import com.atlassian.crucible.spi.data.HgRepositoryData;
import com.atlassian.crucible.spi.data.P4RepositoryData;
import com.atlassian.crucible.spi.data.RepositoryData;
import com.atlassian.crucible.spi.data.SvnRepositoryData;
import com.atlassian.fisheye.spi.admin.impl.DefaultCvsRepositoryIndexer;
import com.atlassian.fisheye.spi.admin.impl.DefaultDvcsRepositoryIndexer;
import com.atlassian.fisheye.spi.admin.impl.DefaultP4RepositoryIndexer;
import com.atlassian.fisheye.spi.admin.impl.DefaultRepositoryAdminService;
import com.atlassian.fisheye.spi.admin.impl.DefaultRepositoryIndexer;
import com.atlassian.fisheye.spi.admin.impl.DefaultSvnRepositoryIndexer;
import com.atlassian.fisheye.spi.admin.services.RepositoryIndexer;
import com.evbevex.fisheye.config1.CvsRepType;
import com.evbevex.fisheye.config1.GitRepType;
import com.evbevex.fisheye.config1.HgRepType;
import com.evbevex.fisheye.config1.P4RepType;
import com.evbevex.fisheye.config1.SvnRepType;
import com.evbevex.fisheye.rep.RepositoryHandle;

import java.util.HashMap;
import java.util.Map;

/**
 * Enum of repository types.
 * See {@link #getId()} for xml value.
 * See {@link #getFullName()} for UI value.
 * Each ScmType knows how to build a RepositoryData based on the content in the given repository handle.
 */
public enum ScmType {

    CVS("cvs", "Concurrent Versions System (CVS)") {
        public RepositoryData getRepositoryData(RepositoryHandle rh) {
            CvsRepType cvs = rh.getCfg().getRepositoryTypeConfig().getCvs();
            // The id passed here comes from the handle's config through getRepositoryType(), not
            // from this constant, so the two could differ if the handle's config names another
            // type.
            return new CvsRepositoryData(rh.getName(), rh.getCfg().getRepositoryType().id, rh.getCfg().isEnabled(),
                    cvs.getDir());
        }

        public RepositoryIndexer getDefaultRepositoryIndexer(DefaultRepositoryAdminService service, RepositoryHandle handle) {
            return new DefaultCvsRepositoryIndexer(service, handle);
        }
    }, SVN("svn", "Subversion") {
        public RepositoryData getRepositoryData(RepositoryHandle rh) {
            SvnRepType svn = rh.getCfg().getRepositoryTypeConfig().getSvn();
            return new SvnRepositoryData(rh.getName(), rh.getCfg().getRepositoryType().id, rh.getCfg().isEnabled(),
                    svn.getUrl(), svn.getPath());
        }

        public RepositoryIndexer getDefaultRepositoryIndexer(DefaultRepositoryAdminService service, RepositoryHandle handle) {
            return new DefaultSvnRepositoryIndexer(service, handle);
        }
    }, P4("p4", "Perforce") {
        public RepositoryData getRepositoryData(RepositoryHandle rh) {
            P4RepType p4 = rh.getCfg().getRepositoryTypeConfig().getPerforce();
            // A Perforce port is optional: when the config has none, null is passed instead of a
            // number, so the data object must accept a missing port.
            return new P4RepositoryData(rh.getName(), rh.getCfg().getRepositoryType().id, rh.getCfg().isEnabled(),
                    p4.getServer(),
                    p4.isSetPort() ? Integer.valueOf(p4.getPort().intValue()) : null,
                    p4.getPath());
        }

        public RepositoryIndexer getDefaultRepositoryIndexer(DefaultRepositoryAdminService service, RepositoryHandle handle) {
            return new DefaultP4RepositoryIndexer(service, handle);
        }
    }, GIT("git", "Git") {
        public RepositoryData getRepositoryData(RepositoryHandle rh) {
            GitRepType git = rh.getCfg().getRepositoryTypeConfig().getGit();
            return new GitRepositoryData(rh.getName(), rh.getCfg().getRepositoryType().id, rh.getCfg().isEnabled(),
                    git.getLocation(), git.getPath());
        }

        public RepositoryIndexer getDefaultRepositoryIndexer(DefaultRepositoryAdminService service, RepositoryHandle handle) {
            return new DefaultDvcsRepositoryIndexer(service, handle);
        }
    }, CLEARCASE("clearcase", "ClearCase") {
        public RepositoryData getRepositoryData(RepositoryHandle rh) {
            // ClearCase reads no config section and always reports the repository as disabled,
            // whatever the config says; it has no indexer override, so it gets the generic one.
            return new RepositoryData(rh.getName(), ScmType.CLEARCASE.id, false);
        }
    }, HG("hg", "Mercurial") {
        public RepositoryData getRepositoryData(RepositoryHandle rh) {
            HgRepType hg = rh.getCfg().getRepositoryTypeConfig().getHg();
            return new HgRepositoryData(rh.getName(), rh.getCfg().getRepositoryType().id, rh.getCfg().isEnabled(),
                    hg.getLocation());
        }


        public RepositoryIndexer getDefaultRepositoryIndexer(DefaultRepositoryAdminService service, RepositoryHandle handle) {
            return new DefaultDvcsRepositoryIndexer(service, handle);
        }
    };

    /**
     * Filled only by the static block below and read only by fromId, so after class loading it is
     * never written again.
     */
    private static Map<String, ScmType> idMap = new HashMap<String, ScmType>();

    static {
        // Enum constants are built before a static block runs, so the map has to be filled here
        // rather than in the constructor; a later duplicate id would replace the earlier entry.
        for (ScmType type : ScmType.values()) {
            idMap.put(type.id, type);
        }
    }

    public final String id;
    public final String fullName;

    ScmType(String id, String fullName) {
        this.id = id;
        this.fullName = fullName;
    }

    /**
     * Abstract, so every constant must supply a body; adding a type without one will not compile.
     */
    public abstract RepositoryData getRepositoryData(RepositoryHandle rh);

    /**
     * Only CLEARCASE inherits this generic indexer, since every other constant overrides the
     * method.
     */
    public RepositoryIndexer getDefaultRepositoryIndexer(DefaultRepositoryAdminService service, RepositoryHandle handle) {
        return new DefaultRepositoryIndexer(service, handle);
    }

    public String getId() {
        return id;
    }

    public boolean isCvs() {
        return CVS.equals(this);
    }

    public boolean isSvn() {
        return SVN.equals(this);
    }

    public boolean isP4() {
        return P4.equals(this);
    }

    public boolean isGit() {
        return GIT.equals(this);
    }

    public boolean isHg() {
        return HG.equals(this);
    }

    /**
     * Groups Git and Mercurial; other types, ClearCase among them, answer false.
     */
    public boolean isDvcs() {
        return isGit() || isHg();
    }

    /**
     * Only Subversion and Perforce answer true; CVS, Git, Mercurial and ClearCase answer false.
     */
    public boolean isChangesetIdNumeric() {
        return isSvn() || isP4();
    }

    public String getFullName() {
        return fullName;
    }

    /**
     * The lookup is an exact, case-sensitive string match, so "svn" gives SVN while "SVN", an
     * unknown id or null gives null, and callers must handle that.
     */
    public static ScmType fromId(String id) {
        return idMap.get(id);
    }
}
