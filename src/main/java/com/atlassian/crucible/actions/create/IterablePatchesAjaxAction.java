/*
 * Answers an AJAX request with the review's other patches that share the given patch's anchor
 * source and can still be added. getResult builds this list on first use and caches it; isFound
 * reports whether the list is non-empty. patchId must be set before either is called.
 */
package com.atlassian.crucible.actions.create;

import com.atlassian.crucible.actions.ReviewBaseAction;
import com.atlassian.xwork.RequireSecurityToken;
import com.evbevex.crucible.model.Patch;
import com.evbevex.crucible.model.managers.PatchManager;
import com.evbevex.crucible.view.PatchListDO;
import com.google.common.base.Objects;
import com.google.common.base.Predicate;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;

import java.util.Collections;

public class IterablePatchesAjaxAction extends ReviewBaseAction {

    private Integer patchId;

    private PatchListDO result;

    public PatchListDO getResult() {
        if (result == null) {
            final Patch patchToAdd = PatchManager.getPatchById(patchId);
            // An unanchored patch cannot have matching patches, so an empty list is cached and
            // returned.
            if (!patchToAdd.isAnchored()) {
                result = new PatchListDO(Collections.<Patch>emptyList(), effectiveUserProvider.getEffectivePrincipal(), sourceFactory);
                return result;
            }
            final String anchorSource = patchToAdd.getAnchorSource();
            @SuppressWarnings("unchecked")
            final ImmutableList<Patch> applicablePatches = ImmutableList.copyOf(Iterables.filter(getPatches(), new Predicate<Patch>() {
                @Override
                public boolean apply(Patch p) {
                    // Keeps patches that are available for adding, are anchored, are not the
                    // requested patch and have the same anchor source; Objects.equal tolerates
                    // null ids.
                    return p.isAvailableForAdding() && p.isAnchored() && !Objects.equal(p.getId(), patchToAdd.getId()) && anchorSource.equals(p.getAnchorSource());
                }
            }));
            result = new PatchListDO(applicablePatches, effectiveUserProvider.getEffectivePrincipal(), sourceFactory);
        }
        return result;
    }

    @RequireSecurityToken(false)
    @Override
    public String execute() throws Exception {
        return super.execute();
    }

    public boolean isFound() {
        return !getResult().getAll().isEmpty();
    }

    public Integer getPatchId() {
        return patchId;
    }

    public void setPatchId(Integer patchId) {
        this.patchId = patchId;
    }
}
