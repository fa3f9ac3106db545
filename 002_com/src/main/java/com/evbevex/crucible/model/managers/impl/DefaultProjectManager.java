/*
 * Manages review projects stored through Hibernate. It covers lookup by id or by case-insensitive
 * key, creation, deletion of empty non-default projects, key renaming, repository content roots,
 * and allocation of per-project review numbers. Most methods use the thread's current session from
 * session(). Some methods begin and commit their own HibernateUtil transactions, while
 * changeProjectKey and createProject depend on whatever transaction the caller has open. At Spring
 * startup, when Hibernate is running, the bean makes sure the default project exists, then
 * registers with the event publisher. A deleted repository then has its content roots and
 * default-repository references removed.
 */
package com.evbevex.crucible.model.managers.impl;

import com.atlassian.crucible.spi.TxCallback;
import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.fecru.user.User;
import com.atlassian.fisheye.event.RepositoryDeletedEvent;
import com.atlassian.fisheye.spi.TxTemplate;
import com.atlassian.plugin.spring.AvailableToPlugins;
import com.evbevex.crucible.hibernate.HibernateUtil;
import com.evbevex.crucible.model.PermaIdKey;
import com.evbevex.crucible.model.Project;
import com.evbevex.crucible.model.Review;
import com.evbevex.crucible.model.ReviewPermaId;
import com.evbevex.crucible.model.managers.PermissionManager;
import com.evbevex.crucible.model.managers.ProjectManager;
import com.evbevex.crucible.model.managers.ReviewManager;
import com.evbevex.fisheye.model.ContentRoot;
import com.evbevex.fisheye.util.StringUtil;
import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.hibernate.Query;
import org.hibernate.Session;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.TransactionStatus;

@Component("projectManager")
@AvailableToPlugins
public class DefaultProjectManager implements ProjectManager, InitializingBean, DisposableBean {

    /**
     * Key given to the default project when getDefaultProject has to create it.
     */
    public static final String DEFAULT_PROJECT_KEY = "CR";

    /**
     * Used only by removeRepositoryMappings to run its work in a transaction.
     */
    private final TxTemplate txTemplate;
    /**
     * Registered in afterPropertiesSet and unregistered in destroy; onRepositoryDeleted receives
     * events only between those two calls.
     */
    private final EventPublisher eventPublisher;

    @Autowired
    public DefaultProjectManager(final TxTemplate txTemplate, final EventPublisher eventPublisher) {
        this.txTemplate = txTemplate;
        this.eventPublisher = eventPublisher;
    }

    public void afterPropertiesSet() {
        // When Hibernate is not running yet, the default project is not made here and is created
        // lazily on the first getDefaultProject call instead.
        if (HibernateUtil.isRunning()) {
            HibernateUtil.beginTransaction();
            try {
                getDefaultProject(); // will cause the default entry to be initialised.
                HibernateUtil.commitTransaction();
            } finally {
                // The session is closed even if the lookup or the commit throws.
                HibernateUtil.closeSession();
            }
        }
        // Registration happens whether or not Hibernate was running, so repository deletion events
        // are always handled after startup.
        eventPublisher.register(this);
    }

    public void destroy() {
        eventPublisher.unregister(this);
    }

    private Session session() {
        return HibernateUtil.currentSession();
    }

    public List<Project> getAllProjects() {
        // The raw query result is copied into a new LinkedList and wrapped in a checked list, so a
        // later insert of a non-Project element fails at once.
        final List projects = session().createQuery("from Project order by projKey").list();
        return Collections.checkedList(new LinkedList(projects), Project.class);
    }

    public List<Project> getProjects(final Predicate<Project> predicate) {
        final List<Project> projects = session().createQuery("from Project order by projKey").list();
        // Iterables.filter keeps the projKey order of the query, and the copy gives callers their
        // own list.
        return Lists.newArrayList(Iterables.filter(projects, predicate));
    }

    public void removeRepositoryMappings(final String repName) {
        txTemplate.execute(new TxCallback<Boolean>() {
            public Boolean doInTransaction(TransactionStatus status) throws Exception {
                // Content roots for the repository are gathered across all projects, not just one.
                final Query q = session().createQuery("from ContentRoot where repName = :repName");
                q.setString("repName", repName);
                final List<ContentRoot> paths = q.list();
                final Iterator<ContentRoot> pIter = paths.iterator();
                while (pIter.hasNext()) {
                    final ContentRoot toDelete = pIter.next();
                    if (toDelete != null) {
                        // The root is taken out of its project's in-memory set before deletion, so
                        // the project does not keep holding a deleted entity.
                        toDelete.getProject().removeContentRoot(toDelete);
                        session().delete(toDelete);
                    }
                }

                // Projects that used the removed repository as their default are left with no
                // default. No explicit save is made; this relies on the session tracking these
                // loaded entities.
                final Query query1 = session().createQuery("from Project where defaultRepositoryName = :repName");
                query1.setString("repName", repName);
                final List<Project> projects = query1.list();
                for (Project project : projects) {
                    project.setDefaultRepositoryName(null);
                }
                return true;
            }
        });
    }

    public Project getProjectById(int projId) {
        // session().get returns null when no project has this id.
        final Project proj = (Project) session().get(Project.class, projId);
        return proj;
    }

    public boolean deleteProject(Project p) {
        // This check can create the default project as a side effect, through getDefaultProject.
        if (getDefaultProject().equals(p)) {
            return false; // you can't delete the default project
        }

        if (!getReviewsInProject(p).isEmpty()) {
            return false; // you can delete empty projects only
        }


        try {
            HibernateUtil.beginTransaction();
            session().delete(p);
            HibernateUtil.commitTransaction();
        } finally {
            // Runs after both success and failure, so an exception from delete or commit leaves no
            // open transaction.
            HibernateUtil.rollbackTransactionIfNotCommitted();
        }
        return true;
    }

    private List<Review> getReviewsInProject(Project p) {
        final Query q = session().createQuery("from Review where project = :project");
        q.setEntity("project", p);
        return q.list();
    }

    public void changeProjectKey(Project p, String newKey) {
        // Any perma-id rows already under the new key are deleted first, so the copies made below
        // cannot collide with them.
        Query q = session().createQuery("delete ReviewPermaId where permaIdKey.projKey = :newKey");
        q.setString("newKey", newKey);
        q.executeUpdate();

        // Each old perma-id is copied under the new key with the same number and added to the
        // review's history, and the old rows stay. For example, review CR-12 renamed to key ABC
        // keeps CR-12 and gains ABC-12. This is why getAllCurrentAndHistoricalProjectKeys still
        // reports old keys.
        q = session().createQuery("from ReviewPermaId where permaIdKey.projKey = :oldkey");
        String oldKey = p.getProjKey();
        q.setString("oldkey", oldKey);
        for (Object o : q.list()) {
            ReviewPermaId oldpid = (ReviewPermaId) o;
            ReviewPermaId newpid = new ReviewPermaId(oldpid.getReview(), newKey, oldpid.getPermaIdKey().getNumber());
            oldpid.getReview().getPermaIdHistory().add(newpid);
        }
        // The key is changed last and is not saved explicitly; it is written when the caller's
        // session flushes.
        p.setProjKey(newKey);
    }

    public Project createProject(String name, String key) {
        // If a project already matches the key case-insensitively, it is returned unchanged and
        // the name argument is ignored.
        Project p = getProjectByKey(key);
        if (p == null) {
            p = new Project();
            p.setProjKey(key);
            p.setName(name);
            p.setStoreRevisions(true);
            p.setPermissionScheme(PermissionManager.getDefaultPermissionScheme());
            p.setModeratorDisabled(false);

            // Saved in the caller's session; this method begins no transaction.
            session().save(p);
        }
        return p;
    }

    public Project getProjectByKey(String key) {
        if (key == null) {
            throw new NullPointerException("Project key must not be null.");
        }
        // Both sides are lowercased with Locale.US so "cr" matches "CR". uniqueResult throws if
        // more than one project matches.
        final Query q = session().createQuery("from Project where lower(projKey) = :projKey");
        q.setString("projKey", key.toLowerCase(Locale.US));
        return (Project) q.uniqueResult();
    }

    public Project getDefaultProject() {
        // The default project is the one with id 1. If it is missing but a project keyed "CR"
        // exists under another id, createProject returns that project.
        Project p = getProjectById(1);
        if (p == null) {
            return createProject("Default Project", DefaultProjectManager.DEFAULT_PROJECT_KEY);
        }
        return p;
    }

    public ReviewPermaId getNextPermaId(Project p, Review review) {
        // A number is reserved for the project's current key, then the review is attached.
        // Persisting the link is left to the caller.
        ReviewPermaId id = carefulGetNextPermaId(p.getProjKey());
        id.setReview(review);
        return id;
    }

    @EventListener
    public void onRepositoryDeleted(final RepositoryDeletedEvent e) {
        // Called by the event publisher once afterPropertiesSet has registered this bean.
        removeRepositoryMappings(e.getRepositoryName());
    }

    private ReviewPermaId carefulGetNextPermaId(String projKey) {
        // Use a DB transaction on a separate session to avoid problems producing the right number then
        // comitting.
        final String pk = projKey;
        final PermaIdKey k = HibernateUtil.withSingletonSession(new HibernateUtil.WithSessionVisitor<PermaIdKey>() {
            public PermaIdKey withSession(Session s) {
                // The next number is one more than the highest ever used for the key, historical
                // rows included. For example, if CR-1 to CR-7 exist the result is 8; if there are
                // none, max is null and the number becomes 1.
                final Query q = s.createQuery("select (max(permaIdKey.number)+1) from ReviewPermaId where permaIdKey.projKey = :projKey");
                q.setString("projKey", pk);
                Integer v = (Integer) q.uniqueResult();
                int no = v == null ? 1 : v;
                final ReviewPermaId key = new ReviewPermaId(null, pk, no);
                // A placeholder row with a null review is saved, so the number is recorded and the
                // next call's max already counts it.
                s.save(key);
                return key.getPermaIdKey();
            }
        });

        // The reserved row is loaded again into the current session, so setReview in
        // getNextPermaId changes an entity that the caller's session manages.
        return (ReviewPermaId) session().get(ReviewPermaId.class, k);
    }

    public List<String> getAllCurrentAndHistoricalProjectKeys() {
        // Current keys come first, then keys found only in perma-id history. The LinkedHashSet
        // drops duplicates and keeps that order.
        final Set<String> result = new LinkedHashSet<String>(getAllCurrentProjectKeys());
        final Query q = session().createQuery("select distinct p.permaIdKey.projKey from ReviewPermaId p");
        q.setCacheable(true);
        result.addAll((List<String>) q.list());
        return new ArrayList<String>(result);
    }

    public List<String> getAllCurrentProjectKeys() {
        final Set<String> result = new LinkedHashSet<String>();
        // Cacheable, so repeated calls may be answered from Hibernate's query cache.
        final Query q = session().createQuery("select distinct p.projKey from Project p");
        q.setCacheable(true);
        result.addAll((List<String>) q.list());
        return new ArrayList<String>(result);
    }

    public void moveAllReviews(Project fromProject, Project toProject) {
        // Reviews are loaded before the transaction starts, and all of them are moved or, on
        // failure, none are.
        Collection<Review> reviews = getReviewsInProject(fromProject);
        try {
            HibernateUtil.beginTransaction();
            for (Review r : reviews) {
                r.changeProject(toProject);
            }
            HibernateUtil.commitTransaction();

        } finally {
            HibernateUtil.rollbackTransactionIfNotCommitted();
        }
    }

    public void deleteAllReviews(Project fromProject, User deleter, ReviewManager reviewManager) {
        Collection<Review> reviews = getReviewsInProject(fromProject);
        // The list is copied, so deleting reviews cannot disturb the iteration. The first delete
        // that returns false stops the loop with an exception.
        for (Review r : new ArrayList<Review>(reviews)) {
            if (!reviewManager.deleteReview(r, deleter)) {
                throw new RuntimeException("problem deleting review " + r.getPermaId());
            }
        }
    }

    public int countReviewsInProject(Project project) {
        Query q = session().createQuery("select count(r) from Review r where r.project = :project");
        q.setEntity("project", project);
        Number v = (Number) q.uniqueResult();
        // A null count is reported as zero.
        return v == null ? 0 : v.intValue();
    }

    /**
     * Adds repository content root to the project
     * <p/>
     * Calls addPathToProject with the path "/".
     * @see ProjectManager#addPathToProject(Project, String, String)
     */
    public ContentRoot addRepToProject(Project project, String repname) {
        return addPathToProject(project, repname, "/");
    }

    /**
     * Method returns a set of repositories for a project
     *
     * @param project - the project object
     */
    public Set<String> getAllRepositoriesInProject(Project project) {
        // Loop through each content root and generate a list of all the unique
        // repositories in the project
        final Set<ContentRoot> contentRoots = project.getContentRoots();
        // A repository with several paths in the project appears only once.
        final Set<String> reps = new HashSet<String>();
        for (ContentRoot cr : contentRoots) {
            reps.add(cr.getRepName());
        }
        return reps;
    }


    /**
     * Adds project repository content root specified by repName and path
     *
     * @param project - the project object
     * @param repname - the repository name
     * @param path    - the path to the content root
     */
    public ContentRoot addPathToProject(Project project, String repname, String path) {
        // A null or empty repository name or path is rejected before anything is read.
        StringUtil.assertStringsNotNullOrEmpty(repname, path);
        if (project.contentRootExists(repname, path)) {
            // Returns null when this repository/path pair is already present, so callers must
            // handle null.
            return null;
        } else {
            ContentRoot contentRoot;
            try {
                HibernateUtil.beginTransaction();
                contentRoot = new ContentRoot(repname, path);
                contentRoot.setProject(project);
                session().save(contentRoot);
                // The root is saved and added to the project in the same transaction, so a failure
                // rolls back both.
                project.addContentRoot(contentRoot);
                HibernateUtil.commitTransaction();
            } finally {
                HibernateUtil.rollbackTransactionIfNotCommitted();
            }
            return contentRoot;
        }
    }

    /**
     * Deletes content root
     *
     * @param project - the project object
     * @param repname - the repository name
     * @param path    - the repository path for the content root
     */
    public void deletePathFromProject(Project project, String repname, String path) {
        StringUtil.assertStringsNotNullOrEmpty(repname, path);
        try {
            HibernateUtil.beginTransaction();

            // delete content roots from Crucible database
            final Query q = session().createQuery("Select cr from ContentRoot cr where cr.project = :project " +
                    "and cr.repName = :repName and cr.path = :path");
            q.setEntity("project", project);
            q.setString("repName", repname);
            q.setString("path", path);
            // At most one root per project, repository and path is expected. If none matches,
            // nothing is deleted, but the transaction still commits.
            final ContentRoot toDelete = (ContentRoot) q.uniqueResult();
            if (toDelete != null) {
                project.removeContentRoot(toDelete);
                session().delete(toDelete);
            }
            HibernateUtil.commitTransaction();
        } finally {
            HibernateUtil.rollbackTransactionIfNotCommitted();
        }

    }

    @Override
    public boolean projectExists(int id) {
        return getProjectById(id) != null;
    }

}
