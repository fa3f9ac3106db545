/*
 * Turns a live repository handle into a plugin-facing data object whose concrete class matches the
 * handle's configured SCM type. fromHandle switches on that type, creates the matching data class,
 * fills the shared fields through applyCommonAttributes, then copies the type-specific fields from
 * the matching section of the handle's repository-type config. The CLEARCASE case and any unlisted
 * type raise IllegalArgumentException, so callers never receive a partly filled object.
 */
package com.atlassian.fisheye.spi.impl;

import com.atlassian.fisheye.spi.data.CvsRepositoryData;
import com.atlassian.fisheye.spi.data.GitRepositoryData;
import com.atlassian.fisheye.spi.data.HgRepositoryData;
import com.atlassian.fisheye.spi.data.P4RepositoryData;
import com.atlassian.fisheye.spi.data.RepositoryDataFE;
import com.atlassian.fisheye.spi.data.SvnRepositoryData;
import com.evbevex.fisheye.ScmType;
import com.evbevex.fisheye.config1.CvsRepType;
import com.evbevex.fisheye.config1.GitRepType;
import com.evbevex.fisheye.config1.HgRepType;
import com.evbevex.fisheye.config1.P4RepType;
import com.evbevex.fisheye.config1.SvnRepType;
import com.evbevex.fisheye.rep.RepositoryHandle;

/**
 * Has no fields, so one instance gives the same result for the same handle no matter how often it
 * is used.
 */
public class RepositoryDataFactory {
    public RepositoryDataFE fromHandle(RepositoryHandle repositoryHandle) {
        ScmType repositoryType = repositoryHandle.getCfg().getRepositoryType();

        // Switching on a null type throws NullPointerException here, before any data object is
        // created.
        switch (repositoryType) {
            case CVS:
                CvsRepositoryData cvsRepositoryData = new CvsRepositoryData();
                // Each branch follows the same pattern: create the data object, fill shared
                // fields, fill type-specific fields, return it.
                applyCommonAttributes(repositoryHandle, cvsRepositoryData);
                applyCvsAttributes(repositoryHandle, cvsRepositoryData);
                return cvsRepositoryData;
            case SVN:
                SvnRepositoryData repositoryData = new SvnRepositoryData();
                applyCommonAttributes(repositoryHandle, repositoryData);
                applySvnAttributes(repositoryHandle, repositoryData);
                return repositoryData;
            case P4:
                P4RepositoryData p4RepositoryData = new P4RepositoryData();
                applyCommonAttributes(repositoryHandle, p4RepositoryData);
                applyPerforceAttributes(repositoryHandle, p4RepositoryData);
                return p4RepositoryData;
            case GIT:
                GitRepositoryData gitRepositoryData = new GitRepositoryData();
                applyCommonAttributes(repositoryHandle, gitRepositoryData);
                applyGitAttributes(repositoryHandle, gitRepositoryData);
                return gitRepositoryData;
            case CLEARCASE:
                // Rejected explicitly rather than left to the default branch, so its message
                // differs from the one for an unknown type.
                throw new IllegalArgumentException("ClearCase is no longer supported.");
            case HG:
                HgRepositoryData hgRepositoryData = new HgRepositoryData();
                applyCommonAttributes(repositoryHandle, hgRepositoryData);
                applyHgAttributes(repositoryHandle, hgRepositoryData);
                return hgRepositoryData;
            default:
                // Reached for any enum constant not listed above, with the constant's name in the
                // message.
                throw new IllegalArgumentException("Unknown repository type: " + repositoryType);
        }
    }

    /**
     * Fields every type carries: the name, the enabled flag from config, a state parsed from the
     * handle's text description, and the status's done-full-slurp flag.
     */
    private void applyCommonAttributes(RepositoryHandle handle, RepositoryDataFE repositoryData) {
        repositoryData.setName(handle.getName());
        repositoryData.setEnabled(handle.getCfg().isEnabled());
        // The state is derived from free text through RepositoryState.getState, so that mapping
        // decides which state callers see.
        repositoryData.setState(RepositoryDataFE.RepositoryState.getState(handle.getStateDescription()));
        repositoryData.setFinishedFullSlurp(handle.getStatus().isDoneFullSlurp());
    }

    private void applyCvsAttributes(RepositoryHandle repositoryHandle, CvsRepositoryData cvsRepositoryData) {
        // Only the directory is copied for this type.
        CvsRepType cvs = repositoryHandle.getCfg().getRepositoryTypeConfig().getCvs();
        cvsRepositoryData.setDir(cvs.getDir());
    }

    private void applySvnAttributes(RepositoryHandle repositoryHandle, SvnRepositoryData repositoryData) {
        // Both the path and the URL are copied for this type.
        SvnRepType svn = repositoryHandle.getCfg().getRepositoryTypeConfig().getSvn();
        repositoryData.setPath(svn.getPath());
        repositoryData.setUrl(svn.getUrl());
    }

    private void applyPerforceAttributes(RepositoryHandle repositoryHandle, P4RepositoryData p4RepositoryData) {
        P4RepType p4 = repositoryHandle.getCfg().getRepositoryTypeConfig().getPerforce();
        p4RepositoryData.setPath(p4.getPath());
        // An unset port stays null so callers can tell it from a real value; a set port of 5000 is
        // copied as Integer 5000 through intValue.
        p4RepositoryData.setPort(p4.isSetPort() ? Integer.valueOf(p4.getPort().intValue()) : null);
        p4RepositoryData.setServer(p4.getServer());
    }

    private void applyGitAttributes(RepositoryHandle repositoryHandle, GitRepositoryData gitRepositoryData) {
        GitRepType git = repositoryHandle.getCfg().getRepositoryTypeConfig().getGit();
        // Git copies both location and path, while the HG helper below copies only the location.
        gitRepositoryData.setLocation(git.getLocation());
        gitRepositoryData.setPath(git.getPath());
    }

    private void applyHgAttributes(RepositoryHandle repositoryHandle, HgRepositoryData hgRepositoryData) {
        HgRepType hg = repositoryHandle.getCfg().getRepositoryTypeConfig().getHg();
        hgRepositoryData.setLocation(hg.getLocation());
    }
}
