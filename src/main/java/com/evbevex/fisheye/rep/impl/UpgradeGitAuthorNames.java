/*
 * Rewrites Git author display names during a schema upgrade so that each name carries the
 * committer's email address. doUpgrade first runs updateFileRevisions, which walks every file
 * revision in the database. For each one it rewrites the revision's author, its author-to-revid
 * index entry and its changeset, reindexes changesets in batches, and returns a map from old names
 * to new ones. updateEmptyChangesets then applies that map to changesets that have no file
 * revisions. Either pass may step back the cache's metadata version to force a reindex. When a
 * committer limit is enforced, the committer count before and after is compared and checked
 * against the license.
 */
package com.evbevex.fisheye.rep.impl;

import com.atlassian.fisheye.dvcs.db.DvcsSchema;
import com.atlassian.fisheye.git.GitCache;
import com.atlassian.fisheye.git.db.GitChangeSet;
import com.evbevex.fisheye.LicenseEnforcer;
import com.evbevex.fisheye.LicensePolicyException;
import com.evbevex.fisheye.ScmType;
import com.evbevex.fisheye.csindex.ChangesetIndexer;
import com.evbevex.fisheye.infinitydb.InfinityDbHandle;
import com.evbevex.fisheye.logging.Logs;
import com.evbevex.fisheye.rep.DbException;
import com.evbevex.fisheye.rep.RepositoryEngine;
import com.evbevex.fisheye.rep.RepositoryStatus;
import com.evbevex.fisheye.util.EmailUtil;
import com.evbevex.obfuscate.idbn9vw1p._Cu;
import com.evbevex.obfuscate.idbn9vw1p._ItemSpace;
import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.collect.Iterators;
import com.google.common.collect.UnmodifiableIterator;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;

public class UpgradeGitAuthorNames extends BaseUpgradeTask
{
    /**
     * Pending changesets are flushed to the indexer once there are more than this many, so a full
     * batch holds 101.
     */
    private static final int CHANGESET_BATCHSIZE = 100;

    /**
     * Shared by both passes; each call hands it an iterator of changesets, which are indexed
     * together with their authors.
     */
    private ChangesetIndexer csIndexer = new ChangesetIndexer();

    protected int getTargetedSchemaVersion(ScmType type)
    {
        return type == ScmType.GIT ? 11 : -1;
    }

    protected String getTaskId()
    {
        return "UpgradeGitAuthorNames-1";
    }

    protected void doUpgrade(RepositoryEngine engine, RepositoryStatus status) throws DbException
    {
        status.setMessage("Upgrading git committer names");

        GitCache gitCache = (GitCache) engine.getInternalRevisionCache();
        LicenseEnforcer enforcer = gitCache.getLicenseEnforcer();
        InfinityDbHandle dbh = gitCache.getInfDb();
        // Stays 0 when no committer limit is enforced; it is only read inside the second enforced
        // check.
        int originalCommitterCount = 0;
        if (enforcer.isCommitterLimitEnforced())
        {
            originalCommitterCount = enforcer.getCommitterCount(dbh);
        }
        
        // change the file revisions and store a map of the old names against the new names
        Map<String, String> authorNameUpdateMap = updateFileRevisions(gitCache);

        // Must run after updateFileRevisions, because it needs the old-to-new name map that pass
        // builds.
        updateEmptyChangesets(gitCache, authorNameUpdateMap);

        // if the committer count grew, check it against the license limit
        if (enforcer.isCommitterLimitEnforced())
        {
            // The enforcer is reinitialized so that the second count is taken after both passes
            // have stored the new names.
            enforcer.reInitialize();
            int newCommitterCount = enforcer.getCommitterCount(dbh);
            if (newCommitterCount > originalCommitterCount)
            {
                try
                {
                    // A limit breach only logs a warning, because the exception is caught and the
                    // upgrade still completes; on success the growth is logged, for example from 5
                    // to 7 committers.
                    enforcer.validateCommitterLimit(null, dbh);
                    Logs.APP_LOG.info("Upgrading the Git committer names has increased the number of committers in the repository from " + originalCommitterCount + " to " + newCommitterCount);
                } catch (LicensePolicyException e)
                {
                    Logs.APP_LOG.warn("**** Upgrading the Git committer names has caused your repository to exceed your license limits. Please refer to http://help.example/x/MgJRDg for more information****");
                }
            }
        }
    }

    private void updateEmptyChangesets(final GitCache cache, final Map<String, String> authorNameUpdateMap)
    {
        // changesets without file revisions are renamed using the old-to-new author map
        final AtomicBoolean reindexRequired = new AtomicBoolean(false);
        ListIterator<GitChangeSet> allChangeSets = cache.getChangeSetDAO().getChangeSets().iterator();
        // Guava filter and transform are lazy, so no changeset is renamed, stored or flagged until
        // the indexer pulls it from updatedChangesets.
        UnmodifiableIterator<GitChangeSet> changesetsForUpdate = Iterators.filter(allChangeSets, new Predicate<GitChangeSet>()
        {
            public boolean apply(@Nullable GitChangeSet cs)
            {
                // Only changesets with no file revisions qualify here, since changesets with
                // revisions were handled in updateFileRevisions; the author must match an old name
                // exactly, case included.
                return cs.getRevisionInfosCount() == 0 && authorNameUpdateMap.containsKey(cs.getAuthor());
            }
        });

        Iterator<GitChangeSet> updatedChangesets = Iterators.transform(changesetsForUpdate, new Function<GitChangeSet, GitChangeSet>()
        {
            public GitChangeSet apply(@Nullable GitChangeSet cs)
            {
                cs.setAuthor(authorNameUpdateMap.get(cs.getAuthor()));
                cache.getChangeSetDAO().storeWithoutLimits(cs);
                reindexRequired.set(true);
                return cs;
            }
        });
        
        // Consuming the iterator is what performs the renames and stores, so reindexRequired is
        // read only after this call returns.
        csIndexer.indexChangesetsAndAuthors(cache.getCrossRepLuceneConnection(), updatedChangesets, null, true, null, false);

        if (reindexRequired.get())
        {
            forceMetadataReindex(cache);
        }
    }

    /**
     * Updates all file revisions and changesets.
     *
     * @return a mapping of all old names to their new names.
     */
    private Map<String, String> updateFileRevisions(GitCache cache)
    {
        // Keyed by old display name; if one old name is seen with different email addresses, the
        // entry from the last revision visited wins.
        Map<String, String> authorNameUpdateMap = new HashMap<String, String>();
        boolean reindexRequired = false;
        
        _ItemSpace db = cache.getInfDb().get();
        _Cu cu = _Cu.alloc();

        try
        {
            cu.append(CommonSchema.RevInfo.ENTITY);
            // Passing this prefix length to db.next limits the walk to keys under the RevInfo
            // entity.
            int fileRevIteratorLength = cu.length();
            String oldCsid = null;
            Map<String, GitChangeSet> updatedChangeSets = new HashMap<String, GitChangeSet>();

            // iterate over all file revisions
            while (db.next(cu, fileRevIteratorLength))
            {
                int revid = (int)cu.longAt(fileRevIteratorLength);
                // The revid is the first component after the entity; fileRevOffset marks where
                // this revision's attribute keys begin and is reused for each attribute lookup.
                int fileRevOffset = cu.skipLong(fileRevIteratorLength);

                // get the existing display name from the author column
                cu.setLength(fileRevOffset).append(CommonSchema.RevInfo.A_AUTHOR);
                int authorKeyLen = cu.length();

                // Revisions with no author, no email or a blank email are left untouched and add
                // nothing to the map.
                if (db.next(cu, authorKeyLen))
                {
                    String oldAuthor = cu.stringAt(authorKeyLen);

                    // get the email address and construct the new display name
                    cu.setLength(fileRevOffset).append(DvcsSchema.Git.A_EMAIL);
                    int emailKeyLen = cu.length();

                    if (db.next(cu, emailKeyLen))
                    {
                        String emailAddress = cu.stringAt(emailKeyLen);
                        if (StringUtils.isNotBlank(emailAddress))
                        {
                            // Built even when the file revision already holds the email, because
                            // its changeset may still need the new name; a name that already holds
                            // the email is used as it is.
                            String newAuthor = oldAuthor.contains(emailAddress) ? oldAuthor
                                    : oldAuthor + " " + EmailUtil.wrapEmail(emailAddress);
                            // the file revision may already carry the email address;
                            // the changesets are still checked below.
                            if (!oldAuthor.contains(emailAddress))
                            {
                                // update the display name for the file revision
                                cu.setLength(fileRevOffset).append(CommonSchema.RevInfo.A_AUTHOR);
                                cu.append(newAuthor);
                                // Replaces the value under the author attribute; the
                                // author-to-revid index entry is then moved to the new name for
                                // this revid.
                                db.update(cu, authorKeyLen);
                                authorNameUpdateMap.put(oldAuthor, newAuthor);
                                updateAuthorRevidMapping(db, oldAuthor, newAuthor, revid);
                                reindexRequired = true;
                            }

                            // update the changeset with the new name
                            cu.setLength(fileRevOffset).append(CommonSchema.RevInfo.A_CSID);
                            int csidLen = cu.length();
                            if (db.next(cu, csidLen))
                            {
                                String csid = cu.stringAt(csidLen);
                                // oldCsid holds the last changeset checked, so a run of
                                // consecutive revisions with the same csid loads it once; a csid
                                // met again later is reloaded and skipped if it already has the
                                // email.
                                if (!csid.equals(oldCsid))
                                {
                                    GitChangeSet cs = cache.getChangeSet(csid);
                                    // the changeset may already carry the email address
                                    if (!cs.getAuthor().contains(emailAddress))
                                    {
                                        cs.setAuthor(newAuthor);
                                        cache.getChangeSetDAO().storeWithoutLimits(cs);
                                        updatedChangeSets.put(csid, cs);
                                        
                                        // For example, storing the 101st pending changeset sends
                                        // all 101 to the indexer, and the map is then emptied.
                                        if (updatedChangeSets.size() > CHANGESET_BATCHSIZE)
                                        {
                                            indexChangesets(cache, updatedChangeSets);
                                            updatedChangeSets.clear();
                                        }

                                        reindexRequired  = true;
                                    }
                                	// Set whether or not the changeset needed a change, so later
                                	// revisions of the same changeset skip the lookup.
                                	oldCsid = csid;
                                }
                            }
                        }
                    }
                }

                // Appending infinity after the revid prefix makes the next db.next move past this
                // revision's remaining attributes to the following revision.
                cu.setLength(fileRevOffset).appendInfinity();
            }
            
            // Indexes the last partial batch, which may be empty.
            indexChangesets(cache, updatedChangeSets);
            
            if (reindexRequired)
            {
                forceMetadataReindex(cache);
            }
            
        }
        catch (IOException e)
        {
            // Database IOExceptions surface as DbException; cu is still released in the finally
            // block.
            throw new DbException(e);
        }
        finally
        {
            _Cu.dispose(cu);
        }
        
        return authorNameUpdateMap;
    }

    private void indexChangesets(GitCache cache, Map<String, GitChangeSet> updatedChangeSets)
    {
        csIndexer.indexChangesetsAndAuthors(cache.getCrossRepLuceneConnection(),
                                            updatedChangeSets.values().iterator(),
                                            null, true, null, false);
    }

    private void forceMetadataReindex(GitCache cache)
    {
        // step the metadata version back only when it is at 29, which causes a reindex
        long currentVersion = cache.getMetadataVersion();
        // Example: 29 becomes 28, while any other value, including 28, is left alone, so calls
        // from both passes lower it at most once.
        if (currentVersion == 29)
        {
        	cache.setMetadataVersion(currentVersion - 1);
        }

    }

    /**
     * Moves one revision's entry in the author-to-revid index from oldAuthor to newAuthor, using
     * its own buffer so the caller's position is left intact.
     */
    private void updateAuthorRevidMapping(_ItemSpace db, String oldAuthor, String newAuthor, int revid)
    {
        // remove the old author
        _Cu cu = _Cu.alloc();

        try
        {
            cu.append(CommonSchema.E_AUTHOR_TO_REVID);
            // Names are lowercased with Locale.US; the old key must be built the same way as when
            // it was stored, or the delete matches nothing.
            cu.append(oldAuthor.toLowerCase(Locale.US));
            cu.append(revid);
            db.delete(cu);

            // add the new author
            cu.clear().append(CommonSchema.E_AUTHOR_TO_REVID);
            cu.append(newAuthor.toLowerCase(Locale.US));
            cu.append(revid);
            db.insert(cu);
        }
        catch (IOException e)
        {
            throw new DbException(e);
        }
        finally
        {
            _Cu.dispose(cu);
        }
    }
}
