package com.evbevex.fisheye.diff.view;

import com.atlassian.fisheye.plugin.descriptor.GutterRendererModuleDescriptor;
import com.atlassian.fisheye.ui.filedecoration.LineDecorator;
import com.atlassian.plugin.PluginAccessor;
import com.evbevex.crucible.model.CrucibleRevision;
import com.evbevex.fisheye.config.SpringContext;
import com.evbevex.fisheye.diff.DiffInfo;
import com.evbevex.fisheye.diff.DiffOpts;
import com.evbevex.fisheye.logging.Logs;
import com.evbevex.fisheye.vis.Gutter;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Lays out the sections of a diff as rows (line pairs), unified or side by side.
 */
public class DiffPrinter {
    private final List<? extends SectionView> sectionViews;
    private final DiffInfo diffInfo;
    private boolean sideBySide;

    public DiffPrinter(List<? extends SectionView> sectionViews, DiffInfo diffInfo, DiffOpts diffOpts) {
        this.sectionViews = sectionViews;
        this.diffInfo = diffInfo;
        this.sideBySide = diffOpts != null && diffOpts.sideBySide();
    }

    /**
     * Side by side is only shown when asked for and there is an old revision to show beside the new.
     */
    public boolean isSideBySide() {
        return sideBySide && diffInfo.getFromRev() != null;
    }

    public void setSideBySide(boolean sideBySide) {
        this.sideBySide = sideBySide;
    }

    /**
     * @return the rows of all sections in order
     */
    public Iterator<LinePair> getLinePairIterator() {
        boolean sbs = isSideBySide();
        List<LinePair> pairs = new ArrayList<LinePair>();
        for (SectionView view : sectionViews) {
            pairs.addAll(view.getLinePairs(sbs));
        }
        return pairs.iterator();
    }

    /**
     * @return the plugin gutters shown beside the new revision
     */
    public List<Gutter> getPluginGutters() {
        return getPluginGutters(diffInfo.getSourceName(), diffInfo.getToPath(), diffInfo.getToRev());
    }

    /**
     * The plugin gutters a diff of the given revisions shows, without building the diff.
     */
    public static List<Gutter> getPluginGutters(CrucibleRevision fromRevision, CrucibleRevision toRevision, DiffOpts diffOpts) {
        if (toRevision == null) {
            return new ArrayList<Gutter>();
        }
        return getPluginGutters(toRevision.getSourceName(), toRevision.getPath(), toRevision.getRevision());
    }

    private static List<Gutter> getPluginGutters(String repository, String path, String revision) {
        List<Gutter> gutters = new ArrayList<Gutter>();
        try {
            PluginAccessor pluginAccessor = SpringContext.getComponentByClass(PluginAccessor.class);
            if (pluginAccessor == null) {
                return gutters;
            }
            for (GutterRendererModuleDescriptor d : pluginAccessor.getEnabledModuleDescriptorsByClass(GutterRendererModuleDescriptor.class)) {
                for (LineDecorator decorator : d.getModule().getAnnotationDecorators(repository, path, revision)) {
                    gutters.add(new Gutter(decorator));
                }
            }
        } catch (Exception e) {
            Logs.APP_LOG.warn("problem getting gutter renderers, skipping", e);
        }
        return gutters;
    }
}
