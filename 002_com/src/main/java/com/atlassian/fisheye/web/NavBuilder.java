/*
 * Builds the URL strings for FishEye and Crucible pages: changesets, changelogs and branches, file
 * browse, source, diff and raw views, graphs, forks, reviews and their comments, committers, users
 * and projects. Each kind has a base builder that returns a service-relative path with no leading
 * slash. Its request overloads prefix the context path plus "/", and its Abs overloads prefix the
 * site base URL plus "/". A null request makes both prefixes fall back to AppConfig values. Data
 * values pass through the URL encoders, and argument checks log problems but throw only in dev
 * mode.
 */
package com.atlassian.fisheye.web;

import com.atlassian.fecru.user.User;
import com.atlassian.fisheye.model.ChangesetComment;
import com.atlassian.fisheye.util.DevMode;
import com.evbevex.crucible.model.Comment;
import com.evbevex.crucible.model.FileRevisionExtraInfo;
import com.evbevex.crucible.model.Project;
import com.evbevex.crucible.model.Review;
import com.evbevex.fisheye.AppConfig;
import com.evbevex.fisheye.Path;
import com.evbevex.fisheye.logging.Logs;
import com.evbevex.fisheye.rep.FileRevision;
import com.evbevex.fisheye.web.ServletUtils;
import com.evbevex.fisheye.web.WaybackSpec;
import com.evbevex.fisheye.web.filters.TotalityFilter;
import com.evbevex.fisheye.web.util.FishEyeURLEncoder;
import com.evbevex.fisheye.web.util.WayBackUrlEncoder;

import java.util.Collection;

import javax.annotation.Nullable;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.PageContext;

/**
 * A set of helper methods to build up URIs for common things
 *
 * Returned URIs are 'encoded'. That is if some String is a data value it should be encoded.
 */
public class NavBuilder {
    /**
     * Root segment for ordinary review pages; createReview also builds "cru/create?..." under this
     * same root.
     */
    private static final String CRU_COMPONENT = "cru";
    /**
     * Root segment used instead of CRU_COMPONENT when the review is a snippet.
     */
    private static final String SNIPPET_COMPONENT = "snippet";


    /**
     * service-relative url
     * @param repoName
     * @param csid
     * @return uri friendly relative url
     */
    public static String changeset(String repoName, String csid) {
        // Outside dev mode these checks only log, so a null still flows on into changelog and the
        // encoder.
        checkNotNull(repoName);
        checkNotNull(csid);
        // Built on the changelog path: changeset("r","abc") gives "changelog/r?cs=abc", with r and
        // abc standing for their uriEncode output.
        return new StringBuilder(changelog(repoName)).append("?cs=").append(FishEyeURLEncoder.uriEncode(csid)).toString();
    }

    public static String changeset(HttpServletRequest request, String repoName, String csid) {
        // The relative builder never starts with a slash, so joining with one "/" after the
        // context path gives a single separator.
        return new StringBuilder(getContextPath(request)).append("/").append(changeset(repoName, csid)).toString();
    }

    public static String changesetAbs(HttpServletRequest request, String repoName, String csid) {
        // Same path as the overload above, but rooted at the site base URL rather than the context
        // path.
        return new StringBuilder(getSiteUrl(request)).append("/").append(changeset(repoName, csid)).toString();
    }


    /**
     * service-relative url of a comment
     * @param comment
     * @return
     */
    public static String changesetComment(ChangesetComment comment) {
        // The id is unboxed with intValue, so a comment whose getId() returns null throws
        // NullPointerException here.
        return changesetComment(comment.getRepository(), comment.getCsid(), comment.getId().intValue());
    }

    public static String changesetComment(String repoName, String csid, int id) {
        // The "#c" fragment plus id targets the comment anchor; for example, id 7 turns
        // "changelog/r?cs=abc" into "changelog/r?cs=abc#c7".
        return changeset(repoName, csid) + "#c" + id;
    }

    public static String changesetComment(HttpServletRequest request, String repoName, String csid, int id) {
        return changeset(request, repoName, csid) + "#c" + id;
    }

    public static String changesetCommentAbs(ChangesetComment c) {
        // Passes a null request, so changesetAbs takes the site URL from AppConfig and not from
        // any current request.
        return changesetCommentAbs(null, c.getRepository(), c.getCsid(), c.getId().intValue());
    }
    public static String changesetCommentAbs(HttpServletRequest request, String repoName, String csid, int id) {
        return changesetAbs(request, repoName, csid) + "#c" + id;
    }

    /**
     * service-relative url for a change-set's discussion
     * @param repoName
     * @param csid
     * @return
     */
    public static String changesetDiscussion(String repoName, String csid) {
        // Id 0 serves as the discussion anchor, so the result ends in "#c0"; the request and Abs
        // variants below follow the same rule.
        return changesetComment(repoName, csid, 0);
    }

    public static String changesetDiscussion(HttpServletRequest request, String repoName, String csid) {
        return changesetComment(request, repoName, csid, 0);
    }

    public static String changesetDiscussionAbs(HttpServletRequest request, String repoName, String csid) {
        return changesetCommentAbs(request, repoName, csid, 0);
    }

    /**
     * Changelog URI
     */
    public static String changelog(String repoName) {
        // A null branch means the branch segment is left out entirely.
        return changelog(repoName, null);
    }

    /**
     * Changelog for branch URI
     */
    public static String changelog(String repoName, @Nullable String branchName) {
        checkNotNull(repoName);
        // Segments are added in a fixed order: "changelog/", then an optional "~br=<branch>/",
        // then the encoded repository name.
        StringBuilder sb = new StringBuilder("changelog").append("/");
        if (branchName != null) {
            sb.append("~");
            // The branch is encoded with WayBackUrlEncoder.commandUrlEncode, while the repository
            // name below uses FishEyeURLEncoder.uriEncode.
            sb.append("br=").append(WayBackUrlEncoder.commandUrlEncode(branchName));
            sb.append("/");
        }
        // Example: changelog("core","dev") yields "changelog/~br=" plus the command-encoded "dev",
        // then "/core"; with a null branch it is just "changelog/core".
        sb.append(FishEyeURLEncoder.uriEncode(repoName));

        return sb.toString();
    }


    public static String changelog(HttpServletRequest request, String repoName) {
        return new StringBuilder(getContextPath(request)).append("/").append(changelog(repoName)).toString();
    }

    public static String changelogAbs(HttpServletRequest request, String repoName) {
        return new StringBuilder(getSiteUrl(request)).append("/").append(changelog(repoName)).toString();
    }

    /**
     * Build a changelog url for a specific branch in a specific repo
     * @return changelog url for the given branch and repository
     */
    public static String changelogAbs(HttpServletRequest request, String repoName, String branchName) {
        // The branch name is passed straight through, so a null branch gives the plain repository
        // changelog URL.
        return new StringBuilder(getSiteUrl(request)).append("/").append(changelog(repoName, branchName)).toString();
    }

    public static String changelogAtChangeset(HttpServletRequest request, String repoName, String csid) {
        // Outside dev mode an empty csid is only logged, and the link is then built with an empty
        // showid value.
        checkNotNullOrEmpty(csid);
        // Starts from the context-rooted changelog URL; showid carries the changeset, and view=fe
        // is a fixed extra parameter.
        return new StringBuilder(changelog(request, repoName)).append("?showid=")
                .append(FishEyeURLEncoder.uriEncode(csid)).append("&view=fe").toString();
    }

    /**
     * Browse uri.
     * Path component will be escaped correctly.
     * @param waybackSpec optional
     * @param repoName required
     * @param filePath optional
     * @return
     */
    public static String browse(WaybackSpec waybackSpec, String repoName, Path filePath) {
        checkNotNull(repoName);
        final StringBuilder sb = new StringBuilder();
        // The wayback command is appended right after "browse" with no slash, so getUrlCommand
        // must supply its own leading separator.
        sb.append("browse");
        //-- wayback spec
        if (waybackSpec != null && !waybackSpec.isEmpty()) {
            // A null or empty spec adds nothing, which leaves "browse/<repo>".
            sb.append(waybackSpec.getUrlCommand());
        }
        //-- repository
        sb.append("/").append(FishEyeURLEncoder.uriEncode(repoName));

        //-- filePath
        if (filePath != null) {
            // The path escapes itself through getAsUrl, while the repository name uses uriEncode;
            // for example, repo "core" gives "browse/core/" followed by the path's URL form.
            sb.append("/").append(filePath.getAsUrl());
        }
        return sb.toString();
    }


    public static String browse(HttpServletRequest request, WaybackSpec waybackSpec, String repoName, Path filePath) {
        return new StringBuilder(getContextPath(request)).append("/")
                .append(browse(waybackSpec, repoName, filePath)).toString();
    }

    /**
     * Get absolute browse path to the specified file.
     * @param waybackSpec optional
     * @param repoName required
     * @param filePath optional
     * @return
     */
    public static String browseAbs(WaybackSpec waybackSpec, String repoName, Path filePath) {
        //TODO eliminate null request dependency
        return new StringBuilder(getSiteUrl((HttpServletRequest) null)).append("/")
                .append(browse(waybackSpec, repoName, filePath)).toString();
    }


    public static String browseRevision(HttpServletRequest request, WaybackSpec waybackSpec, String repoName, Path filePath, String revisionId) {
        // Only revisionId is checked here; browse checks the repository name.
        checkNotNull(revisionId);
        return new StringBuilder(getContextPath(request)).append("/").append(browse(waybackSpec, repoName, filePath)).append("#r")
                .append(revisionId).toString();
    }

    /**
     * URI for file source
     */
    public static String browseSource(WaybackSpec waybackSpec, String repoName, FileRevision revision) {
        checkNotNull(revision);
        // Delegates with the revision's own path and revision string; the repository name still
        // comes from the caller.
        return browseSource(waybackSpec, repoName, revision.getPath(), revision.getRevision());
    }

    /**
     * URI for the diff of a revision against its previous revision
     */
    public static String browseDiffToPrevious(HttpServletRequest request, WaybackSpec waybackSpec, String repoName, Path filePath, String revisionId) {
        checkNotNull(revisionId);
        return browse(request, waybackSpec, repoName, filePath) + "?r2=" + revisionId;
    }

    /**
     * URI for file source
     */
    public static String browseSource(WaybackSpec waybackSpec, String repoName, Path path, String revision) {
        // Example: "browse/core/<path>?r=<rev>", with the revision uriEncoded.
        return new StringBuilder(browse(waybackSpec, repoName, path)).append("?r=").append(FishEyeURLEncoder.uriEncode(revision)).toString();
    }

    public static String browseSource(HttpServletRequest request, WaybackSpec waybackSpec, String repoName, FileRevision revision) {
        return new StringBuilder(getContextPath(request)).append("/").append(browseSource(waybackSpec, repoName, revision)).toString();
    }

    public static String browseSource(HttpServletRequest request, WaybackSpec waybackSpec, String repoName, Path path, String revision) {
        return new StringBuilder(getContextPath(request)).append("/").append(browseSource(waybackSpec, repoName, path, revision)).toString();
    }

    public static String browseSourceAbs(HttpServletRequest request, WaybackSpec waybackSpec, String repoName, Path path, String revision) {
        return new StringBuilder(getSiteUrl(request)).append("/").append(browseSource(waybackSpec, repoName, path, revision)).toString();
    }


    /**
     * URI for file history
     */
    public static String fileHistory(WaybackSpec waybackSpec, String repoName, FileRevision revision) {
        checkNotNull(revision);
        // Same browse path as browseSource, but the revision goes into a "#r" fragment instead of
        // an r= query parameter.
        return new StringBuilder(browse(waybackSpec, repoName, revision.getPath())).append("#r").append(FishEyeURLEncoder.uriEncode(revision.getRevision())).toString();
    }

    public static String fileHistory(HttpServletRequest request, WaybackSpec waybackSpec, String repoName, FileRevision revision) {
        return new StringBuilder(getContextPath(request)).append("/")
                .append(fileHistory(waybackSpec, repoName, revision)).toString();
    }

    public static String fileHistoryAbs(HttpServletRequest request, WaybackSpec waybackSpec, String repoName, FileRevision revision) {
        return new StringBuilder(getSiteUrl(request)).append("/").append(fileHistory(waybackSpec, repoName, revision)).toString();
    }


    /**
     * Get the raw file uri - this will always return the raw bytes of the file
     */
    public static String browseRawFile(String repoName, String revision, Path path) {
        checkNotNull(repoName);
        checkNotNull(revision);
        checkNotNull(path);

        // Unlike browseSource, the revision is carried in a "~raw,r=" command segment placed
        // before the repository, which gives "browse/~raw,r=<rev>/<repo>/<path>".
        StringBuilder sb = new StringBuilder("browse").append("/").append("~raw");

        // /browse/~raw,r=<rev>/<repo>/<path>
        sb.append(",r=").append(FishEyeURLEncoder.uriEncode(revision)).append("/").append(FishEyeURLEncoder.uriEncode(repoName)).append("/").append(path.getAsUrl());
        return sb.toString();
    }



    /**
     * Get the raw file uri - this will always return the raw bytes of the file
     */
    public static String browseRawFile(String repoName, FileRevision revision) {
        // Note the argument order of the three-argument overload: revision string first, then
        // path.
        return browseRawFile(repoName, revision.getRevision(), revision.getPath());
    }

    public static String browseRawFile(HttpServletRequest request, String repoName, FileRevision rev) {
        return new StringBuilder(getContextPath(request)).append("/").append(browseRawFile(repoName, rev)).toString();
    }

    public static String browseRawFile(HttpServletRequest request, String repoName, String revision, Path path) {
        return new StringBuilder(getContextPath(request)).append("/").append(browseRawFile(repoName, revision, path)).toString();
    }



    /**
     * Build a URI to get the file diff for this change
     */
    public static String browseDiff(WaybackSpec waybackSpec, String repoName, FileRevision revision) {
        checkNotNull(revision);
        // r1 is the revision that getDiffRevision returns and r2 is this revision, both
        // uriEncoded, for example "browse/core/<path>?r1=<diffRev>&r2=<rev>".
        return new StringBuilder(browse(waybackSpec, repoName, revision.getPath()))
                .append("?r1=").append(FishEyeURLEncoder.uriEncode(revision.getDiffRevision().getRev()))
                .append("&r2=").append(FishEyeURLEncoder.uriEncode(revision.getRevision()))
                .toString();
    }

    public static String browseDiff(HttpServletRequest request, WaybackSpec waybackSpec, String repoName, FileRevision revision) {
        return new StringBuilder(getContextPath(request)).append("/").append(browseDiff(waybackSpec, repoName, revision)).toString();
    }

    public static String browseDiffAbs(HttpServletRequest request, WaybackSpec waybackSpec, String repoName, FileRevision revision) {
        return new StringBuilder(getSiteUrl(request)).append("/").append(browseDiff(waybackSpec, repoName, revision)).toString();
    }

    public static String branch(HttpServletRequest request, String repoName, String branchName) {
        // Branch links reuse changelog with the branch segment, so they differ from
        // changelog(request, repo) only by the "~br=" part.
        return new StringBuilder(getContextPath(request)).append("/")
                .append(changelog(repoName, branchName)).toString();
    }

    public static String branchAbs(HttpServletRequest request, String repoName, String branchName) {
        return new StringBuilder(getSiteUrl(request)).append("/")
                .append(changelog(repoName, branchName)).toString();
    }

    /**
     * Graph uri
     */
    public static String graph(String repoName) {
        checkNotNull(repoName);
        // Gives "graph/<encoded repo>".
        return new StringBuilder("graph").append("/").append(FishEyeURLEncoder.uriEncode(repoName)).toString();
    }

    public static String graph(HttpServletRequest request, String repoName) {
        return new StringBuilder(getContextPath(request)).append("/").append(graph(repoName)).toString();
    }

    public static String graphAtChangeset(String repoName, String csid) {
        checkNotNullOrEmpty(csid);
        // The changeset goes in a csid query parameter: "graph/<repo>?csid=<encoded csid>".
        return new StringBuilder(graph(repoName)).append("?").append("csid=")
                .append(FishEyeURLEncoder.uriEncode(csid)).toString();
    }

    public static String graphAtChangeset(HttpServletRequest request, String repoName, String csid) {
        return new StringBuilder(getContextPath(request)).append("/").append(graphAtChangeset(repoName, csid)).toString();
    }

    public static String forks(String repoName) {
        checkNotNull(repoName);
        // Gives "forks/<encoded repo>".
        return new StringBuilder("forks").append("/").append(FishEyeURLEncoder.uriEncode(repoName)).toString();
    }

    public static String forks(HttpServletRequest request, String repoName) {
        return new StringBuilder(getContextPath(request)).append("/").append(forks(repoName)).toString();
    }

    public static String review(Review review) {
        // The snippet flag chooses between the snippet and cru root segments.
        return review(review.getPermaId(), review.isSnippet());
    }


    /**
     * @return URI path of a comment within a review
     * @param request the servlet context
     * @param comment the comment
     */
    public static String reviewComment(HttpServletRequest  request, Comment comment) {
        comment.getReview();
        // Joins the context path, a slash, and the relative comment path from the overload below.
        final StringBuilder sb = new StringBuilder(getContextPath(request));
        sb.append("/");
        sb.append(reviewComment(comment));
        return sb.toString();
    }

    /**
     * @return URI path of a comment within a review
     */
    public static String reviewComment(Comment comment) {
        final Review review = comment.getReview();
        // Example: a non-snippet review with perma id CR-5 and comment id 12 gives "cru/CR-5#c12".
        return review(review.getPermaId(), review.isSnippet()) + "#c" + comment.getId();
    }

    public static String reviewGeneralComments(Review review) {
        // Anchors the review's general-comments section, using the same snippet-aware root.
        return review(review.getPermaId(), review.isSnippet()) + "#general-comments";
    }

    public static String reviewFile(FileRevisionExtraInfo frx) {
        final Review review = frx.getReview();
        // The "#CFR-" anchor plus the extra-info id points at that file's section in the review.
        return review(review.getPermaId(), review.isSnippet()) + "#CFR-" + frx.getId();
    }
    
    public static String review(HttpServletRequest  request, Review review) {
        return new StringBuilder(getContextPath(request)).append("/").append(review(review.getPermaId(), review.isSnippet())).toString();
    }

    public static String reviewAbs(HttpServletRequest  request, Review review) {
        return new StringBuilder(getSiteUrl(request)).append("/").append(review(review.getPermaId(), review.isSnippet())).toString();
    }

    public static String reviewAbs(HttpServletRequest request, String reviewPermaId) {
        // Passes false, so a perma id given as a plain string always gets the cru root, even if
        // the review is a snippet.
        return new StringBuilder(getSiteUrl(request)).append("/").append(review(reviewPermaId, false)).toString();
    }

    public static String review(HttpServletRequest  request, String reviewPermaId) {
        return new StringBuilder(getContextPath(request)).append("/").append(review(reviewPermaId, false)).toString();
    }
    
    private static String review(String reviewPermaId, boolean isSnippet) {
        checkNotNull(reviewPermaId);
        // makeUrl takes the data first and the type second, which gives "cru/<permaId>" or
        // "snippet/<permaId>", both parts encoded.
        return makeUrl(reviewPermaId, isSnippet ? SNIPPET_COMPONENT : CRU_COMPONENT);
    }

    public static String createReview(HttpServletRequest request, String repoName, String revision) {
        return new StringBuilder(getContextPath(request)).append("/").append(createReview(repoName, revision)).toString();
    }

    public static String createReview(String repoName, String revision) {
        // Example: createReview("core","abc") gives "cru/create?repo=core&csid=abc", each value
        // uriEncoded.
        return new StringBuilder(CRU_COMPONENT).append("/create").append("?repo=")
                .append(FishEyeURLEncoder.uriEncode(repoName)).append("&csid=")
                .append(FishEyeURLEncoder.uriEncode(revision)).toString();
    }

    public static String committer(HttpServletRequest request, String repoName, String user) {
        return new StringBuilder(getContextPath(request)).append("/").append(committer(repoName, user)).toString();
    }

    public static String committerAbs(HttpServletRequest request, String repoName, String user) {
            return new StringBuilder(getSiteUrl(request)).append("/").append(committer(repoName, user)).toString();
        }


    /**
     * Get the user committer URI
     */
    public static String committer(String repoName, String user) {
        checkNotNull(repoName);
        checkNotNull(user);
        // The user is lower-cased, and makeUrl puts the repository before the user:
        // committer("core","Alice") gives "committer/core/alice", each segment encoded.
        return "committer/" + makeUrl(user.toLowerCase(), repoName);
    }

    public static String comment(HttpServletRequest request, String reviewId, int commentId) {
        // Goes through review(request, String), so the comment link always uses the cru root.
        return review(request, reviewId) + "#c" + commentId;
    }

    public static String commentAbs(HttpServletRequest request, String reviewId, int commentId) {
        // Site-URL form of the comment link; it likewise assumes a non-snippet review.
        return reviewAbs(request, reviewId) + "#c" + commentId;
    }


    public static String user(User feUser) {
        checkNotNull(feUser);
        // Only the username is used, so this matches user(String).
        return user(feUser.getUsername());
    }

    public static String user(HttpServletRequest request, User user) {
        return new StringBuilder(getContextPath(request)).append("/").append(user(user)).toString();
    }

    public static String user(String username) {
        checkNotNull(username);
        // Gives "user/<encoded username>".
        return makeUrl(username, "user");
    }

    public static String user(HttpServletRequest request, String username) {
        return new StringBuilder(getContextPath(request)).append("/").append(user(username)).toString();
    }

    public static String userAbs(HttpServletRequest request, String username) {
        return new StringBuilder(getSiteUrl(request)).append("/").append(user(username)).toString();
    }

    private static String makeUrl(String entityData, String entityType) {
        // Both segments are encoded separately, so a slash inside the data cannot add an extra
        // path level.
        return FishEyeURLEncoder.uriEncode(entityType) + "/" + FishEyeURLEncoder.uriEncode(entityData);        
    }

    public static String project(Project project) {
        return project(project.getProjKey());
    }

    public static String project(String projectKey) {
        checkNotNull(projectKey);
        // Gives "project/<encoded key>".
        return makeUrl(projectKey, "project");
    }

    public static String project(HttpServletRequest request, Project project) {
        return new StringBuilder(getContextPath(request)).append("/").append(project(project)).toString();
    }

    public static String project(HttpServletRequest request, String projectKey) {
        checkNotNull(projectKey);
        return new StringBuilder(getContextPath(request)).append("/").append(project(projectKey)).toString();
    }

    public static String projectAbs(HttpServletRequest request, String projectKey) {
        checkNotNull(projectKey);
        return new StringBuilder(getSiteUrl(request)).append("/").append(project(projectKey)).toString();
    }

    private static String getContextPath(HttpServletRequest req) {
        // Without a request, the configured context path is used, which lets callers build links
        // outside a servlet request.
        return req != null ? req.getContextPath() : AppConfig.getsConfig().getContextPath();
    }

    private static String getSiteUrl(final PageContext pc) {
        return getSiteUrl(getRequest(pc));
    }

    public static String getSiteUrl(HttpServletRequest req) {
        // With a request the base URL comes from ServletUtils.getBaseUrl; otherwise the configured
        // site URL is used.
        return req != null ? ServletUtils.getBaseUrl(req) : AppConfig.getsConfig().getSiteURL();
    }

    private static HttpServletRequest getRequest(final PageContext pc) {
        // Tries the page context's request first, then the request TotalityFilter reports as
        // current, and finally null, which makes getSiteUrl fall back to configuration.
        return pc != null ? (HttpServletRequest) pc.getRequest() : (TotalityFilter.isInRequest() ? TotalityFilter.getRequest() : null);
    }

    private static void checkNotNull(Object param) {
        // The exception is always created and logged with its stack trace, but it is thrown only
        // in dev mode; otherwise the method returns normally.
        if (param == null) {
            final NullPointerException npe = new NullPointerException("unexpected null parameter");
            Logs.APP_LOG.error("Unexpected null", npe);
            if (DevMode.isDevMode()) {
                throw npe;
            }
        }
    }

    private static void checkNotNullOrEmpty(Object param) {
        checkNotNull(param);

        boolean empty = false;
        // Only Strings and Collections can count as empty; any other type counts as non-empty, and
        // so does null, after checkNotNull has logged it.
        if (param instanceof String) {
            empty = ((String) param).isEmpty();
        } else if (param instanceof Collection) {
            empty = ((Collection) param).isEmpty();
        }
        if (empty) {
            // Same pattern as checkNotNull: the error is always logged and thrown only in dev
            // mode.
            final IllegalArgumentException iae = new IllegalArgumentException("unexpected empty parameter");
            Logs.APP_LOG.error("Unexpected empty argument", iae);
            if (DevMode.isDevMode()) {
                throw iae;
            }
        }
    }

}
