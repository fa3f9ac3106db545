package com.atlassian.fisheye.plugin.descriptor;

/**
 * Plugin module type "gutter-renderer".
 */
public class GutterRendererModuleDescriptor extends BaseModuleDescriptor<GutterRenderer> {
}
