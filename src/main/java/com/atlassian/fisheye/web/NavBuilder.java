/*
 * Builds the URL paths and full URLs that link to each page of the application. These pages
 * include changelogs, changesets, file browsing and diffs, graphs, reviews, comments, committers,
 * users, projects, search and static resources. Each page usually has three forms: a bare relative
 * path with no leading slash, a request form that prefixes the context path and "/", and an "Abs"
 * form that prefixes the site URL from the shared SiteUrlBuilder and "/". Every method is static.
 * The only state is the constants and the one SiteUrlBuilder instance, so the order of calls does
 * not matter.
 */
package com.atlassian.fisheye.web;

import com.atlassian.crucible.explorers.ChangeSetPair;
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
import com.evbevex.fisheye.web.ActionDispatcherServlet;
import com.evbevex.fisheye.web.WaybackSpec;
import com.evbevex.fisheye.web.util.FishEyeURLEncoder;
import com.evbevex.fisheye.web.util.WayBackUrlEncoder;
import com.google.common.base.Strings;

import java.util.Collection;

import javax.annotation.Nullable;
import javax.servlet.http.HttpServletRequest;

/**
 * Utility class which builds all top level URLs.
 */
public class NavBuilder {
    
    /**
     * First path segment of review pages, the review dashboard and review creation; review(String,
     * boolean) picks it for any review that is not a snippet.
     */
    private static final String CRU_COMPONENT = "cru";

    /**
     * First path segment used in place of "cru" when the review is a snippet.
     */
    private static final String SNIPPET_COMPONENT = "snippet";

    /**
     * First path segment of user pages and of the user dashboard.
     */
    private static final String USER_COMPONENT = "user";

    /**
     * One builder shared by every call; all site-URL (Abs) forms go through it by way of
     * getSiteUrl.
     */
    private static final SiteUrlBuilder siteUrlBuilder = new SimpleSiteUrlBuilder();


    /**
     * Relative changeset link, the repository changelog plus an encoded "cs" query parameter, e.g.
     * "changelog/<repo>?cs=<cs>". The null checks throw only in dev mode; otherwise they log the
     * null and the method goes on.
     */
    public static String changeset(String repo, String cs) {
        checkNotNull(repo);
        checkNotNull(cs);
        return new StringBuilder(changelog(repo))
            .append("?cs=")
            .append(FishEyeURLEncoder.uriEncode(cs))
            .toString();
    }

    /**
     * Same path as changeset(repo, cs) with the context path and a slash in front; a null request
     * falls back to the configured context path.
     */
    public static String changeset(HttpServletRequest req, String repo, String cs) {
        return new StringBuilder(getContextPath(req))
            .append("/")
            .append(changeset(repo, cs))
            .toString();
    }

    public static String changesetAbs(HttpServletRequest req, String repo, String cs) {
        return new StringBuilder(getSiteUrl(req))
            .append("/")
            .append(changeset(repo, cs))
            .toString();
    }

    /**
     * Reads the repository, changeset id and comment id from the comment and delegates to the
     * relative form.
     */
    public static String changesetComment(ChangesetComment comment) {
        return changesetComment(comment.getRepository(), comment.getCsid(), comment.getId());
    }

    /**
     * The "#c<id>" fragment points at one comment on the changeset page, e.g. comment 7 gives
     * "changelog/<repo>?cs=<cs>#c7".
     */
    public static String changesetComment(String repo, String cs, int commentId) {
        return changeset(repo, cs) + "#c" + commentId;
    }

    public static String changesetComment(HttpServletRequest req, String repo, String cs, int commentId) {
        return changeset(req, repo, cs) + "#c" + commentId;
    }

    /**
     * Passes a null request, so the site URL is whatever the shared SiteUrlBuilder gives for a
     * null request.
     */
    public static String changesetCommentAbs(ChangesetComment c) {
        return changesetCommentAbs(null, c.getRepository(), c.getCsid(), c.getId());
    }

    public static String changesetCommentAbs(HttpServletRequest req, String repo, String cs, int commentId) {
        return changesetAbs(req, repo, cs) + "#c" + commentId;
    }

    /**
     * A discussion link is a comment link with id 0, so it ends in "#c0".
     */
    public static String changesetDiscussion(String repo, String cs) {
        return changesetComment(repo, cs, 0);
    }

    public static String changesetDiscussion(HttpServletRequest req, String repo, String cs) {
        return changesetComment(req, repo, cs, 0);
    }

    public static String changesetDiscussionAbs(HttpServletRequest req, String repo, String cs) {
        return changesetCommentAbs(req, repo, cs, 0);
    }

    public static String changelog(String repo) {
        return changelog(repo, null);
    }

    /**
     * Without a branch the result is "changelog/<repo>". With a branch a "~br=<branch>/" segment
     * is inserted before the repository, giving "changelog/~br=<branch>/<repo>". The branch is
     * encoded with the wayback command encoder and the repository with the URI encoder.
     */
    public static String changelog(String repo, @Nullable String branch) {
        checkNotNull(repo);
        final StringBuilder sb = new StringBuilder("changelog").append("/");
        if (branch != null) {
            sb.append("~");
            sb.append("br=").append(WayBackUrlEncoder.commandUrlEncode(branch));
            sb.append("/");
        }
        sb.append(FishEyeURLEncoder.uriEncode(repo));
        return sb.toString();
    }

    public static String changelog(HttpServletRequest req, String repo) {
        return new StringBuilder(getContextPath(req))
            .append("/")
            .append(changelog(repo))
            .toString();
    }

    /**
     * Appends the path after the changelog only when it is not the root, so a root path gives the
     * plain repository changelog instead of one with an empty trailing segment.
     */
    public static String changelogAtPath(HttpServletRequest req, String repo, String path) {
        Path p = new Path(path);
        StringBuilder builder = new StringBuilder(getContextPath(req)).append("/").append(changelog(repo));
        if (!p.isRoot()) {
            builder.append("/").append(p.getAsUrl());
        }
        return builder.toString();
    }

    public static String changelogAbs(HttpServletRequest req, String repo) {
        return new StringBuilder(getSiteUrl(req))
            .append("/")
            .append(changelog(repo))
            .toString();
    }

    /**
     * Branch-aware site-URL form; a null branch gives the same result as changelogAbs(req, repo).
     */
    public static String changelogAbs(HttpServletRequest req, String repo, String branch) {
        return new StringBuilder(getSiteUrl(req))
            .append("/")
            .append(changelog(repo, branch))
            .toString();
    }

    /**
     * Points the context-relative changelog at one changeset through "showid" and fixes "view=fe".
     * An empty or null csid is logged, and it throws only in dev mode.
     */
    public static String changelogAtChangeset(HttpServletRequest req, String repo, String csid) {
        checkNotNullOrEmpty(csid);
        return new StringBuilder(changelog(req, repo))
            .append("?showid=")
            .append(FishEyeURLEncoder.uriEncode(csid))
            .append("&view=fe")
            .toString();
    }

    /**
     * Builds "browse", then the wayback command of the spec when it is non-null and non-empty,
     * then "/<repo>", then "/<path>" when a path is given. A null spec and null path give just
     * "browse/<repo>", which is what repository() relies on.
     */
    public static String browse(WaybackSpec spec, String repo, Path path) {
        checkNotNull(repo);
        final StringBuilder sb = new StringBuilder();
        sb.append("browse");
        if (spec != null && !spec.isEmpty()) {
            sb.append(spec.getUrlCommand());
        }
        sb.append("/").append(FishEyeURLEncoder.uriEncode(repo));
        if (path != null) {
            sb.append("/").append(path.getAsUrl());
        }
        return sb.toString();
    }

    public static String browse(HttpServletRequest req, WaybackSpec spec, String repo, Path path) {
        return new StringBuilder(getContextPath(req))
            .append("/")
            .append(browse(spec, repo, path))
            .toString();
    }

    /**
     * Passes a null request to the site URL builder, so the site URL does not depend on any
     * request.
     */
    public static String browseAbs(WaybackSpec spec, String repo, Path path) {
        return new StringBuilder(getSiteUrl((HttpServletRequest) null))
            .append("/")
            .append(browse(spec, repo, path))
            .toString();
    }

    public static String browseAbs(HttpServletRequest req, WaybackSpec spec, String repo, Path path) {
        return new StringBuilder(getSiteUrl(req))
            .append("/")
            .append(browse(spec, repo, path))
            .toString();
    }

    /**
     * Adds a "#r<rev>" fragment that points at one revision in the file's history; the revision is
     * appended as given, not URI-encoded.
     */
    public static String browseRevision(HttpServletRequest req, WaybackSpec spec, String repo, Path path, String rev) {
        checkNotNull(rev);
        return new StringBuilder(getContextPath(req))
            .append("/")
            .append(browse(spec, repo, path))
            .append("#r")
            .append(rev)
            .toString();
    }

    /**
     * Takes the path and revision from the FileRevision and uses the four-argument relative form.
     */
    public static String browseSource(WaybackSpec spec, String repo, FileRevision rev) {
        checkNotNull(rev);
        return browseSource(spec, repo, rev.getPath(), rev.getRevision());
    }

    /**
     * Adds "?r2=<rev>" to the context-relative browse path; rev is appended as given, with no
     * encoding.
     */
    public static String browseDiffToPrevious(HttpServletRequest req, WaybackSpec spec, String repo, Path path, String rev) {
        checkNotNull(rev);
        return browse(req, spec, repo, path) + "?r2=" + rev;
    }

    /**
     * Shows one revision of a file, e.g. "browse/<repo>/<path>?r=<rev>", with the wayback command
     * inserted after "browse" when the spec has one.
     */
    public static String browseSource(WaybackSpec spec, String repo, Path path, String rev) {
        return new StringBuilder(browse(spec, repo, path))
            .append("?r=")
            .append(FishEyeURLEncoder.uriEncode(rev))
            .toString();
    }

    public static String browseSource(HttpServletRequest req, WaybackSpec spec, String repo, FileRevision rev) {
        return new StringBuilder(getContextPath(req))
            .append("/")
            .append(browseSource(spec, repo, rev))
            .toString();
    }

    public static String browseSource(HttpServletRequest req, WaybackSpec spec, String repo, Path path, String rev) {
        return new StringBuilder(getContextPath(req))
            .append("/")
            .append(browseSource(spec, repo, path, rev))
            .toString();
    }

    public static String browseSourceAbs(HttpServletRequest req, WaybackSpec spec, String repo, Path path, String rev) {
        return new StringBuilder(getSiteUrl(req))
            .append("/")
            .append(browseSource(spec, repo, path, rev))
            .toString();
    }

    /**
     * Same browse path as browseSource, but the revision goes into an encoded "#r" fragment
     * instead of the query string, so the history view opens at that revision.
     */
    public static String fileHistory(WaybackSpec spec, String repo, FileRevision rev) {
        checkNotNull(rev);
        return new StringBuilder(browse(spec, repo, rev.getPath()))
            .append("#r")
            .append(FishEyeURLEncoder.uriEncode(rev.getRevision()))
            .toString();
    }

    public static String fileHistory(HttpServletRequest req, WaybackSpec spec, String repo, FileRevision rev) {
        return new StringBuilder(getContextPath(req))
            .append("/")
            .append(fileHistory(spec, repo, rev))
            .toString();
    }

    public static String fileHistoryAbs(HttpServletRequest req, WaybackSpec spec, String repo, FileRevision rev) {
        return new StringBuilder(getSiteUrl(req))
            .append("/")
            .append(fileHistory(spec, repo, rev))
            .toString();
    }

    /**
     * Raw content URL of the form "browse/~raw,r=<rev>/<repo>/<path>"; the revision is part of the
     * path segment, and no wayback spec is used. All three arguments are null-checked the same way
     * as elsewhere.
     */
    public static String browseRawFile(String repo, String revision, Path path) {
        checkNotNull(repo);
        checkNotNull(revision);
        checkNotNull(path);
        final StringBuilder sb = new StringBuilder("browse")
            .append("/~raw,r=").append(FishEyeURLEncoder.uriEncode(revision))
            .append("/").append(FishEyeURLEncoder.uriEncode(repo))
            .append("/").append(path.getAsUrl());
        return sb.toString();
    }

    /**
     * Unlike the other FileRevision overloads, this one has no null check on rev before it reads
     * it.
     */
    public static String browseRawFile(String repo, FileRevision rev) {
        return browseRawFile(repo, rev.getRevision(), rev.getPath());
    }

    public static String browseRawFile(HttpServletRequest req, String repo, FileRevision rev) {
        return new StringBuilder(getContextPath(req))
            .append("/")
            .append(browseRawFile(repo, rev))
            .toString();
    }

    public static String browseRawFile(HttpServletRequest req, String repo, String revision, Path path) {
        return new StringBuilder(getContextPath(req))
            .append("/")
            .append(browseRawFile(repo, revision, path))
            .toString();
    }

    /**
     * When the revision has no diff revision to compare against, the source view of that single
     * revision is returned. Otherwise the path carries "?r1=<previous>&r2=<this>", with both
     * revisions encoded.
     */
    public static String browseDiff(WaybackSpec spec, String repo, FileRevision rev) {
        checkNotNull(rev);
        if (rev.getDiffRevision() == null) {
            return browseSource(spec, repo, rev);
        } else {
            return new StringBuilder(browse(spec, repo, rev.getPath()))
                .append("?r1=")
                .append(FishEyeURLEncoder.uriEncode(rev.getDiffRevision().getRev()))
                .append("&r2=")
                .append(FishEyeURLEncoder.uriEncode(rev.getRevision()))
                .toString();
        }
    }

    public static String browseDiff(HttpServletRequest req, WaybackSpec spec, String repo, FileRevision rev) {
        return new StringBuilder(getContextPath(req))
            .append("/")
            .append(browseDiff(spec, repo, rev))
            .toString();
    }

    public static String browseDiffAbs(HttpServletRequest req, WaybackSpec spec, String repo, FileRevision rev) {
        return new StringBuilder(getSiteUrl(req))
            .append("/")
            .append(browseDiff(spec, repo, rev))
            .toString();
    }

    /**
     * A branch link is the branch-qualified changelog with the context path in front; branchAbs is
     * the site-URL twin.
     */
    public static String branch(HttpServletRequest req, String repo, String branch) {
        return new StringBuilder(getContextPath(req))
                .append("/")
                .append(changelog(repo, branch))
                .toString();
    }

    public static String branchAbs(HttpServletRequest req, String repo, String branch) {
        return new StringBuilder(getSiteUrl(req))
                .append("/")
                .append(changelog(repo, branch))
                .toString();
    }

    /**
     * Relative graph path "graph/<repo>"; graphAtChangeset builds on it.
     */
    public static String graph(String repo) {
        checkNotNull(repo);
        return new StringBuilder("graph")
            .append("/")
            .append(FishEyeURLEncoder.uriEncode(repo))
            .toString();
    }

    public static String graph(HttpServletRequest req, String repo) {
        return new StringBuilder(getContextPath(req))
            .append("/")
            .append(graph(repo))
            .toString();
    }

    /**
     * Adds an encoded "csid" query parameter so the graph opens at one changeset; an empty csid is
     * logged, and it throws only in dev mode.
     */
    public static String graphAtChangeset(String repo, String csid) {
        checkNotNullOrEmpty(csid);
        return new StringBuilder(graph(repo))
            .append("?")
            .append("csid=")
            .append(FishEyeURLEncoder.uriEncode(csid))
            .toString();
    }

    public static String graphAtChangeset(HttpServletRequest req, String repo, String csid) {
        return new StringBuilder(getContextPath(req))
            .append("/")
            .append(graphAtChangeset(repo, csid))
            .toString();
    }

    /**
     * Uses the review's snippet flag to pick the "snippet" or "cru" segment before the perma id.
     */
    public static String review(Review review) {
        String permaId = review.getPermaId();
        return review(permaId, review.isSnippet());
    }

    /**
     * Puts the context path in front of the relative comment link from reviewComment(Comment).
     */
    public static String reviewComment(HttpServletRequest req, Comment comment) {
        Review review = comment.getReview();
        final StringBuilder sb = new StringBuilder(getContextPath(req));
        sb.append("/");
        sb.append(reviewComment(comment));
        return sb.toString();
    }

    /**
     * Resolves the owning review so the path uses its perma id and snippet flag, then adds
     * "#c<commentId>".
     */
    public static String reviewComment(Comment comment) {
        Review review = comment.getReview();
        return review(review.getPermaId(), review.isSnippet()) + "#c" + comment.getId();
    }

    /**
     * Same review path with a fixed "#general-comments" fragment.
     */
    public static String reviewGeneralComments(Review review) {
        return review(review.getPermaId(), review.isSnippet()) + "#general-comments";
    }

    /**
     * Anchors to one file in the review with "#CFR-<id>", where the id is the
     * FileRevisionExtraInfo id.
     */
    public static String reviewFile(FileRevisionExtraInfo frx) {
        Review review = frx.getReview();
        return review(review.getPermaId(), review.isSnippet()) + "#CFR-" + frx.getId();
    }

    public static String review(HttpServletRequest req, Review review) {
        return new StringBuilder(getContextPath(req))
            .append("/")
            .append(review(review.getPermaId(), review.isSnippet()))
            .toString();
    }

    public static String reviewAbs(HttpServletRequest req, Review review) {
        return new StringBuilder(getSiteUrl(req))
            .append("/")
            .append(review(review.getPermaId(), review.isSnippet()))
            .toString();
    }

    /**
     * Takes only a perma id, so it cannot know whether the review is a snippet and always builds a
     * "cru" path.
     */
    public static String reviewAbs(HttpServletRequest req, String permaId) {
        return new StringBuilder(getSiteUrl(req))
            .append("/")
            .append(review(permaId, false))
            .toString();
    }

    /**
     * Like reviewAbs(req, permaId) this always uses the "cru" segment; comment(...) builds on it.
     */
    public static String review(HttpServletRequest req, String permaId) {
        return new StringBuilder(getContextPath(req))
            .append("/")
            .append(review(permaId, false))
            .toString();
    }

    /**
     * Central review path: makeUrl puts the component first, so the result is "cru/<permaId>" or
     * "snippet/<permaId>", both parts encoded.
     */
    private static String review(String permaId, boolean isSnippet) {
        checkNotNull(permaId);
        return makeUrl(permaId, isSnippet ? SNIPPET_COMPONENT : CRU_COMPONENT);
    }

    public static String createReview(HttpServletRequest req, String repo, String csid) {
        return new StringBuilder(getContextPath(req))
                .append("/")
                .append(createReview(repo, csid))
                .toString();
    }

    /**
     * Site-URL form of the review creation link, joined with string concatenation instead of a
     * StringBuilder.
     */
    public static String createReviewAbs(HttpServletRequest req, String repo, String csid) {
        return getSiteUrl(req) + "/" + createReview(repo, csid);
    }

    /**
     * Changeset-based review creation. The ChangeSetPair of repository and csid is rendered with
     * toString and URI-encoded as one "csid" value after "cru/create".
     */
    private static String createReview(String repo, String csid) {
        return CRU_COMPONENT + "/create?csid=" + FishEyeURLEncoder.uriEncode(ChangeSetPair.newInstance(repo, csid).toString());
    }

    public static String committer(HttpServletRequest req, String repo, String committer) {
        return new StringBuilder(getContextPath(req))
                .append("/")
                .append(committer(repo, committer))
                .toString();
    }

    public static String committerAbs(HttpServletRequest req, String repo, String committer) {
        return new StringBuilder(getSiteUrl(req))
                .append("/")
                .append(committer(repo, committer))
                .toString();
    }

    /**
     * makeUrl is called with the committer as data and the repository as component, so the result
     * is "committer/<repo>/<committer>". The committer name is lowercased with the default locale
     * before encoding, so names that differ only in case give the same URL.
     */
    public static String committer(String repo, String committer) {
        checkNotNull(repo);
        checkNotNull(committer);
        return "committer/" + makeUrl(committer.toLowerCase(), repo);
    }

    /**
     * Comment link on a non-snippet review: the context-relative review path plus "#c<commentId>".
     */
    public static String comment(HttpServletRequest req, String permaId, int commentId) {
        return review(req, permaId) + "#c" + commentId;
    }

    public static String commentAbs(HttpServletRequest req, String permaId, int commentId) {
        return reviewAbs(req, permaId) + "#c" + commentId;
    }

    /**
     * The null check on user comes before getUsername is called, but outside dev mode execution
     * still reaches that call.
     */
    public static String user(User user) {
        checkNotNull(user);
        return user(user.getUsername());
    }

    public static String user(HttpServletRequest req, User user) {
        return new StringBuilder(getContextPath(req))
            .append("/")
            .append(user(user))
            .toString();

    }

    /**
     * User page path "user/<name>", with both parts encoded by makeUrl.
     */
    public static String user(String userName) {
        checkNotNull(userName);
        return makeUrl(userName, USER_COMPONENT);
    }

    public static String user(HttpServletRequest req, String userName) {
        return new StringBuilder(getContextPath(req))
                .append("/")
                .append(user(userName))
                .toString();

    }

    public static String userAbs(HttpServletRequest req, String userName) {
        return new StringBuilder(getSiteUrl(req))
                .append("/")
                .append(user(userName))
                .toString();

    }

    /**
     * Argument order is data first and component second, but the output puts the component first:
     * makeUrl("bob", "user") gives "user/bob". Each part is URI-encoded on its own, so the slash
     * between them is not encoded.
     */
    private static String makeUrl(String data, String component) {
        return FishEyeURLEncoder.uriEncode(component) + "/" + FishEyeURLEncoder.uriEncode(data);
    }


    /**
     * Delegates with the project key; unlike project(String) there is no null check on the Project
     * itself.
     */
    public static String project(Project project) {
        return project(project.getProjKey());
    }

    /**
     * Project page path "project/<key>".
     */
    public static String project(String projectKey) {
        checkNotNull(projectKey);
        return makeUrl(projectKey, "project");
    }

    public static String project(HttpServletRequest req, Project project){
        return new StringBuilder(getContextPath(req))
                .append("/")
                .append(project(project))
                .toString();
    }

    public static String project(HttpServletRequest req, String projectKey) {
        checkNotNull(projectKey);
        return new StringBuilder(getContextPath(req))
                .append("/")
                .append(project(projectKey))
                .toString();
    }

    public static String projectAbs(HttpServletRequest req, String projectKey) {
        checkNotNull(projectKey);
        return new StringBuilder(getSiteUrl(req))
                .append("/")
                .append(project(projectKey))
                .toString();
    }

    /**
     * A null request falls back to the context path from the application configuration, so every
     * request-taking method can also be called outside a request.
     */
    private static String getContextPath(HttpServletRequest req) {
        return req != null ? req.getContextPath() : AppConfig.getsConfig().getContextPath();
    }

    /**
     * Site URL without any request, used by staticResourceAbs.
     */
    public static String getSiteUrl() {
        return siteUrlBuilder.getSiteUrl();
    }

    public static String getSiteUrl(HttpServletRequest req) {
        return siteUrlBuilder.getSiteUrl(req);
    }


    /**
     * Always logs a null argument with a stack trace. It throws only in dev mode; otherwise it
     * returns, and the caller goes on building the URL with the null value.
     */
    private static void checkNotNull(Object o) {
        if (o == null) {
            NullPointerException e = new NullPointerException("unexpected null parameter");
            Logs.APP_LOG.error("Unexpected null", e);
            if (DevMode.isDevMode()) {
                throw e;
            }
        }
    }

    /**
     * The raw Collection cast needs the unchecked warning suppressed.
     */
    @SuppressWarnings("unchecked")
    private static void checkNotNullOrEmpty(Object o) {
        // A null argument is logged here and, outside dev mode, falls through. Null is neither a
        // String nor a Collection, so it is not reported a second time as empty.
        checkNotNull(o);
        boolean empty = false;
        // Only Strings and Collections can count as empty; an object of any other type passes this
        // check.
        if (o instanceof String) {
            empty = ((String) o).isEmpty();
        } else if (o instanceof Collection) {
            empty = ((Collection) o).isEmpty();
        }

        if (empty) {
            IllegalArgumentException e = new IllegalArgumentException("unexpected empty parameter");
            Logs.APP_LOG.error("Unexpected empty argument", e);
            if (DevMode.isDevMode()) {
                throw e;
            }
        }
    }


    /**
     * Context path plus "/cru" with no further segment, which is the review dashboard.
     */
    public static String reviewDashboard(HttpServletRequest req) {

        return new StringBuilder(getContextPath(req))
                .append("/")
                .append(CRU_COMPONENT)
                .toString();
    }

    /**
     * Produce a link to the review dashboard filtered to the current user's inbox.
     */
    public static String reviewInbox(HttpServletRequest req) {

        // Adds "filter=inbox" to the dashboard URL; it is the only query parameter, so "?" is
        // used.
        return new StringBuilder(reviewDashboard(req))
                .append("?filter=inbox")
                .toString();
    }

    /**
     * Context path plus "/user", with no user name.
     */
    public static String userDashboard(HttpServletRequest req) {
        return new StringBuilder(getContextPath(req))
            .append("/")
            .append(USER_COMPONENT)
            .toString();
    }

    /**
     * Browse with no wayback spec and no path gives "<context>/browse/<repo>", the repository
     * root.
     */
    public static String repository(HttpServletRequest req, String repoName) {
        return browse(req, null, repoName, null);
    }

    public static String repositoryAbs(HttpServletRequest req, String repoName) {
        return browseAbs(req, null, repoName, null);
    }

    /**
     * The repository segment and the "q" parameter are each added only when non-null and
     * non-empty. With both missing the result is just "<context>/qsearch".
     */
    public static String quickSearch(HttpServletRequest req, String repoName, String query) {
        final StringBuilder sb = new StringBuilder(getContextPath(req)).append("/qsearch");
        if (!Strings.isNullOrEmpty(repoName)) {
            sb.append("/").append(FishEyeURLEncoder.uriEncode(repoName));
        }
        if (!Strings.isNullOrEmpty(query)) {
            sb.append("?q=").append(FishEyeURLEncoder.uriEncode(query));
        }
        return sb.toString();
    }

    /**
     * Builds "<context>/browse/<repo>?logicalPathRedirect=<path>" directly, with both values
     * encoded, instead of going through browse().
     */
    public static String logicalPathRedirect(HttpServletRequest req, String repoName, String logicalPath) {
        return getContextPath(req) + "/browse/" + FishEyeURLEncoder.uriEncode(repoName) + "?logicalPathRedirect=" + FishEyeURLEncoder.uriEncode(logicalPath);
    }

    /**
     * Prefixes the request-independent site URL, so the link does not depend on any request.
     */
    public static String staticResourceAbs(String whatever) {
        return getSiteUrl() + "/" + staticResource(whatever);
    }

    /**
     * Joins the dispatcher servlet's static directory and the given name with a slash; the name is
     * not encoded.
     */
    public static String staticResource(String whatever) {
        return ActionDispatcherServlet.STATIC_DIR + "/" + whatever;
    }
}
