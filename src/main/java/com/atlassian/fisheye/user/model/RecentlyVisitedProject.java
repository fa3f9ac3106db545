/*
 * Records a project visit in a user's history by storing the project key as the entity id. The
 * nested factory creates these items and later looks up the Project through ProjectManager. Only
 * the factory's load sets the entity, so getEntity stays null for an item that was never passed to
 * it.
 */
package com.atlassian.fisheye.user.model;

import com.evbevex.crucible.model.Project;
import com.evbevex.crucible.model.managers.ProjectManager;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * A recently visited project, kept by project key.
 */
public class RecentlyVisitedProject extends RecentlyVisitedItem {
    /**
     * Because this field is transient, Java serialization leaves it out, and a deserialized item
     * shows null until load runs again.
     */
    private transient Project entity;

    protected RecentlyVisitedProject() {
    }

    RecentlyVisitedProject(String username, String projectKey, long lastViewed) {
        super(Type.PROJECT, username, projectKey, lastViewed);
    }

    public Project getEntity() {
        return entity;
    }

    @Component
    public static class Factory implements RecentlyVisitedItemFactory {
        private final ProjectManager projectManager;

        @Autowired
        public Factory(ProjectManager projectManager) {
            this.projectManager = projectManager;
        }

        public Type getType() {
            return Type.PROJECT;
        }

        public RecentlyVisitedItem createItem(String username, String entityId, long lastViewed) {
            return new RecentlyVisitedProject(username, entityId, lastViewed);
        }

        /**
         * The cast needs an item that this factory created; an item of any other subclass fails
         * with ClassCastException.
         */
        public void load(RecentlyVisitedItem item) {
            ((RecentlyVisitedProject) item).entity = projectManager.getProjectByKey(item.getEntityId());
        }
    }
}
