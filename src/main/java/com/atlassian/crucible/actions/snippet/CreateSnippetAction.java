/*
 * Turns pasted text into a snippet review through a web form. execute prepares the input page. It
 * redirects unless the request carries the "snippet-rewrite-pass" attribute, requires a logged-in
 * user, and records an error when the user may create in no project. createSnippet validates the
 * content and project permission through checkErrors, then, inside one transaction, creates a
 * review via createReview and attaches the text as a single file through SnippetManager. The
 * project comes from setProjectKey when given, otherwise from the base action, and
 * getDefaultSnippetProject picks an initial project from user preferences or application config.
 */
package com.atlassian.crucible.actions.snippet;

import com.atlassian.crucible.actions.BaseAction;
import com.atlassian.fecru.user.User;
import com.atlassian.xwork.RequireSecurityToken;
import com.evbevex.crucible.model.Project;
import com.evbevex.crucible.model.Review;
import com.evbevex.crucible.model.managers.SnippetManager;
import com.evbevex.crucible.model.managers.UserActionManager;
import com.evbevex.crucible.revision.managers.ContentManager;
import com.evbevex.crucible.tags.ProjectUtil;
import com.evbevex.crucible.tags.ReviewUtil;
import com.evbevex.fisheye.AppConfig;
import com.evbevex.fisheye.config1.ConfigDocument;
import com.evbevex.fisheye.logging.Logs;
import com.evbevex.fisheye.rep.DbException;
import com.evbevex.fisheye.util.StringUtil;

import java.util.Map;
import java.util.TreeMap;

import javax.annotation.Resource;

/**
 * Action for creating snippets.
 */
public class CreateSnippetAction extends BaseAction {
    private String uploadText;
    private String uploadContentType;
    private String title;
    private Project project;
    /**
     * Set only by createSnippet, so getPermaId returns an empty string until a snippet has been
     * created.
     */
    private Review review;
    private String extension;

    @Resource
    private ContentManager contentManager;
    @Resource
    private SnippetManager snippetManager;

    /**
     * Cached by getDefaultSnippetProject, but a null result is not cached, so the lookup repeats
     * on every call while no default exists.
     */
    private Project defaultProject;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setProjectKey(String projectKey) {
        // If this lookup yields null, getProject later falls back to the base action's project.
        project = projectManager.getProjectByKey(projectKey);
    }

    @Override
    public Project getProject() {
        // The resolved project is stored back in the field, so checkErrors and createSnippet both
        // see the same project.
        if (project == null) {
            project = super.getProject();
        }
        return project;
    }

    public String getUploadText() {
        return uploadText;
    }

    public void setUploadText(String uploadText) {
        this.uploadText = uploadText;
    }

    public String getUploadContentType() {
        // A null or empty content type becomes "text/plain", which is the value createSnippet
        // hands to addFileToSnippet.
        if (!StringUtil.nullOrEmpty(uploadContentType))
            return uploadContentType;
        else
            return "text/plain";
    }

    public void setUploadContentType(String uploadContentType) {
        this.uploadContentType = uploadContentType;
    }

    public String getPermaId() {
        return (review == null) ? "" : review.getPermaId();
    }

    public Map<String, String> getSyntaxes() {
        // Copying into a TreeMap makes iteration follow key order, which also decides which key
        // createReview picks when several keys share one extension.
        Map<String, String> syntaxes = new TreeMap<String, String>();
        syntaxes.putAll(AppConfig.getsConfig().getSyntaxDefinitions().getSyntaxTypes());
        return syntaxes;
    }

    public void setExtension(String extension) {
        this.extension = extension;
    }

    public String getExtension() {
        return extension;
    }


    /**
     * Redirects to the create page unless the request has passed through the snippet rewrite.
     *
     * @return the result name
     * @throws Exception on error
     */
    @Override
    @RequireSecurityToken(false)
    public String execute() throws Exception {
        Object sawSnippetRewrite = getRequest().getAttribute("snippet-rewrite-pass");
        // Without the attribute the user is sent to the create page, so the form is only rendered
        // once the request has passed through that step.
        if (sawSnippetRewrite == null) {
            return "redirectToCreate";
        }
        if (getCurrentUser() == null) {
            return "loginRequired";
        }

        try {
            // The permission check runs inside a transaction that the finally block closes even if
            // the check throws. A failure only adds an error, and INPUT is still returned so the
            // form shows the message.
            beginTx();
            if (getProjectsCanDoActionIn(UserActionManager.Action.ACTION_CREATE).isEmpty()) {
                addActionError("You do not have permission to create snippets in any project.");
            }
        } finally {
            commitTx();
        }


        return INPUT;
    }

    public String createSnippet() throws Exception {
        // Validation runs before the login check, so invalid input yields INPUT with errors rather
        // than "loginRequired".
        if (checkErrors()) {
            return INPUT;
        }
        User user = getCurrentUser();
        if (user == null) {
            return "loginRequired";
        }
        try {
            beginTx();

            final Project project = getProject();

            review = createReview(project);

            // For project key "CR" at millisecond time 12345, the file name becomes
            // "CR-snippet-12345".
            String filename = project.getProjKey() + "-snippet-" + System.currentTimeMillis();
            review = snippetManager.addFileToSnippet(review, filename, getUploadText(), getUploadContentType(), contentManager, extension);

            // The commit happens before returning; if createReview or addFileToSnippet throws, the
            // finally block rolls back the uncommitted work.
            commitTx();
            return SUCCESS;

        } finally {
            rollbackTxIfNotCommited();
        }
    }

    private boolean checkErrors() {
        boolean hasError = false;

        String uploadText = getUploadText();
        // Rejects null, empty and whitespace-only text such as "  \n".
        if (StringUtil.nullOrEmpty(uploadText) || StringUtil.nullOrEmpty(uploadText.trim())) {
            addActionError("Snippet content must not be empty");
            hasError = true;
        }

        // The project checks run even after a content error, so every problem is reported at once.
        final Project project = getProject();
        if (project == null) {
            addActionError("You must choose a project");
            hasError = true;
        } else if (!ReviewUtil.principalCanDoProjectAction(getPrincipal(), UserActionManager.ACTION_CREATE, project)) {
            addActionError("You do not have permission to create a snippet in the project " + project.getName());
            hasError = true;
        }
        return hasError;
    }

    public Project getDefaultSnippetProject() {
        if (defaultProject == null) {
            // A user preference takes priority; the config default is read only when the user has
            // none, and only if both the snippet section and its id are set.
            Integer defaultId = getUserPreferences().getSnippetProjectId();
            if (defaultId == null) {
                ConfigDocument.Config c = AppConfig.getsConfig().getConfig();
                if (c.isSetSnippet() && c.getSnippet().isSetDefaultProjectId()) {
                    defaultId = c.getSnippet().getDefaultProjectId();
                }
            }
            if (defaultId != null) {
                defaultProject = ProjectUtil.getProjectById(defaultId);
            }
        }
        return defaultProject;
    }

    private Review createReview(Project project) throws DbException {

        final Review review = reviewManager.createSnippetReviewWithDefaults(projectManager, project, "", getCurrentUser());

        // Author and creator are set explicitly to the current user after the review is created
        // with defaults.
        review.setAuthor(getCurrentUser());
        review.setCreator(getCurrentUser());

        review.setDefaultSource("UPLOAD:");

        String type = null;
        // Reverse lookup of the syntax map: takes the first key, in key order, whose value equals
        // the chosen extension. If nothing matches, type stays null.
        for (Map.Entry<String, String> entry : getSyntaxes().entrySet())
            if (entry.getValue().equals(extension)) {
                type = entry.getKey();
                break;
            }

        // The review name is derived from the title, extension, matched syntax type and text by
        // SnippetManager.
        review.setName(snippetManager.constructSnippetName(title, extension, type, uploadText));

        Logs.APP_LOG.debug("Created snippet " + review.getPermaId());

        return review;
    }

}
