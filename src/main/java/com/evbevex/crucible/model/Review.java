/*
 * Domain model of one code review: its name, dates, workflow state, project, perma-id history,
 * parent link, participants with author, moderator and reviewer flags, invited addresses, and the
 * file revision entries (frxs) under review. State, project, author and moderator are resolved
 * lazily and cached in fields, and setParticipants and setStateName reset those caches.
 * Participant changes go through ParticipantManager, and file entries and comments go through
 * FRXManager, the comment managers and the Hibernate session. Marking reviewers complete or
 * incomplete publishes events and writes LogManager entries, except for snippets. Equality and
 * hashing rest on the database id, so a review must be saved before it goes into a hash-based
 * collection.
 */
package com.evbevex.crucible.model;

import com.atlassian.crucible.configuration.metrics.FieldDefinition;
import com.atlassian.crucible.configuration.metrics.MetricsManager;
import com.atlassian.crucible.event.AllReviewersCompletedEventImpl;
import com.atlassian.crucible.event.AllReviewersNoLongerCompletedEventImpl;
import com.atlassian.crucible.event.ReviewerCompletedEventImpl;
import com.atlassian.crucible.event.ReviewerUncompletedEventImpl;
import com.atlassian.crucible.spi.PermId;
import com.atlassian.crucible.spi.data.ReviewData;
import com.atlassian.crucible.spi.impl.SPIUserUtils;
import com.atlassian.crucible.spi.services.ReviewContentTooLargeException;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.fecru.user.User;
import com.atlassian.fisheye.jira.JiraIssueUtil;
import com.evbevex.crucible.CrucibleSysProps;
import com.evbevex.crucible.hibernate.HibernateUtil;
import com.evbevex.crucible.model.managers.FRXCommentManager;
import com.evbevex.crucible.model.managers.FRXManager;
import com.evbevex.crucible.model.managers.InlineCommentManager;
import com.evbevex.crucible.model.managers.LogManager;
import com.evbevex.crucible.model.managers.ParticipantManager;
import com.evbevex.crucible.model.managers.ProjectManager;
import com.evbevex.crucible.model.managers.ReviewManager;
import com.evbevex.crucible.model.managers.StateManager;
import com.evbevex.crucible.model.managers.UnreadFileManager;
import com.evbevex.crucible.model.managers.UserActionManager;
import com.evbevex.crucible.model.managers.impl.DefaultReviewManager;
import com.evbevex.crucible.tags.ReviewUtil;
import com.evbevex.fisheye.AppConfig;
import com.evbevex.fisheye.config.SpringContext;
import com.evbevex.fisheye.logging.Logs;
import com.evbevex.fisheye.user.FakePrincipal;
import com.evbevex.fisheye.util.ObjectReference;
import com.evbevex.fisheye.util.StringUtil;
import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

public class Review extends CommonListMixin implements CommentList, CustomFieldList {
    public enum AttachMethod {
        /**
         * getName below returns the constant's own name, so WHOLE_FILE gives "WHOLE_FILE".
         */
        DIFF_TO_PREVIOUS,
        ITERATION,
        SPECIFIC_DIFF,
        REVIEWED_DIFF,
        WHOLE_FILE,
        LAST_BRANCH_POINT,
        SINGLE_REVISION;

        public String getName() {
            return name();
        }
    }


    /**
     * Used by getPermaIdAndName when the name is null or only whitespace.
     */
    public static final String UNTITLED_REVIEW_NAME = "Untitled";
    /**
     * Shared limit for getNameTruncated and getPermaIdAndNameTruncated.
     */
    private static final int DISPLAY_TRUNCATE_LENGTH = 50;
    /**
     * Defaults to REVIEW, which the no-arg constructor keeps. It is stored in int form through
     * getReviewType and setReviewType.
     */
    private ReviewType type = ReviewType.REVIEW;

    public enum ReviewType {
        /**
         * Each constant ties a stored int id to the API-level type and a display name: 1 is REVIEW
         * and 2 is SNIPPET.
         */
        REVIEW(1, ReviewData.ReviewType.REVIEW, "Review"), SNIPPET(2, ReviewData.ReviewType.SNIPPET, "Snippet");
        private final static Map<Integer,ReviewType> idToType;
        private final int dbId;
        private final String name;
        private final ReviewData.ReviewType apiReviewType;
        static {
            // Built once when the enum class loads and then wrapped as unmodifiable, so byId is a
            // plain lookup.
            final Map<Integer, ReviewType> map = new HashMap<Integer, ReviewType>(ReviewType.values().length);
            for (ReviewType type : ReviewType.values()) {
                map.put(type.getId(), type);
            }
            idToType = Collections.unmodifiableMap(map);
        }
        public static ReviewType byId(int id) {
            // Returns null for any id other than 1 or 2.
            return idToType.get(id);
        }

        ReviewType(final int dbId, final ReviewData.ReviewType apiReviewType, final String name) {
            this.dbId = dbId;
            this.apiReviewType = apiReviewType;
            this.name = name;
        }

        public int getId() {
            return dbId;
        }

        public ReviewData.ReviewType getApiReviewType() {
            return apiReviewType;
        }

        public String getName() {
            return name;
        }
    }

    /**
     * Null until the review is persisted. equals and hashCode depend on it.
     */
    private Integer id;
    /**
     * Placeholder until setName runs. The constructor that takes a name replaces it right away.
     */
    private String reviewName = "no name";
    /**
     * Name of the current state. stateOb caches the State resolved from it by getState.
     */
    private String state = "Unknown";
    private State stateOb = null;
    private String description;
    private String summary;
    /**
     * The three dates are kept as epoch milliseconds. Both constructors set createDate, while
     * dueDate and reminderDate stay null until set.
     */
    private Long createDate;
    private Long dueDate;
    private Long reminderDate;

    /**
     * A null version means the review has no metric field definitions.
     */
    private Integer metricsVersion;

    private User creator = null;

    /**
     * Each ReviewParticipant carries its own author, moderator and reviewer flags. All the role
     * queries below filter this set.
     */
    private Set<ReviewParticipant> participants = new HashSet<ReviewParticipant>();
    /**
     * Free-form invited addresses. A set, so inviting the same address twice keeps one entry.
     */
    private Set<String> invitees = new HashSet<String>();

    private Review parentReview;
    /**
     * A LinkedHashSet, so getFRXRevisions and getRevisions list files in the order they were
     * added.
     */
    private Set<FileRevisionExtraInfo> frxs = new LinkedHashSet<FileRevisionExtraInfo>();

    private boolean allowReviewerToJoin = false;

    private Project project;
    private String jiraIssueKey;
    /**
     * Holds every perma-id the review has been given. getPermaId picks the one that belongs to the
     * current project.
     */
    private Set<ReviewPermaId> permaIds = new HashSet<ReviewPermaId>();

    private ProjectManager projectManager;

    private UnreadFileManager unreadFileManager;

    /**
     * A null value means the author is not yet known, so getAuthor rescans participants.
     */
    private User cachedAuthor = null;
    /**
     * A null field means "not looked up yet". A reference that holds null means "looked up, and
     * there is no moderator", so that answer is cached as well.
     */
    private ObjectReference<User> cachedModerator = null;
    private String defaultSource;
    private EventPublisher eventPublisher;

    private EventPublisher getEventPublisher() {
        // looked up lazily from the Spring context
        if (eventPublisher == null) {
            eventPublisher = SpringContext.getComponent(EventPublisher.class, "eventPublisher");
        }
        return eventPublisher;
    }



    /**
     * Sets only the creation time. Type stays REVIEW, state stays "Unknown", and the project is
     * resolved later by getProject.
     */
    public Review() {
        setCreateDate(new Date());
    }

    public Review(ProjectManager projectManager, Project project, ReviewType type, String name) {
        // Starts the review in whatever StateManager reports as the first workflow state.
        this(projectManager, project, type, name, StateManager.INSTANCE.getFirstState());
    }

    public Review(ProjectManager projectManager, Project project, ReviewType type, String name, State firstState) {
        this.type = type;
        this.projectManager = projectManager;
        this.project = project;
        setName(name);
        setState(firstState);
        setCreateDate(new Date());
    }

    public Set<ReviewPermaId> getPermaIdHistory() {
        return permaIds;
    }

    public Set<String> getPermaIdHistoryAsStrings() {
        // Builds a new set of strings, so callers can change the result without touching the
        // stored history.
        final Set<String> history = new HashSet<String>();
        for (ReviewPermaId id : permaIds) {
            history.add(id.toString());
        }
        return history;
    }

    public void setPermaIdHistory(Set<ReviewPermaId> permaId) {
        this.permaIds = permaId;
    }

    public void addPermaId(ProjectManager projectManager, Project project) {
        // Asks the project manager for the next perma-id in that project and adds it. Older ids
        // stay in the set.
        getPermaIdHistory().add(projectManager.getNextPermaId(project, this));
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public Integer getId() {
        return id;
    }

    public ReviewType getType() {
        return type;
    }

    public void setType(ReviewType type) {
        this.type = type;
    }

    public boolean isSnippet() {
        return type == ReviewType.SNIPPET;
    }

    /**
     * Int bridge for the type using the ReviewType ids. An id other than 1 or 2 leaves type null.
     */
    void setReviewType(int type) {
        this.type = ReviewType.byId(type);
    }
    int getReviewType() {
        return type.getId();
    }

    public List<Review> getLinkedReviews() {
        // Parent first, if any, then the children returned by the review manager.
        List<Review> linked = new ArrayList<Review>();
        if (parentReview != null) {
            linked.add(parentReview);
        }
        linked.addAll(getChildReviews());
        return linked;
    }

    public Review getParentReview() {
        return parentReview;
    }

    public void setParentReview(Review parentReview) {
        this.parentReview = parentReview;
    }

    public List<Review> getChildReviews() {
        // Queried from DefaultReviewManager on every call, not stored on the review.
        return DefaultReviewManager.get().getReviewChildren(this);
    }

    public String getPermaId() {
        String fallback = null;
        // Returns at once on a perma-id whose project key matches the current project. Otherwise
        // it remembers the first id met in the set's iteration order. getProject may load the
        // default project here.
        for (ReviewPermaId permaId : permaIds) {
            if (permaId.getPermaIdKey().getProjKey().equals(getProject().getProjKey())) return permaId.toString();
            if (fallback == null) fallback = permaId.toString();
        }
        if (fallback != null) return fallback;
        // Uh oh, no permaId ??
        Logs.APP_LOG.warn("Review with id " + getId() + " has no permaId");
        // With no perma-ids at all, it logs a warning and builds one from the database id, for
        // example id 42 gives "CR-42".
        return "CR-" + getId();
    }


    public PermId<ReviewData> getPermId() {
        return new PermId<ReviewData>(getPermaId());
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getSummary() {
        return summary;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public boolean isAllowReviewerToJoin() {
        return allowReviewerToJoin;
    }

    public void setAllowReviewerToJoin(boolean allowReviewerToJoin) {
        this.allowReviewerToJoin = allowReviewerToJoin;
    }

    public Date getCreateDate() {
        // Builds a new Date each call, so a caller that changes the returned Date leaves the
        // stored millis unchanged.
        return new Date(createDate);
    }

    public void setCreateDate(Date createDate) {
        this.createDate = createDate.getTime();
    }

    /**
     * Raw millisecond form of the same field, alongside the Date accessors.
     */
    public Long getCreateDateTime() {
        return createDate;
    }

    public void setCreateDateTime(Long createDate) {
        this.createDate = createDate;
    }

    public Date getDueDate() {
        // Null-safe conversion in both directions. A null due date means no deadline, which
        // isOverDue treats as never overdue.
        return dueDate == null ? null : new Date(dueDate);
    }

    public void setDueDate(Date dueDate) {
        this.dueDate = (dueDate == null) ? null : dueDate.getTime();
    }

    public Long getDueDateTime() {
        return dueDate;
    }

    public void setDueDateTime(Long dueDate) {
        this.dueDate = dueDate;
    }

    public Date getReminderDate() {
        return reminderDate == null ? null : new Date(reminderDate);
    }

    public void setReminderDate(Date reminderDate) {
        this.reminderDate = (reminderDate == null) ? null : reminderDate.getTime();
    }

    Long getReminderDateTime() {
        return reminderDate;
    }

    void setReminderDateTime(Long reminderDate) {
        this.reminderDate = reminderDate;
    }

    public String getJiraIssueKey() {
        return jiraIssueKey;
    }

    public void setJiraIssueKey(String jiraIssueKey) {
        this.jiraIssueKey = jiraIssueKey;
    }

    /**
     * Reviews becomes 'Overdue' if the current date is after the specified due date.
     * Since this state is based on dates, reviews can become overdue or "de-overdued" on demand.
     *
     * @return true when the review's due date is specified, the review is not in a closed meta-state, and the due date is in the past, false otherwise.
     */
    public boolean isOverDue() {
        if (getDueDate() == null || getState().isClosedMetaState()) return false;

        // Strict comparison with the current clock: a due time of 1000 ms is overdue at 1001 ms
        // but not at 1000 ms.
        return System.currentTimeMillis() > getDueDate().getTime();
    }

    public Date getClosedDate() {
        // Returns the timestamp of the first log entry whose new state is exactly "Closed", in the
        // order LogManager returns them. Later closings after a reopen are ignored, and null means
        // the review was never closed.
        List<StateChangeLog> changes = getStateChanges();
        for (StateChangeLog changeLog : changes) {
            if (changeLog.getNewState().equals("Closed")) {
                return changeLog.getTimeStamp();
            }
        }
        return null;
    }

    public String getName() {
        return reviewName;
    }

    public String getNameTruncated() {
        return getNameTruncatedWithLength(DISPLAY_TRUNCATE_LENGTH);
    }

    public String getNameTruncatedWithLength(int length) {
        // A null name gives "" instead of reaching StringUtil.truncate.
        if (reviewName == null) return "";
        return StringUtil.truncate(reviewName, length, true);
    }

    public void setName(String name) {
        this.reviewName = name;
    }

    public String getPermaIdAndName() {
        StringBuilder sb = new StringBuilder(getPermaId());
        sb.append(": ");
        // Whitespace-only names count as blank, so a review named "  " shows as, for example,
        // "CR-7: Untitled".
        if (getName() == null || getName().trim().length() == 0) {
            sb.append(UNTITLED_REVIEW_NAME);
        } else {
            sb.append(getName());
        }
        return sb.toString();
    }

    public String getPermaIdAndNameTruncated() {
        // Truncates the combined "perma-id: name" string, so a long perma-id leaves less room for
        // the name.
        return StringUtil.truncate(getPermaIdAndName(), DISPLAY_TRUNCATE_LENGTH, true);
    }


    public String getStateName() {
        return getState().getName();
    }

    /**
     * Return date when review was last set to its current state.
     *
     * @return date when review was last set to its current state.
     */
    public Date getStateSetDate() {
        Date setDate = null;
        List<StateChangeLog> changes = getStateChanges();
        // Keeps overwriting setDate, so the result is the latest time the review entered its
        // current state, or null if the log has no such entry.
        for (StateChangeLog changeLog : changes) {
            if (changeLog.getNewState().equals(getStateName())) {
                setDate = changeLog.getTimeStamp();
            }
        }

        return setDate;
    }

    public State getState() {
        // Resolved by name once and cached. setStateName clears the cache so the next call looks
        // the state up again.
        if (stateOb == null) {
            stateOb = StateManager.INSTANCE.getStateByName(state);
        }
        return stateOb;
    }

    public void setStateName(String state) {
        this.state = state;
        this.stateOb = null;
    }

    public void setState(State state) {
        // Keeps the name and the cached State in step without a lookup.
        this.state = state.getName();
        this.stateOb = state;
    }

    /**
     * Returns true if no reviewer is still incomplete.
     *
     * @return boolean
     */
    public boolean isAllReviewersComplete() {
        // True when no participant is a reviewer who is still incomplete, so a review with no
        // reviewers counts as all complete.
        return !Iterables.any(participants, activeReviewerPredicate);
    }

    public Integer getMetricsVersion() {
        return metricsVersion;
    }

    public void setMetricsVersion(Integer metricsVersion) {
        this.metricsVersion = metricsVersion;
    }

    public Map<String, FieldDefinition> getFieldDefinitions() {
        if (getMetricsVersion() != null) {
            // The field set comes from the metrics configuration of this review's own version, so
            // reviews on different versions can have different fields.
            return MetricsManager.INSTANCE.getConfig(getMetricsVersion()).getReviewFields();
        } else {
            // no metrics version set: no field definitions
            return new HashMap<String, FieldDefinition>();
        }
    }

    public FileRevisionExtraInfo getFRX(CrucibleRevision fr) {
        // Linear scan over every frx and every revision inside it. Returns the first frx holding a
        // revision equal to fr, or null.
        for (FileRevisionExtraInfo frx : getFrxs()) {
            for (FRXRevision frxRevision : frx.getFrxRevisions()) {
                if (frxRevision.getRevision().equals(fr)) return frx;
            }
        }
        return null;
    }

    /**
     * Return a list of state changes for this review.
     *
     * @return a list of state changes for this review.
     */
    public List<StateChangeLog> getStateChanges() {
        // Fetched from LogManager on each call with no caching, so getClosedDate and
        // getStateSetDate each query the log anew.
        return LogManager.getStateChanges(getId(), false);
    }

    public boolean isCreator(User user) {
        // False whenever either the creator or the given user is null.
        return getCreator() != null && user != null && getCreator().equals(user);
    }

    public ReviewParticipant getParticipant(User user) {
        // Linear scan that skips participants with no user. A null user finds nothing and returns
        // null.
        for (ReviewParticipant participant: getParticipants()) {
            if (participant.getUser() != null && participant.getUser().equals(user)) {
                return participant;
            }
        }
        return null;
    }

    public boolean isAuthor(User user) {
        final ReviewParticipant p = getParticipant(user);
        return p != null && p.isAuthor();
    }

    public boolean isModerator(User user) {
        final ReviewParticipant p = getParticipant(user);
        return p != null && p.isModerator();
    }

    public boolean isReviewer(User user) {
        final ReviewParticipant p = getParticipant(user);
        return p != null && p.isReviewer();
    }
    
    public User getCreator() {
        return creator;
    }

    public void setCreator(User creator) {
        this.creator = creator;
    }

    public Set<ReviewParticipant> getParticipants() {
        return participants;
    }

    private void setParticipants(Set<ReviewParticipant> participants) {
        this.participants = participants;
    }

    public Set<String> getInvitees() {
        return invitees;
    }

    private void setInvitees(Set<String> invitedParticipants) {
        this.invitees = invitedParticipants;
    }

    public Project getProject() {
        // With no project set, falls back to the project manager's default project and stores it
        // for later calls.
        if (project == null) {
            project = getProjectManager().getDefaultProject();
        }
        return project;
    }

    public void setProject(Project project) {
        this.project = project;
    }

    /**
     * Removes participants who are not in the given map and gives
     * each user in the map the given roles.
     *
     * @param newParticipants
     */
    public void setParticipants(Map<User, ReviewParticipant.ParticipantsRoles> newParticipants) {

        // Collects removals first, then removes them in a second loop, so the participants set is
        // not changed while it is being iterated.
        List<ReviewParticipant> participantsToRemove = new ArrayList<ReviewParticipant>();
        for (ReviewParticipant p : getParticipants()) {
            if (!newParticipants.containsKey(p.getUser()))
                participantsToRemove.add(p);
        }
        for (ReviewParticipant p : participantsToRemove) {
            removeParticipant(p.getUser());
        }

        // Both caches are cleared and rebuilt from the map. If no entry is flagged author or
        // moderator, the field stays null and the getters rescan participants later. If several
        // entries carry a flag, the last one in the map's iteration order is cached.
        cachedAuthor = null;
        cachedModerator = null;
        for (User user : newParticipants.keySet()) {
            ReviewParticipant.ParticipantsRoles tuple = newParticipants.get(user);
            ReviewParticipant p = ParticipantManager.getOrCreateParticipant(this, user);
            // All three flags are overwritten from the tuple, so a role not set in the map is
            // cleared from an existing participant.
            p.setAuthor(tuple.author);
            p.setModerator(tuple.moderator);
            p.setReviewer(tuple.reviewer);
            if (tuple.author) cachedAuthor = user;
            if (tuple.moderator) {
                if (cachedModerator == null) {
                    cachedModerator = new ObjectReference<User>();
                }
                cachedModerator.set(user);
            }
        }
    }

    /**
     * Set the author of this review. A previous author loses the Author
     * role and is removed from the participants unless they are also
     * the moderator.
     *
     * @param user
     */
    public void setAuthor(User user) {
        // A previous author who is also moderator keeps the participant record and loses only the
        // author flag. Otherwise the whole record is removed and deleted.
        final ReviewParticipant oldAuth = getAuthorP();
        if (oldAuth != null) {
            if (!oldAuth.isModerator()) {
                removeParticipant(oldAuth);
            } else {
                oldAuth.setAuthor(false);
            }
        }
        final ReviewParticipant p = ParticipantManager.getOrCreateParticipant(this, user);
        p.setAuthor(true);
        participants.add(p);
        // Cached directly, so getAuthor does not need to scan for the new author.
        cachedAuthor = user;
    }

    public ReviewParticipant getAuthorP() {
        for (ReviewParticipant p : participants) {
            if (p.isAuthor()) return p;
        }
        return null;
    }
    public User getAuthor() {
        if (cachedAuthor == null) {
            ReviewParticipant p = getAuthorP();
            if (p != null) {
                cachedAuthor = p.getUser();
            }
        }
        return cachedAuthor;
    }

    /**
     * Set the moderator of this review. A previous moderator loses the
     * Moderator role and is removed from the participants unless they
     * are also the author.
     *
     * @param user
     */
    public void setModerator(User user) {
        final ReviewParticipant oldMod = getModeratorP();
        // Returns early when the user already moderates, so their participant record and flags
        // stay as they are.
        if (oldMod != null && user.equals(oldMod.getUser())) return;
        if (oldMod != null) {
            if (!oldMod.isAuthor()) {
                removeParticipant(oldMod);
            } else {
                oldMod.setModerator(false);
            }
        }
        final ReviewParticipant p = ParticipantManager.getOrCreateParticipant(this, user);
        p.setModerator(true);
        participants.add(p);
        // Reuses the reference if one exists, so the cache ends up holding the new moderator
        // either way.
        if (cachedModerator == null) {
            cachedModerator = new ObjectReference<User>();
        }
        cachedModerator.set(user);
    }

    public ReviewParticipant getModeratorP() {
        for (ReviewParticipant p : participants) {
            if (p.isModerator()) return p;
        }
        return null;
    }

    public boolean isModerated() {
        return getModerator() != null;
    }

    public User getModerator() {
        if (cachedModerator == null) {
            ReviewParticipant p = getModeratorP();
            // Caches the outcome even when there is no moderator, so repeat calls on an
            // unmoderated review do not rescan.
            cachedModerator = new ObjectReference<User>(p != null ? p.getUser() : null);
        }
        return cachedModerator.get();
    }

    /**
     * Return "Moderator" if the review is moderated and "Author" if not.
     *
     * @return "Moderator" if the review is moderated and "Author" if not.
     */
    public String getModeratorEquivRole() {
        // isModerated goes through getModerator, so this fills the moderator cache as a side
        // effect.
        return isModerated() ? "Moderator" : "Author";
    }

    /**
     * Return the moderator of the review. If the review is not moderated then return the author.
     *
     * @return the moderator of the review. If the review is not moderated then return the author.
     */
    public User getModeratorEquivUser() {
        return isModerated() ? getModerator() : getAuthor();
    }

    public void inviteReviewer(String address) {
        invitees.add(address);
    }

    public void removeInvitee(String address) {
        if (address != null) {
            // A null address is ignored. Removing an address that was never invited does nothing.
            invitees.remove(address);
        }
    }

    public void removeInviteReviewer(String address) {
        removeInvitee(address);
    }

    /**
     * Add a user as a reviewer of this review.
     * Ensures the user is in the participant list and
     * that they are marked as a reviewer.
     * Returns the participant.
     *
     * @param user - the user to add
     * @return the participant
     */
    public ReviewParticipant addReviewer(User user) {
        // An author or moderator is not given the reviewer flag and is not added here. The
        // participant is still returned, so callers cannot tell which branch ran.
        ReviewParticipant p = ParticipantManager.getOrCreateParticipant(this, user);
        if (!p.isAuthor() && !p.isModerator()) {
            p.setReviewer(true);
            participants.add(p);
        }
        return p;
    }

    public void removeParticipant(ReviewParticipant p) {
        if (p != null) {
            // Removes from the set and deletes through ParticipantManager. A null participant,
            // such as an unknown user from the overload below, does nothing. cachedAuthor and
            // cachedModerator are left as they are.
            participants.remove(p);
            ParticipantManager.deleteParticipant(p);
        }
    }

    public void removeParticipant(User user) {
        ReviewParticipant p = getParticipant(user);
        removeParticipant(p);
    }

    /**
     * Removes the user from the participants of this review.
     *
     * @param user
     */
    public void removeReviewer(User user) {
        removeParticipant(user);
    }

    /**
     * Stateless shared instances, so the role queries below reuse them without allocating.
     */
    private static final Function<ReviewParticipant,User> participantToUserTransform = new Function<ReviewParticipant, User>() {
        public User apply(ReviewParticipant participant) {
            return participant.getUser();
        }
    };
    /**
     * Matches reviewers who have not yet completed. This feeds isAllReviewersComplete,
     * getActiveReviewers and the event choice in setReviewerComplete and setReviewerIncomplete.
     */
    private static Predicate<ReviewParticipant> activeReviewerPredicate = new Predicate<ReviewParticipant>() {
        public boolean apply(ReviewParticipant participant) {
            return participant.isReviewer() && !participant.isAllComplete();
        }
    };
    private static Predicate<ReviewParticipant> reviewerPredicate = new Predicate<ReviewParticipant>() {
        public boolean apply(ReviewParticipant participant) {
            return participant.isReviewer();
        }
    };
    private static Predicate<ReviewParticipant> completedReviewerPredicate = new Predicate<ReviewParticipant>() {
        public boolean apply(ReviewParticipant participant) {
            return participant.isReviewer() && participant.isAllComplete();
        }
    };
    /**
     * Matches participants who are author or moderator, whether or not they also review.
     */
    private static Predicate<ReviewParticipant> authorModeratorPredicate = new Predicate<ReviewParticipant>() {
        public boolean apply(ReviewParticipant participant) {
            return participant.isAuthor() || participant.isModerator();
        }
    };

    public Set<User> getActiveReviewers() {
        // Each of these queries copies into an ImmutableSet, so the result is a snapshot that
        // later participant changes do not alter.
        return ImmutableSet.copyOf(Iterables.transform(Iterables.filter(participants, activeReviewerPredicate), participantToUserTransform));
    }

    public Set<ReviewParticipant> getTeam() {
        return ImmutableSet.copyOf(participants);
    }
    
    public Set<ReviewParticipant> getOps() {
        return ImmutableSet.copyOf(Iterables.filter(participants, authorModeratorPredicate));
    }

    public Set<ReviewParticipant> getReviewerParticipants() {
        return ImmutableSet.copyOf(Iterables.filter(participants, reviewerPredicate));
    }

    public Set<User> getReviewers() {
        return ImmutableSet.copyOf(Iterables.transform(Iterables.filter(participants, reviewerPredicate), participantToUserTransform));
    }

    public int getCountAllParticipants() {
        return participants.size();
    }

    public int getCountAllReviewers() {
        // Counts are recomputed by scanning participants on every call, with no cached totals.
        return Iterables.size(Iterables.filter(participants, reviewerPredicate));
    }

    public int getCountActiveReviewers() {
        return Iterables.size(Iterables.filter(participants, activeReviewerPredicate));
    }

    public Set<User> getCompletedReviewers() {
        return ImmutableSet.copyOf(Iterables.transform(Iterables.filter(participants, completedReviewerPredicate), participantToUserTransform));
    }

    public int getCountCompletedReviewers() {
        return Iterables.size(Iterables.filter(participants, completedReviewerPredicate));
    }

    /**
     * Set the given reviewer's completion status.
     * Review is allowed to close when all specified reviewers have completed.
     *
     * @param user
     * @return true if we set the completion status.
     */
    public boolean setReviewerComplete(User user) {
        final ReviewParticipant p = getParticipant(user);
        // A user who is not a participant gets false with no change or event.
        return p != null && setReviewerComplete(p);
    }


    public boolean setReviewerComplete(ReviewParticipant p) {
        // The status is written even when already complete. In that case the method returns false
        // with no event and no log entry.
        final boolean wasComplete = p.isAllComplete();
        p.setCompletionStatus(true);
        if (wasComplete) {
            return false;
        }
        if (!isSnippet()) {
            // The count is taken after p is marked complete, so 0 means p was the last active
            // reviewer. A participant who was already complete returns false above.
            if (getCountActiveReviewers() == 0)  {
                getEventPublisher().publish(new AllReviewersCompletedEventImpl(this.getPermaId(), getSPIUserUtils().createUserData(p.getUser())));
            } else {
                getEventPublisher().publish(new ReviewerCompletedEventImpl(this.getPermId(), getSPIUserUtils().createReviewerData(p)));
            }

            // The log entry and events happen only for non-snippets, yet the method returns true
            // for snippets as well.
            LogManager.logReviewCompleted(this, p.getUser());
        }
        return true;
    }

    private SPIUserUtils getSPIUserUtils() {
        // Looked up from the Spring context on each call, not cached in a field.
        return SpringContext.getComponentByClass(SPIUserUtils.class);
    }

    public void setReviewerIncomplete(User user) {
        final ReviewParticipant p = getParticipant(user);
        setReviewerIncomplete(p);
    }

    public void setReviewerIncomplete(ReviewParticipant p) {
        // Acts only on a participant that is currently complete. Null or already incomplete
        // participants leave everything unchanged.
        if (p == null || !p.isAllComplete()) {
            return;
        }
        p.setCompletionStatus(false);
        if (!isSnippet()) {
            // Counted after p is set incomplete, so 1 means p is now the only active reviewer. For
            // example, three reviewers all complete and one reopening gives 1 and the "no longer
            // all completed" event, while a second reopening gives 2.
            if (getCountActiveReviewers() == 1) {
                getEventPublisher().publish(new AllReviewersNoLongerCompletedEventImpl(this.getPermId(), getSPIUserUtils().createUserData(p.getUser())));
            } else {
                getEventPublisher().publish(new ReviewerUncompletedEventImpl(this.getPermId(), getSPIUserUtils().createReviewerData(p)));
            }

            LogManager.logReviewUncompleted(this, p.getUser());
        }
    }

    public List<Role> getUsersRoles(User user) {
        // Roles are added in a fixed order (creator, moderator, author, reviewer), and a user with
        // no role gets an empty list.
        List<Role> result = new LinkedList<Role>();
        if (creator != null && creator.equals(user)) {
            result.add(ReviewManager.CREATOR);
        }

        final ReviewParticipant p = getParticipant(user);
        if (p != null) {
            if (p.isModerator()) {
                result.add(ReviewManager.MODERATOR);
            }
            if (p.isAuthor()) {
                result.add(ReviewManager.AUTHOR);
            }
            if (p.isReviewer()) {
                result.add(ReviewManager.REVIEWER);
            }
        }
        return result;
    }

    /**
     * Given a list of roles return a list of users that
     * have any of those roles.
     *
     * @param roles list of roles to get users from
     * @return list of users that have any of the given roles
     */
    public Set<User> getUsersFromRoles(final List roles) {
        // A set, so a user holding several of the requested roles appears once. The raw list is
        // matched with contains.
        final HashSet<User> users = new HashSet<User>();
        if (roles.contains(ReviewManager.AUTHOR)) {
            users.add(getAuthor());
        }
        // The moderator is added only when the review is moderated, so the null of an unmoderated
        // review is not added here.
        if (isModerated() && roles.contains(ReviewManager.MODERATOR)) {
            users.add(getModerator());
        }
        if (roles.contains(ReviewManager.CREATOR)) {
            users.add(getCreator());
        }
        if (roles.contains(ReviewManager.REVIEWER)) {
            users.addAll(getReviewers());
        }
        return users;
    }

    public boolean checkWriteAccess(User user) {
        // Any participant, in any role, may write while the state is not a closed meta-state. A
        // null user is refused.
        return isNotClosed() && (user != null) && getParticipant(user) != null;
    }

    /**
     * Check if a user has the permissions to comment on this review.
     *
     * @param user
     * @return True if user can comment on this review.
     */
    public boolean checkUserCanComment(final User user) {
        return isNotClosed() && ReviewUtil.principalCanDoReviewAction(FakePrincipal.makeFake(user), user, UserActionManager.ACTION_COMMENT, this);
    }

    private boolean isNotClosed() {
        return !getState().isClosedMetaState();
    }

    /**
     * getParticipantsAsUsers
     *
     * @return Set
     */
    public Set<User> getParticipantsAsUsers() {
        Set<User> users = new HashSet<User>();
        // Participants without a user are skipped, so the count may be lower than
        // getCountAllParticipants.
        for (ReviewParticipant p : getParticipants()) {
            if (p.getUser() != null)
                users.add(p.getUser());
        }
        return users;
    }

    /**
     * isUncompletedParticipant
     *
     * @param user User
     * @return boolean
     */
    public boolean isUncompletedParticipant(User user) {
        final ReviewParticipant p = getParticipant(user);
        // Unlike isAllReviewersComplete, this checks completion for any participant, not only
        // reviewers.
        return p != null && !p.isAllComplete();
    }

    /**
     * isCompletedParticipant
     *
     * @param user User
     * @return boolean
     */
    public boolean isCompletedParticipant(User user) {
        final ReviewParticipant p = getParticipant(user);
        return p != null && p.isAllComplete();
    }

    public List<FRXRevision> getFRXRevisions() {
        // Flattens the revisions of every frx in frx insertion order, then each frx's own order.
        List<FRXRevision> result = new ArrayList<FRXRevision>();
        for (FileRevisionExtraInfo frx : frxs) {
            result.addAll(frx.getFrxRevisions());
        }
        return result;
    }

    /**
     * @return the revision of every FRXRevision in this review
     */
    public List<CrucibleRevision> getRevisions() {
        List<FRXRevision> frxRevisions = getFRXRevisions();
        List<CrucibleRevision> cruRevisions = new ArrayList<CrucibleRevision>();
        for (FRXRevision frxRev : frxRevisions) {
            cruRevisions.add(frxRev.getRevision());
        }
        return cruRevisions;
    }


    public Set<FileRevisionExtraInfo> getFrxs() {
        return frxs;
    }

    protected void setFrxs(Set<FileRevisionExtraInfo> frxs) {
        this.frxs = frxs;
    }

    /**
     * addRevision
     *
     * @param fr FileRevision
     */
    public FileRevisionExtraInfo addRevision(CrucibleRevision fr) {
        return FRXManager.createAndAddFRX(fr, this);
    }

    /**
     * Removes the given revision from the review. Fails if the revision does not exist or if the revision has comments.
     *
     * @param fr CrucibleRevision
     * @return true if the removal was successful, false otherwise.
     */
    public synchronized boolean removeRevision(CrucibleRevision fr) {
        // A null revision, or one not held by any frx, gives false and removes nothing.
        if (fr == null) {
            return false;
        }
        FileRevisionExtraInfo frx = getFRX(fr);
        boolean success = false;
        if (frx != null) {
            success = removeCrucibleRevision(frx, fr);
        }
        return success;
    }

    /**
     * Removes the given FRXRevision. Fails if the revision has comments. If the FRX has no child revisions after removing one, the FRX will be removed.
     *
     * @param frxRev FRXRevision
     * @return true if the removal was successful, false otherwise.
     */
    public synchronized boolean removeFRXRevision(FRXRevision frxRev) {
        final FileRevisionExtraInfo frx = frxRev.getFrx();
        // Blocks removal if any inline comment on this revision is neither deleted nor a draft.
        // Deleted and draft comments are dropped with the revision below.
        for (InlineCommentRevisionDetail icd : frxRev.getInlineCommentRevisionDetails()) {
            if (!icd.getInlineComment().isDeleted() && !icd.getInlineComment().isDraft()) {
                Logs.APP_LOG.warn("FRXRevision " + frxRev.getId() + " has comments and cannot be deleted.");
                return false;
            }
        }

        // Order matters: the comment details are detached from the frx and the revision is taken
        // out of its list before it is deleted and unlinked.
        frx.removeInlineCommentDetails(frxRev.getInlineCommentRevisionDetails());
        frx.getFrxRevisions().remove(frxRev);
        removeFRXRevisionImpl(frxRev);

        boolean success = true;
        //re-order the FRXRevisions
        if (frx.getFrxRevisions() != null) {
            // Numbers the remaining revisions from 0 and skips null slots. For example, orders 0,
            // 1, 2 with 1 removed become 0, 1.
            int i = 0;
            for (FRXRevision dbFrxRev : frx.getFrxRevisions()) {
                if (dbFrxRev != null) {
                    dbFrxRev.setOrder(i++);
                }
            }
        }

        // When the last revision goes, the frx itself goes through removeFRX. The result is then
        // removeFRX's answer, though the revision is already deleted.
        if (frx.getFrxRevisions().isEmpty()) {
            success = removeFRX(frx);
        }

        return success;

    }

    private void removeFRXRevisionImpl(FRXRevision frxRev) {
        // Deletes through FRXManager first, then clears the back-link to the frx.
        FRXManager.delete(frxRev);
        frxRev.setFrx(null);
    }

    private synchronized boolean removeCrucibleRevision(FileRevisionExtraInfo frx, CrucibleRevision fr) {
        // Takes the first revision equal to fr. Later duplicates in the same frx are left in
        // place.
        FRXRevision toRemove = null;
        for (FRXRevision rev : frx.getFrxRevisions()) {
            if (rev.getRevision().equals(fr)) {
                toRemove = rev;
                break;
            }
        }

        return toRemove != null && removeFRXRevision(toRemove);
    }

    public synchronized boolean removeFRX(FileRevisionExtraInfo frx) {
        // Removal is allowed in a draft state, or in any state when the frx has no posted
        // comments. A non-draft review with posted comments gets false and nothing is deleted.
        if (!(getState().isDraftState() || !frx.isAnyPostedComments())) {
            return false;
        }

        // Delete FRXComments
        for (FRXComment fc : frx.getFrxComments()) {
            FRXCommentManager.deleteFrxComment(fc);
        }
        frx.getFrxComments().clear();

        // Delete InlineComments
        for (InlineComment ic : frx.getInlineComments()) {
            InlineCommentManager.delete(ic);
        }
        frx.getInlineComments().clear();

        // delete FRXRevisions
        for (FRXRevision frxRevision : frx.getFrxRevisions()) {
            removeFRXRevisionImpl(frxRevision);
        }

        // Read statuses are cleared after the comments and revisions and before the frx row is
        // deleted.
        getUnreadFileManager().deleteReadStatuses(frx);

        List<FRXRevision> frxRevs = frx.getFrxRevisions();
        for (FRXRevision frxRev : frxRevs) {
            // Each revision also goes to the current Hibernate session for deletion before the
            // list is cleared.
            HibernateUtil.currentSession().delete(frxRev);
        }
        frxRevs.clear();

        HibernateUtil.currentSession().delete(frx);
        // Returns whether the frx was still in this review's set.
        return frxs.remove(frx);
    }

    public String toString() {
        // Prefixes the inherited text with the perma-id, which can trigger getPermaId's fallback
        // and warning.
        return getPermaId() + ": " + super.toString();
    }

    public String getLink() {
        // For example, a site URL of S and perma-id CR-42 give "S/cru/CR-42".
        return AppConfig.getsConfig().getSiteURL() + "/cru/" + getPermaId();
    }

    public void cleanupAllComments() {
        cleanupAllComments(null);
    }
 
        
    public void cleanupAllComments(User user) {
            // Cleans review-level comments first, then those on each file. The no-arg overload
            // passes a null user.
            cleanUpComments(user);
            for (FileRevisionExtraInfo frx : frxs) {
                frx.cleanUpRevisionComments(user);
            }
        }

        @Override
        public void deleteAllComments() {
            // Deletes review-level comments through the inherited logic, then the comments on
            // every file entry.
            super.deleteAllComments();
            for (FileRevisionExtraInfo frx : frxs) {
                frx.deleteAllComments();
            }
        }

    private ProjectManager getProjectManager() {
        // Both managers are fetched from the Spring context on first use. The constructor that
        // takes a ProjectManager skips that lookup.
        if (projectManager == null) {
            projectManager = (ProjectManager) SpringContext.getComponent("projectManager");
        }
        return projectManager;
    }

    private UnreadFileManager getUnreadFileManager() {
        if (unreadFileManager == null) {
            unreadFileManager = SpringContext.getComponentByClass(UnreadFileManager.class);
        }
        return unreadFileManager;
    }

    public boolean isDescendantOf(Review parent) {
        // A review is never its own descendant.
        return this != parent && isUnseenDescendantOf(parent, new HashSet<Integer>());
    }

    private boolean isUnseenDescendantOf(Review parent, Set<Integer> seenReviews) {
        if (this.getParentReview() == null) {
            return false;
        } else {
            // Each step records the current parent's id and succeeds once the target's id is among
            // them. For example, with C under B under A, C.isDescendantOf(A) records B, then B
            // records A and returns true.
            seenReviews.add(getParentReview().getId());
            return seenReviews.contains(parent.getId()) || getParentReview().isUnseenDescendantOf(parent, seenReviews);
        }
    }

    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        // A review without an id equals only itself, even against another review with the same
        // fields.
        if (this.id == null) {
            return false;
        }

        if (o == null || !(o instanceof Review)) {
            return false;
        }

        Integer oid = ((Review) o).getId();
        // Two distinct instances are equal when both have ids and the ids match.
        return oid != null && id.equals(oid);
    }

    public int hashCode() {
        if (id == null) {
            // An unsaved review cannot be hashed, so it must get an id before it goes into a
            // HashSet or a map key.
            throw new IllegalStateException("Called hashCode with null id");
        }
        return id;
    }

    public String getDefaultSource() {
        return defaultSource;
    }

    public void setDefaultSource(String defaultSource) {
        this.defaultSource = defaultSource;
    }

    public int getStatePercentComplete() {
        // Any non-review state reports 100.
        if(!getState().isReviewState()) return 100;
        int total = 0;
        int numReviewers = 0;
        for (ReviewParticipant participant : getParticipants()) {
            if(participant.isReviewer()) {
                // A complete reviewer adds 100, and an incomplete one adds 90% of their own
                // percentage. The compound += truncates each sum to int, so 0.9 × 55 = 49.5 adds
                // 49.
                total += participant.isAllComplete() ? 100 : 0.9* participant.getPercentageComplete();
                numReviewers++;
            }
        }
        if(numReviewers == 0) return 0;
        // Integer division, then rounding down to a multiple of 12. For example, totals 100 + 45
        // over two reviewers give 72, which stays 72. Reviewers who are all complete give 100,
        // which shows as 96.
        double result = total / numReviewers;
        int chunkSize=12; // Display a nicer number
        return (int) (Math.floor(result/chunkSize) * chunkSize);
    }

    public String getBestSuggestedJiraIssueKey() {
        Set<String> suggestedKeys = getSuggestedJiraIssueKeys();
        if (!suggestedKeys.isEmpty()) {
            // Returns the first key in order of appearance, name before description, or null if
            // none is found.
            return suggestedKeys.iterator().next();
        }
        return null;
    }

    public Set<String> getSuggestedJiraIssueKeys() {
        String name = getName();
        String description = getDescription();
        // defaultString turns a null name or description into "", so neither adds the text "null".
        String message = StringUtils.defaultString(name) + " " + StringUtils.defaultString(description);
        return new LinkedHashSet<String>(JiraIssueUtil.getJiraKeysFromString(message));
    }

    /**
     * Throws ReviewContentTooLargeException if the review holds
     * CrucibleSysProps.REVIEW_CONTENT_SIZE_LIMIT or more revisions across all its frxs.
     */
    public void checkRoomForMoreContentExists() throws ReviewContentTooLargeException {
        // add limit for number of revisions in all frx's added to a review
        int limit = CrucibleSysProps.REVIEW_CONTENT_SIZE_LIMIT;
        // Running total across frxs that throws as soon as it reaches the limit. For example, a
        // limit of 100 with frxs of 60 and 40 revisions throws at the second, and an empty review
        // never throws.
        int count = 0;
        for (FileRevisionExtraInfo frx : getFrxs()) {
            count += frx.getFrxRevisions().size();
            if (count >= limit) {
                throw new ReviewContentTooLargeException(limit);
            }
        }
    }
}
