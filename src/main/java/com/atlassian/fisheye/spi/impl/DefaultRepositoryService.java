/*
 * Answers callers' questions about one repository by name, combining the repository manager's
 * lookup with a permission check for the effective principal. getRepositoryData throws when the
 * repository is missing or access is denied, and otherwise converts the handle into
 * RepositoryDataFE through SPIUtils. isRepositoryAccessible does the same lookup and check but
 * folds both failures into false. The class is a Spring component named fisheyeRepositoryService,
 * marked available to plugins, with its four collaborators injected through the constructor.
 */
package com.atlassian.fisheye.spi.impl;

import com.atlassian.crucible.spi.impl.SPIUtils;
import com.atlassian.crucible.spi.services.NotFoundException;
import com.atlassian.crucible.spi.services.NotPermittedException;
import com.atlassian.fecru.user.EffectiveUserProvider;
import com.atlassian.fisheye.spi.data.RepositoryDataFE;
import com.atlassian.fisheye.spi.services.RepositoryService;
import com.atlassian.plugin.spring.AvailableToPlugins;
import com.evbevex.fisheye.config.RepositoryManager;
import com.evbevex.fisheye.rep.RepositoryHandle;
import com.evbevex.fisheye.user.UserManager;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("fisheyeRepositoryService")
@AvailableToPlugins
public class DefaultRepositoryService implements RepositoryService {
    private final RepositoryManager repositoryManager;
    private final UserManager userManager;
    private final EffectiveUserProvider effectiveUserProvider;
    private final SPIUtils spiUtils;

    @Autowired
    public DefaultRepositoryService(RepositoryManager repositoryManager, UserManager userManager,
                                    EffectiveUserProvider effectiveUserProvider, SPIUtils spiUtils) {
        this.repositoryManager = repositoryManager;
        this.userManager = userManager;
        this.effectiveUserProvider = effectiveUserProvider;
        this.spiUtils = spiUtils;
    }

    public RepositoryDataFE getRepositoryData(String name) {
        RepositoryHandle handle = repositoryManager.getRepository(name);
        // Existence is checked before permission, so an unknown name gives NotFoundException
        // whatever the user's rights.
        if (handle == null) {
            throw new NotFoundException("No such repository '" + name + "'");
        }
        // The principal is fetched on each call, so the check applies to whoever is effective at
        // call time.
        if (!userManager.hasPermissionToAccess(effectiveUserProvider.getEffectivePrincipal(), handle)) {
            throw new NotPermittedException("No permission to access repository '" + name + "'");
        }
        return spiUtils.createRepositoryDataFEFrom(handle);
    }

    public boolean isRepositoryAccessible(String name) {
        RepositoryHandle handle = repositoryManager.getRepository(name);
        // Short-circuiting stops the permission check from running on a null handle; a missing
        // repository and a denied one both give false, so callers cannot tell them apart.
        return handle != null && userManager.hasPermissionToAccess(effectiveUserProvider.getEffectivePrincipal(),
                handle);
    }
}
