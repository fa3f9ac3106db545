/*
 * Builds the repository listings offered to plugins by merging two sources: native repositories
 * from RepositoryManager, each filtered by the effective user's permission on that handle, and
 * plugin-provided SCM repositories from SCMModuleManager, gated by one login-or-anonymous-allowed
 * check. Native handles are converted through their configured ScmType, while plugin repositories
 * become PluginRepositoryData tagged with the complete key of the module that lists them. Every
 * lookup and permission decision reads the current effective principal, so results depend on the
 * calling user.
 */
package com.atlassian.crucible.spi.impl;

import com.atlassian.crucible.scm.HasChangelogBrowser;
import com.atlassian.crucible.scm.HasDirectoryBrowser;
import com.atlassian.crucible.scm.SCMModule;
import com.atlassian.crucible.scm.SCMRepository;
import com.atlassian.crucible.spi.data.PluginRepositoryData;
import com.atlassian.crucible.spi.data.RepositoryData;
import com.atlassian.crucible.spi.services.NotFoundException;
import com.atlassian.crucible.spi.services.NotPermittedException;
import com.atlassian.crucible.spi.services.RepositoryService;
import com.atlassian.fecru.user.EffectiveUserProvider;
import com.atlassian.fisheye.scm.SCMModuleManager;
import com.atlassian.plugin.spring.AvailableToPlugins;
import com.evbevex.crucible.model.Principal;
import com.evbevex.fisheye.ScmType;
import com.evbevex.fisheye.config.RepositoryManager;
import com.evbevex.fisheye.config1.ConfigDocument;
import com.evbevex.fisheye.config1.SecurityType;
import com.evbevex.fisheye.rep.RepositoryHandle;
import com.evbevex.fisheye.user.UserManager;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component ("repositoryService")
@AvailableToPlugins
public class DefaultRepositoryService implements RepositoryService
{
    private final SCMModuleManager scmModuleManager;
    private final EffectiveUserProvider effectiveUserProvider;
    private final UserManager userManager;
    private final RepositoryManager repositoryManager;
    // Only its security section is read, on every permission check, so there is no cached
    // permission state here.
    private final ConfigDocument.Config config;

    @Autowired
    public DefaultRepositoryService(final EffectiveUserProvider effectiveUserProvider, final SCMModuleManager mm,
                                    final UserManager userManager, final RepositoryManager repositoryManager,
                                    final ConfigDocument.Config config)
    {
        this.scmModuleManager = mm;
        this.effectiveUserProvider = effectiveUserProvider;
        this.userManager = userManager;
        this.repositoryManager = repositoryManager;
        this.config = config;

    }

    // Native repositories are added first, then plugin repositories, so callers see that order.
    public List<RepositoryData> getRepositories()
    {
        final List<RepositoryData> repos = new ArrayList<RepositoryData>();

        final List<RepositoryHandle> reps = repositoryManager.getHandles();
        for (RepositoryHandle rh : reps)
        {
            if (isAccessible(rh))
            {
                repos.add(createRepositoryData(rh));
            }
        }

        // Computed once before the loop: plugin repositories are all-or-nothing, either every one
        // is added or none are.
        final boolean hasSCMPermission = hasSCMPermission();
        for (SCMRepository repo : scmModuleManager.getRepositories())
        {
            if (hasSCMPermission)
                repos.add(createRepositoryData(repo));
        }
        return repos;
    }

    // Native repositories are looked up first, so a native repository hides a plugin repository
    // with the same name; a name found in neither source gives NotFoundException before any
    // permission check.
    public RepositoryData getRepository(final String name)
    {
        final RepositoryHandle rh = repositoryManager.getRepository(name);
        if (rh == null)
        {
            final SCMRepository pluginRepository = scmModuleManager.getRepository(name);
            if (pluginRepository == null)
            {
                throw new NotFoundException("No such repository '" + name + "'");
            }
            // Plugin repositories use the global SCM permission, not a per-repository check.
            requireSCMPermission();
            return createRepositoryData(pluginRepository);
        }

        if (!isAccessible(rh))
        {
            throw new NotPermittedException("You are not allowed to access repository " + name);
        }
        return createRepositoryData(rh);
    }

    // The permission check runs before the lookup, so a caller without SCM permission is refused
    // even for names that do not exist.
    public SCMRepository getSCMRepository(String name)
    {
        requireSCMPermission();
        return scmModuleManager.getRepository(name);
    }

    // Matches by name across every module's repository list and returns the first module that
    // lists it, or null when none does.
    private SCMModule getModuleForSCMRepository(SCMRepository repo)
    {
        for (SCMModule module : scmModuleManager.getModules())
        {
            for (SCMRepository r : module.getRepositories())
            {
                if (repo.getName().equals(r.getName()))
                {
                    return module;
                }
            }
        }
        return null;
    }
    

    private boolean isAccessible(final RepositoryHandle handle)
    {
        return userManager.hasPermissionToAccess(effectiveUserProvider.getEffectivePrincipal(), handle);
    }


    private RepositoryData createRepositoryData(SCMRepository repo)
    {
        // The module key comes from getModuleForSCMRepository, and the two browser flags are true
        // only when the repository object implements the matching interface.
        return new PluginRepositoryData(repo.getName(), "plugin",true, getModuleForSCMRepository(repo).getModuleDescriptor().getCompleteKey(),
                repo.isAvailable(effectiveUserProvider.getEffectivePrincipal()),repo.getDescription(),repo.getStateDescription(),
                repo instanceof HasDirectoryBrowser, repo instanceof HasChangelogBrowser);
    }

    private RepositoryData createRepositoryData(RepositoryHandle rh)
    {
        // Conversion is delegated to the configured type; a handle whose configuration has no type
        // raises an unchecked exception.
        final ScmType repoType = rh.getCfg().getRepositoryType();
        if (repoType == null)
            throw new RuntimeException("Unknown repository type:" + rh.getCfg().getRepositoryType());
        return repoType.getRepositoryData(rh);
    }

    private void requireSCMPermission() throws NotPermittedException
    {
        if (!hasSCMPermission())
        {
            throw new NotPermittedException("You must be logged in to access Crucible SCM plugin repositories.");
        }
    }

    private boolean hasSCMPermission()
    {
        final Principal principal = effectiveUserProvider.getEffectivePrincipal();
        final SecurityType security = config.getSecurity();
        // A set Crucible-specific anonymous flag overrides the general one: with allowCruAnon set
        // to false and allowAnon true, an anonymous user is denied.
        final boolean anonymousAllowed = security.isSetAllowCruAnon() ? security.getAllowCruAnon() : security.getAllowAnon();
        // Any one of the three conditions grants access, so a logged-in user always passes
        // regardless of the anonymous settings.
        return (Principal.SuperUser.isSuperUser(principal) || !Principal.Anonymous.isAnon(principal) || anonymousAllowed);
    }

}
