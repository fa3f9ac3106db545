package com.atlassian.fisheye.plugin.descriptor;

/**
 * A plugin module that highlights changesets in the commit graph.
 */
public interface VisHighlightPluginModule {
}
