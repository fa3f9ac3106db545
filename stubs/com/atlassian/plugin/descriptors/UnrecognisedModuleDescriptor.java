// Stand-in for the vendor's plugin framework (com.atlassian.plugin.descriptors):
// a plain stand-in; no plugins are loaded from jars.
package com.atlassian.plugin.descriptors;

import com.atlassian.plugin.ModuleDescriptor;

/**
 * A module of an unknown type; since no plugins are loaded, none exists.
 */
public abstract class UnrecognisedModuleDescriptor implements ModuleDescriptor<Void>
{
    public abstract String getErrorText();
}
