/*
 * Builds a RepositoryConfig from a repository definition by choosing an SCM config according to
 * which repository type element is set. createRepositoryConfig never throws a ConfigException. A
 * failure inside initScmConfig, or a problem reported by the SCM config, is carried into the
 * RepositoryConfig instead. Callers such as the repository manager check getConfigException
 * afterwards.
 */
package com.evbevex.fisheye.config;

import com.atlassian.fecru.security.SshKeyManager;
import com.atlassian.fisheye.git.GitScmConfig;
import com.atlassian.fisheye.hg.HgScmConfig;
import com.atlassian.fisheye.scmapi.ScmConfig;
import com.evbevex.fisheye.LicenseEnforcer;
import com.evbevex.fisheye.RepositoryConfig;
import com.evbevex.fisheye.ScmType;
import com.evbevex.fisheye.config1.RepositoryType;
import com.evbevex.fisheye.cvsrep.CvsScmConfig;
import com.evbevex.fisheye.perforce.P4ScmConfig;
import com.evbevex.fisheye.svn.SvnScmConfig;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("configFactory")
public class RepositoryConfigFactoryImpl implements RepositoryConfigFactory
{
    private final SshKeyManager sshKeyManager;
    private final RootConfig rootConfig;

    @Autowired
    public RepositoryConfigFactoryImpl(final RootConfig rootConfig, final SshKeyManager sshKeyManager)
    {
        this.sshKeyManager = sshKeyManager;
        this.rootConfig = rootConfig;
    }

    @Override
    public RepositoryConfig createRepositoryConfig(final RepositoryType repositoryDef, final LicenseEnforcer licenseEnforcer)
    {
        // scmConfig stays null when initScmConfig throws, and RepositoryConfig then gets a null
        // SCM config along with the exception.
        ScmConfig scmConfig = null;
        ConfigException configException = null;
        final String name = repositoryDef.getName();
        try
        {
            scmConfig = initScmConfig(repositoryDef, this.rootConfig, name);
            // An SCM config can be built and still report a problem; that problem is also passed
            // on through configException.
            configException = scmConfig.getConfigException();
        }
        catch (ConfigException e)
        {
            configException = e;
        }
        return new RepositoryConfig(this.rootConfig, repositoryDef, scmConfig, licenseEnforcer, configException);
    }

    private ScmConfig initScmConfig(final RepositoryType repositoryDef, final RootConfig rootConfig, final String name) throws ConfigException
    {
        ScmConfig scmConfig;
        // Types are checked in this order: CVS, SVN, Perforce, Git, ClearCase, Hg. If a definition
        // sets more than one, the first in this order is used.
        if (repositoryDef.isSetCvs())
            scmConfig = new CvsScmConfig(name, rootConfig, repositoryDef.getCvs());
        else if (repositoryDef.isSetSvn())
            scmConfig = new SvnScmConfig(name, rootConfig, repositoryDef.getSvn());
        else if (repositoryDef.isSetPerforce())
            scmConfig = new P4ScmConfig(name, rootConfig, repositoryDef.getPerforce());
        else if (repositoryDef.isSetGit())
            scmConfig = new GitScmConfig(name, rootConfig, repositoryDef.getGit(), this.sshKeyManager);
        else if (repositoryDef.isSetClearcase())
        {
            // ClearCase gets an ObsoleteScmConfig, and the passed-in definition object is itself
            // changed to disabled.
            scmConfig = new ObsoleteScmConfig(repositoryDef.getClearcase(), ScmType.CLEARCASE);
            repositoryDef.setEnabled(false);
        }
        else if (repositoryDef.isSetHg())
        {
            scmConfig = new HgScmConfig(name, rootConfig, repositoryDef.getHg(), this.sshKeyManager);
        }
        else
            throw new ConfigException("Could not determine repository type for " + repositoryDef.getName());
        return scmConfig;
    }
}
