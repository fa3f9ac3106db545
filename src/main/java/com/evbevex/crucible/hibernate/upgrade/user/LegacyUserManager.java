package com.evbevex.crucible.hibernate.upgrade.user;

import com.evbevex.fisheye.config.DB0Handle;

/**
 * The user manager of data0.bin, kept only for the upgrade that moves its users to SQL. The store
 * behind the handle is already at the current db0 schema (DB0Handle upgrades it on open), so the
 * users can be read with {@link FEUserEAV} as they are.
 */
@Deprecated
public final class LegacyUserManager {
    private final DB0Handle dbHandle;

    public LegacyUserManager(DB0Handle dbHandle) {
        this.dbHandle = dbHandle;
    }
}
