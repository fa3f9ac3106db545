// Stand-in for the vendor's application links library (its entity link service): keeps the entity
// links added here in memory, keyed by the local entity's key (a project's key, a repository's
// name) and the local entity type.
package com.atlassian.applinks.core;

import com.atlassian.applinks.api.ApplicationLink;
import com.atlassian.applinks.api.EntityLink;
import com.atlassian.applinks.api.EntityType;
import com.atlassian.applinks.api.application.fecru.FishEyeCrucibleProjectEntityType;
import com.atlassian.applinks.api.application.fecru.FishEyeRepositoryEntityType;
import com.atlassian.applinks.spi.link.EntityLinkBuilderFactory;
import com.atlassian.applinks.spi.link.MutatingEntityLinkService;
import com.evbevex.crucible.model.Project;
import com.evbevex.fisheye.rep.RepositoryHandle;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class DefaultEntityLinkService implements MutatingEntityLinkService
{
    private final List<Object[]> links = new CopyOnWriteArrayList<Object[]>();

    public Iterable<EntityLink> getEntityLinks(Object entity, Class<? extends EntityType> type)
    {
        String localKey;
        Class<? extends EntityType> localType;
        if (entity instanceof Project)
        {
            localKey = ((Project) entity).getProjKey();
            localType = FishEyeCrucibleProjectEntityType.class;
        }
        else if (entity instanceof RepositoryHandle)
        {
            localKey = ((RepositoryHandle) entity).getName();
            localType = FishEyeRepositoryEntityType.class;
        }
        else
        {
            return new ArrayList<EntityLink>();
        }
        List<EntityLink> result = new ArrayList<EntityLink>();
        for (Object[] link : links)
        {
            EntityLink entityLink = (EntityLink) link[2];
            // Links that this stub's builder did not make are returned whatever their type, while
            // the library's service returns only the links of the requested type.
            if (localKey.equals(link[0]) && localType.equals(link[1])
                    && (!(entityLink instanceof Link) || type.isInstance(((Link) entityLink).type)))
            {
                result.add(entityLink);
            }
        }
        return result;
    }

    public EntityLink addEntityLink(String localKey, Class<? extends EntityType> localType, EntityLink link)
    {
        links.add(new Object[] {localKey, localType, link});
        return link;
    }

    public EntityLinkBuilderFactory getEntityLinkBuilderFactory()
    {
        return new EntityLinkBuilderFactory()
        {
            public EntityLinkBuilder builder()
            {
                final Link link = new Link();
                return new EntityLinkBuilder()
                {
                    public EntityLinkBuilder applicationLink(ApplicationLink applicationLink)
                    {
                        link.applicationLink = applicationLink;
                        return this;
                    }

                    public EntityLinkBuilder key(String key)
                    {
                        link.key = key;
                        return this;
                    }

                    public EntityLinkBuilder name(String name)
                    {
                        link.name = name;
                        return this;
                    }

                    public EntityLinkBuilder type(EntityType type)
                    {
                        link.type = type;
                        return this;
                    }

                    public EntityLink build()
                    {
                        return link;
                    }
                };
            }
        };
    }

    private static class Link implements EntityLink
    {
        private ApplicationLink applicationLink;
        private String key;
        private String name;
        private EntityType type;

        public String getKey()
        {
            return key;
        }

        public ApplicationLink getApplicationLink()
        {
            return applicationLink;
        }

        @Override
        public String toString()
        {
            return name + " (" + key + ")";
        }
    }
}
