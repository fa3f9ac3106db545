/*
 * Backs the page for editing a review's files. It finds the repository source for the request
 * path, or else the project's default repository, and offers author, committer and branch choices
 * taken from that source. execute runs doView, which checks access, parses the wayback spec from
 * the path's command string and then either sets a redirect path or renders. The source and the
 * creation helper are cached lazily on the instance. wbSpec is only set by doView, so getters that
 * read it see null before execute. The attach method and the from-revision fall back to sticky
 * preferences kept in the session.
 */
package com.atlassian.crucible.actions.create;

import com.atlassian.crucible.actions.ConstraintExplorer;
import com.atlassian.crucible.actions.PathInfoBaseAction;
import com.atlassian.crucible.actions.StoreStickyPreferenceAjaxAction;
import com.atlassian.crucible.filters.CrucibleFilter;
import com.atlassian.crucible.spi.impl.SPIUtils;
import com.atlassian.fecru.user.User;
import com.atlassian.fisheye.scm.CruciblePathInfo;
import com.evbevex.crucible.model.Review;
import com.evbevex.crucible.notification.NotificationManager;
import com.evbevex.crucible.revision.managers.ContentManager;
import com.evbevex.crucible.revision.source.RepositorySource;
import com.evbevex.crucible.revision.source.Source;
import com.evbevex.crucible.revision.source.SourceException;
import com.evbevex.crucible.util.ReviewCreationHelper;
import com.evbevex.fisheye.Path;
import com.evbevex.fisheye.config.RepositoryManager;
import com.evbevex.fisheye.logging.Logs;
import com.evbevex.fisheye.model.CommitterDisplayDetails;
import com.evbevex.fisheye.model.manager.CommitterUserMappingManager;
import com.evbevex.fisheye.rep.DbException;
import com.evbevex.fisheye.rep.RepositoryHandle;
import com.evbevex.fisheye.util.StringUtil;
import com.evbevex.fisheye.web.WaybackSpec;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Subclasses supply the edit mode; the shared lookup and view logic live here.
 */
public abstract class EditRevisionsAction extends PathInfoBaseAction implements ConstraintExplorer {

    /**
     * Errors are appended in call order with no de-duplication.
     */
    protected List<String> actionErrorsHtml = new ArrayList<String>();
    /**
     * Result name that doView returns once a redirect has been decided.
     */
    protected final static String SUCCESS_REDIRECT = "successRedirect";

    /**
     * Null until doView runs; getUserDisplayName and the list builders check for null.
     */
    protected WaybackSpec wbSpec;
    private ReviewCreationHelper createHelper;
    protected String command;
    private String repoName;
    /**
     * Only an available source is kept; an unavailable one is discarded, so the lookup is retried
     * on the next call.
     */
    private Source source;

    protected Review.AttachMethod attachMethod;
    protected String fromRevision;
    @Resource protected ContentManager contentManager;
    @Autowired protected HttpServletRequest request;
    @Resource private NotificationManager notificationManager;
    @Resource private RepositoryManager repositoryManager;
    @Resource private SPIUtils spiUtils;
    @Resource protected CommitterUserMappingManager committerMappingManager;

    public List<String> getActionErrorsHtml() {
        return actionErrorsHtml;
    }

    public void addActionErrorHtml(String error) {
        this.actionErrorsHtml.add(error);
    }

    public String getErrorDescription(){
        return "error.unauthorized.change.description";
    }

    public String getError(){
        return "error.unauthorized.action";
    }

    /**
     * An explicitly set value wins; otherwise the "attachMethod" entry of the session's sticky map
     * is used, and null is returned when the map or the entry is absent.
     */
    public Review.AttachMethod getAttachMethod() {
        if (this.attachMethod != null) return attachMethod;

        Map stickyMap = (Map)request.getSession().getAttribute(StoreStickyPreferenceAjaxAction.SESSION_KEY);
        // valueOf throws IllegalArgumentException if the stored string names no constant.
        return stickyMap == null || stickyMap.get("attachMethod") == null ? null : Review.AttachMethod.valueOf((String)stickyMap.get("attachMethod"));
    }

    public void setAttachMethod(String attachMethod) {
        // valueOf throws on a null or unknown name, so invalid request input fails here rather
        // than later.
        this.attachMethod = Review.AttachMethod.valueOf(attachMethod);
    }

    public String getFromRevision() {
        // Same precedence as getAttachMethod, but it reads the "specificDiff" sticky entry and
        // returns the string unparsed.
        if (this.fromRevision != null) return fromRevision;

        Map stickyMap = (Map)request.getSession().getAttribute(StoreStickyPreferenceAjaxAction.SESSION_KEY);
        return stickyMap == null ? null : (String)stickyMap.get("specificDiff");
    }

    public void setFromRevision(String fromRevision) {
        this.fromRevision = fromRevision;
    }

    protected ReviewCreationHelper getCreateHelper() {
        // The helper is built only once a source is available; if construction throws, the warning
        // is logged, null is returned and the next call tries again.
        if (this.createHelper == null && this.getSource() != null && this.getSource().isAvailable()) {
            try {
                this.createHelper = new ReviewCreationHelper(getSource(), getReview(), contentManager, notificationManager, spiUtils, commentManager, eventPublisher);
            } catch (SourceException e) {
                Logs.APP_LOG.warn("Source Exception", e);
            }
        }
        return this.createHelper;
    }

    abstract public String getEditMode();

    public void setCommand(String command) {
        this.command = command;
    }

    public String getCommand() {
        return command;
    }

    public void setRepoName(String repoName) {
        // The sentinel is stored internally as null; getRepoName converts it back, so callers
        // always see the sentinel form.
        this.repoName = RepoNameSelectHelper.convertSentinelToNull(repoName);
    }

    @Override
    public WaybackSpec getWbSpec() {
        return wbSpec;
    }

    @Override
    public String getRepoName() {
        return RepoNameSelectHelper.convertNullToSentinel(this.repoName);
    }

    public boolean isRepositoryPipelined() {
        String repoName = this.getRepoName();
        // A blank name gives false. The sentinel is not blank, so it reaches the manager, finds no
        // handle and also gives false.
        if (StringUtils.isNotBlank(repoName)) {
            // note we handle -no repository- here as it won't exist in the repository manager at all
            RepositoryHandle handle = this.repositoryManager.getRepository(repoName);
            if (handle != null) return handle.isPipelined();
        }
        return false;
    }

    public boolean isUsingRepo() {
        return getSource() != null;
    }

    public Source getSource() {
        // Lookup order: the source named in the request path first, then the project's default
        // repository name; with neither, the source stays null.
        if (this.source == null) {
            String repName = getPathInfo().getSourceName();
            if (!StringUtils.isEmpty(repName)) {
                this.source = CrucibleFilter.getSource(repName);
            } else if (!StringUtils.isEmpty(getReview().getProject().getDefaultRepositoryName())) {
                this.source = CrucibleFilter.getSource(getReview().getProject().getDefaultRepositoryName());
            }

            // Unavailable sources are dropped, so isRepositoryAvailable and isUsingRepo agree
            // whenever the source is non-null.
            if (this.source != null && !this.source.isAvailable()) this.source = null;
        }
        return this.source;
    }

    public String getSourceName() {
        return getSource() == null ? "" : getSource().getName();
    }

    public boolean isRepositoryAvailable() {
        return getSource() != null && getSource().isAvailable();
    }

    public Path getFullPath() {
        return getPathInfo().getFullPath();
    }

    @Override
    public Set<User> getAvailableUsers() throws DbException {
        if (isRepositoryAvailable()) {
            // Committer-to-user mapping is keyed by the review's default source, while the author
            // names come from the resolved source at the local path.
            final String sourceRepo = getReview().getDefaultSource();
            final List<String> committerNames = getSource().findAuthors(getPathInfo().getLocalPath());

            return committerMappingManager.getUsersForCommittersInRep(sourceRepo, committerNames);
        }
        // No available source gives an empty set instead of an error.
        return Collections.emptySet();
    }

    public List<CommitterDisplayDetails> getAvailableCommitters() throws DbException {
        List<String> authors = new ArrayList<String>();
        if (isRepositoryAvailable()) {
            List<String> sourceAuthors = getSource().findAuthors(getPathInfo().getLocalPath());
            authors.addAll(sourceAuthors);
        }

        WaybackSpec wb = getWbSpec();
        // Keeps the earlier selection visible: authors [a, b] with selected author c becomes [c,
        // a, b]; if c is already listed, nothing changes.
        if (wb != null && wb.getAuthor() != null && !authors.contains(wb.getAuthor())) {
            // previously selected committer is not part of the available list, so lets add it to the list
            authors.add(0, wb.getAuthor());
        }

        // Uses the sentinel-converted repo name, so it works even when no repository is set.
        return committerMappingManager.constructUserListFromCommitters(getRepoName(), authors);
    }

    @Override
    public List<String> getAvailableBranches() {
        List<String> branches = new ArrayList<String>();

        final CruciblePathInfo pi = getPathInfo();
        if (isRepositoryAvailable()) {
            List<String> sourceBranches = getSource().findBranches(pi.getLocalPath());
            branches.addAll(sourceBranches);
        }
        WaybackSpec wb = this.getWbSpec();
        // Like the author case: branches [x, y] with selected branch z become [z, x, y].
        if (wb != null && wb.getBranch() != null && !branches.contains(wb.getBranch())) {
            // previously selected branch is not part of the available list, so lets add it to the list
            branches.add(0, wb.getBranch());
        }
        return branches;
    }

    @Override
    public String execute() throws Exception {
        return doView();
    }

    protected String doView() {
        // Access is checked before wbSpec is touched, so a denied request leaves wbSpec null.
        if (!canModFiles()) return "AccessError";

        final CruciblePathInfo pi = getPathInfo();

        wbSpec = WaybackSpec.fromCommandString(pi.getCommandString());
        // An empty spec replaces an unparsable or missing command, so later steps can dereference
        // wbSpec.
        if (wbSpec == null) wbSpec = new WaybackSpec();

        // An empty path on a review with a default source is redirected into that repository, for
        // example to "<urlCommand>/<repo>/<localPath>".
        if (pi.isEmpty() && !StringUtil.nullOrEmpty(getReview().getDefaultSource())) {
            String repname = pi.getSourceName();
            if (repname == null) {
                repname = getReview().getDefaultSource();
            }

            // preselect the review author as the user if they are a committer in this repository
            String user = getReview().getAuthor().getUsername();
            // The author is preselected only when at least one committer in this repository maps
            // to them.
            if (committerMappingManager.getAllCommittersForUserInRep(repname, user).size() > 0) {
                wbSpec.setUser(user);
            }
            setActionPathInfo(wbSpec.getUrlCommand() + "/" + repname + "/" + pi.getLocalPath());
            return SUCCESS_REDIRECT;
        }

        if (handleWaybackJump()) {
            return SUCCESS_REDIRECT;
        }

        Source source = getSource();
        // Only repository-backed sources get the branch redirect check. DbException or IOException
        // is logged and the view falls through to "success".
        if (source instanceof RepositorySource) {
            try {
                if (handleSvnConflictingBranches(((RepositorySource) source).getRepoEngine())) {
                    return SUCCESS_REDIRECT;
                }
            } catch (DbException e) {
                Logs.APP_LOG.error("Failed to handle svn branch redirect", e);
            } catch (IOException e) {
                Logs.APP_LOG.error("Failed to handle svn branch redirect", e);
            }
        }
        // Runs only on the render path and resets repoName to the review's default source.
        setRepoName(getReview().getDefaultSource());
        return "success";
    }

    /**
     * Returns a fresh empty list on each call, so callers may modify it.
     */
    public List<String> getIdsToRemove() throws Exception {
        return new ArrayList<String>();
    }

    /**
     * The tab the browse box is to show.
     */
    public String getDefaultFileManagementTab() {
        // Sources that can list changesets open on the changelog tab; all others, including no
        // source, open on browse.
        if (getSource() != null && getSource().isChangesetCapable()) {
            return "changelog";
        }
        return "browse";
    }

    public String getUserDisplayName() {
        // Returns "" when there is no spec, no user, or no matching account; otherwise the user is
        // looked up a second time for the name.
        if (wbSpec == null || StringUtil.nullOrEmpty(wbSpec.getUser()) || userManager.getUser(wbSpec.getUser()) == null) {
            return "";
        }

        return userManager.getUser(wbSpec.getUser()).getDisplayName();
    }
}
