/*
 * Builds display snapshots of the plugins known to the injected PluginAccessor, for an admin page
 * that lists plugins and their modules and offers enable and disable links. getPluginData makes
 * one PluginData per plugin from pluginAccessor.getPlugins(). Each PluginData constructor then
 * makes a PluginModuleData per module descriptor, reading enabled state from the same accessor.
 * Both data classes turn their state string into a link label and query string through the shared
 * private static helpers, so only "Enabled" and "Disabled" get an action and "Error" gets null.
 * Passing the previous snapshot lets each plugin be flagged as newly found.
 */
package com.evbevex.fisheye.web.admin.actions.plugins;

import com.atlassian.plugin.ModuleDescriptor;
import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.descriptors.UnloadableModuleDescriptor;
import com.atlassian.plugin.descriptors.UnrecognisedModuleDescriptor;
import com.atlassian.plugin.impl.UnloadablePlugin;
import com.evbevex.fisheye.util.StringUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("pluginDataFactory")
public class PluginDataFactory {
    /**
     * Single source of the plugin list and of enabled state; it is also handed to each PluginData
     * constructor.
     */
    private PluginAccessor pluginAccessor;
    /**
     * Values written into the type= and action= parts of the query string built by
     * getActionParameters; PLUGIN and MODULE pick the type, ENABLE and DISABLE the action.
     */
    public static final String PLUGIN = "plugin";
    public static final String MODULE = "module";
    public static final String ENABLE = "enable";
    public static final String DISABLE = "disable";

    @Autowired
    public PluginDataFactory(PluginAccessor pluginAccessor) {
        this.pluginAccessor = pluginAccessor;
    }

    /**
     * Snapshot of one plugin, computed entirely in the constructor. Equality and hash use only the
     * key, so contains() on an earlier snapshot matches a plugin by key whatever its state was
     * then.
     */
    public static class PluginData {
        private String name;
        private String key;
        private String description;
        private String version;
        private String state;
        private String errorMessage;
        private boolean configurable;
        private List<PluginModuleData> modules = new ArrayList<PluginModuleData>();
        private boolean newlyFound = false;
        private boolean highlighted = false;
        private String vendor;

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            PluginData that = (PluginData) o;

            // Two instances whose keys are both null compare equal.
            return key != null ? key.equals(that.key) : that.key == null;

        }

        @Override
        public int hashCode() {
            return key != null ? key.hashCode() : 0;
        }

        /**
         * A null previousPlugins leaves newlyFound false, and a null highlightKey highlights
         * nothing.
         */
        public PluginData(Plugin plugin, PluginAccessor pluginAccessor, Collection<PluginData> previousPlugins, String highlightKey) {
            name = plugin.getName();
            key = plugin.getKey();
            // Falls back to the key when the plugin reports no name, so the listing and
            // PluginNameComparator have text to work with.
            if (StringUtil.nullOrEmpty(name)) name = key;

            // An UnloadablePlugin failed to load, so its description, version, enabled state and
            // configurability are not consulted and its error text is shown instead.
            boolean hasError = plugin instanceof UnloadablePlugin;

            description = hasError ? "" : plugin.getPluginInformation().getDescription();
            version = hasError ? "" : plugin.getPluginInformation().getVersion();
            state = hasError ? "Error" : (pluginAccessor.isPluginEnabled(plugin.getKey()) ? "Enabled" : "Disabled");
            errorMessage = hasError ? ((UnloadablePlugin) plugin).getErrorText() : "";

            // Relies on key-based equals: with previous keys {a, b}, plugin c gives true and
            // plugin a gives false.
            newlyFound = previousPlugins != null && !previousPlugins.contains(this);

            highlighted = !hasError && highlightKey != null && key.equals(highlightKey);

            // Configurable needs all three: the plugin loaded, it is enabled, and its information
            // has a "configure.url" parameter.
            configurable = !hasError
                    && pluginAccessor.isPluginEnabled(plugin.getKey())
                    && plugin.getPluginInformation().getParameters().get("configure.url") != null;

            // Each module clears one of these two flags; with no modules neither is cleared, which
            // is why the summary below requires at least one module.
            boolean allModulesEnabled = true;
            boolean allModulesDisabled = true;
            for (ModuleDescriptor m : plugin.getModuleDescriptors()) {
                boolean moduleHasError = false;
                String errorText = "";
                if (m instanceof UnloadableModuleDescriptor) {
                    errorText = ((UnloadableModuleDescriptor) m).getErrorText();
                    moduleHasError = true;
                }
                // An independent check rather than else-if, so a descriptor matching both types
                // ends up with this error text.
                if (m instanceof UnrecognisedModuleDescriptor) {
                    errorText = ((UnrecognisedModuleDescriptor) m).getErrorText();
                    moduleHasError = true;
                }

                // Asked even for errored modules, so they still clear one of the all-enabled or
                // all-disabled flags.
                final boolean moduleEnabled = pluginAccessor.isPluginModuleEnabled(m.getCompleteKey());

                if (moduleEnabled) {
                    allModulesDisabled = false;
                } else {
                    allModulesEnabled = false;
                }
                modules.add(new PluginModuleData(
                        m.getCompleteKey(),
                        m.getName(),
                        m.getDescription(),
                        moduleHasError ? "Error" : (moduleEnabled ? "Enabled" : "Disabled"),
                        errorText));
            }

            // Read even when hasError, unlike description and version above.
            vendor = plugin.getPluginInformation().getVendorName();

            // Wrapped after the loop has filled the list, so callers of getModules cannot change
            // it.
            modules = Collections.unmodifiableList(modules);

            // For a loaded plugin with modules, errorMessage becomes a summary: 2 of 3 modules
            // enabled gives "Some modules disabled.", 0 of 3 gives "All modules disabled.", 3 of 3
            // gives "All modules enabled." An errored plugin keeps its load error text.
            if (!hasError && plugin.getModuleDescriptors().size() > 0) {
                errorMessage = "Some modules disabled.";
                if (allModulesDisabled) errorMessage = "All modules disabled.";
                else if (allModulesEnabled) errorMessage = "All modules enabled.";
            }
        }

        public String getName() {
            return name;
        }

        public String getKey() {
            return key;
        }

        public String getDescription() {
            return description;
        }

        public String getState() {
            return state;
        }

        public String getErrorMessage() {
            return errorMessage;
        }

        public Collection<PluginModuleData> getModules() {
            return modules;
        }

        public boolean isNewlyFound() {
            return newlyFound;
        }

        /**
         * Null when state is "Error", since the helper only handles "Enabled" and "Disabled".
         */
        public String getActionParameters() {
            return PluginDataFactory.getActionParameters(key, PluginDataFactory.PLUGIN, state);
        }

        public String getActionName() {
            return PluginDataFactory.getActionName(state);
        }

        public boolean isConfigurable() {
            return configurable;
        }

        public String getVersion() {
            return version;
        }

        public String getVendor() {
            return vendor;
        }
    }

    /**
     * Case-insensitive order by display name, which is the key when the plugin has no name.
     */
    public static class PluginNameComparator implements Comparator<PluginData> {
        @Override
        public int compare(PluginData left, PluginData right) {
            return left.getName().compareToIgnoreCase(right.getName());
        }
    }

    /**
     * The label is the opposite of the current state: "Enabled" gives "Disable", "Disabled" gives
     * "Enable", and anything else, such as "Error", gives null.
     */
    private static String getActionName(String state) {
        return state.equals("Enabled") ? "Disable" : (state.equals("Disabled") ? "Enable" : null);
    }

    /**
     * For example key "p1", type PLUGIN, state "Disabled" gives
     * "key=p1&type=plugin&action=enable"; any other state returns null.
     */
    private static String getActionParameters(String key, String type, String state) {
        final String action;
        if (state.equals("Enabled")) {
            action = DISABLE;
        } else if (state.equals("Disabled")) {
            action = ENABLE;
        } else {
            return null;
        }
        return "key=" + key +
                "&type=" + type +
                "&action=" + action;
    }

    /**
     * Returns a new unsorted list in the accessor's iteration order; callers can sort it with
     * PluginNameComparator. previous and highlightKey are forwarded to every PluginData.
     */
    public Collection<PluginData> getPluginData(Collection<PluginData> previous, String highlightKey) {
        final ArrayList<PluginData> plugins = new ArrayList<PluginData>();
        for (Plugin p : pluginAccessor.getPlugins()) {
            plugins.add(new PluginData(p, pluginAccessor, previous, highlightKey));
        }
        return plugins;
    }

    /**
     * View of one module; its state string comes from the PluginData constructor as "Error",
     * "Enabled" or "Disabled".
     */
    public static class PluginModuleData {
        private String key;
        private String name;
        private String description;
        private String state;
        private String errorMessage;

        public PluginModuleData(String key, String name, String description, String state, String errorMessage) {
            this.key = key;
            this.name = name;
            // Falls back to the complete module key when the descriptor has no name.
            if (StringUtil.nullOrEmpty(name)) this.name = key;
            this.description = description;
            this.state = state;
            this.errorMessage = errorMessage;
        }

        public String getKey() {
            return key;
        }

        public String getName() {
            return name;
        }

        public String getDescription() {
            return description;
        }

        public String getState() {
            return state;
        }

        public String getErrorMessage() {
            return errorMessage;
        }

        public String getActionParameters() {
            // Uses type "module", so key here is the complete module key rather than a plugin key.
            return PluginDataFactory.getActionParameters(key, PluginDataFactory.MODULE, state);
        }

        public String getActionName() {
            return PluginDataFactory.getActionName(state);
        }
    }
}
