package com.evbevex.fisheye.rep.impl;

import com.atlassian.fisheye.dvcs.db.DvcsSchema;
import com.atlassian.fisheye.git.GitCache;
import com.atlassian.fisheye.git.db.GitChangeSet;
import com.evbevex.fisheye.LicenseEnforcer;
import com.evbevex.fisheye.LicensePolicyException;
import com.evbevex.fisheye.ScmType;
import com.evbevex.fisheye.cache.InternalRevisionCache;
import com.evbevex.fisheye.csindex.ChangesetIndexer;
import com.evbevex.fisheye.infinitydb.InfinityDbHandle;
import com.evbevex.fisheye.logging.Logs;
import com.evbevex.fisheye.lucene.CrossRepLuceneIndexes;
import com.evbevex.fisheye.lucene.LuceneConnection;
import com.evbevex.fisheye.rep.DbException;
import com.evbevex.fisheye.rep.RepositoryStatus;
import com.evbevex.fisheye.util.EmailUtil;
import com.evbevex.obfuscate.idbmbeb4c._Cu;
import com.evbevex.obfuscate.idbmbeb4c._ItemSpace;

import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.lucene.index.IndexWriter;

/**
 * An upgrade step that fixes Git commit author names to conform with the standard:
 *
 * "Name <email@address>"
 *
 * This detects any author names lacking the email address, populates the author name in the standard form shown
 * above and reindexes the Changesets with the correct author name searchable. The database stores will also be
 * updated to contain the new author name and appropriate authorToRevid mappings
 */
public class UpgradeGitAuthorNames extends BaseUpgradeTask {

    /** The number of changeset documents to index at a time */
    private static final int CHANGESET_BATCHSIZE = 100;

    private ChangesetIndexer csIndexer = new ChangesetIndexer();

    @Override
    protected int getTargetedSchemaVersion(final ScmType type) {
        // Git repositories target schema version 11; every other SCM type gets -1.
        return ScmType.GIT == type ? 11 : -1;
    }

    @Override
    protected String getTaskId() {
        return "UpgradeGitAuthorNames-1";
    }

    /**
     * Order matters: file revisions are scanned first because that pass builds the old-to-new
     * author map. Empty changesets have no file revisions, so they can only be repaired from that
     * map.
     */
    protected void doUpgrade(InternalRevisionCache cache, RepositoryStatus status) throws DbException {
        status.setMessage("Upgrading git committer names");

        // The cast assumes a Git cache, which matches the only SCM type this task targets.
        final GitCache gitCache = (GitCache) cache;
        final LicenseEnforcer enforcer = gitCache.getLicenseEnforcer();
        final InfinityDbHandle dbh = cache.getInfDb();

        // The baseline stays 0 when no committer limit is enforced. It is only read inside the
        // enforced branch below.
        int originalCommitterCount = 0;
        if (enforcer.isCommitterLimitEnforced()) {
            originalCommitterCount = enforcer.getCommitterCount(dbh);
        }

        //we need to store a map in order to update changesets efficiently
        final Map<String, String> authorNameUpdateMap = updateFileRevisions(gitCache);

        //Also need to repair committer names for empty changesets
        updateEmptyChangesets(gitCache, authorNameUpdateMap);

        //re-initialize after perform new db updates and check committer count to warn user there might be a problem
        if (enforcer.isCommitterLimitEnforced()) {
            // The enforcer is re-initialised before recounting, so the new count sees the
            // rewritten author names.
            enforcer.reInitialize();
            int newCommitterCount = enforcer.getCommitterCount(dbh);
            // Only growth is checked. For example, one name seen with two email addresses becomes
            // two distinct author names, which can raise the count from 1 to 2.
            if (newCommitterCount > originalCommitterCount) {
                try {
                    // A LicensePolicyException here is caught and only logged, so the upgrade
                    // still completes when the limit is exceeded.
                    enforcer.validateCommitterLimit(null, dbh);
                    Logs.APP_LOG.info(
                            "Upgrading the Git committer names has increased the number of committers in the "
                                    + "repository from "
                                    + originalCommitterCount
                                    + " to "
                                    + newCommitterCount);
                } catch (LicensePolicyException e) {
                    Logs.APP_LOG.warn(
                            "**** Upgrading the Git committer names has caused your repository to exceed your "
                                    + "license limits. Please refer to http://confluence.atlassian.com/x/MgJRDg for "
                                    + "more information****");
                }
            }
        }
    }

    /**
     * Finds changesets that:
     *  - have 0 file revisions
     *  - and have an author that could be fixed based on all the available commits and was changed in the last step
     *
     *  Those changesets are updated and re-indexed.
     *
     * @param cache - open FECRoot
     * @param authorNameUpdateMap - map (old author -> new author) of author names that will be updated
     */
    private void updateEmptyChangesets(final GitCache cache, final Map<String, String> authorNameUpdateMap) {
        //run upgrade on every empty changeset - if the author name appeared in the update map then save it
        final boolean[] reindexRequired = new boolean[] { false };
        // Walks every changeset in batches of CHANGESET_BATCHSIZE. The flag is a one-element array
        // because the anonymous action can only capture final locals.
        cache.getCrossRepLuceneConnection().withWriter(CrossRepLuceneIndexes.CHANGESET,
                cache.getChangeSetDAO().getChangeSets().iterator(), CHANGESET_BATCHSIZE, null,
                new LuceneConnection.BatchedWriterAction<GitChangeSet>() {
                    public void perform(IndexWriter writer, GitChangeSet cs) throws IOException, DbException {
                        //don't do the upgrade if changeset already had some file revisions
                        if (cs.getRevisionInfosCount() == 0) {
                            String author = cs.getAuthor();
                            if (authorNameUpdateMap.containsKey(author)) {
                                // The changeset is stored before it is indexed, so the store and
                                // the index carry the same author.
                                cs.setAuthor(authorNameUpdateMap.get(cs.getAuthor()));
                                cache.getChangeSetDAO().storeWithoutLimits(cs);
                                csIndexer.indexChangeset(writer, cs, true);
                                reindexRequired[0] = true;
                            }
                        }
                    }
                });

        //any changes to the changesets requires an adjustment to the metadata version
        if (reindexRequired[0]) {
            forceMetadataReindex(cache);
        }
    }

    /**
     * Iterate through all the file revisions and find any broken author names.
     *  - update file revision
     *  - update authorToRevid mapping
     *  - update changeset if necessary (need to index changesets efficiently)
     *
     * @param cache - open FECRoot
     * @return the map of all author names that were updated
     */
    private Map<String, String> updateFileRevisions(final GitCache cache) {
        // Keys are the raw old author strings. If one old author appears with several emails, each
        // put overwrites the last, so the map keeps the last email seen.
        final Map<String, String> authorNameUpdateMap = new HashMap<String, String>();
        boolean reindexRequired = false;

        final _ItemSpace db = cache.getInfDb().get();
        final _Cu cu = _Cu.alloc();
        try {
            cu.append(CommonSchema.RevInfo.ENTITY);
            // This is the length of the RevInfo entity prefix; next() with this length walks only
            // file-revision keys.
            final int fileRevIteratorLength = cu.length();
            String oldCsid = null;

            //store up updated changesets so that they can be re-indexed efficiently in batches
            final Map<String, GitChangeSet> updatedChangeSets = new HashMap<String, GitChangeSet>();

            while (db.next(cu, fileRevIteratorLength)) {
                final int revid = (int) cu.longAt(fileRevIteratorLength);
                // This offset ends the entity-plus-revid prefix. Every attribute lookup below
                // truncates back to it before appending its own attribute.
                final int fileRevOffset = cu.skipLong(fileRevIteratorLength);

                //get author
                cu.setLength(fileRevOffset).append(CommonSchema.RevInfo.A_AUTHOR);
                final int authorKeyLen = cu.length();
                // Revisions with no author, no email attribute, or a blank email are left
                // untouched.
                if (db.next(cu, authorKeyLen)) {
                    final String oldAuthor = cu.stringAt(authorKeyLen);

                    //get email address
                    cu.setLength(fileRevOffset).append(DvcsSchema.Git.A_EMAIL);
                    final int emailKeyLen = cu.length();
                    if (db.next(cu, emailKeyLen)) {
                        final String emailAddress = cu.stringAt(emailKeyLen);

                        //if an email address field exists
                        if (StringUtils.isNotBlank(emailAddress)) {
                            // The new author is the old name, a space, then the wrapped email
                            // address, unless the old name already holds the email.
                            String newAuthor = oldAuthor.contains(emailAddress) ? oldAuthor
                                    : oldAuthor + " " + EmailUtil.wrapEmail(emailAddress);

                            //check if we have already updated this key
                            if (!oldAuthor.contains(emailAddress)) {
                                //update the file revision
                                cu.setLength(fileRevOffset).append(CommonSchema.RevInfo.A_AUTHOR);
                                // The new name goes into the key itself, so db.update rewrites the
                                // author stored under this revision's author prefix.
                                cu.append(newAuthor);
                                db.update(cu, authorKeyLen);

                                //update the authorToRevid mapping
                                authorNameUpdateMap.put(oldAuthor, newAuthor);
                                // The author-to-revid index is keyed by the lowercased name, so it
                                // has to move along with the renamed author.
                                updateAuthorRevidMapping(db, oldAuthor, newAuthor, revid);
                                reindexRequired = true;
                            }

                            //attempt to reduce db updates by skipping if we have seen this csid before
                            //then get changeset
                            cu.setLength(fileRevOffset).append(CommonSchema.RevInfo.A_CSID);
                            final int csidLen = cu.length();
                            if (db.next(cu, csidLen)) {
                                String csid = cu.stringAt(csidLen);
                                // Only the immediately previous csid is remembered, which only
                                // skips consecutive revisions of one changeset. The contains check
                                // below stops a changeset being rewritten twice anyway.
                                if (!csid.equals(oldCsid)) {
                                    // This runs even when the revision author was already fixed,
                                    // because the changeset author may still lack the email.
                                    final GitChangeSet cs = cache.getChangeSet(csid);

                                    //if changeset doesn't already contain author name then we need to update it
                                    if (!cs.getAuthor().contains(emailAddress)) {
                                        cs.setAuthor(newAuthor);
                                        cache.getChangeSetDAO().storeWithoutLimits(cs);
                                        updatedChangeSets.put(csid, cs);

                                        //index changeset when we have reached the batch size
                                        if (updatedChangeSets.size() > CHANGESET_BATCHSIZE) {
                                            indexChangesets(cache, updatedChangeSets);
                                            updatedChangeSets.clear();
                                        }

                                        reindexRequired = true;
                                    }

                                    //remember the changeset id so it is not processed again
                                    oldCsid = csid;
                                }
                            }
                        }
                    }
                }
                // Appending infinity after the revid prefix moves the cursor past every attribute
                // of this revision, so the next call lands on the next revid.
                cu.setLength(fileRevOffset).appendInfinity();
            }

            //index the last updated changesets
            indexChangesets(cache, updatedChangeSets);

            //any changes to the changesets requires an adjustment to the metadata version
            if (reindexRequired) {
                forceMetadataReindex(cache);
            }
        } catch (IOException e) {
            throw new DbException(e);
        } finally {
            // The cursor is disposed on both the normal and the exception path.
            _Cu.dispose(cu);
        }
        return authorNameUpdateMap;
    }

    /**
     * A helper method to re-index the changesets.
     *
     * @param cache - open FECRoot
     * @param updatedChangeSets - the map of csid -> GitChangeSets that need re-indexing
     */
    private void indexChangesets(final GitCache cache, final Map<String, GitChangeSet> updatedChangeSets) {
        cache.getCrossRepLuceneConnection().withWriter(CrossRepLuceneIndexes.CHANGESET,
                updatedChangeSets.values().iterator(), CHANGESET_BATCHSIZE, null,
                new LuceneConnection.BatchedWriterAction<GitChangeSet>() {
                    public void perform(IndexWriter writer, GitChangeSet cs) throws IOException, DbException {
                        csIndexer.indexChangeset(writer, cs, true);
                    }
                });
    }

    /**
     * @param cache - open FECRoot
     */
    private void forceMetadataReindex(final GitCache cache) {
        //force a metadata reindex by modifying reindex version number
        long currentVersion = cache.getMetadataVersion();
        // Only a metadata version of exactly 29 is lowered, to 28. Any other version is left as
        // is, and no reindex is forced.
        if (currentVersion == 29) {
            //we're only upgrading the current build version.
            cache.setMetadataVersion(currentVersion - 1);
        }
    }

    /**
     * Update the authorToRevid mapping by deleting the old entry and adding a new one with the same revid.
     *
     * @param db - handle to the cache database
     * @param oldAuthor - the old broken author name
     * @param newAuthor - the corrected author name
     * @param revid - the revision id
     */
    private void updateAuthorRevidMapping(final _ItemSpace db, final String oldAuthor, final String newAuthor,
            final int revid) {

        final _Cu cu = _Cu.alloc();
        try {
            //delete old mapping
            cu.append(CommonSchema.E_AUTHOR_TO_REVID);
            // Lowercasing with Locale.US keeps the key independent of the default locale. The
            // delete only matches a key written in the same lowercased form.
            cu.append(oldAuthor.toLowerCase(Locale.US));
            cu.append(revid);
            db.delete(cu);

            //add a mapping for the new author name
            cu.clear().append(CommonSchema.E_AUTHOR_TO_REVID);
            cu.append(newAuthor.toLowerCase(Locale.US));
            cu.append(revid);
            db.insert(cu);
        } catch (IOException e) {
            throw new DbException(e);
        } finally {
            _Cu.dispose(cu);
        }
    }
}
