/*
 * Keeps a copy of a patch list sorted by id and exposes it as PatchDO views, as a further list of
 * only the patches available for adding, and as groups keyed by each patch's source name. The
 * principal and source factory are passed on to every PatchDO and are used by groups to look up a
 * source's display name.
 */
package com.evbevex.crucible.view;

import com.evbevex.crucible.model.Patch;
import com.evbevex.crucible.model.Principal;
import com.evbevex.crucible.revision.source.SourceFactory;
import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;
import com.google.common.collect.ImmutableCollection;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableListMultimap;
import com.google.common.collect.ImmutableMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Ordering;

import java.util.Collection;
import java.util.Comparator;
import java.util.List;

import javax.annotation.Nullable;

public class PatchListDO {

    private final List<Patch> patches;

    private final Principal principal;

    private final SourceFactory sourceFactory;

    public PatchListDO(List<Patch> patches, Principal principal, SourceFactory sourceFactory) {
        // A patch with a null id compares equal to any other patch; sortedCopy leaves the caller's
        // list unchanged.
        this.patches = Ordering.from(new Comparator<Patch>() {
            public int compare(Patch o1, Patch o2) {
                if (o1.getId() == null || o2.getId() == null) {
                    return 0;
                }
                else {
                    return o1.getId().compareTo(o2.getId());
                }
            }
        }).sortedCopy(patches);
        this.principal = principal;
        this.sourceFactory = sourceFactory;
    }

    public List<PatchDO> getAll() {
        // Lists.transform gives a lazy view, so each element access builds a new PatchDO and that
        // PatchDO's cached results are not kept between accesses.
        return Lists.transform(patches, new PatchToPatchDO());
    }

    public PatchListDO getAvailableForAdding() {
        // Builds a new list of only the patches available for adding; the constructor sorts it
        // again.
        return new PatchListDO(ImmutableList.copyOf(Collections2.filter(patches, new Predicate<Patch>() {
            public boolean apply(Patch patch) {
                return patch.isAvailableForAdding();
            }
        })), principal, sourceFactory);
    }

    public List<PatchGroupDO> getGroupedBySource() {
        // Patches with a null source name are left out; the multimap keeps keys in first-seen
        // order and each key's patches in id order.
        ImmutableListMultimap.Builder<String, PatchDO> builder = ImmutableListMultimap.builder();
        for (PatchDO patchDO : getAll()) {
            final String sourceName = patchDO.getSourceName();
            if (sourceName != null) {
                builder.put(sourceName, patchDO);
            }
        }
        ImmutableMultimap<String, PatchDO> groupedPatchDOs = builder.build();
        ImmutableList.Builder<PatchGroupDO> groups = ImmutableList.builder();
        for (String key : groupedPatchDOs.keySet()) {
            ImmutableCollection<PatchDO> patchDOs = groupedPatchDOs.get(key);
            groups.add(new PatchGroupDO(key, patchDOs));
        }
        return groups.build();
    }

    /**
     * A non-static inner class, so each group reads the enclosing list's sourceFactory and
     * principal.
     */
    public class PatchGroupDO {

        private final String source;
        private final Collection<PatchDO> patchDOs;

        public PatchGroupDO(String source, Collection<PatchDO> patchDOs) {
            this.source = source;
            this.patchDOs = patchDOs;
        }

        public String getSource() {
            return source;
        }

        public String getSourceName() {
            // Looks up the source on every call to get its display name, while getSource returns
            // the raw key.
            return sourceFactory.getSource(source, principal).getDisplayName();
        }

        public Collection<PatchDO> getPatchDOs() {
            return patchDOs;
        }
    }

    private class PatchToPatchDO implements Function<Patch, PatchDO> {
        public PatchDO apply(@Nullable Patch patch) {
            return new PatchDO(patch, principal, sourceFactory);
        }
    }

}
