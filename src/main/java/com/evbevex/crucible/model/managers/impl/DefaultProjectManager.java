/*
 * Manages review projects: it finds, creates and deletes them by key, keeps their default and
 * allowed reviewer users and groups, maps repository paths to them, moves or deletes their
 * reviews, and hands out per-project review perma id numbers. Project keys are matched
 * case-insensitively through a Locale.US lower-casing helper, and the same lower-cased key indexes
 * an in-memory counter cache. The counter is seeded once from the highest stored number for that
 * key and then incremented in memory. It is invalidated when a project is deleted or loses its
 * key. Reviewer-list methods and repository cleanup run inside txTemplate callbacks, several
 * mutators open their own HibernateUtil transaction, and the remaining methods use whatever
 * session the caller has open. At startup the default project is ensured and the bean subscribes
 * to repository-deleted events.
 */
package com.evbevex.crucible.model.managers.impl;

import com.atlassian.crucible.spi.TxCallback;
import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.fecru.page.Page;
import com.atlassian.fecru.page.PageRequest;
import com.atlassian.fecru.user.User;
import com.atlassian.fisheye.event.RepositoryDeletedEvent;
import com.atlassian.fisheye.spi.TxTemplate;
import com.atlassian.guava.base.Preconditions;
import com.atlassian.plugin.spring.AvailableToPlugins;
import com.evbevex.crucible.hibernate.HibernateUtil;
import com.evbevex.crucible.model.Project;
import com.evbevex.crucible.model.Review;
import com.evbevex.crucible.model.ReviewPermaId;
import com.evbevex.crucible.model.managers.PermissionManager;
import com.evbevex.crucible.model.managers.ProjectManager;
import com.evbevex.crucible.model.managers.ReviewManager;
import com.evbevex.fisheye.logging.Logs;
import com.evbevex.fisheye.model.ContentRoot;
import com.evbevex.fisheye.rep.DbException;
import com.evbevex.fisheye.user.UserManager;
import com.evbevex.fisheye.util.StringUtil;
import com.google.common.base.Predicate;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.collect.ImmutableSortedSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import javax.annotation.Nonnull;

import org.hibernate.HibernateException;
import org.hibernate.Query;
import org.hibernate.Session;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.TransactionStatus;

/**
 * Registered as the "projectManager" bean and exported to plugins; Spring calls afterPropertiesSet
 * after injection and destroy on shutdown.
 */
@Component("projectManager")
@AvailableToPlugins
public class DefaultProjectManager implements ProjectManager, InitializingBean, DisposableBean {

    /**
     * Key used when getDefaultProject has to create the project with id 1.
     */
    public static final String DEFAULT_PROJECT_KEY = "CR";
    public static final String DEFAULT_PROJECT_NAME = "Default Project";

    /**
     * Runs the reviewer-list methods and removeRepositoryMappings each as a single transactional
     * callback.
     */
    private final TxTemplate txTemplate;

    /**
     * Subscribed in afterPropertiesSet and unsubscribed in destroy, so onRepositoryDeleted only
     * fires between those two calls.
     */
    private final EventPublisher eventPublisher;

    /**
     * Optional; isAllowedReviewer reaches it only when a project has allowed groups and the user
     * is not listed directly.
     */
    private UserManager userManager;
    /**
     * Optional; createProject throws IllegalStateException without it, but only when the key does
     * not exist yet.
     */
    private PermissionManager permissionManager;

    /**
     * Lower-cased project key to the last perma id number issued for it, e.g. "cr" holding 41
     * means the next id is CR-42.
     */
    private final Cache<String, AtomicInteger> permaIdCache;

    @Autowired
    public DefaultProjectManager(TxTemplate txTemplate, EventPublisher eventPublisher) {
        this.txTemplate = txTemplate;
        this.eventPublisher = eventPublisher;

        // No size or expiry is set, so a counter stays until removePermaIdFromCache invalidates
        // it; the loader runs on the first lookup of each key.
        permaIdCache = CacheBuilder.newBuilder().build(new CacheLoader<String, AtomicInteger>() {
            public AtomicInteger load(String key) {
                // A mixed-case key such as "CR" would start a second, independent counter for the
                // same project, so only already lower-cased keys are accepted.
                if (!key.equals(convertKeyToLowerCase(key))) {
                    throw new RuntimeException("Keys used with the permaIdCache must be converted to lower case: '" + key + "'");
                }
                // Takes the maximum over every stored perma id row for the key, historical ones
                // included; no rows yields null, so the counter starts at 0 and the first id is 1.
                Query q = session().createQuery("select max(permaIdKey.number) from ReviewPermaId where lower(permaIdKey.projKey) = :projKey");
                q.setParameter("projKey", key);
                Integer i = (Integer) q.uniqueResult();
                return new AtomicInteger(i == null ? 0 : i);
            }
        });
    }

    @Autowired(required = false)
    public void setPermissionManager(PermissionManager permissionManager) {
        this.permissionManager = permissionManager;
    }

    @Autowired(required = false)
    public void setUserManager(UserManager userManager) {
        this.userManager = userManager;
    }

    /**
     * When Hibernate is running, the default project is created in a dedicated transaction if
     * missing; the session is closed even if creation fails.
     */
    public void afterPropertiesSet() {
        if (HibernateUtil.isRunning()){
            HibernateUtil.beginTransaction();
            try {
                getDefaultProject();
                HibernateUtil.commitTransaction();
            } finally {
                HibernateUtil.closeSession();
            }
        }
        // Registration happens whether or not Hibernate was running, so repository cleanup stays
        // wired either way.
        eventPublisher.register(this);
    }

    public void destroy() {
        eventPublisher.unregister(this);
    }

    /**
     * Methods that open no transaction of their own run against this session, so their writes
     * depend on the caller committing.
     */
    private Session session() {
        return HibernateUtil.currentSession();
    }


	public List<Project> getAllProjects() {
		Query q = session().createQuery("from Project order by projKey");
		return HibernateUtil.typedList(q);
	}

    @Override
    public List<Project> getProjects(Predicate<Project> predicate) {
        List<Project> projects = HibernateUtil.typedList(session().createQuery("from Project order by projKey"));
        return Lists.newArrayList(Iterables.filter(projects, predicate));
    }

    /**
     * Deletes every content root of the named repository and clears it as any project's default
     * repository, all in one transaction.
     */
    public void removeRepositoryMappings(final String repName) {

        txTemplate.execute(new TxCallback<Boolean>() {
            public Boolean doInTransaction(TransactionStatus status) throws Exception {
                // paths
                Query q = session().createQuery(
                        "from ContentRoot where repName = :repName");
                q.setString("repName", repName);
                List<ContentRoot> paths = HibernateUtil.typedList(q);
                for (ContentRoot toDelete : paths) {
                    if (toDelete != null) {
                        // Detaching the root from its project's collection first keeps the loaded
                        // project from still holding the deleted row.
                        toDelete.getProject().removeContentRoot(toDelete);
                        session().delete(toDelete);
                    }

                }
                // set defaults to null
                q = session().createQuery(
                        "from Project where defaultRepositoryName = :repName");
                q.setString("repName", repName);
                List<Project> projects = HibernateUtil.typedList(q);
                for (Project project : projects) {
                    // Projects loaded here are persistent, so this change is written when the
                    // transaction flushes without an explicit save.
                    project.setDefaultRepositoryName(null);
                }

                return true;
            }
        });
    }


    /**
     * Session.get gives null for an unknown id, which projectExists relies on.
     */
    public Project getProjectById(int id) {
        return (Project)session().get(Project.class, id);
    }

    /**
     * Each reviewer-list method follows this pattern: check the key (IllegalArgumentException if
     * unknown), then use the project's live collection in one transaction. Getters page over a
     * sorted copy so page boundaries are stable between calls.
     */
    @Override
    public Page<User> getProjectDefaultReviewerUsers(final String projectKey, final PageRequest pageRequest) {
        return txTemplate.execute(new TxCallback<Page<User>>() {
            @Override
            public Page<User> doInTransaction(TransactionStatus status) throws Exception {
                ensureProjectExists(projectKey);
                return Page.Builder.buildFromAllDataIterable(ImmutableSortedSet.copyOf(getProjectByKey(projectKey).getDefaultReviewerUsers()), pageRequest);
            }
        });
    }

    /**
     * Returns the Set result: false when the user is already a default reviewer; the collection
     * change is persisted at commit.
     */
    @Override
    public boolean addProjectDefaultReviewerUser(final String projectKey, final User user) {
        return txTemplate.execute(new TxCallback<Boolean>() {
            @Override
            public Boolean doInTransaction(TransactionStatus status) throws Exception {
                ensureProjectExists(projectKey);
                return getProjectByKey(projectKey).getDefaultReviewerUsers().add(user);
            }
        });
    }

    /**
     * False when the user was not in the set.
     */
    @Override
    public boolean deleteProjectDefaultReviewerUser(final String projectKey, final User user) {
        return txTemplate.execute(new TxCallback<Boolean>() {
            @Override
            public Boolean doInTransaction(TransactionStatus status) throws Exception {
                ensureProjectExists(projectKey);
                return getProjectByKey(projectKey).getDefaultReviewerUsers().remove(user);
            }
        });
    }

    /**
     * Group names are sorted in natural String order before paging.
     */
    @Override
    public Page<String> getProjectDefaultReviewerGroups(final String projectKey, final PageRequest pageRequest) {
       return txTemplate.execute(new TxCallback<Page<String>>() {
           @Override
           public Page<String> doInTransaction(TransactionStatus status) throws Exception {
               ensureProjectExists(projectKey);
               return Page.Builder.buildFromAllDataIterable(ImmutableSortedSet.copyOf(getProjectByKey(projectKey).getDefaultReviewerGroups()), pageRequest);
           }
       });
    }

    @Override
    public boolean addProjectDefaultReviewerGroup(final String projectKey, final String groupName) {
        return txTemplate.execute(new TxCallback<Boolean>() {
            @Override
            public Boolean doInTransaction(TransactionStatus status) throws Exception {
                ensureProjectExists(projectKey);
                return getProjectByKey(projectKey).getDefaultReviewerGroups().add(groupName);
            }
        });
    }

    @Override
    public boolean deleteProjectDefaultReviewerGroup(final String projectKey, final String groupName) {
        return txTemplate.execute(new TxCallback<Boolean>() {
            @Override
            public Boolean doInTransaction(TransactionStatus status) throws Exception {
                ensureProjectExists(projectKey);
                return getProjectByKey(projectKey).getDefaultReviewerGroups().remove(groupName);
            }
        });
    }

    /**
     * Empty allowed user and group sets mean anyone is allowed, as isAllowedReviewer shows.
     */
    @Override
    public Page<User> getProjectAllowedReviewerUsers(final String projectKey, final PageRequest pageRequest) {
        return txTemplate.execute(new TxCallback<Page<User>>() {
            @Override
            public Page<User> doInTransaction(TransactionStatus status) throws Exception {
                ensureProjectExists(projectKey);
                return Page.Builder.buildFromAllDataIterable(ImmutableSortedSet.copyOf(getProjectByKey(projectKey).getAllowedReviewerUsers()), pageRequest);
            }
        });
    }

    @Override
    public boolean addProjectAllowedReviewerUser(final String projectKey, final User user) {
        return txTemplate.execute(new TxCallback<Boolean>() {
            @Override
            public Boolean doInTransaction(TransactionStatus status) throws Exception {
                ensureProjectExists(projectKey);
                return getProjectByKey(projectKey).getAllowedReviewerUsers().add(user);
            }
        });
    }

    @Override
    public boolean deleteProjectAllowedReviewerUser(final String projectKey, final User user) {
        return txTemplate.execute(new TxCallback<Boolean>() {
            @Override
            public Boolean doInTransaction(TransactionStatus status) throws Exception {
                ensureProjectExists(projectKey);
                return getProjectByKey(projectKey).getAllowedReviewerUsers().remove(user);
            }
        });
    }

    @Override
    public Page<String> getProjectAllowedReviewerGroups(final String projectKey, final PageRequest pageRequest) {
       return txTemplate.execute(new TxCallback<Page<String>>() {
           @Override
           public Page<String> doInTransaction(TransactionStatus status) throws Exception {
               ensureProjectExists(projectKey);
               return Page.Builder.buildFromAllDataIterable(ImmutableSortedSet.copyOf(getProjectByKey(projectKey).getAllowedReviewerGroups()), pageRequest);
           }
       });
    }

    /**
     * Duplicate group names are ignored and reported as false.
     */
    @Override
    public boolean addProjectAllowedReviewerGroup(final String projectKey, final String groupName) {
        return txTemplate.execute(new TxCallback<Boolean>() {
            @Override
            public Boolean doInTransaction(TransactionStatus status) throws Exception {
                ensureProjectExists(projectKey);
                return getProjectByKey(projectKey).getAllowedReviewerGroups().add(groupName);
            }
        });
    }

    @Override
    public boolean deleteProjectAllowedReviewerGroup(final String projectKey, final String groupName) {
        return txTemplate.execute(new TxCallback<Boolean>() {
            @Override
            public Boolean doInTransaction(TransactionStatus status) throws Exception {
                ensureProjectExists(projectKey);
                return getProjectByKey(projectKey).getAllowedReviewerGroups().remove(groupName);
            }
        });
    }

    /**
     * Refuses, returning false, for the default project and for any project that still has
     * reviews; getDefaultProject may itself create the default project here.
     */
    public boolean deleteProject(Project p) {
        if (!getDefaultProject().equals(p)) {
            List<Review> reviews = getReviewsInProject(p);
            if (reviews.isEmpty()) {
                try {
                    HibernateUtil.beginTransaction();
                    session().delete(p);
                    // Dropping the counter makes a later project reusing this key reseed from
                    // stored perma ids instead of a stale number.
                    removePermaIdFromCache(p.getProjKey());
                    HibernateUtil.commitTransaction();
                } finally {
                    // Rolls back if delete or commit threw, so the project stays in place on
                    // failure.
                    HibernateUtil.rollbackTransactionIfNotCommitted();
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Lower-cased to satisfy the loader's key check.
     */
    private void removePermaIdFromCache(String projKey) {
        permaIdCache.invalidate(convertKeyToLowerCase(projKey));
    }

    private List<Review> getReviewsInProject(Project p) {
        Query q = session().createQuery(
                "from Review where project = :project");
        q.setEntity("project", p);
        return HibernateUtil.typedList(q);
    }

    /**
     * Runs in the caller's transaction; perma ids already filed under newKey are deleted, so any
     * review known by that key loses that alias.
     */
    public void changeProjectKey(Project p, String newKey) {
        // remove any permaids already using the new key
        Query q = session().createQuery(
                "delete ReviewPermaId where permaIdKey.projKey = :newKey");
        q.setString("newKey", newKey);
        q.executeUpdate();

        q = session().createQuery(
                "from ReviewPermaId where permaIdKey.projKey = :oldkey and review is not null");
        String oldKey = p.getProjKey();
        q.setString("oldkey", oldKey);

        // Each review keeps its number under the new key: a review with CR-7 gains NEW-7 in its
        // history while CR-7 remains.
        for (ReviewPermaId oldpid : HibernateUtil.<ReviewPermaId>typedList(q)) {
            ReviewPermaId newpid = new ReviewPermaId(oldpid.getReview(), newKey, oldpid.getPermaIdKey().getNumber());
            oldpid.getReview().getPermaIdHistory().add(newpid);
        }
        p.setProjKey(newKey);
        // The old key's counter is dropped; its stored ids still exist, so a reload would reseed
        // from them.
        removePermaIdFromCache(oldKey);
    }

    /**
     * Create a project
     *
     * @param name the new project's name
     * @param key  the new project's URL key
     * @return the created project, or the existing one with the given key
     */
    public Project createProject(String name, String key) {
        // Lookup is case-insensitive, so an existing project is returned unchanged and the given
        // name is ignored.
        Project p = getProjectByKey(key);
        if (p == null) {
            if (permissionManager == null) {
                throw new IllegalStateException("A permissionManager must be configured to create new projects");
            }
            p = new Project();

            p.setProjKey(key);
            p.setName(name);
            p.setStoreRevisions(true);
            p.setPermissionScheme(permissionManager.getDefaultPermissionScheme());
            p.setModeratorDisabled(false);

            // Saved in the caller's session; nothing is committed here.
            session().save(p);
        }
        return p;
    }

    public Project getProjectByKey(String key) {
        if (key == null) {
            throw new NullPointerException("Project key must not be null.");
        }
        // Lower-casing both sides makes "cr" and "CR" find the same project; two projects
        // differing only in case would make uniqueResult throw.
        Query q = session().createQuery("from Project where lower(projKey) = :projKey");
        q.setString("projKey", convertKeyToLowerCase(key));
        return (Project) q.uniqueResult();
    }


    /**
     * The default project is identified by id 1, not by key; if id 1 is missing but a "CR" project
     * exists, createProject returns that one.
     */
    public Project getDefaultProject() {
        Project p = getProjectById(1);
        if (p == null) {
            p = createProject(DEFAULT_PROJECT_NAME, DEFAULT_PROJECT_KEY);
        }
        return p;
    }

    /**
     * Case-sensitive comparison, unlike getProjectByKey: "cr" is not the default project when its
     * key is "CR".
     */
    public boolean isDefaultProject(String key) {
        Preconditions.checkNotNull(key, "project key can't be null");
        return key.equals(getDefaultProject().getProjKey());
    }

    /**
     * The id row is saved with no review first; the review is attached afterwards.
     */
    public ReviewPermaId getNextPermaId(Project p, Review review) {
        ReviewPermaId id = getNextPermaIdFromCache(p.getProjKey());
        id.setReview(review);
        return id;
    }


    @EventListener
    public void onRepositoryDeleted(RepositoryDeletedEvent e) {
        removeRepositoryMappings(e.getRepositoryName());
    }


    /**
     * incrementAndGet gives each concurrent caller a distinct number; a rolled-back save does not
     * return its number, so the sequence can have gaps.
     */
    private ReviewPermaId getNextPermaIdFromCache(String projKey) {
        AtomicInteger permaIdCached = permaIdCache.getUnchecked(convertKeyToLowerCase(projKey));
        int num = permaIdCached.incrementAndGet();
        // The stored key keeps the caller's casing even though the counter is keyed lower-case.
        ReviewPermaId key = new ReviewPermaId(null, projKey, num);
        session().save(key);
        return key;
    }

    /**
     * A fixed locale keeps case conversion independent of the default locale, where letters such
     * as i can map differently.
     */
    private String convertKeyToLowerCase(String projKey) {
        return projKey.toLowerCase(Locale.US);
    }

    /**
     * Return a complete list of keys that have been used to identify
     * projects and reviews. Eg. FE, CRUC, CR, SVN
     *
     * @return A complete list of keys that have been used to identify
     * projects and reviews.
     */
    public List<String> getAllCurrentAndHistoricalProjectKeys() {
        // Current keys come first; LinkedHashSet drops repeats case-sensitively, so CR, FE plus
        // history CR, OLD gives CR, FE, OLD.
        Set<String> result = new LinkedHashSet<String>(getAllCurrentProjectKeys());
        Query q = session().createQuery("select distinct p.permaIdKey.projKey from ReviewPermaId p");
        // Marked cacheable so Hibernate's query cache can serve repeat calls.
        q.setCacheable(true);
        result.addAll(HibernateUtil.typedList(q));
        return new ArrayList<String>(result);
    }

	/**
	 * Return a complete list of current keys.
	 *
	 * @return A complete list of current keys.
	 */
	public List<String> getAllCurrentProjectKeys() {
		Set<String> result = new LinkedHashSet<String>();
		Query q = session().createQuery("select distinct p.projKey from Project p");
		q.setCacheable(true);
		result.addAll(HibernateUtil.typedList(q));
		return new ArrayList<String>(result);
	}

	/**
	 * All reviews move in one transaction; an exception during any move rolls back every move.
	 */
	public void moveAllReviews(@Nonnull Project fromProject, @Nonnull Project toProject) {
		Preconditions.checkArgument(!fromProject.getId().equals(toProject.getId()),
				"Moving reviews within same project is not allowed (%s to %s)",
				fromProject.getProjKey(), toProject.getProjKey());
		try {
			HibernateUtil.beginTransaction();
			Collection<Review> reviews = getReviewsInProject(fromProject);
			for (Review r : reviews) {
				moveReviewInternal(r, toProject);
			}
			HibernateUtil.commitTransaction();
		} finally {
            HibernateUtil.rollbackTransactionIfNotCommitted();
        }
	}

	/**
	 * Hibernate failures are logged with the review's perma id and rethrown as DbException after
	 * rollback.
	 */
	public void moveReviewToProject(Review review, Project toProject) {
		try {
            HibernateUtil.beginTransaction();
            moveReviewInternal(review, toProject);
            HibernateUtil.commitTransaction();
		} catch (HibernateException e) {
            Logs.APP_LOG.error("Failed to move review " + review.getPermaId() + " to project " + toProject.getName(), e);
            throw new DbException(e);
        } finally {
            HibernateUtil.rollbackTransactionIfNotCommitted();
        }
    }

	/**
	 * The project is set before addPermaId, which receives this manager and the target project.
	 */
	private void moveReviewInternal(Review review, Project toProject) {
		review.setProject(toProject);
		review.addPermaId(this, toProject);

		// switch to the new project's default moderator, if there is one
		if (toProject.isModeratorEnabled() && isAllowedReviewer(toProject, review.getModerator())) {
			if (toProject.getDefaultModerator() != null) {
				review.setModerator(toProject.getDefaultModerator());
			}
		}
		review.setAllowReviewerToJoin(toProject.isAllowReviewersToJoin());

		// remove invalid reviewers
		Set<User> currentReviewers = review.getReviewers();
		// Reviewers not allowed in the target project are removed one at a time.
		for (User cu : currentReviewers) {
			if (!isAllowedReviewer(toProject, cu)) {
				review.removeReviewer(cu);
			}
		}

		// add in new Reviewers.
		if (review.getCountAllReviewers() == 0) {
			Set<User> defaultReviewers = toProject.getDefaultReviewers();
			for (User cu : defaultReviewers) {
				review.addReviewer(cu);
			}
		}
	}

	/**
	 * Deletes all reviews in a project.
	 */
	public void deleteAllReviews(Project fromProject, User deleter, ReviewManager reviewManager) {
		Preconditions.checkNotNull(fromProject, "From project is null");
		Preconditions.checkNotNull(deleter, "User deleter is null");
		Preconditions.checkNotNull(reviewManager, "ReviewManager is null");

		Collection<Review> reviews = getReviewsInProject(fromProject);
		for (Review r : new ArrayList<Review>(reviews)) {
			// A false return stops the loop with a RuntimeException naming the review.
			if (!reviewManager.deleteReview(r, deleter)) {
				throw new RuntimeException("problem deleting review " + r.getPermaId());
			}
		}
    }

    public int countReviewsInProject(Project project) {
        Query q = session().createQuery("select count(r) from Review r where r.project = :project");
        q.setEntity("project", project);
        // count comes back as a Number; the null guard maps an empty result to 0.
        Number v = (Number) q.uniqueResult();
        return v == null ? 0 : v.intValue();
    }

	/**
	 * A whole repository is mapped as its root path "/".
	 */
	public ContentRoot addRepToProject(Project project, String repname) {
        return addPathToProject(project, repname, "/");
    }

    /**
     * Several paths in one repository collapse into a single name.
     */
    public Set<String> getAllRepositoriesInProject(Project project) {
        Set<ContentRoot> contentRoots = project.getContentRoots();
        Set<String> reps = new HashSet<String>();
        for (ContentRoot cr : contentRoots) {
            reps.add(cr.getRepName());
        }
        return reps;
    }

    /**
     * Null or empty arguments are rejected; an identical existing root yields null rather than a
     * duplicate.
     */
    public ContentRoot addPathToProject(Project project, String repname, String path) {
        StringUtil.assertStringsNotNullOrEmpty(repname, path);

        // if an identical content root already exists, don't create one
        if (project.contentRootExists(repname, path)){
          return null;
        }

        ContentRoot contentRoot;
        try {
            HibernateUtil.beginTransaction();

            contentRoot = new ContentRoot(repname, path);
            contentRoot.setProject(project);

            // Saved and added to the project's collection within the same transaction, so a
            // failure rolls back both.
            session().save(contentRoot);
            project.addContentRoot(contentRoot);
            HibernateUtil.commitTransaction();
        } finally {
            HibernateUtil.rollbackTransactionIfNotCommitted();
        }
        return contentRoot;
    }

    public void deletePathFromProject(Project project, String repname, String path) {
        StringUtil.assertStringsNotNullOrEmpty(repname, path);

        ContentRoot toDelete;
        try {
            HibernateUtil.beginTransaction();
            
            Query q = session().createQuery(
                 "Select cr from ContentRoot cr where cr.project = :project and cr.repName = :repName and cr.path = :path");
            q.setEntity("project", project);
            q.setString("repName", repname);
            q.setString("path", path);
            toDelete = (ContentRoot) q.uniqueResult();

            // A missing root is a no-op, and the empty transaction still commits.
            if (toDelete != null) {
                project.removeContentRoot(toDelete);
                session().delete(toDelete);
            }
            HibernateUtil.commitTransaction();
        } finally {
            HibernateUtil.rollbackTransactionIfNotCommitted();
        }
    }

    public boolean projectExists(int id) {
        return getProjectById(id) != null;
    }

    public boolean projectExists(String key) {
        return getProjectByKey(key) != null;
    }

    /**
     * Guards the reviewer-list methods before they dereference getProjectByKey's result.
     */
    private void ensureProjectExists(String key) {
        if (!projectExists(key)) {
            throw new IllegalArgumentException(String.format("Project with key: %s doesn't exist", key));
        }
    }

    public boolean isAllowedReviewer(Project project, User user) {
        Set<User> reviewers = project.getAllowedReviewerUsers();
        Set<String> reviewerGroups = project.getAllowedReviewerGroups();

        // With no user or group restrictions, every user is allowed.
        if (reviewers.isEmpty() && reviewerGroups.isEmpty()) {
            return true;
        }

        // Direct listing is checked before any group lookup; otherwise the user passes on the
        // first allowed group they belong to, matched by username.
        if (reviewers.contains(user)) {
            return true;
        }
        for (String group : reviewerGroups) {
            if (userManager.isUserInGroup(group, user.getUsername())) {
                return true;
            }
        }

        return false;
    }
}
