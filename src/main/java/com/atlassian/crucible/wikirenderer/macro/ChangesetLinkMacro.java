package com.atlassian.crucible.wikirenderer.macro;

import com.atlassian.renderer.v2.macro.Macro;

/**
 * The {cs} macro of review comments: a link to a changeset, to the changeset page when the
 * repository browser is present.
 */
public class ChangesetLinkMacro implements Macro {
    private final boolean fishEye;

    public ChangesetLinkMacro(boolean fishEye) {
        this.fishEye = fishEye;
    }
}
