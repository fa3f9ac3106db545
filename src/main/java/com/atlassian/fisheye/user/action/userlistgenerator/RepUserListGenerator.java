/*
 * Builds the user list for one repository path and branch. Committers found in the revision cache
 * are split into those mapped to a user, who share one UserData per user, and unmapped ones, who
 * get their own CommitterData rows. The constructor reads the repository, local path and branch
 * from the path info. initUsersAndCommitters must run before the statistic methods, because those
 * look committers up in the two maps it fills. Commit and line counts of several committers mapped
 * to the same user are summed onto that user's single row.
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
import com.evbevex.fisheye.web.CommitterData;
import com.evbevex.fisheye.web.FishEyePathInfo;
import com.evbevex.fisheye.web.TableDisplayData;
import com.evbevex.fisheye.web.WaybackSpec;

import it.unimi.dsi.fastutil.objects.Object2IntMap;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class RepUserListGenerator extends UserListGenerator
{

    private final FishEyePathInfo pi;
    private WaybackSpec wbSpec;
    private final String branch;
    private final Path p;
    private final String repositoryName;

    /**
     * Maps an unmapped committer name to its own row; these rows appear in the list beside users.
     */
    private final HashMap<String, CommitterData> unmappedCommitters = new HashMap<String, CommitterData>();
    /**
     * Maps a committer name to the UserData of its mapped user; several committers can point at
     * one object, which is how their counts add up.
     */
    private final HashMap<String, UserData> mappedCommitters = new HashMap<String, UserData>();

    public RepUserListGenerator(final ReviewManager reviewManager, final TableDisplayData.ColumnComparators sortMethod, final ActivitySearchMonitor monitor,
                                final Principal currentUser, final FishEyePathInfo pi, final List<RepositoryHandle> reps,
                                final CommitterUserMappingManager committerMappingManager)
    {
        super(reviewManager, sortMethod, monitor, currentUser, reps, committerMappingManager);

        this.pi = pi;
        repositoryName = pi.getRepname();
        p = pi.getLocalPath();
        // When the path info yields no wayback spec, a default one is used so the branch can still
        // be read; branch can be null, in which case addLocToPeople adds nothing.
        wbSpec = WaybackSpec.fromPathInfo(pi);
        if (wbSpec == null)
        {
            wbSpec = new WaybackSpec();
        }
        this.branch = wbSpec.getBranch();
    }

    @Override
    List<PersonDO> getAllPeople()
    {
        List<PersonDO> people = new LinkedList<PersonDO>();
        // Unmapped committers come before users in the returned list.
        people.addAll(unmappedCommitters.values());
        people.addAll(getUsers().values());

        return people;
    }

    @Override
    void initUsersAndCommitters() throws DbException
    {
        // Committer names for this path and branch; the list is consumed by the loop below.
        final List<String> committers = pi.getEngine().getRevisionCache().findAuthors(p, branch);

        // Drops the blank author name so it never becomes an unmapped committer row.
        committers.remove(""); // remove blank user
        while (!committers.isEmpty())
        {
            final String committer = committers.remove(0);
            final User user = getCommitterUserMappingManager().getUserForCommitter(pi.getRepname(), committer);

            if (user == null)
            {// unmatched committer
                unmappedCommitters.put(committer, new CommitterData(committer));
            }
            else
            { // matched to a user
                // Reuses an existing row, so two committers mapped to the same user, say c1 and
                // c2, share one UserData and one set of counters.
                UserData userData = getUsers().get(user.getUsername());
                if (userData == null)
                {
                    userData = new UserData(user);
                    getUsers().put(user.getUsername(), userData);
                }

                mappedCommitters.put(committer, userData);
            }
        }

    }

    @Override
    protected void updateUsersAndCommitters(final List<PersonDO> people)
    {
        // The unmapped map is rebuilt from the caller's list; the users map was already cleared by
        // completeUserData.
        unmappedCommitters.clear();

        for (PersonDO person : people)
        {
            if (person instanceof CommitterData)
            {
                unmappedCommitters.put(person.getName(), (CommitterData) person);
            }
            else if (person instanceof UserData)
            {
                getUsers().put(person.getName(), (UserData) person);
            }
        }

        // mappedCommitters is not rebuilt from the list; entries whose user is no longer in the
        // users map are pruned instead, so later statistics only reach users still listed.
        Iterator<Map.Entry<String,UserData>> iterator = mappedCommitters.entrySet().iterator();
        while (iterator.hasNext())
        {
            final Map.Entry<String, UserData> e = iterator.next();
            if(!getUsers().containsKey(e.getValue().getName()))
            {
                iterator.remove();
            }
        }
    }

    @Override
    void addCommitsToPeople() throws DbException
    {
        // Scopes the count to this repository, branch and local path.
        ChangesetStatsCalculator calculator = new ChangesetStatsCalculator(pi.getRepname(), branch, (String) null, pi.getLocalPath());

        // Both unmapped and mapped committer names go into one query; the set counts a name only
        // once.
        final Collection<String> allCommitters = new HashSet<String>();
        allCommitters.addAll(getUnmappedCommitters());
        allCommitters.addAll(mappedCommitters.keySet());

        final Object2IntMap<String> commitsByCommitter = calculator.getCommitCount(getCrossRepLuceneConnection(), allCommitters);
        for (final Object2IntMap.Entry<String> e : commitsByCommitter.object2IntEntrySet())
        {
            final String committer = e.getKey();

            final UserData userData = mappedCommitters.get(committer);
            final CommitterData committerData = unmappedCommitters.get(committer);

            // A mapped committer adds to its user's running total, so c1 with 5 commits and c2
            // with 3 give that user 8; an unmapped committer just sets its own count, since it
            // owns its row.
            if (userData != null)
            {
                userData.setNumCommits(e.getIntValue() + userData.getNumCommits());
            }
            else if (committerData != null)
            {
                committerData.setNumCommits(e.getIntValue());
            }
        }
    }

    @Override
    void addLocToPeople() throws RepositoryHandle.StateException, DbException
    {
        // Line counts are only gathered when a branch is known; with a null branch no lines are
        // added to anyone.
        if (branch != null)
        {
            // Gathers data for every accessible repository, though only this repository's entry is
            // read.
            final Map<String, Object2IntMap<String>> rep2CommitterLoc = getLocDataForCommittersByRep(branch);
            final Object2IntMap<String> result = rep2CommitterLoc.get(repositoryName);
            // The entry is missing when the repository was skipped for permission or the time
            // limit ended the scan first.
            if (result != null)
            {
                for (final Object2IntMap.Entry<String> e : rep2CommitterLoc.get(repositoryName).object2IntEntrySet())
                {
                    final String committer = e.getKey();
                    final int loc = e.getIntValue();
                    final UserData userData = mappedCommitters.get(committer);
                    final CommitterData committerData = unmappedCommitters.get(committer);

                    if (userData != null)
                    {
                        userData.setLoc(userData.getLoc() + loc);
                    }
                    else if (committerData != null)
                    {
                        committerData.setLoc(loc);
                    }
                }
            }
        }
    }

    @Override
    Path getPath()
    {
        return p;
    }

    @Override
    String getRepositoryName()
    {
        return repositoryName;
    }

    @Override
    protected Set<String> getUnmappedCommitters()
    {
        // A live key view of the map, so clearing unmappedCommitters in updateUsersAndCommitters
        // also empties it.
        return unmappedCommitters.keySet();
    }
}
