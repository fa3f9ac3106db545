/*
 * Base for review-editing pages that choose repository revisions to attach to a review. It
 * resolves the repository source from the path info or the project's default repository and
 * supplies authors, branches and defaults to the page. execute checks the modify-files permission,
 * then inside a transaction either stores a new default repository for the "setRepo" command or
 * runs doView, which fills the wayback spec and may ask for a redirect. When the request gives no
 * attach method or diff base, sticky preferences kept in the HTTP session supply them. Subclasses
 * supply the edit mode.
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
import com.evbevex.crucible.model.managers.LogManager;
import com.evbevex.crucible.model.managers.UserActionManager;
import com.evbevex.crucible.notification.NotificationManager;
import com.evbevex.crucible.revision.managers.ContentManager;
import com.evbevex.crucible.revision.source.RepositorySource;
import com.evbevex.crucible.revision.source.Source;
import com.evbevex.crucible.revision.source.SourceException;
import com.evbevex.crucible.tags.ReviewUtil;
import com.evbevex.crucible.util.ReviewCreationHelper;
import com.evbevex.fisheye.Path;
import com.evbevex.fisheye.logging.Logs;
import com.evbevex.fisheye.model.CommitterDisplayDetails;
import com.evbevex.fisheye.model.manager.CommitterUserMappingManager;
import com.evbevex.fisheye.rep.DbException;
import com.evbevex.fisheye.web.WaybackSpec;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

public abstract class EditRevisionsAction extends PathInfoBaseAction implements ConstraintExplorer {
    /**
     * Result name that tells the page to redirect, returned after a repository change or when
     * doView rewrites the path.
     */
    protected static final String SUCCESS_REDIRECT = "successRedirect";
    /**
     * Null until doView runs; it then holds the wayback spec parsed from the path's command
     * string, or an empty one.
     */
    protected WaybackSpec wbSpec;
    private ReviewCreationHelper createHelper;
    protected String command;
    private String repoName;
    /**
     * Cached only once non-null, so a missing or unavailable source is looked up again on each
     * call.
     */
    private Source source;
    protected Review.AttachMethod attachMethod;
    protected String fromRevision;

    @Resource
    protected ContentManager contentManager;

    @Autowired
    protected HttpServletRequest request;

    @Resource
    private NotificationManager notificationManager;
    @Resource
    private SPIUtils spiUtils;
    @Resource
    private CommitterUserMappingManager committerMappingManager;

    public String getErrorDescription() {
        return "error.unauthorized.change.description";
    }

    public String getError() {
        return "error.unauthorized.action";
    }

    /**
     * A value from the request wins; otherwise the session's sticky map is used, and an absent map
     * or entry gives null.
     */
    public Review.AttachMethod getAttachMethod() {
        if (attachMethod != null) {
            return attachMethod;
        }
        Map stickyMap = (Map) request.getSession().getAttribute(StoreStickyPreferenceAjaxAction.SESSION_KEY);
        return stickyMap == null || stickyMap.get("attachMethod") == null ? null : Review.AttachMethod.valueOf((String) stickyMap.get("attachMethod"));
    }

    /**
     * Enum.valueOf throws for a name that matches no constant.
     */
    public void setAttachMethod(String attachMethod) {
        this.attachMethod = Review.AttachMethod.valueOf(attachMethod);
    }

    /**
     * Same precedence as the attach method, using the sticky entry "specificDiff".
     */
    public String getFromRevision() {
        if (fromRevision != null) {
            return fromRevision;
        }
        Map stickyMap = (Map) request.getSession().getAttribute(StoreStickyPreferenceAjaxAction.SESSION_KEY);
        return stickyMap == null ? null : (String) stickyMap.get("specificDiff");
    }

    public void setFromRevision(String fromRevision) {
        this.fromRevision = fromRevision;
    }

    /**
     * Built lazily; stays null when no available source exists or construction throws
     * SourceException, and is then retried on the next call.
     */
    protected ReviewCreationHelper getCreateHelper() {
        if (createHelper == null && getSource() != null && getSource().isAvailable()) {
            try {
                createHelper = new ReviewCreationHelper(getSource(), getReview(), this.contentManager, this.notificationManager, this.spiUtils, this.commentManager);
            } catch (SourceException e) {
                Logs.APP_LOG.warn("Source Exception", e);
            }
        }
        return this.createHelper;
    }

    public abstract String getEditMode();

    public void setCommand(String command) {
        this.command = command;
    }

    public String getCommand() {
        return this.command;
    }

    /**
     * The setter stores the submitted name, while the getter reads the review's stored default, so
     * execute can compare the two.
     */
    public void setRepoName(String repoName) {
        this.repoName = RepoNameSelectHelper.convertSentinelToNull(repoName);
    }

    public WaybackSpec getWbSpec() {
        return this.wbSpec;
    }

    public String getRepoName() {
        return RepoNameSelectHelper.convertNullToSentinel(getReview().getDefaultSource());
    }

    public boolean isUsingRepo() {
        return getSource() != null;
    }

    /**
     * Maps a user to a committer name in the named repository: the first mapped committer if any,
     * else the username itself when the repository lists it among its authors, else null. Lookup
     * errors are logged and treated as no match.
     */
    protected String getScmAuthor(String repname, User author) {
        if (author == null) {
            return null;
        }
        if (repname == null) {
            return null;
        }
        String username = author.getUsername();
        //first check for mapping
        try {
            List<String> committers = committerMappingManager.getAllCommittersForUserInRep(
                    repname, username);
            if (committers != null && committers.size() > 0) {
                return committers.get(0);
            }
        } catch (DbException e) {
            Logs.APP_LOG.warn("problem retrieving user<->committer mapping", e);
        }
        //now see if there is a literal username match
        try {
            Source repSource = CrucibleFilter.getSource(repname);
            if (repSource == null || !repSource.isAvailable()) {
                return null;
            }
            // Looks up authors for an empty Path rather than the page's local path.
            List<String> authors = repSource.findAuthors(new Path());
            if (!authors.contains(username)) {
                return null;
            }
            return username;
        } catch (Exception e) {
            Logs.APP_LOG.warn("problem checking username", e);
            return null;
        }
    }

    /**
     * The source named in the path info wins; otherwise the project's default repository is used,
     * and an unavailable source is discarded as null.
     */
    public Source getSource() {
        if (source == null) {
            String repName = getPathInfo().getSourceName();
            if (!StringUtils.isEmpty(repName)) {
                source = CrucibleFilter.getSource(repName);
            } else {
                if (!StringUtils.isEmpty(getReview().getProject().getDefaultRepositoryName())) {
                    source = CrucibleFilter.getSource(getReview().getProject().getDefaultRepositoryName());
                }
            }
            if (source != null && !source.isAvailable()) {
                source = null;
            }
        }
        return source;
    }

    public String getSourceName() {
        return (getSource() == null ? "" : getSource().getName());
    }

    public boolean isRepositoryAvailable() {
        return (getSource() != null && getSource().isAvailable());
    }

    public Path getFullPath() {
        return getPathInfo().getFullPath();
    }

    /**
     * Authors found at the local path, with the wayback spec's author put first if absent, so the
     * current filter stays selectable; the list is then turned into display details for the
     * repository from getRepoName.
     */
    public List<CommitterDisplayDetails> getAvailableCommitters() throws DbException {
        List<String> authors = new ArrayList<String>();
        if (isRepositoryAvailable()) {
            List<String> sourceAuthors = getSource().findAuthors(getPathInfo().getLocalPath());
            authors.addAll(sourceAuthors);
        }

        WaybackSpec wb = getWbSpec();
        if (wb != null && wb.getAuthor() != null && !authors.contains(wb.getAuthor())) {
            authors.add(0, wb.getAuthor());
        }

        return committerMappingManager.constructUserListFromCommitters(getRepoName(), authors);
    }

    /**
     * Same pattern as the committers: source branches at the local path, plus the wayback branch
     * put first if missing.
     */
    public List<String> getAvailableBranches() {
        List<String> branches = new ArrayList<String>();
        CruciblePathInfo pi = getPathInfo();
        if (isRepositoryAvailable()) {
            List<String> sourceBranches = getSource().findBranches(pi.getLocalPath());
            branches.addAll(sourceBranches);
        }

        WaybackSpec wb = getWbSpec();
        if (wb != null && wb.getBranch() != null && !branches.contains(wb.getBranch())) {
            branches.add(0, wb.getBranch());
        }

        return branches;
    }

    public String execute() throws Exception {
        // Permission is checked before a transaction is opened.
        if (!ReviewUtil.canDoReviewAction(UserActionManager.ACTION_MOD_FILES, getReview())) {
            return "AccessError";
        }
        try {
            beginTx();

            if ("setRepo".equals(command)) {
                // Logs and stores the repository only when it differs; StringUtils.equals treats
                // two nulls as equal.
                if (!StringUtils.equals(repoName, getReview().getDefaultSource())) {

                    LogManager.logReviewPropertyChanged(LogManager.ReviewMutableProperties.REPOSITORY, getReview(), getCurrentUser(), getReview().getDefaultSource(), repoName);
                    getReview().setDefaultSource(repoName);
                }
                // Redirects after "setRepo" even when nothing changed.
                command = SUCCESS_REDIRECT;
            } else {
                command = doView();
            }
            commitTx();
            return command;
        } finally {
            rollbackTxIfNotCommited();
        }
    }

    protected String doView() {
        CruciblePathInfo pi = getPathInfo();
        wbSpec = WaybackSpec.fromCommandString(pi.getCommandString());
        if (wbSpec == null) {
            wbSpec = new WaybackSpec();
        }
        //first page impression => set a default waybackspec
        if (pi.isEmpty() && getReview().getDefaultSource() != null) {

            String repname = pi.getSourceName();
            if (repname == null) {
                repname = getReview().getDefaultSource();
            }
            //set the author if none was set
            if (wbSpec.getAuthor() == null) {
                String author = getScmAuthor(repname, getReview().getAuthor());
                wbSpec.setAuthor(author);
            }
            setActionPathInfo(wbSpec.getUrlCommand() + "/" + repname + "/" + pi.getLocalPath());
            return SUCCESS_REDIRECT;
        }
        // A true result from handleWaybackJump means the path was changed and the page must
        // redirect.
        if (handleWaybackJump())
            return SUCCESS_REDIRECT;

        Source source = getSource();
        if (source instanceof RepositorySource) {
            // check for conflicting branches in Subversion
            try {
                // A true result means a conflicting-branch redirect was set up; DbException or
                // IOException is logged and the page renders normally.
                if (!handleSvnConflictingBranches(((RepositorySource) source).getRepoEngine()))
                    return SUCCESS;
                return SUCCESS_REDIRECT;
            } catch (DbException e) {
                Logs.APP_LOG.error("Failed to handle svn branch redirect", e);
            } catch (IOException e) {
                Logs.APP_LOG.error("Failed to handle svn branch redirect", e);
            }
        }
        return SUCCESS;
    }

    /**
     * Default for subclasses: nothing to remove.
     */
    public List<String> getIdsToRemove() throws Exception {
        return new ArrayList<String>();
    }

    /**
     * Shows the changelog tab only for a source that can list changesets; with no source the
     * browse tab is shown.
     */
    public String getDefaultFileManagementTab() {
        if (getSource() != null && getSource().isChangesetCapable()) {
            return "changelog";
        }
        return "browse";
    }
}
