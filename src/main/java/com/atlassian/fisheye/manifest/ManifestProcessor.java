package com.atlassian.fisheye.manifest;

import com.atlassian.fisheye.StoppableVisitor;
import com.atlassian.fisheye.Visitor;
import com.atlassian.fisheye.git.GitCache;
import com.atlassian.fisheye.git.client.GitAction;
import com.atlassian.fisheye.git.client.GitChangePath;
import com.atlassian.fisheye.git.client.GitCommitDetails;
import com.atlassian.fisheye.git.client.GitContext;
import com.atlassian.fisheye.git.db.GitRevInfoDAO;
import com.evbevex.fisheye.FishEyeSysProps;
import com.evbevex.fisheye.Path;
import com.evbevex.fisheye.logging.Logs;
import com.evbevex.fisheye.rep.FileRevision;
import com.evbevex.fisheye.rep.RevInfoKey;
import com.google.common.collect.Sets;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ManifestProcessor
{


    private final GitContext context;
    private CommonManifestDAO commonManifestDAO;
    private GitRevInfoDAO fileRevDAO;
    private int maxManifestDepth; //threshold for when we force the creation of a full git manifest

    public void setMaxManifestDepth(int maxManifestDepth)
    {
        this.maxManifestDepth = maxManifestDepth;
    }

    public CommonManifestDAO getManifestDAO()
    {
        return commonManifestDAO;
    }

    public boolean exists(String commit)
    {
        return commonManifestDAO.exists(commit);
    }

    public interface MergeDeleteCallback
    {

        void deleteInMerge(String deletedFromParent, GitChangePath path);
    }

    public ManifestProcessor(GitCache cache,
                             GitContext context,
                             GitRevInfoDAO fileRevDAO)
    {
        this.context = context;
        commonManifestDAO = new CommonManifestDAOImpl(cache.getInfDb(), cache.getStringTables());
        this.fileRevDAO = fileRevDAO;

        maxManifestDepth = FishEyeSysProps.maxManifestDepth;
    }

    public void writeNewManifest(final String commitHash, final Set<Long> writtenPaths)
    {
        commonManifestDAO.createFullManifest(commitHash);
        writeCommitManifestPaths(commitHash, writtenPaths);
    }


    /**
     * writtenPaths is shared with the caller and acts as first-writer-wins by path id. A path
     * already present is skipped, never overwritten.
     */
    public void writeCommitManifestPaths(final String commitHash, final Set<Long> writtenPaths)
    {
        fileRevDAO.visitChangeSetRevisions(commitHash, new StoppableVisitor<FileRevision>()
        {
            public boolean visit(FileRevision fileRevision)
            {
                long pathId = commonManifestDAO.getPathId(fileRevision.getPath());
                if (!writtenPaths.contains(pathId))
                {
                    commonManifestDAO.addManifestEntry(commitHash, fileRevision.getPath(), commitHash, fileRevision.isDead());
                    writtenPaths.add(pathId);
                }
                return true;
            }
        });
    }


    /**
     * The commit's own revisions are written first so that they shadow the parent's entries for
     * the same path. The parent then fills in only the paths still missing.
     */
    public void writeFullManifest(CommonManifest parentManifest, final String commitHash, final Set<Long> writtenPaths)
    {
        writeNewManifest(commitHash, writtenPaths);

        if (parentManifest != null)
        {
            parentManifest.visitPaths(new Visitor<ManifestEntry>()
            {
                public void visit(ManifestEntry manifestEntry)
                {
                    if (!writtenPaths.contains(manifestEntry.getPathId()))
                    {
                        commonManifestDAO.addManifestEntry(commitHash, manifestEntry);
                        writtenPaths.add(manifestEntry.getPathId());
                    }
                }
            });
        }
    }

    public int saveSimpleManifest(String commitHash, String parentCommit)
    {
        Set<Long> storedManifestPathIds = new LongOpenHashSet();

        if (parentCommit == null)
        {
            writeNewManifest(commitHash, storedManifestPathIds);
        }
        else
        {
            CommonManifest parentManifest = commonManifestDAO.load(parentCommit);
            // A missing parent manifest, or one at the depth limit, forces a full manifest. This
            // caps how many deltas a lookup must walk back through.
            if (parentManifest == null || parentManifest.getDepth() >= maxManifestDepth)
            {
                writeFullManifest(parentManifest, commitHash, storedManifestPathIds);
            }
            else
            {
                commonManifestDAO.createDeltaManifest(commitHash, parentManifest);
                writeCommitManifestPaths(commitHash, storedManifestPathIds);
            }
        }
        // The count covers this commit's paths plus any copied from the parent in the full case,
        // which is what callers use to size batches.
        return storedManifestPathIds.size();
    }

    public int saveMergeManifest(final GitCommitDetails commitDetails, final MergeDeleteCallback mergeDeleteCallback)
    {
        // This runs before the merge-delete check so that the per-parent lookups of changed paths
        // see a path set for every parent.
        if (!commitDetails.hasAllPathSets())
        {
            context.addEmptyPathSets(commitDetails);
        }
        checkForMergeDeletes(commitDetails, mergeDeleteCallback);

        final String commitHash = commitDetails.getCommitHash();
        // MAX_VALUE is only a starting point, so any loaded parent becomes the reference. On equal
        // depths the first one met in set order is kept.
        int minDepth = Integer.MAX_VALUE;
        CommonManifest referenceManifest = null;

        // Duplicate parent ids collapse to one. Parents whose manifest is not stored yet are
        // skipped, and if none has one, a manifest of this commit's own paths is written.
        final Set<String> parents = new HashSet(commitDetails.getParents());
        final Map<String, CommonManifest> parentManifests = new HashMap(parents.size());

        for (String parentCommit : parents)
        {
            CommonManifest manifest = commonManifestDAO.load(parentCommit);
            if (manifest != null)
            {
                parentManifests.put(parentCommit, manifest);
                if (manifest.getDepth() < minDepth)
                {
                    minDepth = manifest.getDepth();
                    referenceManifest = manifest;
                }
            }
        }

        final Set<Long> storedManifestPathIds = new LongOpenHashSet();
        if (referenceManifest == null)
        {
            writeNewManifest(commitHash, storedManifestPathIds);
        }
        else
        {
            // Basing the manifest on the shallowest parent keeps the delta chain short. For
            // example, with maxManifestDepth 10 and parent depths 4 and 12, the delta is built on
            // the depth-4 parent; with depths 10 and 12, a full manifest is written.
            final boolean isFullManifest = minDepth >= maxManifestDepth;
            if (isFullManifest)
            {
                commonManifestDAO.createFullManifest(commitHash);
            }
            else
            {
                commonManifestDAO.createDeltaManifest(commitHash, referenceManifest);
            }

            writeCommitManifestPaths(commitHash, storedManifestPathIds);

            for (CommonManifest manifest : parentManifests.values())
            {
                visitParentManifest(commitDetails, manifest, referenceManifest, parentManifests, isFullManifest, storedManifestPathIds);
            }
        }
        return storedManifestPathIds.size();
    }

    private void checkForMergeDeletes(GitCommitDetails commitDetails, MergeDeleteCallback mergeDeleteCallback)
    {
        List<CommonManifest> parentManifests = new ArrayList();
        for (String parentId : commitDetails.getParents())
        {
            CommonManifest parentManifest = commonManifestDAO.load(parentId);
            if (parentManifest != null)
            {
                parentManifests.add(parentManifest);
            }
        }

        for (String parentId : commitDetails.getParents())
        {
            Collection<GitChangePath> parentPaths = commitDetails.getChangedPaths(parentId);
            for (GitChangePath path : parentPaths)
            {
                // A delete against a parent counts as a merge delete only when the commit has no
                // revision of its own for the path and no parent manifest already marks it
                // deleted.
                if (path.getAction() == GitAction.DELETE)
                {
                    Path localPath = context.getLocalPath(path.getPath());
                    if (!fileRevDAO.exists(new RevInfoKey(localPath, commitDetails.getCommitHash())))
                    {
                        if (!isDeletedInAnyParent(parentManifests, localPath))
                        {
                            mergeDeleteCallback.deleteInMerge(parentId, path);
                        }
                    }
                }
            }
        }
    }

    private void visitParentManifest(final GitCommitDetails commitDetails,
                                     CommonManifest parentManifest,
                                     final CommonManifest referenceManifest,
                                     final Map<String, CommonManifest> parentManifests,
                                     final boolean fullManifest,
                                     final Set<Long> storedManifestPathIds)
    {
        final String commitHash = commitDetails.getCommitHash();
        final Set<String> parents = new HashSet<String>(commitDetails.getParents());
        parentManifest.visitPaths(new Visitor<ManifestEntry>()
        {
            public void visit(ManifestEntry manifestEntry)
            {
                // The first parent visited to offer a path decides its entry, and paths this
                // commit changed were added earlier, so those always win. Visit order follows
                // HashMap iteration.
                if (!storedManifestPathIds.contains(manifestEntry.getPathId()))
                {
                    storedManifestPathIds.add(manifestEntry.getPathId());
                    RevInfoKey key = manifestEntry.getRevInfoKey();
                    final String serverPath = context.getServerPath(key.getPath());
                    Map<String, GitChangePath> changePaths = commitDetails.getChangePathsByParent(serverPath);
                    //since the manifest has a path the commit details should return not null but if it does, add the path
                    if (changePaths == null || changePaths.isEmpty())
                    {
                        if (fullManifest)
                        {
                            commonManifestDAO.addManifestEntry(commitHash, manifestEntry);
                        }
                        else
                        {
                            boolean isNotPresent = false;
                            for (Map.Entry<String, CommonManifest> entry : parentManifests.entrySet())
                            {
                                if (entry.getValue().getPathCommit(key.getPath()) == null)
                                {
                                    isNotPresent = true;
                                    break;
                                }
                            }

                        /*
                        For new rows whenever the path is in all parents we ignore the fact it might be a deleted path.
                        It should be added to the manifest as a deleted path because
                        we only care about its existence when there is a deleted path change (which is handled elsewhere) and by definition
                        then if there is a delete change then only one parent should be alive which means only that parent
                        should have the addition as that means the path must have been added on both parent sides
                        and it should have been marked as still being there.

                        This is simple to implement by not worring about delta manifests and always write the full reference manifest
                        when the incremental info is not found.
                        */
                            if (isNotPresent)
                            {
                                commonManifestDAO.addManifestEntry(commitHash, manifestEntry);
                            }
                        }
                        return;
                    }

                    final Set<String> diffParents = changePaths.keySet();
                    // A path that differs from every parent was produced by the merge itself, so
                    // its entry points at this commit and is never marked dead.
                    if (diffParents.size() == parents.size())
                    {
                        commonManifestDAO.addManifestEntry(commitHash, key.getPath(), commitHash, false);
                    }
                    else
                    {
                        //we can ignore the true negative side of the diff and just get the left/unchanged side
                        //to find the commit hash
                        Set<String> unchangedFromParents = Sets.difference(parents, diffParents);
                        String unchangedParent = unchangedFromParents.iterator().next();

                        //it is possible to not have the manifest
                        CommonManifest manifest = parentManifests.get(unchangedParent);
                        if (manifest != null)
                        {
                            //look up the parent commit hash for the revInfo so that we store that and not the source
                            String parentCommit = manifest.getPathCommit(key.getPath());
                            if (parentCommit != null)
                            {
                                /* the delta entry will not have a path if the delete is also at a parent
                                at the full commit path must be there even if we are storing some other path
                                the multiple parent code should manage setting multiple delete paths to avoid having all paths there
                                */
                                boolean isDeleted = manifest.isDeleted(key.getPath());
                                if (fullManifest)
                                {
                                    commonManifestDAO.addManifestEntry(commitHash, key.getPath(), parentCommit, isDeleted);
                                }
                                else if (manifest != referenceManifest)
                                {
                                    commonManifestDAO.addManifestEntry(commitHash, key.getPath(), parentCommit, isDeleted);
                                }
                            }
                        }
                        else
                        {
                            Logs.APP_LOG.warn("Unable to find parent manifest for parent " + unchangedParent + " of " + commitHash);
                        }
                    }
                }
            }
        });
    }

    /**
     * An empty list yields false.
     */
    private boolean isDeletedInAnyParent(List<CommonManifest> parentManifests, Path path)
    {
        for (CommonManifest manifest : parentManifests)
        {
            if (manifest.isDeleted(path))
            {
                return true;
            }

        }
        return false;
    }
}
