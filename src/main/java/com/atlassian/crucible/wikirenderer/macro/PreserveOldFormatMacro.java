package com.atlassian.crucible.wikirenderer.macro;

import com.atlassian.crucible.wikirenderer.CrucibleRendererComponent;
import com.atlassian.renderer.v2.macro.Macro;

/**
 * The {preserve-old} macro: text written before wiki markup was used, shown as it was with only
 * its links added.
 */
public class PreserveOldFormatMacro implements Macro {
    private final CrucibleRendererComponent rendererComponent;

    public PreserveOldFormatMacro(CrucibleRendererComponent rendererComponent) {
        this.rendererComponent = rendererComponent;
    }
}
