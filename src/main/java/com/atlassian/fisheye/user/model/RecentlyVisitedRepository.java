/*
 * Records a repository visit by storing the repository name as the entity id. The nested factory
 * creates these items and fills in the RepositoryHandle from RepositoryManager. The handle is set
 * nowhere else, so an item that has not been loaded returns null from getEntity.
 */
package com.atlassian.fisheye.user.model;

import com.evbevex.fisheye.config.RepositoryManager;
import com.evbevex.fisheye.rep.RepositoryHandle;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * A recently visited repository, kept by repository name.
 */
public class RecentlyVisitedRepository extends RecentlyVisitedItem {
    /**
     * Because this field is transient, Java serialization drops the handle, and a deserialized
     * item needs load again before getEntity returns anything.
     */
    private transient RepositoryHandle entity;

    protected RecentlyVisitedRepository() {
    }

    /**
     * The constructor is package-private, so code outside this package gets items only through the
     * factory.
     */
    RecentlyVisitedRepository(String username, String repositoryName, long lastViewed) {
        super(Type.REPOSITORY, username, repositoryName, lastViewed);
    }

    public RepositoryHandle getEntity() {
        return entity;
    }

    @Component
    public static class Factory implements RecentlyVisitedItemFactory {
        private final RepositoryManager repositoryManager;

        @Autowired
        public Factory(RepositoryManager repositoryManager) {
            this.repositoryManager = repositoryManager;
        }

        public Type getType() {
            return Type.REPOSITORY;
        }

        public RecentlyVisitedItem createItem(String username, String entityId, long lastViewed) {
            return new RecentlyVisitedRepository(username, entityId, lastViewed);
        }

        /**
         * An item of another subclass fails the cast with ClassCastException, so callers must pass
         * each item to the factory whose type matches it.
         */
        public void load(RecentlyVisitedItem item) {
            ((RecentlyVisitedRepository) item).entity = repositoryManager.getRepository(item.getEntityId());
        }
    }
}
