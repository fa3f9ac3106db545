/*
 * Records, for one changeset, each path's diff kind, the change that controls it and optional path
 * info, and then reports which paths are copies, deletions or need a content diff, and whether one
 * combined diff is workable. Callers first feed addDiffPath, addPropertyChanged and
 * setHasExcludedPaths. They may then attach SvnPathInfo and parent oversized or binary flags, and
 * finally ask their questions. The has* flags are latched as each path is added, while get*Paths
 * re-filters the map every time it is iterated. Per-path getters dereference the map entry
 * directly, so asking about a path that was never added throws NullPointerException.
 */
package com.atlassian.fisheye.svn;

import com.evbevex.fisheye.FishEyeSysProps;
import com.evbevex.fisheye.Path;
import com.evbevex.fisheye.logging.Logs;
import com.evbevex.fisheye.svn.SvnAction;
import com.evbevex.fisheye.svn.SvnChangePath;
import com.evbevex.fisheye.svn.SvnLogicalPathMatcher;
import com.evbevex.fisheye.svn.SvnRepositoryInfo;
import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

import org.apache.subversion.javahl.DiffSummary;
import org.apache.subversion.javahl.types.NodeKind;

public class Svn2ChangesetDiffSummary
{
    /**
     * Copied once from the repository's max indexable size at construction; sizes are compared
     * with a strict greater-than.
     */
    private final long maxDiffSize;

    private final Svn2MessageContext context;

    /**
     * When true, canDoCombinedDiff returns false without looking at any path.
     */
    private boolean hasExcludedPaths;

    /**
     * Kept apart from diffPaths; a second change to the same path overwrites the first.
     */
    private final Map<Path, DiffSummary.DiffKind> propertyChanges = new HashMap<Path, DiffSummary.DiffKind>();

    /**
     * At most one DiffInfo per path; addDiffPath decides whether a later change replaces an
     * earlier one.
     */
    private final Map<Path, DiffInfo> diffPaths = new HashMap<>();

    /**
     * Holds paths seen as directories through either the supplied info or the supplied node kind.
     */
    private final Set<Path> dirPaths = new HashSet<>();

    /**
     * These four flags only ever turn from false to true; nothing resets them.
     */
    private boolean hasCopiedPaths;
    private boolean hasDeletedPaths;
    private boolean hasDiffPaths;
    private boolean hasDirectoryCopyTag;

    /**
     * Per-path record. info stays mutable so setInfo can fill it in after the path is added, and
     * both parent flags are false until setParentBinaryOversize sets them.
     */
    private static class DiffInfo
    {
        private final Path path;
        private final SvnChangePath controllingChange;
        private final DiffSummary.DiffKind diffKind;
        private final NodeKind nodeKind;
        private SvnPathInfo info;

        private boolean parentOversized;
        private boolean parentBinary;

        public DiffInfo(final Path path, final SvnChangePath controllingChange, final DiffSummary.DiffKind diffKind, final NodeKind nodeKind, final SvnPathInfo info)
        {
            this.path = path;
            this.controllingChange = controllingChange;
            this.diffKind = diffKind;
            this.nodeKind = nodeKind;
            this.info = info;
        }
    }

    /**
     * An add whose controlling change has a copy source counts as a copy unless that source,
     * resolved at its copy revision, lies under a tag. For example, an add copied from a tag path
     * is not a copy.
     */
    private final Predicate<DiffInfo> isCopy = new Predicate<DiffInfo>()
    {
        public boolean apply(@Nullable final DiffInfo input)
        {
            if (input == null)
                return false;

            final SvnChangePath controllingChange = input.controllingChange;
            if (input.diffKind.equals(DiffSummary.DiffKind.added) && controllingChange.getCopySrcPath() != null)
            {
                final Path srcPath = context.getRepositoryInfo().getLocalPath(controllingChange.getCopySrcPath(), controllingChange.getCopySrcRevision());
                return !context.getRepositoryInfo().getPathMatcher().isTag(srcPath);
            }

            return false;
        }
    };

    private final Predicate<DiffInfo> isDelete = new Predicate<DiffInfo>()
    {
        public boolean apply(@Nullable final DiffInfo input)
        {
            return input != null && input.diffKind.equals(DiffSummary.DiffKind.deleted);
        }
    };

    /**
     * Deletions never need a diff, and adds or changes without a copy source always do. For a
     * copy, a target under a tag gives false and a non-directory controlling change gives true. A
     * directory copy gives true only when its source is a tag, so a directory copied from a
     * non-tag path into a non-tag path gives false.
     */
    private final Predicate<DiffInfo> isDiffRequiring = new Predicate<DiffInfo>()
    {
        public boolean apply(@Nullable final DiffInfo input)
        {
            if (input == null)
                return false;

            if (!input.diffKind.equals(DiffSummary.DiffKind.deleted))
            {
                final String copySrcPath = input.controllingChange.getCopySrcPath();
                if (copySrcPath == null)
                {
                    return true;
                }
                else
                {
                    final SvnRepositoryInfo repositoryInfo = context.getRepositoryInfo();
                    final SvnLogicalPathMatcher pathMatcher = repositoryInfo.getPathMatcher();
                    if (pathMatcher.isTag(input.path))
                    {
                        return false;
                    }
                    else if (input.controllingChange.getNodeKind() != NodeKind.dir)
                    {
                        return true;
                    }
                    else
                    {
                        final Path srcPath = repositoryInfo.getLocalPath(copySrcPath, input.controllingChange.getCopySrcRevision());
                        return pathMatcher.isTag(srcPath);
                    }
                }
            }
            return false;
        }
    };

    /**
     * A directory copy whose target lies under a tag; it switches canDoCombinedDiff to the fixed
     * threshold.
     */
    private final Predicate<DiffInfo> isDirectoryCopyTag = new Predicate<DiffInfo>()
    {
        public boolean apply(@Nullable final DiffInfo input)
        {
            return input != null
                    && input.controllingChange != null
                    && input.controllingChange.getNodeKind() == NodeKind.dir
                    && input.controllingChange.getCopySrcPath() != null
                    && context.getRepositoryInfo().getPathMatcher().isTag(input.path);
        }
    };

    public Svn2ChangesetDiffSummary(final Svn2MessageContext context)
    {
        this.context = context;
        maxDiffSize = context.getRepositoryInfo().getMaxIndexableSize();
    }

    public void setHasExcludedPaths(final boolean hasExcludedPaths)
    {
        this.hasExcludedPaths = hasExcludedPaths;
    }

    public void addPropertyChanged(final Path path, final DiffSummary.DiffKind diffKind)
    {
        propertyChanges.put(path, diffKind);
        Logs.APP_LOG.debug("Adding diff kind " + diffKind + " for path " + path);
    }

    public Map<Path, DiffSummary.DiffKind> getPropertyChanges()
    {
        return propertyChanges;
    }

    /**
     * An add inside a tag, but not at the tag root, is dropped when its controlling change is a
     * copy. It is also dropped when the controlling path is the tag root itself or isAncestor
     * reports it as an ancestor of that root. A dropped path leaves no trace: no map entry, no
     * flag and no directory mark.
     */
    public void addDiffPath(final Path path, final SvnChangePath controllingChange, final DiffSummary.DiffKind diffKind, final NodeKind nodeKind, final SvnPathInfo info)
    {
        final SvnLogicalPathMatcher pathMatcher = context.getRepositoryInfo().getPathMatcher();
        if (SvnAction.isAddAction(controllingChange.getAction()) && pathMatcher.isTag(path) && !pathMatcher.isTagRoot(path))
        {
            if (controllingChange.getCopySrcPath() != null)
                return;
            final Path tagRoot = pathMatcher.getTagRoot(path);
            // The controlling path is resolved at this changeset's revision, not at a copy
            // revision.
            final Path controllingPath = context.getRepositoryInfo().getLocalPath(controllingChange.getPath(), context.getRevision());
            if (controllingPath.equals(tagRoot) || controllingPath.isAncestor(tagRoot))
                    return;
        }

        final DiffInfo diffInfo = new DiffInfo(path, controllingChange, diffKind, nodeKind, info);
        if (diffPaths.containsKey(path))
        {
            // an already recorded path is only replaced when the new change is an add
            if (diffKind.equals(DiffSummary.DiffKind.added))
            {
                diffPaths.put(path, diffInfo);
            }
        }
        else
        {
            diffPaths.put(path, diffInfo);
        }
        // The flags are computed from the new DiffInfo even when the map kept the earlier one. A
        // non-add repeat such as a delete can therefore set hasDeletedPaths while getDeletedPaths,
        // which reads the stored entry, does not list that path.
        hasCopiedPaths = hasCopiedPaths || isCopy.apply(diffInfo);
        hasDeletedPaths = hasDeletedPaths || isDelete.apply(diffInfo);
        hasDiffPaths = hasDiffPaths || isDiffRequiring.apply(diffInfo);
        hasDirectoryCopyTag = hasDirectoryCopyTag || isDirectoryCopyTag.apply(diffInfo);

        // Either source is enough, so a path is marked as a directory even if its info is missing
        // or says otherwise.
        if ((info != null && info.getKind() == NodeKind.dir) || nodeKind == NodeKind.dir)
        {
            dirPaths.add(path);
        }
    }

    public boolean hasCopiedPaths()
    {
        return hasCopiedPaths;
    }

    public Iterable<Path> getCopiedPaths()
    {
        return filterPaths(isCopy);
    }

    public SvnChangePath getControllingChange(final Path path)
    {
        return diffPaths.get(path).controllingChange;
    }

    /**
     * True only when the path is exactly the one its controlling change names; paths beneath that
     * change give false.
     */
    public boolean isControllingPath(final Path path)
    {
        final Path controllingPath = context.getLocalPath(diffPaths.get(path).controllingChange);
        return controllingPath.equals(path);
    }
    
    public DiffSummary.DiffKind getDiffKind(final Path path)
    {
        return diffPaths.get(path).diffKind;
    }

    public SvnPathInfo getInfo(final Path path)
    {
        return diffPaths.get(path).info;
    }

    /**
     * Unknown paths are ignored here, unlike the getters, which throw for them.
     */
    public void setInfo(final Path path, final SvnPathInfo info)
    {
        final DiffInfo diffInfo = diffPaths.get(path);
        if (diffInfo != null)
        {
            diffInfo.info = info;
        }
    }

    /**
     * Unknown paths are ignored; both flags are overwritten together.
     */
    public void setParentBinaryOversize(final Path path, final boolean parentOversize, final boolean parentBinary)
    {
        final DiffInfo diffInfo = diffPaths.get(path);
        if (diffInfo != null)
        {
            diffInfo.parentOversized = parentOversize;
            diffInfo.parentBinary = parentBinary;
        }
    }

    public boolean isDiffOversize(final Path path)
    {
        return isOversize(path) || isParentOversize(path);
    }

    /**
     * Missing info counts as not oversize; a size equal to maxDiffSize is still within the limit.
     */
    public boolean isOversize(final Path path)
    {
        final DiffInfo diffInfo = diffPaths.get(path);
        final SvnPathInfo info = diffInfo.info;
        if (info == null)
            return false;
        return info.getReposSize() > maxDiffSize;
    }

    public boolean isParentOversize(final Path path)
    {
        final DiffInfo diffInfo = diffPaths.get(path);
        return diffInfo.parentOversized;
    }

    public boolean isParentBinary(final Path path)
    {
        final DiffInfo diffInfo = diffPaths.get(path);
        return diffInfo.parentBinary;
    }

    public Iterable<Path> getDiffPaths()
    {
        return filterPaths(isDiffRequiring);
    }

    public Iterable<Path> getAllPaths()
    {
        return diffPaths.keySet();
    }

    public Iterable<SvnChangePath> getDiffControllingChanges()
    {
        return filterControllingChanges(isDiffRequiring);
    }

    public boolean hasDiffPaths()
    {
        return hasDiffPaths;
    }

    public Iterable<Path> getDeletedPaths()
    {
        return filterPaths(isDelete);
    }

    public boolean hasDeletedPaths()
    {
        return hasDeletedPaths;
    }

    /**
     * Collected in a set, so a controlling change shared by many paths appears once and the order
     * is unspecified.
     */
    private Iterable<SvnChangePath> filterControllingChanges(final Predicate<DiffInfo> predicate)
    {
        final Set<SvnChangePath> controllingChanges = new HashSet<SvnChangePath>();
        for (final Map.Entry<Path,DiffInfo> entry: diffPaths.entrySet())
        {
            final DiffInfo info = entry.getValue();
            if (predicate.apply(info))
            {
                controllingChanges.add(info.controllingChange);
            }
        }
        return controllingChanges;
    }

    /**
     * Returns a lazy view: the predicate runs against the current map on each iteration, so later
     * additions show up.
     */
    public Iterable<Path> filterPaths(final Predicate<DiffInfo> predicate)
    {
        return Iterables.filter(diffPaths.keySet(), new Predicate<Path>()
        {
            public boolean apply(@Nullable final Path input)
            {
                return predicate.apply(diffPaths.get(input));
            }
        });
    }

    /**
     * Any excluded path fails. So does any diff-requiring file whose size exceeds the limit or
     * whose parent is flagged oversized; paths without info or not of file kind skip that check.
     * Otherwise it needs more diff-requiring paths than half of all paths: with 10 paths, 6 passes
     * because 6 > 5, and 5 does not. When a directory-copy tag is present, the count is compared
     * to FishEyeSysProps.SVN_TAG_COMBINED_DIFF_THRESHOLD instead.
     */
    public boolean canDoCombinedDiff()
    {
        if (hasExcludedPaths)
                    return false;

        final Iterable<Path> diffablePaths = getDiffPaths();
        for (Path path : diffablePaths)
        {
            final DiffInfo diffInfo = diffPaths.get(path);
            final SvnPathInfo info = diffInfo.info;
            if (info != null && info.getKind() == NodeKind.file)
            {
                if (info.getReposSize() > maxDiffSize || diffInfo.parentOversized) // combined diff would require this blob of data
                {
                    return false;
                }
            }
        }


        // This iterates the lazy view a second time, so the predicate runs again over every path.
        final int numDiffablePaths = Iterables.size(diffablePaths);
        // Integer division, so with 7 paths the bar is more than 3.
        final int numPaths = diffPaths.size();

        if (hasDirectoryCopyTag)
            return numDiffablePaths > FishEyeSysProps.SVN_TAG_COMBINED_DIFF_THRESHOLD;

        return numDiffablePaths > numPaths / 2;
    }

    public boolean isDir(final Path path)
    {
        return dirPaths.contains(path);
    }

    /**
     * Returns the live set, so callers' changes reach later isDir calls.
     */
    public Set<Path> getDirPaths()
    {
        return dirPaths;
    }
}
