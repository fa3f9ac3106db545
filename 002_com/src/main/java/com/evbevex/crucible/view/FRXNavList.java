/*
 * Builds the file navigation list for a set of review items. Each item's path is inserted into a
 * tree rooted per source, and per branch for non-Git sources. The constructor collects the items
 * by id and builds the trees at once. getNavList flattens the trees on its first call and returns
 * that same list afterwards. While flattening, chains of directories that have a single child and
 * no item are folded into one entry whose path joins their names, and the depths below are reduced
 * by the number of folded levels.
 */
package com.evbevex.crucible.view;

import com.evbevex.crucible.model.CrucibleRevision;
import com.evbevex.crucible.model.Patch;
import com.evbevex.crucible.model.Principal;
import com.evbevex.crucible.revision.source.PatchSource;
import com.evbevex.crucible.revision.source.Source;
import com.evbevex.crucible.revision.source.SourceFactory;
import com.evbevex.crucible.revision.source.UploadSource;
import com.evbevex.crucible.upload.UploadItem;
import com.evbevex.crucible.util.SourceUtils;
import com.evbevex.fisheye.Path;
import com.evbevex.fisheye.util.DateHelper;
import com.evbevex.fisheye.util.MultiMap;
import com.evbevex.fisheye.util.StringUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class FRXNavList {

    private static final String PATH_SEPARATOR = "/";
    private static final String ROOT_PATH = "/";
    private static final String NORMALIZED_ROOT_PATH = new Path(ROOT_PATH).getPath();
    /**
     * Orders items by source name, then by branch for non-Git sources when both branches are set,
     * then by path. On equal paths a file sorts before a directory. This fixes the order in which
     * buildNavList inserts paths.
     */
    private static final Comparator<FRXDO> FRXDO_PATH_COMPARATOR = new Comparator<FRXDO>() {
        public int compare(FRXDO x, FRXDO y) {
            final String xSource = x.getFrx().getFileRevision().getSourceName();
            final String ySource = y.getFrx().getFileRevision().getSourceName();
            final int sourceResult = xSource.compareTo(ySource);
            if (sourceResult != 0) return sourceResult;
            if (isNotGit(x, y)) {
                final String xBranch = x.getFrx().getFileRevision().getBranch();
                final String yBranch = y.getFrx().getFileRevision().getBranch();
                if (xBranch != null && yBranch != null) {
                    final int branchResult = xBranch.compareTo(yBranch);
                    if (branchResult != 0) return branchResult;
                }
            }
            final int pathResult = x.getFePath().compareTo(y.getFePath());
            if (pathResult == 0) {
                return (x.isDir() == y.isDir())? 0 : (x.isDir()? 1 : -1);
            }
            return pathResult;
        }

        private boolean isNotGit(FRXDO x, FRXDO y) {
            assert x.getSource().equals(y.getSource());
            return !SourceUtils.isGit(x.getSource());
        }
    };

    /**
     * Cache of the flattened list, filled by the first getNavList call.
     */
    private List<FRXNavListNode> flattenedNodes = null;
    /**
     * Items keyed by id in arrival order; a later item with the same id replaces the earlier value
     * but keeps its position. The map is also used to sort leaves and to attach items to list
     * entries.
     */
    private final Map<Integer, FRXDO> frxDOs;
    private final Principal currentPrincipal;
    private final SourceFactory sourceFactory;
    /**
     * One tree per source-and-branch key; because this is a TreeMap, getNavList emits sources in
     * key order.
     */
    private final Map<String, FRXNavTreeNode> sourceRoots = new TreeMap<String, FRXNavTreeNode>();
    /**
     * A tree node is keyed in its parent by name. The multimap lets several children share a name,
     * and getNode returns the first of them. frxId stays -1 on nodes that carry no review item.
     * Source nodes sit at depth -1, so the root component below them gets depth 0.
     */
    private static class FRXNavTreeNode {
        final MultiMap<String, FRXNavTreeNode> nodes = MultiMap.newInstance();
        final String name;
        final Integer depth;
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
            nodes.add(node.name, node);
        }

        List<FRXNavTreeNode> getNodes() {
            return new ArrayList<FRXNavTreeNode>(nodes.values());
        }

        FRXNavTreeNode getFirst() {
            return nodes.values().iterator().next();
        }

        FRXNavTreeNode getNode(String name) {
            return nodes.getFirst(name);
        }
    }

    public FRXNavList(Iterator<FRXDO> frxs, SourceFactory sourceFactory, Principal currentPrincipal) {
        this.sourceFactory = sourceFactory;
        this.currentPrincipal = currentPrincipal;
        this.frxDOs = new LinkedHashMap<Integer, FRXDO>();

        // Null entries are skipped.
        while (frxs.hasNext()) {
            FRXDO frxDO = frxs.next();
            if (frxDO != null) {
                this.frxDOs.put(frxDO.getId(), frxDO);
            }
        }

        buildNavList(frxDOs.values());
    }

    /**
     * Inserts each item's path in comparator order, then copies the item's id, extension and
     * comment counts onto the node that addPath returns for it.
     */
    private void buildNavList(Collection<FRXDO> frxDos) {
        final List<FRXDO> list = new ArrayList<FRXDO>(frxDos);
        Collections.sort(list, FRXDO_PATH_COMPARATOR);

        for (FRXDO frxDO : list) {
            final Path path = frxDO.getFePath();
            final CrucibleRevision fileRevision = frxDO.getFrx().getFileRevision();
            final String branch = fileRevision.getBranch();
            final String source = fileRevision.getSourceName();
            final FRXNavTreeNode added = addPath(source, branch, path);

            added.extension = path.getExtension();
            added.frxId = frxDO.getId();
            added.commentCount = frxDO.getTotalCommentCount();
            added.unreadCommentCount = frxDO.getTotalUnreadCommentCount();
        }
    }

    private FRXNavTreeNode getSourceNode(String sourceName, String branch) {
        if (StringUtil.nullOrEmpty(sourceName))
            throw new IllegalArgumentException("sourceName cannot be null");
        // Every upload source is mapped to one key, so all uploads share a single root node.
        if (sourceName.startsWith("UPLOAD:")) {
            sourceName = "UPLOAD:";
        }

        final Source source = sourceFactory.getSource(sourceName, currentPrincipal);
        // Git sources and branchless items get one root per source name; other items are split by
        // branch, so source repo on branch trunk gets the key repo-trunk.
        final String sourceRootKey = (StringUtil.nullOrEmpty(branch) || SourceUtils.isGit(source)) ? sourceName : sourceName + "-" + branch;
        FRXNavTreeNode sourceNode = sourceRoots.get(sourceRootKey);

        if (sourceNode == null) {
            // The label stays the raw source name when the factory returns no source. Patches show
            // the upload's original name and age, uploads show Attachments, and non-Git sources
            // append the branch in parentheses.
            String name = sourceName;
            if (source != null) {
            	if (source instanceof PatchSource) {
                    final Patch p = ((PatchSource)source).getPatch();
            		final UploadItem uploadItem = p.getUploadItem();
            		name = uploadItem.getOriginalName() + " (" + DateHelper.age(uploadItem.getCreateDateTime(), new Date().getTime()) + " ago)";
                } else if (source instanceof UploadSource) {
                	name = "Attachments";
                } else if (SourceUtils.isGit(source)) {
                    name = source.getName();
                } else {
                	if (!StringUtil.nullOrEmpty(branch)) {
                		name = source.getName() + " (" + branch + ")";
                	} else {
                		name = source.getName();
                	}
                }
            }
            sourceNode = new FRXNavTreeNode(name, -1);
            sourceNode.isSourceNode = true;
            sourceRoots.put(sourceRootKey, sourceNode);
        }
        return sourceNode;
    }

    /**
     * Walks the path's components under the source node, with the normalized root prepended so
     * each source tree has one root child. Existing nodes are reused by name, and missing ones are
     * created at the parent's depth plus one.
     */
    private FRXNavTreeNode addPath(String source, String branch, Path path) {
        FRXNavTreeNode node = getSourceNode(source, branch);
        List<String> componentsIncludingRoot = new ArrayList<String>(Arrays.asList(NORMALIZED_ROOT_PATH));
        componentsIncludingRoot.addAll(Arrays.asList(path.getComponents()));
        for (int i = 0; i < componentsIncludingRoot.size(); i++) {
            final String component = componentsIncludingRoot.get(i);
            FRXNavTreeNode tmpNode = node.getNode(component);
            boolean isUnseenComponent = tmpNode == null;
            boolean isFrxComponent = i == componentsIncludingRoot.size() - 1;

            // The last component always gets a new node marked in review, even when a node of that
            // name already exists. Two items on the same path therefore become separate siblings,
            // and later lookups by that name follow the first one.
            if (isUnseenComponent || isFrxComponent) {                
                tmpNode = new FRXNavTreeNode(component, node.depth + 1);
                tmpNode.isInReview = isFrxComponent;
                node.addNode(tmpNode);
            }

            node = tmpNode;
        }
        return node;
    }

    /**
     * One flattened entry: paths collects the names folded into it, and frxDO is set only when the
     * tree node carried an item id.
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

        /**
         * For example, parts [/, src, main] give src/main and [/] alone gives /; parts without the
         * root are simply joined with slashes.
         */
        public String getPath() {
            // if the list only contains the root path (/), it's all that's returned, otherwise
            // strip out the root path prefix as it's administrative logic only
            if (paths.size() == 1 && paths.get(0).equals(NORMALIZED_ROOT_PATH)) {
                return ROOT_PATH;
            }
            if (paths.size() > 1 && paths.get(0).equals(NORMALIZED_ROOT_PATH)) {
                return StringUtil.join(paths.subList(1, paths.size()), PATH_SEPARATOR);
            }
            return StringUtil.join(paths, PATH_SEPARATOR);
        }

        public boolean isInReview() {
            return isInReview;
        }

        public boolean isSourceNode() {
            return isSourceNode;
        }

        public void addPath(String p) {
            // Null or empty parts are dropped, while the normalized root is always kept.
            if (NORMALIZED_ROOT_PATH.equals(p) || !StringUtil.nullOrEmpty(p)) {
                paths.add(p);
            }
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
     * Flattens each source tree in key order and caches the result, so later calls return the same
     * list, including any changes callers have made to it.
     */
    public List<FRXNavListNode> getNavList() {
        if (flattenedNodes == null) {
            flattenedNodes = new ArrayList<FRXNavListNode>();
            for (FRXNavTreeNode sourceNode : sourceRoots.values()) {
                final List<FRXNavListNode> sourceNodes = addSourceNodes(sourceNode);
                flattenedNodes.addAll(sourceNodes);
            }
        }
        return flattenedNodes;
    }

    /**
     * When the source has children, the first entry is the source node itself, at depth -1.
     */
    private List<FRXNavListNode> addSourceNodes(FRXNavTreeNode sourceNode) {
        List<FRXNavListNode> nodes = new ArrayList<FRXNavListNode>();
        if (!sourceNode.isLeaf()) {
            addChildNodes(sourceNode, nodes, 0);
        }

        // single root nodes have the indent level reduced by 1
        if (nodes.size() > 1) {
            final FRXNavListNode node = nodes.get(1);
            if (node.getPath().equals("/") && !node.isInReview()) {
                nodes.remove(1);
                for(int i = 1; i < nodes.size(); i++) {
                    nodes.get(i).depth--;
                }
            }
        }

        return nodes;
    }

    /**
     * Emits this node, folds into it any chain of single-child directories that carry no item,
     * then recurses into the sorted children. compressionCount counts the folded levels above, so
     * each entry's depth is its tree depth minus that count.
     */
    private void addChildNodes(FRXNavTreeNode node, List<FRXNavListNode> nodes, int compressionCount) {
        final int depth = node.depth - compressionCount;
        final FRXNavListNode listNode = new FRXNavListNode(node.name, node.frxId, depth, node.isLeaf(), node.commentCount, node.unreadCommentCount, node.extension);
        listNode.isInReview = node.isInReview;
        listNode.isSourceNode = node.isSourceNode;
        if (frxDOs != null && node.frxId >= 0)
        	listNode.setFrxDO(frxDOs.get(node.frxId));
        nodes.add(listNode);

        // Source nodes and review items are never folded. Folding stops at the first node that is
        // a leaf or carries an item, and that node is emitted as its own entry. For a lone
        // /src/main/A.java, the root entry takes the path src/main at depth 0, and A.java is
        // emitted at depth 3 - 2 = 1.
        while (!sourceRoots.values().contains(node) && node.hasOneChild() && !node.isInReview) {
            node = node.getFirst();
            if (!node.isLeaf() && node.frxId < 0) {
                listNode.addPath(node.name);
                compressionCount++;
            } else {
                addChildNodes(node, nodes, compressionCount);
                return;
            }
        }

        final List<FRXNavTreeNode> children = node.getNodes();
        // Directories come before files, and each group is sorted by name. Among leaves, those
        // whose item is a directory come first; this looks up each leaf's item in frxDOs by its
        // id.
        Collections.sort(children, new Comparator<FRXNavTreeNode>() {
            public int compare(FRXNavTreeNode n1, FRXNavTreeNode n2) {
                if (n1.isLeaf() && n2.isLeaf()) {    //sort children by file vs dir and then by name
                    FRXDO do1 = frxDOs.get(n1.frxId);
                    FRXDO do2 = frxDOs.get(n2.frxId);
                    if (do1.isDir() == do2.isDir())
                        return n1.name.compareTo(n2.name);
                    else
                        return do1.isDir() ? -1 : 1;
                } else if (!n1.isLeaf() && !n2.isLeaf()) {
                    return n1.name.compareTo(n2.name);
                } else {
                    return n1.isLeaf() ? 1 : -1;
                }
            }
        });

        for (FRXNavTreeNode n : children) {
            addChildNodes(n, nodes, compressionCount);
        }
    }
}
