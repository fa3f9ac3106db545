package com.atlassian.fisheye.plugin.descriptor;

import com.atlassian.crucible.scm.SCMModule;

/**
 * Plugin module type "scm": a source of repositories for reviews.
 */
public class SCMModuleDescriptor extends BaseModuleDescriptor<SCMModule> {
}
