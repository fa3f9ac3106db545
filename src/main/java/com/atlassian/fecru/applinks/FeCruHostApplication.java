/*
 * Exposes this FishEye/Crucible instance to the application links framework, supplying its
 * identity, display name, base URL, icon and documentation URI, and the repositories and projects
 * that can be linked. The constructor derives the instance name from the site URL and a stable
 * application id from the server sid, and it fails if the site URL is malformed. Entity listing
 * and existence checks use the effective principal from EffectiveUserProvider. Repository access
 * is checked through UserManager, and project visibility through SecureProjectManager or
 * PermissionManager. Every entity reference is built by one of two private factory methods, and
 * both require the matching entity type to be registered with the TypeAccessor.
 */
package com.atlassian.fecru.applinks;

import com.atlassian.applinks.api.ApplicationId;
import com.atlassian.applinks.api.ApplicationType;
import com.atlassian.applinks.api.EntityType;
import com.atlassian.applinks.api.application.fecru.FishEyeCrucibleApplicationType;
import com.atlassian.applinks.api.application.fecru.FishEyeCrucibleProjectEntityType;
import com.atlassian.applinks.api.application.fecru.FishEyeRepositoryEntityType;
import com.atlassian.applinks.host.spi.AbstractInternalHostApplication;
import com.atlassian.applinks.host.spi.DefaultEntityReference;
import com.atlassian.applinks.host.spi.EntityReference;
import com.atlassian.applinks.host.spi.HostApplication;
import com.atlassian.applinks.host.spi.InternalHostApplication;
import com.atlassian.applinks.host.util.InstanceNameGenerator;
import com.atlassian.applinks.spi.util.TypeAccessor;
import com.atlassian.crucible.spi.data.ProjectData;
import com.atlassian.crucible.spi.data.RepositoryData;
import com.atlassian.fecru.user.EffectiveUserProvider;
import com.atlassian.fisheye.spi.data.RepositoryDataFE;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.spring.AvailableToPlugins;
import com.evbevex.crucible.model.Principal;
import com.evbevex.crucible.model.Project;
import com.evbevex.crucible.model.managers.PermissionManager;
import com.evbevex.crucible.model.managers.ProjectManager;
import com.evbevex.crucible.model.managers.SecureProjectManager;
import com.evbevex.crucible.util.HelpUtil;
import com.evbevex.fisheye.AppConfig;
import com.evbevex.fisheye.FisheyeVersionInfo;
import com.evbevex.fisheye.config.RepositoryManager;
import com.evbevex.fisheye.config.RootConfig;
import com.evbevex.fisheye.logging.Logs;
import com.evbevex.fisheye.rep.RepositoryHandle;
import com.evbevex.fisheye.user.UserManager;
import com.evbevex.fisheye.web.ActionDispatcherServlet;
import com.google.common.base.Function;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Application Link's SPI implementation for FishEye and Crucible
 */
@Component ("feCruHostApplication")
@AvailableToPlugins
public class FeCruHostApplication extends AbstractInternalHostApplication implements HostApplication, InternalHostApplication
{
    // Derived once in the constructor by hashing the sid, so the id stays the same across restarts
    // for as long as the sid does.
    private final ApplicationId applicationId;
    private final String name;
    private final RootConfig rootConfig;
    private final ProjectManager projectManager;
    private final SecureProjectManager secureProjectManager;
    private final EffectiveUserProvider effectiveUserProvider;
    private final TypeAccessor typeAccessor;
    private final UserManager userManager;
    private final RepositoryManager repositoryManager;
    private final PermissionManager permissionManager;
    // Computed once at construction and never null, because generateDocumentationBaseUri falls
    // back to a fixed URI.
    private final URI documentationBaseUri;

    // Relative to the static directory and with no leading slash, as getStaticResourceUri expects,
    // since it inserts its own separators.
    private static final String CRU_ICON_PATH = "2static/images/cru_blue.png";
    private static final String FE_ICON_PATH = "2static/images/fe_blue.png";

    @Autowired
    public FeCruHostApplication(RootConfig rootConfig,
                                ProjectManager projectManager,
                                EffectiveUserProvider effectiveUserProvider,
                                TypeAccessor typeAccessor,
                                PluginAccessor pluginAccessor,
                                SecureProjectManager secureProjectManager,
                                UserManager userManager,
                                RepositoryManager repositoryManager,
                                PermissionManager permissionManager)
    {
        super(pluginAccessor);
        this.rootConfig = rootConfig;
        this.projectManager = projectManager;
        this.effectiveUserProvider = effectiveUserProvider;
        this.typeAccessor = typeAccessor;
        this.secureProjectManager = secureProjectManager;
        this.userManager = userManager;
        this.repositoryManager = repositoryManager;
        this.permissionManager = permissionManager;

        try
        {
            // The name field is final and has no fallback, so a malformed site URL aborts
            // construction of the whole component.
            name = new InstanceNameGenerator().generateInstanceName(rootConfig.getSiteURL());
        }
        catch (MalformedURLException e)
        {
            Logs.APP_LOG.debug(e.getMessage(), e);
            // The stack trace is logged only at debug level; the rethrown exception carries just
            // the message and not the cause.
            throw new RuntimeException("siteUrl returned from RootConfig is not a valid URL. " + e.getMessage());
        }

        this.applicationId = getApplicationIdFromSid();
        this.documentationBaseUri = generateDocumentationBaseUri();
    }

    private URI generateDocumentationBaseUri()
    {
        try
        {
            // The broad catch covers an IllegalArgumentException from URI.create as well as any
            // failure inside HelpUtil, so this step can never make construction fail.
            return URI.create(HelpUtil.getDefaultHelpPathUrlPrefix());
        }
        catch (Exception e)
        {
            Logs.APP_LOG.error("Failed to create UAL documentation baseURI, defaulting to APPLINKS space", e);
            return URI.create("http://confluence.atlassian.com/display/APPLINKS");
        }
    }

    public URI getIconUrl()
    {
        // The icon is chosen by product mode. This can return null when the site URL plus path is
        // not valid URI syntax.
        return AppConfig.isCrucible() ? getStaticResourceUri(CRU_ICON_PATH) : getStaticResourceUri(FE_ICON_PATH);
    }

    public URI getDocumentationBaseUrl()
    {
        return this.documentationBaseUri;
    }

    @Override
    public String getName()
    {
        return name;
    }

    @Override
    public ApplicationType getType()
    {
        // Throws NullPointerException with this message if the type is not registered, so callers
        // never receive a null type.
        return Preconditions.checkNotNull(typeAccessor.getApplicationType(FishEyeCrucibleApplicationType.class), "FishEyeCrucibleApplicationType not installed!");
    }

    @Override
    public Iterable<EntityReference> getLocalEntities()
    {
        // The principal is read once, here. Iterables.filter and transform are lazy, so the
        // permission predicate runs only when the caller iterates the result, using this captured
        // principal.
        final Principal principal = effectiveUserProvider.getEffectivePrincipal();
        // The result yields the permitted repositories first and then the projects. Projects need
        // no further filter because getVisibleProjects already restricts them to the principal.
        return Iterables.concat(Iterables.transform(Iterables.filter(repositoryManager.getHandles(), new Predicate<RepositoryHandle>()
        {
            public boolean apply(RepositoryHandle handle)
            {
                return userManager.hasPermissionToAccess(principal, handle);
            }
        }), new Function<RepositoryHandle, EntityReference>()
        {
            public EntityReference apply(RepositoryHandle from)
            {
                return createFisheyeRepositoryEntityReference(from.getName());
            }
        }), Iterables.transform(secureProjectManager.getVisibleProjects(principal), new Function<Project, EntityReference>()
        {
            public EntityReference apply(Project from)
            {
                return createCrucibleProjectEntityReference(from.getProjKey(), from.getName());
            }
        }));
    }

    @Override
    public boolean doesEntityExist(String key, Class<? extends EntityType> type)
    {
        return doesEntityExist(key, type, false);
    }

    @Override
    public boolean doesEntityExistNoPermissionCheck(String key, Class<? extends EntityType> type)
    {
        return doesEntityExist(key, type, true);
    }

    private boolean doesEntityExist(String key, Class<? extends EntityType> type, boolean skipPermissionCheck)
    {
        // The principal may be null. Its display name is used only in debug messages, and the
        // possibly null principal is still passed to the permission checks.
        Principal effectivePrincipal = effectiveUserProvider.getEffectivePrincipal();
        String principalName = effectivePrincipal != null ? effectivePrincipal.getDisplayName() : null;

        // isAssignableFrom also accepts subtypes of the entity type. Any other type falls through
        // and returns false.
        if (FishEyeRepositoryEntityType.class.isAssignableFrom(type))
        {
            RepositoryHandle repository = repositoryManager.getRepository(key);
            if (repository == null)
            {
                Logs.APP_LOG.debug(String.format("Repository %s was not found when trying to determine if entity exists of type: %s", key, type));
                return false;
            }

            // When skipPermissionCheck is true, the short-circuit means UserManager is never
            // consulted; an existing repository is enough.
            final boolean hasPemission = skipPermissionCheck || userManager.hasPermissionToAccess(effectivePrincipal, repository);
            if (!hasPemission)
            {
                Logs.APP_LOG.debug(String.format("Repository %s exists, however user %s does not have permission to access it.", repository, principalName));
            }
            return hasPemission;
        }
        else if (FishEyeCrucibleProjectEntityType.class.isAssignableFrom(type))
        {
            Project project = projectManager.getProjectByKey(key);
            if (project == null)
            {
                Logs.APP_LOG.debug(String.format("Project %s was not found when trying to determine if entity exists of type: %s", key, type));
                return false;
            }

            // Project visibility here goes through PermissionManager, while getLocalEntities uses
            // SecureProjectManager.
            boolean hasPermission = skipPermissionCheck || permissionManager.isProjectVisible(effectivePrincipal, project);
            if (!hasPermission)
            {
                Logs.APP_LOG.debug(String.format("Project %s exists, however user %s does not have permission to access it.", project.getName(), principalName));
            }
            return hasPermission;
        }
        return false;
    }

    // Dispatches on the runtime class, with four repository representations and two project
    // representations. Any other class throws IllegalArgumentException. A null argument fails
    // every instanceof test and then throws NullPointerException from getClass().
    public EntityReference toEntityReference(Object o)
    {
        EntityReference ref;

        if (o instanceof RepositoryHandle)
        {
            ref = createFisheyeRepositoryEntityReference(((RepositoryHandle) o).getName());
        }
        else if (o instanceof RepositoryData)
        {
            ref = createFisheyeRepositoryEntityReference(((RepositoryData) o).getName());
        }
        else if (o instanceof RepositoryDataFE)
        {
            ref = createFisheyeRepositoryEntityReference(((RepositoryDataFE) o).getName());
        }
        else if (o instanceof com.atlassian.fisheye.spi.admin.data.RepositoryData)
        {
            ref = createFisheyeRepositoryEntityReference(((com.atlassian.fisheye.spi.admin.data.RepositoryData) o).getName());
        }
        else if (o instanceof Project)
        {
            Project prj = (Project) o;
            ref = createCrucibleProjectEntityReference(prj.getProjKey(), prj.getName());
        }
        else if (o instanceof ProjectData)
        {
            ProjectData prj = (ProjectData) o;
            ref = createCrucibleProjectEntityReference(prj.getKey(), prj.getName());
        }
        else
            throw new IllegalArgumentException("Unsupported argument type: " + o.getClass().getName());

        return ref;
    }

    // Returns null when the entity does not exist or the type is unsupported. Neither branch
    // checks the current user's permissions: repositories use the no-permission existence check,
    // and projects are looked up directly.
    public EntityReference toEntityReference(String key, Class<? extends EntityType> type)
    {
        EntityReference ref = null;
        if (FishEyeRepositoryEntityType.class.isAssignableFrom(type))
        {
            if (doesEntityExistNoPermissionCheck(key, type))
            {
                ref = createFisheyeRepositoryEntityReference(key);
            }
        }
        else if (FishEyeCrucibleProjectEntityType.class.isAssignableFrom(type))
        {
            Project project = projectManager.getProjectByKey(key);
            if (project != null)
            {
                // The key and name are taken from the stored project, not from the caller's key
                // string.
                ref = createCrucibleProjectEntityReference(project.getProjKey(), project.getName());
            }
        }
        return ref;
    }

    @Override
    public boolean canManageEntityLinksFor(EntityReference entityReference)
    {
        // The reference is not inspected, so an admin can manage links for every entity and no one
        // else can.
        return effectiveUserProvider.isAdmin();
    }

    @Override
    public ApplicationId getId()
    {
        return applicationId;
    }

    @Override
    public URI getBaseUrl()
    {
        try
        {
            // Parses the site URL on every call instead of caching it. Invalid syntax becomes an
            // unchecked exception without the original cause.
            return new URI(rootConfig.getSiteURL());
        }
        catch (URISyntaxException e)
        {
            throw new RuntimeException("RootConfig.getSiteURL() is not a valid URI!");
        }
    }

    @Override
    public boolean hasPublicSignup()
    {
        // Reads the signup flag from the built-in security configuration.
        return AppConfig.getsConfig().getConfig().getSecurity().getBuiltIn().getSignup().getEnabled();
    }

    /**
     * @param pathFromStaticDir path to the static resource, without any leading slashes
     * @return a URI for the specified static resource from the current web application, or null if the
     * specified path is such that the {@link URI} cannot be constructed
     */
    private URI getStaticResourceUri(String pathFromStaticDir)
    {
        // For a site URL S and FE_ICON_PATH, this gives S + "/" + STATIC_DIR +
        // "/2static/images/fe_blue.png". A trailing slash on S would produce a double slash.
        final String urlString = rootConfig.getSiteURL() + "/" + ActionDispatcherServlet.STATIC_DIR + "/" + pathFromStaticDir;
        URI resourceUri = null;
        try
        {
            resourceUri = new URI(urlString);
        }
        catch (URISyntaxException e)
        {
            // Logs a warning and returns null instead of throwing, so an unusable icon path never
            // breaks callers.
            Logs.APP_LOG.warn(String.format("static resource URI (%s) is not a valid URI, returning null", urlString));
        }

        return resourceUri;
    }

    private EntityReference createCrucibleProjectEntityReference(String key, String name)
    {
        // Throws NullPointerException if the project entity type is not registered.
        return new DefaultEntityReference(key, name, Preconditions.checkNotNull(typeAccessor.getEntityType(FishEyeCrucibleProjectEntityType.class), FishEyeCrucibleProjectEntityType.class.getSimpleName() + " not installed!"));
    }

    private EntityReference createFisheyeRepositoryEntityReference(String name)
    {
        // Repositories have no separate key, so the name is used as both the key and the display
        // name. This matches how toEntityReference(String, Class) passes the key straight through.
        return new DefaultEntityReference(name, name, Preconditions.checkNotNull(typeAccessor.getEntityType(FishEyeRepositoryEntityType.class), FishEyeRepositoryEntityType.class.getSimpleName() + " not installed!"));
    }

    private ApplicationId getApplicationIdFromSid()
    {
        // A missing sid fails fast with NullPointerException, which makes construction fail.
        String sid = Preconditions.checkNotNull(new FisheyeVersionInfo().getSid(), "sid");
        // UUID.nameUUIDFromBytes is deterministic, so the same sid bytes always give the same id.
        // The bytes come from the platform default charset.
        return new ApplicationId(UUID.nameUUIDFromBytes(sid.getBytes()).toString());
    }
}
