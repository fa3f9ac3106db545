/*
 * Builds one page of changesets for a review's changelog view from an SCM ChangelogBrowser.
 * Callers set the from and to changeset ids, their inclusive flags and an optional committer
 * filter, then call computeData. After that, getChangesets and the paging getters return its
 * results; before the first call they return null. computeData marks each changeset revision that
 * the review already holds. It also records the ids to use when paging to newer or older
 * changesets.
 */
package com.atlassian.fisheye.scm;

import com.atlassian.crucible.explorers.ChangeSetDO;
import com.atlassian.crucible.explorers.ChangeSetItemDO;
import com.atlassian.crucible.explorers.ChangelogExplorer;
import com.atlassian.crucible.scm.ChangeSet;
import com.atlassian.crucible.scm.ChangelogBrowser;
import com.atlassian.crucible.scm.RevisionKey;
import com.evbevex.crucible.model.CrucibleRevision;
import com.evbevex.crucible.model.FileRevisionExtraInfo;
import com.evbevex.crucible.model.Review;
import com.evbevex.crucible.revision.managers.ContentManager;
import com.evbevex.fisheye.Path;
import com.evbevex.fisheye.model.manager.CommitterUserMappingManager;
import com.evbevex.fisheye.rep.DbException;
import com.evbevex.fisheye.rep.RevInfoKey;
import com.evbevex.fisheye.web.WaybackSpec;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SCMChangelogExplorer implements ChangelogExplorer
{
    private final SCMSource source;
    private final Path path;
    private final WaybackSpec wbSpec;
    private final Review review;
    private final ChangelogBrowser browser;
    private final ContentManager contentManager;
    /**
     * Null or empty means no author filter is applied.
     */
    private List<String> committers;
    private String fromId, toId;
    /**
     * These tell listChanges whether the changesets named by fromId and toId are themselves part
     * of the range.
     */
    private boolean includeFrom, includeTo;
    private List<ChangeSetDO> csets;
    private String nextInFuture;
    /**
     * Both inclusive flags start false. computeData sets them to true only when it finds no
     * changesets, so paging then restarts at the requested bounds.
     */
    private boolean nextInFutureIsInc = false;
    private String nextInPast;
    private boolean nextInPastIsInc = false;

    public SCMChangelogExplorer(SCMSource source, Path path, WaybackSpec wbSpec, Review review, ChangelogBrowser browser, ContentManager contentManager, CommitterUserMappingManager committerUserMappingManager)
    {
        this.source = source;
        this.path = path;
        this.wbSpec = wbSpec;
        this.review = review;
        this.browser = browser;
        this.contentManager = contentManager;
    }

    @Override
    public void setCommitters(List<String> committers)
    {
        this.committers = committers;
    }

    @Override
    public void setFromChangeSetId(String fromid)
    {
        this.fromId = fromid;
    }

    @Override
    public void setFromChangeSetIdInc(boolean inc)
    {
        this.includeFrom = inc;
    }

    @Override
    public void setToChangeSetId(String toid)
    {
        this.toId = toid;
    }

    @Override
    public void setToChangeSetIdInc(boolean inc)
    {
        this.includeTo = inc;
    }

    @Override
    public void computeData(int perPage) throws DbException
    {
        ChangelogBrowser.ChangeSets changes = browser.listChanges(source.getPrincipal(), path.getPath(), fromId, includeFrom, toId, includeTo, perPage);
        List<ChangeSet> list = changes.getChangeSets();
        csets = new ArrayList<ChangeSetDO>(list.size());
        // Holds the revisions already in the review, keyed by RevInfoKey, so changeset items can
        // be matched against them.
        Map<RevInfoKey,CrucibleRevision> existingRevisions = new HashMap<RevInfoKey, CrucibleRevision>();
        for (FileRevisionExtraInfo frx : review.getFrxs())
        {
            // The index starts at 1, so for a file with revisions [r1, r2, r3] only r2 and r3
            // enter the map.
            for (int i=1;i<frx.getCrucibleRevisions().size();i++) {
                existingRevisions.put(frx.getCrucibleRevisions().get(i).getRevInfoKey(), frx.getCrucibleRevisions().get(i));
            }
            // When the file is not shown as a diff, its from-revision also counts as part of the
            // review. A null showAsDiff is handled like false.
            if (!Boolean.TRUE.equals(frx.getShowAsDiff()) && frx.getFromRevision()!=null) {
                existingRevisions.put(frx.getFromRevision().getRevInfoKey(), frx.getFromRevision());
            }
        }
        for (ChangeSet changeSet : list)
        {
            // Filtering happens after listChanges, so a page can be smaller than perPage. For
            // example, 30 changesets with 10 by other authors yields 20.
            if (committers != null && !committers.isEmpty() && !committers.contains(changeSet.getAuthor()))
            {
                continue;
            }
            List<ChangeSetItemDO> items = new ArrayList<ChangeSetItemDO>();
            // itemCount is the changeset's full revision count, taken before any matching against
            // the review.
            int itemCount = changeSet.getRevisions().size();
            Map<RevisionKey,RevInfoKey> revKeyMap = new HashMap<RevisionKey, RevInfoKey>();
            // Each RevisionKey is converted to a RevInfoKey once, giving the same key type that
            // existingRevisions uses.
            for (RevisionKey rk : changeSet.getRevisions())
            {
                RevInfoKey rik = new RevInfoKey(rk);
                revKeyMap.put(rk,rik);
            }
            for (RevisionKey rk : changeSet.getRevisions()) {
                RevInfoKey rik = revKeyMap.get(rk);
                CrucibleRevision cruRev = existingRevisions.get(rik);
                boolean inThisReview = false;
                // A revision not in the review still produces an item, with a null revision and
                // inThisReview false, so items match the changeset's revisions one to one.
                if (cruRev != null) {
                    inThisReview = true;
                }
                items.add(new ChangeSetItemDO(cruRev, inThisReview));
            }
            csets.add(new ChangeSetDO(items, itemCount, changeSet.getCsid(), changeSet.getAuthor(), changeSet.getComment(),
                                      changeSet.getDate(), ChangeSetDO.MetadataChange.NONE,
                                      isFisheyeExplorer(), source, review));
        }
        // No changesets, whether none were listed or all were filtered out, makes the paging ids
        // fall back to the requested bounds, marked inclusive.
        if (csets.isEmpty())
        {
            nextInFuture = toId;
            nextInFutureIsInc = true;
            nextInPast = fromId;
            nextInPastIsInc = true;
        }
        else
        {
            // The first changeset is taken as the newest and the last as the oldest. Each paging
            // id is set only when the browser reports more changesets on that side; otherwise it
            // keeps its earlier value.
            if (changes.isNewerChangeSetsExist())
                nextInFuture = csets.get(0).getId();
            if (changes.isOlderChangeSetsExist())
                nextInPast = csets.get(csets.size() - 1).getId();
        }
    }

    @Override
    public List<ChangeSetDO> getChangesets() throws DbException
    {
        return csets;
    }

    @Override
    public String getNextInPast()
    {
        return nextInPast;
    }

    @Override
    public String getNextInFuture()
    {
        return nextInFuture;
    }

    @Override
    public boolean isNextInFutureIsInc()
    {
        return nextInFutureIsInc;
    }

    @Override
    public boolean isNextInPastIsInc()
    {
        return nextInPastIsInc;
    }

    @Override
    public boolean isFisheyeExplorer()
    {
        // This value is passed into every ChangeSetDO that computeData builds.
        return false;
    }
}
