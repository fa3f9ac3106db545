package com.atlassian.crucible.wikirenderer;

import com.atlassian.renderer.RenderContext;
import com.evbevex.crucible.model.Review;

import java.util.EnumMap;
import java.util.Map;

/**
 * The render context of wiki text shown in a review: links in it resolve against the review, the
 * file path and revision it is about, and the review's repository.
 */
public class CrucibleRenderContext extends RenderContext {
    public enum Params {
        Review,
        Path,
        Revision,
        Repository
    }

    private final Map<Params, Object> params = new EnumMap<Params, Object>(Params.class);

    public CrucibleRenderContext(Review review, String path, String revision, String repository) {
        params.put(Params.Review, review);
        params.put(Params.Path, path);
        params.put(Params.Revision, revision);
        params.put(Params.Repository, repository);
    }

    /**
     * @return the parameter, null when it was not given
     */
    public <T> T getParam(Params param, Class<T> type) {
        return type.cast(params.get(param));
    }
}
