/*
 * Resolves source names to Source objects for a principal, and lists the sources a principal may
 * see. Names prefixed "PATCH:" or "UPLOAD:" become patch or upload sources. Any other name is
 * looked up first among SCM repositories and otherwise becomes a FishEye repository source.
 * getSource and makeSCMSource reuse instances through maps taken from CrucibleFilter: on a miss
 * they build a source and store it, and when a map is null they build a fresh source on every
 * call. The managers handed to each source come from setter and field injection, so they must be
 * set before any lookup.
 */
package com.evbevex.crucible.revision.source;

import com.atlassian.crucible.filters.CrucibleFilter;
import com.atlassian.crucible.scm.SCMRepository;
import com.atlassian.fecru.user.EffectiveUserProvider;
import com.atlassian.fisheye.scm.SCMModuleManager;
import com.atlassian.fisheye.scm.SCMSource;
import com.evbevex.crucible.model.Principal;
import com.evbevex.crucible.model.managers.CommentManager;
import com.evbevex.crucible.notification.NotificationManager;
import com.evbevex.crucible.revision.managers.ContentManager;
import com.evbevex.fisheye.AppConfig;
import com.evbevex.fisheye.model.manager.CommitterUserMappingManager;
import com.evbevex.fisheye.rep.RepositoryHandle;
import com.evbevex.fisheye.util.Pair;
import com.evbevex.fisheye.web.util.RepositoryUtil;
import com.google.common.base.Strings;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;
import javax.annotation.Resource;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("sourceFactory")
public class DefaultSourceFactory implements SourceFactory
{

    private SCMModuleManager scmModuleManager;
    private ContentManager contentManager;
    private NotificationManager notificationManager;
    private EffectiveUserProvider effectiveUserProvider;
    /**
     * Field-injected, unlike the setter-injected managers above; it is passed on to the patch,
     * upload, repository and SCM sources built here.
     */
    @Resource
    private CommentManager commentManager;
    @Resource
    private CommitterUserMappingManager committerUserMappingManager;

    @Autowired
    public void setNotificationManager(NotificationManager notificationManager)
    {
        this.notificationManager = notificationManager;
    }

    public boolean sourceExists(String sourceName)
    {
        // SCM repositories are checked before FishEye ones. A "PATCH:" or "UPLOAD:" name counts
        // only if a repository has that exact name, although getSource would still build a source
        // for it.
        return scmModuleManager.getRepository(sourceName) != null || fisheyeSourceExists(sourceName);
    }

    private boolean fisheyeSourceExists(String sourceName)
    {
        return AppConfig.getsConfig().getRepositoryManager().getRepository(sourceName) != null;
    }

    @Nullable
    public Source getSource(String sourceName, Principal principal)
    {
        // Null and empty names return null without touching either cache.
        if (Strings.isNullOrEmpty(sourceName))
        {
            return null;
        }
        Pair<String, Principal> key = Pair.newInstance(sourceName, principal);
        // With a non-null map, the first call for a given name and principal stores its result,
        // and later calls return that same instance.
        Map<Pair<String, Principal>, Source> sourceCache = CrucibleFilter.getSourceCache();
        if (sourceCache == null)
        {
            return makeSource(sourceName, principal);
        } else
        {
            Source source = sourceCache.get(key);
            if (source == null)
            {
                source = makeSource(sourceName, principal);
                sourceCache.put(key, source);
            }
            return source;
        }
    }

    private Source makeSource(String sourceName, Principal principal)
    {
        // Prefixes are tested before any repository lookup, so a repository whose name starts with
        // one of them is never reached here. The patch source also receives this factory.
        if (sourceName != null && sourceName.startsWith("PATCH:"))
        {
            return new PatchSource(sourceName, contentManager, notificationManager, commentManager, effectiveUserProvider, this);
        } else if (sourceName != null && sourceName.startsWith("UPLOAD:"))
        {
            return new UploadSource(sourceName, contentManager, notificationManager, commentManager);
        } else
        {
            // Check SCM manager to see if we have an SCMRepository with this name
            SCMRepository repo = scmModuleManager.getRepository(sourceName);
            // A null lookup falls through to a FishEye repository source without checking that the
            // repository exists, so any other name still yields a RepositorySource.
            if (repo != null)
            {
                return makeSCMSource(repo, principal);
            }
            // If not, fall back to a FishEye repository source
            return makeRepositorySource(sourceName, principal);
        }
    }

    private Source makeRepositorySource(String sourceName, Principal principal)
    {
        return new RepositorySource(sourceName, principal, contentManager, notificationManager, commentManager, committerUserMappingManager);
    }

    private Source makeSCMSource(SCMRepository repo, Principal principal)
    {
        // Keyed by principal and repository rather than by name. When this map is present,
        // getSource and getSources therefore share one SCMSource per repository and principal.
        Pair<Principal, SCMRepository> key = Pair.newInstance(principal, repo);
        Map<Pair<Principal, SCMRepository>, SCMSource> scmSourceCache = CrucibleFilter.getSCMSourceCache();
        if (scmSourceCache == null)
        {
            return new SCMSource(repo, principal, contentManager, notificationManager, commentManager, committerUserMappingManager);
        } else
        {
            SCMSource s = scmSourceCache.get(key);
            if (s == null)
            {
                s = new SCMSource(repo, principal, contentManager, notificationManager, commentManager, committerUserMappingManager);
                scmSourceCache.put(key, s);
            }
            return s;
        }
    }

    @Autowired
    public void setScmModuleManager(SCMModuleManager scmModuleManager)
    {
        this.scmModuleManager = scmModuleManager;
    }

    public Collection<Source> getSources(Principal principal)
    {
        List<Source> sources = new ArrayList<Source>();
        sources.addAll(getFisheyeSources(principal));
        sources.addAll(getLightSCMSources(principal));
        // Both lists are merged and then ordered by Source.COMPARATOR, so FishEye and SCM sources
        // interleave in the result.
        Collections.sort(sources, Source.COMPARATOR);
        return sources;
    }

    private Collection<Source> getLightSCMSources(Principal principal)
    {
        List<Source> sources = new ArrayList<Source>();
        // No per-principal permission check is made here, unlike getFisheyeSources; only the
        // license filter drops sources.
        for (SCMRepository repository : scmModuleManager.getRepositories())
        {
            Source s = makeSCMSource(repository, principal);
            if (isAvailableGivenLicense(s))
            {
                sources.add(s);
            }
        }
        return sources;

    }

    private Collection<Source> getFisheyeSources(Principal principal)
    {
        List<Source> sources = new ArrayList<Source>();
        for (RepositoryHandle rh : AppConfig.getsConfig().getRepositoryManager().getHandles())
        {
            // Repositories the principal lacks permission for are skipped before any source is
            // built for them.
            if (RepositoryUtil.hasPermission(principal, rh))
            {
                Source s = makeRepositorySource(rh.getName(), principal);
                if (isAvailableGivenLicense(s))
                {
                    sources.add(s);
                }
            }
        }
        return sources;
    }

    private boolean isAvailableGivenLicense(Source source)
    {
        // Reads the current global license on every call and lets the source decide.
        return source.isAvailableGivenLicense(AppConfig.getsConfig().getLicense());
    }

    @Autowired
    public void setContentManager(ContentManager contentManager)
    {
        this.contentManager = contentManager;
    }

    public boolean isPatchSource(Source source)
    {
        // Uses the same prefix test as makeSource; the name must be non-null.
        return source.getName().startsWith("PATCH:");
    }

    public boolean isPatchSource(String sourceName)
    {
        return sourceName.startsWith("PATCH:");
    }

    @Autowired
    public void setEffectiveUserProvider(EffectiveUserProvider effectiveUserProvider)
    {
        this.effectiveUserProvider = effectiveUserProvider;
    }
}
