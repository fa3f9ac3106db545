/*
 * Collects repository and changeset id pairs, checks that their summed revision counts stay within
 * CrucibleSysProps.REVIEW_CONTENT_SIZE_LIMIT, and loads them as CrucibleChangeSet objects. Every
 * source lookup goes through getUsableSource, which resolves the repository for the effective user
 * and rejects missing, unavailable or non-changeset sources. The sizeChecked flag is set by a
 * passing checkSize and reset by addCrucibleChangeSet and clear. Prototype scope gives each
 * request to the container its own instance.
 */
package com.atlassian.crucible.explorers;

import com.atlassian.crucible.spi.services.ChangeSetContentTooLargeException;
import com.atlassian.fecru.user.EffectiveUserProvider;
import com.evbevex.crucible.CrucibleSysProps;
import com.evbevex.crucible.revision.source.Source;
import com.evbevex.crucible.revision.source.SourceException;
import com.evbevex.crucible.revision.source.SourceFactory;
import com.google.common.base.Preconditions;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component ("crucibleChangeSetsHelper")
@Scope ("prototype")
public class SimpleCrucibleChangeSetsHelper implements CrucibleChangeSetsHelper
{
    // ------------------------------------------------------------------------------------------------ Private Fields
    private final EffectiveUserProvider effectiveUserProvider;
    private final SourceFactory sourceFactory;
    // True only once checkSize has counted every current pair without passing the limit.
    private boolean sizeChecked;

    // ------------------------------------------------------------------------------------------------- Public Fields
    public final Set<ChangeSetPair> changeSets;

    // ------------------------------------------------------------------------------------------------------- Methods
    @Autowired
    public SimpleCrucibleChangeSetsHelper(final EffectiveUserProvider effectiveUserProvider,
            final SourceFactory sourceFactory)
    {
        // A null collaborator fails here with IllegalArgumentException rather than later inside
        // getSource.
        Preconditions.checkArgument(effectiveUserProvider != null);
        Preconditions.checkArgument(sourceFactory != null);

        this.effectiveUserProvider = effectiveUserProvider;
        this.sourceFactory = sourceFactory;
        this.changeSets = new HashSet<ChangeSetPair>();
        this.sizeChecked = false;
    }

    @Override
    public void addCrucibleChangeSet(final String repository, final String csid)
    {
        // Any added pair voids an earlier pass, since the total may now exceed the limit.
        this.changeSets.add(ChangeSetPair.newInstance(repository, csid));
        sizeChecked = false;
    }

    @Override
    public void clear()
    {
        this.changeSets.clear();
        sizeChecked = false;
    }

    @Override
    public void checkSize() throws ChangeSetContentTooLargeException, SourceException
    {
        // We cache the effect of this method, so we don't have to call size counters twice.
        // This is useful when checkSize is followed by createChangeSets.
        if (sizeChecked)
        {
            return;
        }

        // The loop throws as soon as the running total exceeds the limit: with a limit of 1000,
        // pairs of 600 and 500 revisions fail on the second pair; a total exactly equal to the
        // limit passes, and an empty set passes with 0.
        int totalCount = 0;
        final int limit = CrucibleSysProps.REVIEW_CONTENT_SIZE_LIMIT;

        for (ChangeSetPair pair : changeSets)
        {
            totalCount+= getNumberOfPaths(pair);

            if (totalCount > limit)
            {
                throw new ChangeSetContentTooLargeException(limit);
            }
        }
        // Reached only without an exception, so a failed check leaves the flag false and the next
        // call recounts.
        sizeChecked = true;
    }

    @Override
    public List<CrucibleChangeSet> createChangeSetsNoSizeCheck(final boolean failOnNonExistent) throws SourceException
    {
        // Neither checkSize nor the flag is consulted, and each pair is loaded through the
        // two-argument Source.getChangeSet, so no count limit is applied here.
        final List<CrucibleChangeSet> ret = new ArrayList<CrucibleChangeSet>(this.changeSets.size());
        for (ChangeSetPair csp : this.changeSets)
        {
            final CrucibleChangeSet changeSet = getChangeSetNoSizeCheck(csp);
            addOrFailIfRequested(failOnNonExistent, ret, csp, changeSet);
        }

        return ret;
    }

    @Override
    public List<CrucibleChangeSet> createChangeSets(final boolean failOnNonExistent)
            throws SourceException, ChangeSetContentTooLargeException
    {

        // Counting runs before any changeset is loaded, so an oversized set throws without
        // fetching content.
        checkSize();

        final List<CrucibleChangeSet> ret = new ArrayList<CrucibleChangeSet>(this.changeSets.size());
        for (ChangeSetPair csp : this.changeSets)
        {
            final CrucibleChangeSet changeSet = getChangeSet(csp);
            addOrFailIfRequested(failOnNonExistent, ret, csp, changeSet);
        }

        return ret;
    }

    private void addOrFailIfRequested(final boolean failOnNonExistent, final List<CrucibleChangeSet> ret,
            final ChangeSetPair csp, final CrucibleChangeSet changeSet)
    {
        // A null changeset is treated as not found: it is dropped unless failOnNonExistent is set,
        // so the returned list can be shorter than the set; with the flag set, an
        // IllegalArgumentException names the changeset and repository.
        if (null != changeSet)
        {
            ret.add(changeSet);
        }
        else
        {
            if (failOnNonExistent)
            {
                throw new IllegalArgumentException("Changeset id '" + csp.getCsid() + "' does not exist in repository " + csp.getRepository());
            }
        }
    }

    private CrucibleChangeSet getChangeSetNoSizeCheck(final ChangeSetPair csp) throws SourceException
    {
        final Source s = getUsableSource(csp);
        return s.getChangeSet(csp.getCsid(), true);
    }

    private CrucibleChangeSet getChangeSet(ChangeSetPair csp) throws SourceException, ChangeSetContentTooLargeException
    {
        final Source s = getUsableSource(csp);
        return s.getChangeSet(csp.getCsid());
    }

    private Source getUsableSource(final ChangeSetPair csp) throws SourceException
    {
        final String repository = csp.getRepository();
        final Source s = getSource(repository);
        checkSourceUsable(repository, s);
        return s;
    }

    private int getNumberOfPaths(final ChangeSetPair csp) throws SourceException, ChangeSetContentTooLargeException
    {
        final Source s = getUsableSource(csp);
        return s.getChangeSetRevisionCount(csp.getCsid());
    }

    private void checkSourceUsable(String repository, Source s) throws SourceException
    {
        // The null test must come first because the availability and changeset checks call methods
        // on s.
        if (null == s)
        {
            throw new SourceException("Repository '" + repository + "' does not exist.");
        }
        if (!s.isAvailable())
        {
            throw new SourceException("Repository " + repository + " is not available");
        }
        if (!s.isChangesetCapable())
        {
            throw new SourceException("Source " + s.getName() + " does not support changesets.");
        }
    }

    // Package-private, and resolves the source for the effective principal on every call rather
    // than once.
    Source getSource(String repository)
    {
        return this.sourceFactory.getSource(repository, this.effectiveUserProvider.getEffectivePrincipal());
    }
}
