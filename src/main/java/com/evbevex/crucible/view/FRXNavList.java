/*
 * Builds the file navigation for a review. Items are placed into one tree per source root, with a
 * separate root per branch for non-Git sources. The trees are then flattened into an indented list
 * in which chains of single-child directories are merged into one row. The constructor collects
 * the items by id, sorts them and inserts each path. getNavList flattens the trees on first call
 * and caches the result.
 */
package com.evbevex.crucible.view;

import com.evbevex.crucible.model.CrucibleRevision;
import com.evbevex.crucible.model.Principal;
import com.evbevex.crucible.revision.source.PatchSource;
import com.evbevex.crucible.revision.source.Source;
import com.evbevex.crucible.revision.source.SourceFactory;
import com.evbevex.crucible.revision.source.UploadSource;
import com.evbevex.crucible.util.SourceUtils;
import com.evbevex.fisheye.Path;
import com.evbevex.fisheye.util.StringUtil;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class FRXNavList {
    private static final String PATH_SEPARATOR = "/";
    private static final String ROOT_PATH = "/";
    private static final String NORMALIZED_ROOT_PATH = new Path("/").getPath();
    /**
     * Orders by source name, then by branch (only for non-Git sources and only when both branches
     * are set), then by path. On equal paths, directories go after files.
     */
    private static final Comparator<FRXDO> FRXDO_PATH_COMPARATOR = new Comparator<FRXDO>() {
        public int compare(FRXDO x, FRXDO y) {
            String xSource = x.getFrx().getFileRevision().getSourceName();
            String ySource = y.getFrx().getFileRevision().getSourceName();
            int sourceResult = xSource.compareTo(ySource);
            if (sourceResult != 0)
                return sourceResult;

            if (isNotGit(x, y)) {
                String xBranch = x.getFrx().getFileRevision().getBranch();
                String yBranch = y.getFrx().getFileRevision().getBranch();
                if (xBranch != null && yBranch != null) {
                    int branchResult = xBranch.compareTo(yBranch);
                    if (branchResult != 0)
                        return branchResult;
                }
            }

            int pathResult = x.getFePath().compareTo(y.getFePath());
            if (pathResult == 0) {
                // on equal paths, directories sort after files
                if (x.isDir() && y.isDir()) {
                    return 0;
                } else if (x.isDir()) {
                    return 1;
                } else if (y.isDir()) {
                    return -1;
                } else {
                    return 0;
                }
            }

            return pathResult;

        }

        private boolean isNotGit(FRXDO x, FRXDO y) {
            assert x.getSource().equals(y.getSource());
            return !SourceUtils.isGit(x.getSource());
        }
    };

    /**
     * Mutable tree node used only while building. A source root has depth -1, so the first path
     * component under it has depth 0.
     */
    private static class FRXNavTreeNode {
        /**
         * A multimap lets one name hold several nodes, because addPath always creates a fresh node
         * for the last component even when the name is already present.
         */
        final Multimap<String, FRXNavTreeNode> nodes = ArrayListMultimap.create();
        final String name;
        final Integer depth;
        /**
         * -1 marks a node with no review item attached, such as an intermediate directory.
         */
        int frxId = -1;
        int commentCount;
        int unreadCommentCount;
        String extension;
        boolean isInReview = false;
        boolean isSourceNode = false;

        FRXNavTreeNode(String name, int depth) {
            this.name = name;
            this.depth = depth;
        }

        boolean isLeaf() {
            return nodes.isEmpty();
        }

        boolean hasOneChild() {
            return nodes.size() == 1;
        }

        void addNode(FRXNavTreeNode node) {
            nodes.put(node.name, node);
        }

        List<FRXNavTreeNode> getNodes() {
            return new ArrayList<FRXNavTreeNode>(nodes.values());
        }

        FRXNavTreeNode getFirst() {
            // Assumes at least one child exists.
            return nodes.values().iterator().next();
        }

        /**
         * When a name has several nodes, the one added first is reused. Null is returned when the
         * name has no node.
         */
        FRXNavTreeNode getNode(String name) {
            Collection<FRXNavTreeNode> nodesForName = nodes.get(name);
            return nodesForName != null && !nodesForName.isEmpty() ? nodesForName.iterator().next() : null;
        }
    }

    private List<FRXNavListNode> flattenedNodes = null;

    /**
     * Keyed by item id in insertion order. A repeated id replaces the earlier value but keeps its
     * original position.
     */
    private final Map<Integer, FRXDO> frxDOs;
    private final Principal currentPrincipal;
    private final SourceFactory sourceFactory;
    private final Map<String, FRXNavTreeNode> sourceRoots = new TreeMap<String, FRXNavTreeNode>();

    public FRXNavList(Iterator<FRXDO> frxs, SourceFactory sourceFactory, Principal currentPrincipal) {
        this.sourceFactory = sourceFactory;
        this.currentPrincipal = currentPrincipal;

        frxDOs = new LinkedHashMap<Integer, FRXDO>();
        while (frxs.hasNext()) {
            FRXDO frxDO = frxs.next();
            if (frxDO != null) {
                frxDOs.put(frxDO.getId(), frxDO);
            }
        }
        buildNavList(frxDOs.values());
    }

    private void buildNavList(Collection<FRXDO> frxDos) {
        // Sorting before insertion fixes child order in the multimap, which decides which
        // same-named node getNode reuses and which child getFirst returns.
        List<FRXDO> list = new ArrayList<FRXDO>(frxDos);
        Collections.sort(list, FRXDO_PATH_COMPARATOR);

        for (FRXDO frxDO : list) {
            Path path = frxDO.getFePath();
            CrucibleRevision fileRevision = frxDO.getFrx().getFileRevision();
            String branch = fileRevision.getBranch();
            String source = fileRevision.getSourceName();
            // addPath returns the new leaf for this item, and the item's id, extension and comment
            // counts are stored on it.
            FRXNavTreeNode added = addPath(source, branch, path);
            added.extension = path.getExtension();
            added.frxId = frxDO.getId();
            added.commentCount = frxDO.getTotalCommentCount();
            added.unreadCommentCount = frxDO.getTotalUnreadCommentCount();
        }
    }

    private FRXNavTreeNode getSourceNode(String sourceName, String branch) {
        // Empty names are rejected as well as null.
        if (StringUtil.nullOrEmpty(sourceName))
            throw new IllegalArgumentException("sourceName cannot be null");

        // All upload sources share the single root key "UPLOAD:".
        if (sourceName.startsWith("UPLOAD:"))
            sourceName = "UPLOAD:";

        Source source = sourceFactory.getSource(sourceName, currentPrincipal);
        // For source "repo" on branch "dev", a non-Git source gets key "repo-dev"; a Git source,
        // or an empty branch, gets just "repo".
        String sourceRootKey = (!StringUtil.nullOrEmpty(branch) && !SourceUtils.isGit(source)) ? sourceName + "-" + branch : sourceName;

        FRXNavTreeNode sourceNode = sourceRoots.get(sourceRootKey);
        if (sourceNode == null) {
            // The raw source name is kept as the label when the factory returns no Source.
            String name = sourceName;
            if (source != null) {
                if (source instanceof PatchSource) {
                    name = ((PatchSource) source).getDisplayName();
                } else if (source instanceof UploadSource) {
                    name = "Attachments";
                } else if (SourceUtils.isGit(source)) {
                    name = source.getName();
                } else if (!StringUtil.nullOrEmpty(branch)) {
                    name = source.getName() + " (" + branch + ")";
                } else {
                    name = source.getName();
                }
            }
            // Depth -1 makes the root path node that hangs under it sit at depth 0.
            sourceNode = new FRXNavTreeNode(name, -1);
            sourceNode.isSourceNode = true;
            sourceRoots.put(sourceRootKey, sourceNode);
        }
        return sourceNode;
    }

    private FRXNavTreeNode addPath(String source, String branch, Path path) {
        FRXNavTreeNode node = getSourceNode(source, branch);

        // The normalized root is prepended so every path hangs from a root node: components a, b
        // become [root, a, b].
        List<String> componentsIncludingRoot = new ArrayList<String>(Arrays.asList(NORMALIZED_ROOT_PATH));
        componentsIncludingRoot.addAll(Arrays.asList(path.getComponents()));

        // walk the components from the root, reusing existing nodes; the last
        // component always gets a new node marked as in review
        for (int i = 0; i < componentsIncludingRoot.size(); i++) {
            final String component = componentsIncludingRoot.get(i);
            FRXNavTreeNode tmpNode = node.getNode(component);
            final boolean isUnseenComponent = tmpNode == null;
            final boolean isFrxComponent = i == componentsIncludingRoot.size() - 1;

            if (isUnseenComponent || isFrxComponent) {
                // Each new node sits one level below its parent.
                tmpNode = new FRXNavTreeNode(component, node.depth + 1);
                tmpNode.isInReview = isFrxComponent;
                node.addNode(tmpNode);
            }

            node = tmpNode;
        }
        return node;
    }

    /**
     * One row of the flattened list. paths holds a single name, or several names when a chain of
     * directories was merged into this row.
     */
    public static class FRXNavListNode {
        private final List<String> paths = new ArrayList<String>();
        private final Integer frxId;
        private int depth;
        private final boolean isLeaf;
        private final int commentCount;
        private final int unreadCommentCount;
        private final String extension;
        private FRXDO frxDO;
        private boolean isInReview = false;
        private boolean isSourceNode = false;

        public FRXNavListNode(String path, Integer frxId, int depth, boolean isLeaf, int commentCount, int unreadCommentCount, String extension) {
            addPath(path);
            this.frxId = frxId;
            this.depth = depth;
            this.isLeaf = isLeaf;
            this.commentCount = commentCount;
            this.unreadCommentCount = unreadCommentCount;
            this.extension = extension;
        }

        public String getPath() {
            // The root alone renders as "/". When the root leads other names it is dropped: [root,
            // "src", "main"] renders as "src/main".
            if (paths.size() == 1 && paths.get(0).equals(NORMALIZED_ROOT_PATH)) {
                return ROOT_PATH;
            } else if (paths.size() > 1 && paths.get(0).equals(NORMALIZED_ROOT_PATH)) {
                return StringUtil.join(paths.subList(1, paths.size()), PATH_SEPARATOR);
            } else {
                return StringUtil.join(paths, PATH_SEPARATOR);
            }
        }

        public boolean isInReview() {
            return isInReview;
        }

        public boolean isSourceNode() {
            return isSourceNode;
        }

        public void addPath(String p) {
            // Null and empty names are dropped, apart from the normalized root itself.
            if (NORMALIZED_ROOT_PATH.equals(p) || !StringUtil.nullOrEmpty(p))
                paths.add(p);
        }

        public String getExtension() {
            return extension;
        }

        public Integer getFrxId() {
            return frxId;
        }

        public int getDepth() {
            return depth;
        }

        public boolean isLeaf() {
            return isLeaf;
        }

        public int getCommentCount() {
            return commentCount;
        }

        public int getUnreadCommentCount() {
            return unreadCommentCount;
        }

        public FRXDO getFrxDO() {
            return frxDO;
        }

        public void setFrxDO(FRXDO frxDO) {
            this.frxDO = frxDO;
        }
    }


    /**
     * Flattens the trees of all sources into a single list, built once and cached.
     *
     * @return list of nodes
     */
    public List<FRXNavListNode> getNavList() {
        // Sources appear in the sorted order of their root keys.
        if (flattenedNodes == null) {
            flattenedNodes = new ArrayList<FRXNavListNode>();
            for (FRXNavTreeNode sourceNode : sourceRoots.values()) {
                List<FRXNavListNode> sourceNodes = addSourceNodes(sourceNode);
                flattenedNodes.addAll(sourceNodes);
            }
        }
        return flattenedNodes;
    }

    private List<FRXNavListNode> addSourceNodes(FRXNavTreeNode sourceNode) {
        List<FRXNavListNode> nodes = new ArrayList<FRXNavListNode>();
        // A source root with no children yields an empty list.
        if (!sourceNode.isLeaf()) {
            addChildNodes(sourceNode, nodes, 0);
        }

        // remove "/" node when not straddling filePaths
        if (nodes.size() > 1) {
            // Index 0 is the source row and index 1 its root row. When that root row is exactly
            // "/" and is not itself under review, it is removed and every row after it moves up
            // one level.
            FRXNavListNode node = nodes.get(1);
            if (node.getPath().equals("/") && !node.isInReview()) {
                nodes.remove(1);
                for (int i = 1; i < nodes.size(); i++) {
                    nodes.get(i).depth -= 1;
                }
            }
        }
        return nodes;
    }

    private void addChildNodes(FRXNavTreeNode node, List<FRXNavListNode> nodes, int compressionCount) {
        // Depth is reduced by the number of directories already merged into rows above.
        int depth = node.depth - compressionCount;
        FRXNavListNode listNode = new FRXNavListNode(node.name, node.frxId, depth, node.isLeaf(), node.commentCount, node.unreadCommentCount, node.extension);
        listNode.isInReview = node.isInReview;
        listNode.isSourceNode = node.isSourceNode;
        if (frxDOs != null && node.frxId >= 0) {
            listNode.setFrxDO(frxDOs.get(node.frxId));
        }
        nodes.add(listNode);

        // collapse chains of single-child directories into this list node
        while (!sourceRoots.values().contains(node) && node.hasOneChild() && !node.isInReview) {
            node = node.getFirst();

            // stop at a leaf or at a node that is part of the review
            if (node.isLeaf() || node.frxId >= 0) {
                // For example, a row "a" at depth 1 whose only child is the non-review directory
                // "b" becomes "a/b" with compression 1. A child "c" at depth 3 under "b" is then
                // listed at depth 2.
                addChildNodes(node, nodes, compressionCount);
                return;
            } else {
                listNode.addPath(node.name);
                compressionCount++;
            }
        }

        List<FRXNavTreeNode> children = node.getNodes();
        // Directory nodes come first, sorted by name, followed by leaves. Among leaves, those
        // whose item is a directory come before files, and ties are broken by name. This relies on
        // every leaf carrying an id present in frxDOs.
        Collections.sort(children, new Comparator<FRXNavTreeNode>() {
            public int compare(FRXNavTreeNode n1, FRXNavTreeNode n2) {
                if (n1.isLeaf() && n2.isLeaf()) {
                    FRXDO do1 = frxDOs.get(n1.frxId);
                    FRXDO do2 = frxDOs.get(n2.frxId);
                    if (do1.isDir() == do2.isDir()) {
                        return n1.name.compareTo(n2.name);
                    } else {
                        return do1.isDir() ? -1 : 1;
                    }
                } else if (n1.isLeaf() || n2.isLeaf()) {
                    return n1.isLeaf() ? 1 : -1;
                } else {
                    return n1.name.compareTo(n2.name);
                }
            }
        });

        for (FRXNavTreeNode n : children) {
            addChildNodes(n, nodes, compressionCount);
        }
    }
}
