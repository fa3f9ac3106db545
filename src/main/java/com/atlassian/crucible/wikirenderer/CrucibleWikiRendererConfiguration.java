package com.atlassian.crucible.wikirenderer;

import com.atlassian.renderer.RendererConfiguration;

/**
 * The configuration of the wiki renderer of review comments and descriptions.
 */
public class CrucibleWikiRendererConfiguration implements RendererConfiguration {
}
