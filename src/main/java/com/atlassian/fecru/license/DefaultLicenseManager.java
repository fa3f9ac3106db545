/*
 * Answers license and user-count questions by combining the license held in RootConfig with user
 * counts from UserDAO. Each of the three counts is wrapped in a ResettableLazyReference, so
 * UserDAO is queried on first read and that value is reused until resetUserCounts clears all three
 * at once through the nested UserCounts registry. The excess-user and further-user checks compare
 * these cached counts with the maximum user number of the matching ProductLicense. A missing
 * license and an unlimited license each get their own answer.
 */
package com.atlassian.fecru.license;

import com.atlassian.extras.api.ProductLicense;
import com.atlassian.fecru.user.UserDAO;
import com.atlassian.guava.base.Supplier;
import com.atlassian.util.concurrent.ResettableLazyReference;
import com.evbevex.fisheye.config.RootConfig;
import com.evbevex.fisheye.license.LicenseInfo;
import com.evbevex.fisheye.rep.DbException;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class DefaultLicenseManager implements LicenseManager
{
    private final RootConfig rootConfig;
    /**
     * Holds every lazy count made in the constructor, so resetUserCounts can clear them in one
     * pass; the fields below are the same references it hands back.
     */
    private final UserCounts userCounts = new UserCounts();
    // caching the number of users until resetUserCounts() is called
    private final ResettableLazyReference<Integer> countFishEyeUsers;
    private final ResettableLazyReference<Integer> countCrucibleUsers;
    private final ResettableLazyReference<Integer> countActiveUsers;

    @Autowired
    public DefaultLicenseManager(RootConfig rootConfig, final UserDAO userDAO)
    {
        this.rootConfig = rootConfig;
        // Each supplier is registered through userCounts.add rather than built directly; a
        // reference created outside add would never be reset and would keep its first value.
        countFishEyeUsers = userCounts.add(new Supplier<Integer>()
        {
            @Override
            public Integer get()
            {
                return userDAO.countFishEyeUsers();
            }
        });
        countCrucibleUsers = userCounts.add(new Supplier<Integer>()
        {
            @Override
            public Integer get()
            {
                return userDAO.countCrucibleUsers();
            }
        });

        countActiveUsers = userCounts.add(new Supplier<Integer>()
        {
            @Override
            public Integer get()
            {
                return userDAO.countActiveUsers();
            }
        });
    }

    @Override
    public int getFishEyeUsersCount() throws DbException
    {
        return countFishEyeUsers.get();
    }

    public int getActiveUsersCount() throws DbException
    {
        return countActiveUsers.get();
    }

    public int getCrucibleUsersCount() throws DbException
    {
        return countCrucibleUsers.get();
    }

    /**
     * Returns the user count minus the license maximum, which is negative while seats remain: 8
     * users on a 10-user license gives -2. It is 0 when there is no license or the license is
     * unlimited.
     */
    public int getExcessFEUsers()
    {
        int excess = 0;
        ProductLicense fisheyeLicense = getFishEyeLicense();
        if (fisheyeLicense != null && !fisheyeLicense.isUnlimitedNumberOfUsers())
        {
            int userCount = countFishEyeUsers.get();
            int usersAllowed = fisheyeLicense.getMaximumNumberOfUsers();
            excess = userCount - usersAllowed;
        }
        return excess;
    }

    public int getExcessCruUsers()
    {
        int excess = 0;
        ProductLicense cruLicense = getCrucibleLicense();
        if (cruLicense != null && !cruLicense.isUnlimitedNumberOfUsers())
        {
            int userCount = countCrucibleUsers.get(); 
            int usersAllowed = cruLicense.getMaximumNumberOfUsers();

            excess = userCount - usersAllowed;
        }
        return excess;
    }

    /**
     * True for an unlimited license, or when the cached count is strictly below the maximum: 9
     * users on a 10-user license gives true, but 10 gives false. Without a license it is always
     * false.
     */
    public boolean isFurtherCrucibleUserAllowed()
    {
        ProductLicense cruLicense = getCrucibleLicense();
        if (cruLicense != null)
        {
            return cruLicense.isUnlimitedNumberOfUsers() || (cruLicense.getMaximumNumberOfUsers() > countCrucibleUsers.get());
        }
        else
        {
            return false;
        }
    }

    private ProductLicense getFishEyeLicense()
    {
        // Returns null when RootConfig holds no license. The excess methods then report 0, and
        // isFurtherCrucibleUserAllowed reports false.
        LicenseInfo l = rootConfig.getLicense();
        return l == null ?  null : l.getFisheyeLicense();
    }

    private ProductLicense getCrucibleLicense()
    {
        LicenseInfo l = rootConfig.getLicense();
        return l == null ?  null : l.getCrucibleLicense();
    }


    public void resetUserCounts()
    {
        userCounts.reset();
    }

    private static class UserCounts
    {
        private List<ResettableLazyReference<Integer>> counts = new ArrayList<ResettableLazyReference<Integer>>(3);

        public ResettableLazyReference<Integer> add (final Supplier<Integer> supplier)
        {
            ResettableLazyReference<Integer> ref = new ResettableLazyReference<Integer>()
            {
                @Override
                protected Integer create() throws Exception
                {
                    return supplier.get();
                }
            };
            counts.add(ref);
            return ref;
        }

        public void reset()
        {
            // Resetting only drops the cached values; each count is recomputed from UserDAO the
            // next time it is read.
            for (ResettableLazyReference<Integer> ref: counts)
            {
                ref.reset();
            }            
        }
    }
}
