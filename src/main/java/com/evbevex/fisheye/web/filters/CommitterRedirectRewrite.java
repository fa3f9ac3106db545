package com.evbevex.fisheye.web.filters;

import com.atlassian.fecru.user.User;
import com.evbevex.fisheye.config.SpringContext;
import com.evbevex.fisheye.logging.Logs;
import com.evbevex.fisheye.model.manager.CommitterUserMappingManager;
import com.evbevex.fisheye.rep.DbException;
import com.evbevex.fisheye.web.util.FishEyeURLEncoder;
import com.evbevex.fisheye.web.util.WrappedRequest;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * "/committer/REPO/NAME" of a committer mapped to a user shows that user's page; an unmapped
 * committer keeps the committer page.
 */
public class CommitterRedirectRewrite extends RewriteRule {
    public CommitterRedirectRewrite() {
        super(Pattern.compile("^/committer/([^/]+)/([^/]+)/?$"));
    }

    @Override
    public String rewrite(Matcher match, WrappedRequest req) {
        if (req.getParameter("RSS") != null || req.getParameter("summary") != null) {
            return null;
        }
        String repo = SimpleRegexRewriteRule.decode(match.group(1));
        String committer = SimpleRegexRewriteRule.decode(match.group(2));
        try {
            CommitterUserMappingManager mappings = SpringContext.getComponentByClass(CommitterUserMappingManager.class);
            User user = mappings.getUserForCommitter(repo, committer);
            return user == null ? null : "/user/" + FishEyeURLEncoder.uriEncode(user.getUsername());
        } catch (DbException e) {
            Logs.APP_LOG.debug("could not look up the user of committer " + committer, e);
            return null;
        }
    }
}
