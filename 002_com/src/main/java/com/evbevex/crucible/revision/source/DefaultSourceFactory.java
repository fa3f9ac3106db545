/*
 * Turns a source name and user into a Source object, choosing among patch, upload, SCM-module and
 * repository-backed implementations. Built sources are kept in cache maps supplied by
 * CrucibleFilter when those maps exist; otherwise a fresh object is built on every call.
 * getSources merges the repositories the principal may see with every SCM module repository, keeps
 * only those the current license allows, and sorts the result. The four collaborators are injected
 * through autowired setters and stay null until Spring has called them.
 */
package com.evbevex.crucible.revision.source;

import com.atlassian.crucible.filters.CrucibleFilter;
import com.atlassian.crucible.scm.SCMRepository;
import com.atlassian.fecru.user.EffectiveUserProvider;
import com.atlassian.fisheye.scm.SCMModuleManager;
import com.atlassian.fisheye.scm.SCMSource;
import com.evbevex.crucible.model.Principal;
import com.evbevex.crucible.notification.NotificationManager;
import com.evbevex.crucible.revision.managers.ContentManager;
import com.evbevex.fisheye.AppConfig;
import com.evbevex.fisheye.rep.RepositoryHandle;
import com.evbevex.fisheye.util.Pair;
import com.evbevex.fisheye.web.util.RepositoryUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("sourceFactory")
public class DefaultSourceFactory implements SourceFactory
{


    private SCMModuleManager scmModuleManager;
    private ContentManager contentManager;
    private NotificationManager notificationManager;
    private EffectiveUserProvider effectiveUserProvider;

    @Autowired
    public void setNotificationManager(NotificationManager notificationManager)
    {
        this.notificationManager = notificationManager;
    }


    /**
     * True when either the SCM module manager or the repository manager knows the name; names with
     * the PATCH: or UPLOAD: prefix are not treated specially here.
     */
    public boolean sourceExists(String sourceName)
    {
        return scmModuleManager.getRepository(sourceName) != null || fisheyeSourceExists(sourceName);
    }

    private boolean fisheyeSourceExists(String sourceName)
    {
        return AppConfig.getsConfig().getRepositoryManager().getRepository(sourceName) != null;
    }

    /**
     * A null name returns null before any cache is touched. The key pairs name with user, so two
     * users asking for the same name get separate Source objects.
     */
    public Source getSource(String sourceName, Principal user)
    {
        if (sourceName == null) return null;
        Pair<String, Principal> key = Pair.newInstance(sourceName, user);
        Map<Pair<String, Principal>, Source> sourceCache = CrucibleFilter.getSourceCache();
        if (sourceCache == null)
        {
            return makeSource(sourceName, user);
        }

        Source source = sourceCache.get(key);
        if (source == null)
        {
            source = makeSource(sourceName, user);
            sourceCache.put(key, source);
        }
        return source;
    }

    /**
     * The prefix tests come before the SCM lookup, so a PATCH: or UPLOAD: name never reaches
     * scmModuleManager. Any other name that is not an SCM module falls through to a
     * RepositorySource, even if no such repository exists.
     */
    private Source makeSource(String sourceName, Principal user)
    {
        if (sourceName != null && sourceName.startsWith("PATCH:"))
        {
            // The patch source gets this factory so it can later resolve the name of the source
            // its patch is anchored to.
            return new PatchSource(sourceName, contentManager, notificationManager, effectiveUserProvider, this);
        }
        if (sourceName != null && sourceName.startsWith("UPLOAD:"))
        {
            return new UploadSource(sourceName, contentManager, notificationManager);
        }
        SCMRepository repo = scmModuleManager.getRepository(sourceName);
        if (repo != null) return makeSCMSource(repo, user);
        return makeRepositorySource(sourceName, user);
    }

    private Source makeRepositorySource(String sourceName, Principal principal)
    {
        return new RepositorySource(sourceName, principal, contentManager, notificationManager);
    }

    /**
     * A second cache keyed by principal and repository lets getSource and getLightSCMSources hand
     * out the same SCMSource instance for the same pair.
     */
    private Source makeSCMSource(SCMRepository repo, Principal principal)
    {
        Pair<Principal, SCMRepository> key = Pair.newInstance(principal, repo);
        Map<Pair<Principal, SCMRepository>, SCMSource> scmSourceCache = CrucibleFilter.getSCMSourceCache();
        if (scmSourceCache == null)
            return new SCMSource(repo, principal, contentManager, notificationManager);

        SCMSource s = scmSourceCache.get(key);
        if (s == null)
        {
            s = new SCMSource(repo, principal, contentManager, notificationManager);
            scmSourceCache.put(key, s);
        }
        return s;
    }

    @Autowired
    public void setScmModuleManager(SCMModuleManager scmModuleManager)
    {
        this.scmModuleManager = scmModuleManager;
    }

    public Collection<Source> getSources(Principal principal)
    {
        List<Source> sources = new ArrayList<Source>();

        // fisheye repositories
        sources.addAll(getFisheyeSources(principal));
        // scm module repositories
        sources.addAll(getLightSCMSources(principal));
        // Fisheye sources are added before SCM ones, but after this sort the order depends only on
        // Source.COMPARATOR.
        Collections.sort(sources, Source.COMPARATOR);
        return sources;
    }

    private Collection<Source> getLightSCMSources(Principal principal)
    {
        List<Source> sources = new ArrayList<Source>();

        // Each SCM repository goes through makeSCMSource, so it shares the cache, and is kept only
        // if the license allows it.
        for (SCMRepository repository : scmModuleManager.getRepositories())
        {
            Source s = makeSCMSource(repository, principal);
            if (isAvailableGivenLicense(s)) sources.add(s);
        }
        return sources;
    }

    private Collection<Source> getFisheyeSources(Principal principal)
    {
        List<Source> sources = new ArrayList<Source>();

        for (RepositoryHandle rh : AppConfig.getsConfig().getRepositoryManager().getHandles())
        {
            // The permission check happens before the Source is built. The RepositorySource made
            // here is new on each call and is not put in any cache.
            if (RepositoryUtil.hasPermission(principal, rh))
            {
                Source s = makeRepositorySource(rh.getName(), principal);
                if (isAvailableGivenLicense(s)) sources.add(s);
            }

        }
        return sources;
    }


    /**
     * Each Source decides for itself; a PatchSource, for example, passes only under a Crucible
     * license.
     */
    private boolean isAvailableGivenLicense(Source source)
    {
        return source.isAvailableGivenLicense(AppConfig.getsConfig().getLicense());
    }


    @Autowired
    public void setContentManager(ContentManager contentManager)
    {
        this.contentManager = contentManager;
    }

    public boolean isPatchSource(Source source)
    {
        // Tests only the name prefix: "PATCH:12" gives true, while "UPLOAD:12" gives false.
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
