package com.atlassian.fecru.license;

/**
 * Provides info about the current Fisheye/Crucible licenses and users
 */
public interface LicenseManager
{

    /**
     * Users beyond the FishEye license limit. The result is zero or negative when within the
     * limit, unlicensed or unlimited.
     */
    int getExcessFEUsers();

    int getExcessCruUsers();

    /**
     * Whether one more Crucible user fits within the license.
     */
    boolean isFurtherCrucibleUserAllowed();

    /**
     * Drops the cached user counts so they are recounted on the next request.
     */
    void resetUserCounts();

    /**
     * The number of FishEye users on this instance (excludes non-FishEye Crucible users)
     * @return The number of FishEye users on this instance (excludes non-FishEye Crucible users)
     */
    int getFishEyeUsersCount();

    /**
     * The number of users on this instance with FishEye or Crucible user permissions.
     *
     * @return The number of users on this instance with FishEye or Crucible user permissions
     */
    int getCrucibleUsersCount();

    /**
     * The number of active User Accounts with FishEye or Crucible Access
     *
     * @return The number of active Users with FishEye or Crucible Access
     */
    int getActiveUsersCount();
}
