/*
 * Builds a user list that spans every repository: each active user becomes one UserData row keyed
 * by username, and committers count only through their mapping to a user. The base class first
 * calls initUsersAndCommitters to fill the shared users map, then computes the one statistic the
 * chosen sort column needs. Later, completeUserData reloads the map from a caller-supplied list
 * through updateUsersAndCommitters and fills in the other statistics. Commit counts come from the
 * cross-repository Lucene connection, and line counts come from per-repository author breakdowns
 * folded onto users. Path, repository name and unmapped committers are all null here.
 */
package com.atlassian.fisheye.user.action.userlistgenerator;

import com.atlassian.fecru.user.User;
import com.atlassian.fisheye.activity.ActivitySearchMonitor;
import com.atlassian.fisheye.user.action.UserData;
import com.atlassian.fisheye.user.action.view.PersonDO;
import com.evbevex.crucible.model.Principal;
import com.evbevex.crucible.model.managers.ReviewManager;
import com.evbevex.fisheye.Path;
import com.evbevex.fisheye.csindex.ChangesetStatsCalculator;
import com.evbevex.fisheye.model.manager.CommitterUserMappingManager;
import com.evbevex.fisheye.rep.DbException;
import com.evbevex.fisheye.rep.RepositoryHandle;
import com.evbevex.fisheye.web.TableDisplayData;
import com.google.common.collect.Multimap;

import it.unimi.dsi.fastutil.objects.Object2IntMap;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class GlobalUserListGenerator extends UserListGenerator
{
    public GlobalUserListGenerator(final ReviewManager reviewManager, final TableDisplayData.ColumnComparators sortMethod, final ActivitySearchMonitor monitor,
                                   final Principal currentUser, final List<RepositoryHandle> reps, final CommitterUserMappingManager committerMappingManager)
    {
        super(reviewManager, sortMethod, monitor, currentUser, reps, committerMappingManager);
    }

    @Override
    List<PersonDO> getAllPeople()
    {
        // Returns a new list, so callers can reorder it without touching the users map; it holds
        // only UserData, because this generator keeps no unmapped committers.
        return new LinkedList<PersonDO>(getUsers().values());
    }

    @Override
    void initUsersAndCommitters() throws DbException
    {
        // Every active username gets a row, even one with no commits or reviews; each user is
        // fetched by name after the names are listed.
        for (String username : getUserManager().getAllActiveUsernames())
        {
            final User user = getUserManager().getActiveUser(username);
            getUsers().put(username, new UserData(user));
        }
    }

    @Override
    protected void updateUsersAndCommitters(final List<PersonDO> people)
    {
        for (PersonDO person : people)
        {
            // Any person that is not a UserData is dropped, because only users are tracked here;
            // completeUserData has already cleared the map before this runs.
            if (person instanceof UserData)
            {
                getUsers().put(person.getName(), (UserData) person);
            }
        }
    }

    @Override
    protected void addCommitsToPeople() throws DbException
    {
        // For each user, every committer name mapped to that user is counted in one
        // cross-repository query, and the result replaces numCommits rather than adding to it.
        for (String user : getUsers().keySet())
        {
            final Multimap<String, String> committers = getCommitterUserMappingManager().getAllCommittersForUser(user);
            ChangesetStatsCalculator calculator = new ChangesetStatsCalculator(committers);

            long count = calculator.count(getCrossRepLuceneConnection());
            getUsers().get(user).setNumCommits(count);
        }
    }

    @Override
    protected void addLocToPeople() throws DbException, RepositoryHandle.StateException
    {
        // Line counts are keyed by repository and committer name, so each committer is resolved to
        // a user within its own repository; for example, c1 with 120 lines in one repository and
        // c2 with 30 in another, both mapped to the same user, give that user 150.
        final Map<String, Object2IntMap<String>> rep2CommitterLoc = getLocDataForCommittersByRep();
        for (Map.Entry<String, Object2IntMap<String>> entry : rep2CommitterLoc.entrySet())
        {
            final String repName = entry.getKey();
            for (Object2IntMap.Entry<String> committerLoc : entry.getValue().object2IntEntrySet())
            {
                final String committer = committerLoc.getKey();
                final User user = getCommitterUserMappingManager().getUserForCommitter(repName, committer);
                // Committers with no mapped user, or mapped to a user absent from the users map,
                // are skipped, so their lines count toward nobody.
                if (user != null)
                {
                    final UserData userData = (UserData) getUsers().get(user.getUsername());
                    if (userData != null)
                    {
                        userData.setLoc(userData.getLoc() + committerLoc.getIntValue());
                    }
                }
            }
        }
    }

    @Override
    Path getPath()
    {
        // GlobalUserList is not dealing with paths
        return null;
    }

    @Override
    String getRepositoryName()
    {
        // GlobalUserList is not dealing with repositories
        return null;
    }

    /**
     * No unmapped committers are tracked; this returns null rather than an empty set, so any
     * caller must check for null.
     */
    @Override
    protected Set<String> getUnmappedCommitters()
    {
        return null;
    }
}
