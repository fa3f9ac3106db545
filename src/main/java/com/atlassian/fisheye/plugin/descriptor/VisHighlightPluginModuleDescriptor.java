package com.atlassian.fisheye.plugin.descriptor;

/**
 * Plugin module type "vis-highlight".
 */
public class VisHighlightPluginModuleDescriptor extends BaseModuleDescriptor<VisHighlightPluginModule> {
}
