/*
 * Reads users from an item space through the handle given at construction, calling dbh.get()
 * afresh in each method. listAllUserNames walks the items under ENTITY to collect the names. load
 * and loadProfile each open an EavEntityCu on ENTITY and one username and read the attributes
 * below, using a default for any attribute never stored. Every IOException from the store is
 * rethrown as the unchecked DbException, so callers handle no checked exception.
 */
package com.evbevex.crucible.hibernate.upgrade.user;

import com.atlassian.fecru.user.User;
import com.evbevex.fisheye.config.DB0EAV;
import com.evbevex.fisheye.infinitydb.EavEntityCu;
import com.evbevex.fisheye.infinitydb.InfinityDbHandle;
import com.evbevex.fisheye.rep.DbException;
import com.evbevex.fisheye.user.FEUser;
import com.evbevex.obfuscate.idbn9vw1p._Attribute;
import com.evbevex.obfuscate.idbn9vw1p._Cu;
import com.evbevex.obfuscate.idbn9vw1p._EntityClass;
import com.evbevex.obfuscate.idbn9vw1p._ItemSpace;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

/**
 * Read access to the users stored in data0.bin. Each user is an entity keyed by its username,
 * holding the user record and the user's profile as attributes.
 */
@Deprecated
public class FEUserEAV {
    // ---------------------------------------------Entity Class & Attributes

    public static final _EntityClass ENTITY = DB0EAV.FEUSER;
    /**
     * load and loadProfile read by these attribute numbers, so changing a number makes that method
     * read a different stored value; the trailing notes give the type each one is read as.
     */
    public static final _Attribute A_DISPLAYNAME = new _Attribute(10); // string
    public static final _Attribute A_EMAIL = new _Attribute(11); // string
    public static final _Attribute A_PASSWORDHASH = new _Attribute(12); // string
    public static final _Attribute A_AUTHTYPE = new _Attribute(13); // int, User.AuthType key
    public static final _Attribute A_CRUCIBLE_ENABLED = new _Attribute(14); // boolean
    public static final _Attribute A_PASSWORDRESET_SRND = new _Attribute(15); // string
    public static final _Attribute A_PASSWORDRESET_TIMESTAMP = new _Attribute(16); // long
    public static final _Attribute A_FAILED_LOGINS = new _Attribute(17); // long

    /**
     * This second numbered range is read only by loadProfile; the range above is read only by
     * load.
     */
    public static final _Attribute A_TIMEZONE = new _Attribute(30); // string
    public static final _Attribute A_TABWIDTH = new _Attribute(31); // int
    public static final _Attribute A_COOKIEPREFS = new _Attribute(32); // string
    public static final _Attribute A_WATCHMODE = new _Attribute(33); // int
    public static final _Attribute A_EMAILFORMAT = new _Attribute(34); // int
    public static final _Attribute A_CHANGESETS_PER_PAGE = new _Attribute(35); // int
    public static final _Attribute A_MAX_FILES_PER_CHANGESET = new _Attribute(36); // int
    public static final _Attribute A_IDE_CONNECTOR_PORT = new _Attribute(37); // int
    public static final _Attribute A_ENABLE_IDE = new _Attribute(38); // boolean
    public static final _Attribute A_CONTEXT = new _Attribute(39); // int
    public static final _Attribute A_UPLOAD_TYPE = new _Attribute(40); // string
    public static final _Attribute A_UPLOAD_METHOD = new _Attribute(41); // string
    public static final _Attribute A_UPLOAD_CHARSET = new _Attribute(42); // string
    public static final _Attribute A_AUTO_MARK_FILES_READ = new _Attribute(43); // boolean
    // --------------------------------------------------------------------------

    private final InfinityDbHandle dbh;

    /**
     * Only the handle is kept, so no item space is held between calls.
     */
    public FEUserEAV(InfinityDbHandle dbh) {
        this.dbh = dbh;
    }

    /**
     * Walks every item under ENTITY and returns one name per user, in stored order.
     */
    public List<String> listAllUserNames() {
        // cu is allocated here and released in the finally block on every exit, including when the
        // store throws.
        _Cu cu = _Cu.alloc();
        try {
            List<String> result = new LinkedList<String>();
            cu.append(ENTITY);
            // pl is the cursor length just after ENTITY, so stringAt(pl) reads the username and
            // next(cu, pl) is given the same boundary on each round.
            final int pl = cu.length();
            _ItemSpace is = dbh.get();
            while (is.next(cu, pl)) {
                result.add(cu.stringAt(pl));
                // skip the rest of this user's items
                cu.setLength(cu.skipString(pl));
                // The cursor has been cut back to ENTITY plus the name just read, and raising its
                // suffix moves the next search past every item of that user. A user with many
                // attributes therefore adds one name, not one name per attribute. With no items
                // under ENTITY the loop never runs and an empty list is returned.
                cu.incrementSuffix(pl);
            }
            return result;
        } catch (IOException e) {
            throw new DbException(e);
        } finally {
            cu.dispose();
        }
    }

    /**
     * @return the user record, or null when no user has this name
     */
    public FEUser load(String username) {
        try {
            // exists() is false when nothing is stored under this username, which gives null
            // rather than a user filled with defaults.
            EavEntityCu eav = new EavEntityCu(dbh.get(), ENTITY, username);
            if (!eav.exists()) {
                return null;
            }
            FEUser user = new FEUser(username);
            user.setDisplayName(eav.getString(A_DISPLAYNAME, null));
            user.setEmail(eav.getString(A_EMAIL, null));
            user.setPasswordHash(eav.getString(A_PASSWORDHASH, null));
            // A missing auth type reads as the BUILTIN key before conversion, so a user stored
            // without one migrates as built-in; the flags and counters below fall back to false
            // and 0.
            user.setAuthType(User.AuthType.fromKey(eav.getInt(A_AUTHTYPE, User.AuthType.BUILTIN.getKey())));
            user.setCrucibleEnabled(eav.getBoolean(A_CRUCIBLE_ENABLED, false));
            user.setPasswordResetSRnd(eav.getString(A_PASSWORDRESET_SRND, null));
            user.setPasswordResetTimeStamp(eav.getLong(A_PASSWORDRESET_TIMESTAMP, 0L));
            user.setFailedLoginAttempts(eav.getLong(A_FAILED_LOGINS, 0L));
            return user;
        } catch (IOException e) {
            throw new DbException(e);
        }
    }

    /**
     * @return the user's profile, with the profile defaults for values never stored, or null when
     *         no user has this name
     */
    public LegacyUserProfile loadProfile(String username) {
        try {
            EavEntityCu eav = new EavEntityCu(dbh.get(), ENTITY, username);
            if (!eav.exists()) {
                return null;
            }
            // Ints and booleans fall back to the value the new profile already holds, which ties
            // them to LegacyUserProfile's field initializers: with no tab width stored,
            // getTabwidth() supplies 4 and setTabwidth(4) keeps it. Strings fall back to null,
            // matching those fields' initial values.
            LegacyUserProfile profile = new LegacyUserProfile(username);
            profile.setTimezone(eav.getString(A_TIMEZONE, null));
            profile.setTabwidth(eav.getInt(A_TABWIDTH, profile.getTabwidth()));
            profile.setCookiePrefs(eav.getString(A_COOKIEPREFS, null));
            profile.setWatchMode(eav.getInt(A_WATCHMODE, profile.getWatchMode()));
            profile.setEmailFormat(eav.getInt(A_EMAILFORMAT, profile.getEmailFormat()));
            profile.setChangesetsPerPage(eav.getInt(A_CHANGESETS_PER_PAGE, profile.getChangesetsPerPage()));
            profile.setMaxFilesPerChangeset(eav.getInt(A_MAX_FILES_PER_CHANGESET, profile.getMaxFilesPerChangeset()));
            profile.setIdeConnectorPort(eav.getInt(A_IDE_CONNECTOR_PORT, profile.getIdeConnectorPort()));
            profile.setEnableIde(eav.getBoolean(A_ENABLE_IDE, profile.isEnableIde()));
            profile.setContext(eav.getInt(A_CONTEXT, profile.getContext()));
            profile.setUploadType(eav.getString(A_UPLOAD_TYPE, null));
            profile.setUploadMethod(eav.getString(A_UPLOAD_METHOD, null));
            profile.setUploadCharset(eav.getString(A_UPLOAD_CHARSET, null));
            profile.setAutoMarkFilesRead(eav.getBoolean(A_AUTO_MARK_FILES_READ, profile.isAutoMarkFilesRead()));
            return profile;
        } catch (IOException e) {
            throw new DbException(e);
        }
    }
}
