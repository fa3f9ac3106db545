/*
 * Holds a user's display preferences as one cookie value of the form "D=<millis>;cname=value;..."
 * and converts between that text and named preferences. Each Pref pairs a long name with a short
 * cookie name, a default and an optional set of allowed values, and static maps built from
 * ALL_PREFS translate between the names and supply defaults. Parsing feeds each pair through the
 * same setter that callers use, so only non-default values are kept in mCustomPrefs, and reads go
 * through a cached merge with the defaults. JSON-valued preferences can be merged key by key, and
 * mChanged tells callers to write the cookie back.
 */
package com.evbevex.fisheye.web;

import com.evbevex.fisheye.logging.Logs;
import com.evbevex.fisheye.user.UserLogin;
import com.evbevex.fisheye.util.CollectionsUtil;
import com.evbevex.fisheye.util.StringUtil;
import com.evbevex.fisheye.vis.VisualisationPref;
import com.evbevex.fisheye.web.util.FishEyeURLEncoder;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import javax.servlet.http.Cookie;

import org.apache.commons.lang.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class CookiePreferences {

    /**
     * Describes one preference: name is the key callers and getMap use, while cookieName is the
     * shorter key written into the cookie text.
     */
    public static class Pref {
        final String name;
        final String cookieName;
        final String defaultValue;
        private final Set<String> possibleValues;
        /**
         * Marks preferences whose value is a JSON object; only these are merged by putValue
         * instead of being overwritten.
         */
        final boolean isJson;

        public Pref(String name, String cookieName, boolean isJson, String defaultValue, String... possibleValues) {
            this.name = name;
            this.cookieName = cookieName;
            this.isJson = isJson;
            this.defaultValue = defaultValue;
            // Passing no allowed values leaves possibleValues null, which isBounded reads as
            // unrestricted, so new Pref("annotateMode", "annm", "age") accepts any string.
            if (possibleValues != null && possibleValues.length > 0) {
                Set<String> vals = CollectionsUtil.asSet(possibleValues);
                // The default joins the allowed set, so Pref("x", "c", "Y", "N") accepts both "Y"
                // and "N" and the default always validates.
                vals.add(defaultValue);
                this.possibleValues = Collections.unmodifiableSet(vals);
            } else {
                this.possibleValues = null;
            }
        }

        /**
         * Shorthand for a preference whose value is not JSON.
         */
        public Pref(String name, String cookieName, String defaultValue, String... possibleValues) {
            this(name, cookieName, false, defaultValue, possibleValues);
        }

        public boolean isBounded() {
            return possibleValues != null;
        }

        /**
         * Any value passes when the preference is unbounded; otherwise only members of the allowed
         * set pass.
         */
        public boolean isValidValue(String val) {
            return !isBounded() || possibleValues.contains(val);
        }
    }

    /**
     * The argument after the cookie name is the default, so SELECTED_PANEL defaults to "a" and
     * also accepts "t" and "o".
     */
    public static final Pref SELECTED_PANEL = new Pref("selectedPanel", "slp", "a", "t", "o");
    public static final Pref HIDE_HIDDEN = new Pref("hideHiddenDirectories", "hhd", "Y", "N");
    public static final Pref HIDE_DELETED = new Pref("hideDeletedFiles", "hdf", "N", "Y");
    public static final Pref HIDE_EMPTY = new Pref("hideEmptyDirectories", "hed", "N", "Y");

    /**
     * Cookie key carrying the modification time in milliseconds; it has no Pref, is handled
     * separately when parsing and is always written first.
     */
    private static final String LAST_MODIFIED_KEY = "D";
    private static final String COOKIE_PREF_DELIM = ";";

    private static final String DIFFMODE = "diffMode";
    private static final String DIFFWRAP = "diffWrap";
    private static final String DIFFMODE_UNIFIED = "u";
    private static final String DIFFMODE_SIDEBYSIDE = "y";
    private static final String DIFFWRAP_HARD = "h";
    private static final String DIFFWRAP_SOFT = "s";

    private static final String DIFFCOLOUR = "diffColour";
    private static final String DIFFCOLOUR_OLD = "1";
    private static final String DIFFCOLOUR_NEW = "2";

    private static final String DIFFCONTEXTBAR = "diffContextBar";
    private static final String DIFFCONTEXTBAR_SHOW = "s";
    private static final String DIFFCONTEXTBAR_HIDE = "h";

    private static final String SHOW_EDIT_MODE_HELP = "showEditModeHelp";
    private static final String SHOW_AUTHOR_COLUMN = "showAuthorColumn";
    private static final String SHOW_REVISION_COLUMN = "showRevisionColumn";
    private static final String SHOW_LINENUM_COLUMN = "showLineNumColumn";
    private static final String IMPLICIT_LINES = "implicitLines";
    private static final String SNIPPET_PROJECT = "snippetProject";
    private static final String SNIPPET_SYNTAX = "snippetSyntax";
    private static final String REVIEW_HISTORY_TAB = "reviewHistoryTab";
    private static final String EXPAND_CHANGESET_HEADER = "expCsHeader";
    protected static final String LAST_SELECTED_BRANCH_OR_TAG = "lastbr";
    private static final String VIS_BRANCHSET = "visBranchSet";
    private static final String VIS_HIGHLIGHTER = "visHighlighter";
    private static final Pref SHOW_PANEL = new Pref("showPanel", "shp", "Y", "N");
    private static final Pref KOPTS = new Pref("kOpts", "k", "kv", "k", "v", "o");
    private static final Pref ACTIVITY_STREAM_VIEW = new Pref("activityStreamView", "asv", "all", "fe", "cru", "jira");

    /**
     * Registry of every known preference: only Prefs listed here are recognised when parsing,
     * supply defaults or can be stored. Cookie names must be unique, because CNAME_TO_PNAME keeps
     * only the last Pref for a repeated key.
     */
    private static final Pref[] ALL_PREFS = {
        new Pref("longTagList", "ltl", "M", "L", "H"),
        new Pref("showFileHistImage", "sfhi", "Y"),
        new Pref("showAuthorChart", "sac", "Y"),
        new Pref("showQuickRecent", "sqr", "Y"),
        new Pref("annotateMode", "annm", "age"),
        new Pref("dirListOrder", "dlo", "p", "l", "f"),
        new Pref("csShowDiffs", "csSD", "false", "true"),
        new Pref("csTruncateDiffs", "csTD", "true", "false"),
        HIDE_HIDDEN,
        HIDE_EMPTY,
        new Pref("includeUserOnHome", "iuh", "Y", "N"),
        HIDE_DELETED,
        new Pref("alwaysExpandChangesets", "aec", "N", "Y"),
        new Pref("viewMode", "hvm", "p", "l"),
        new Pref(DIFFCOLOUR, "dc", DIFFCOLOUR_NEW, DIFFCOLOUR_OLD),
        new Pref(DIFFMODE, "dm", DIFFMODE_UNIFIED, DIFFMODE_SIDEBYSIDE),
        new Pref(DIFFWRAP, "dw", DIFFWRAP_HARD, DIFFWRAP_SOFT),
        new Pref(DIFFCONTEXTBAR, "dcbt", DIFFCONTEXTBAR_SHOW, DIFFCONTEXTBAR_HIDE),
        SELECTED_PANEL,
        SHOW_PANEL,
        KOPTS,
        ACTIVITY_STREAM_VIEW,
        new Pref(SHOW_EDIT_MODE_HELP, "semh", "Y", "N"),
        new Pref(REVIEW_HISTORY_TAB, "rht", "details", "timeline"),
        new Pref(SHOW_AUTHOR_COLUMN, "authcol", "Y", "N"),
        new Pref(SHOW_REVISION_COLUMN, "revcol", "Y", "N"),
        new Pref(SHOW_LINENUM_COLUMN, "lnumcol", "Y", "N"),
        new Pref(IMPLICIT_LINES, "impllines", "all", "auth", "none"),
        new Pref(SNIPPET_SYNTAX, "ssyn", "txt"),
        new Pref(SNIPPET_PROJECT, "sprj", ""),
        new Pref(EXPAND_CHANGESET_HEADER, "xcsh", "N", "Y"),
        new Pref(LAST_SELECTED_BRANCH_OR_TAG, "lsbr", true, ""),
        new Pref(VIS_BRANCHSET, "vbs", true, ""),
        new Pref(VIS_HIGHLIGHTER, "vhl", true, ""),
    };

    /**
     * Cookie name to preference name, used when parsing a cookie.
     */
    private static final Map<String, String> CNAME_TO_PNAME;

    /**
     * Preference name to its Pref, used for defaults, validation and cookie names.
     */
    private static final Map<String, Pref> PREF_MAP;

    /**
     * Defaults for every registered preference, shared by all instances as the base layer of
     * getMap.
     */
    private static final Map<String, String> DEFAULT_PREFS;

    static {
        CNAME_TO_PNAME = new HashMap<String, String>();
        PREF_MAP = new HashMap<String, Pref>();
        DEFAULT_PREFS = new HashMap<String, String>();
        // All three maps are filled in the same pass over ALL_PREFS, so each registered Pref
        // appears in each of them.
        for (Pref pref : ALL_PREFS) {
            CNAME_TO_PNAME.put(pref.cookieName, pref.name);
            PREF_MAP.put(pref.name, pref);
            DEFAULT_PREFS.put(pref.name, pref.defaultValue);
        }
    }

    /**
     * Set when the parsed cookie held entries that should be rewritten, and after every setter
     * call or effective removal; callers check isChanged to decide whether to send the cookie
     * back.
     */
    private boolean mChanged = false;
    private final Map<String, String> defaultPrefs = DEFAULT_PREFS;
    /**
     * Holds only values that differ from their preference's default; null until the first
     * non-default value arrives.
     */
    private Map<String, String> mCustomPrefs = null;
    /**
     * Cached merge of defaults and custom values built by getMap; each mutation clears it so the
     * next read rebuilds it.
     */
    private Map<String, String> mMapValue = null;
    /**
     * Time from the cookie's D entry, or the time of the latest change; stays null for a blank
     * cookie that is never modified.
     */
    private Long mLastModified = null;
    /**
     * Upper bound on keys kept inside one JSON-valued preference by putValueImpl; the protected
     * constructor can change it.
     */
    private int maxPerRepoPrefs = 20;


    public static CookiePreferences fromCookie(Cookie cookie) {
        return new CookiePreferences(cookie);
    }

    public static CookiePreferences fromString(String cookieStr) {
        return new CookiePreferences(cookieStr);
    }

    public static void toDb(UserLogin user, CookiePreferences up) {
    }

    /**
     * The name must be registered in ALL_PREFS, because the lookup result is dereferenced
     * directly.
     */
    public static String getCookieNameForPrefName(String prefName) {
        Pref pref = PREF_MAP.get(prefName);
        return pref.cookieName;
    }

    public Long getLastModified() {
        return mLastModified;
    }

    private CookiePreferences(Cookie cookie) {
        this(cookie.getValue());
    }

    /**
     * Parses a cookie value; a blank value leaves every preference at its default and mChanged
     * false.
     */
    private CookiePreferences(String cookieStr) {
        if (StringUtils.isBlank(cookieStr)) {
            return;
        }
        try {
            // Decoding mirrors the uriEncode in asCookieValue; if UTF-8 were unavailable the raw
            // text is parsed as it is.
            cookieStr = URLDecoder.decode(cookieStr, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            Logs.APP_LOG.debug("UTF-8 not supported. " + e);
        }

        // Splits "D=123;dm=y;xyz=1" into its pairs; empty segments between delimiters are skipped
        // by the tokenizer.
        StringTokenizer toks = new StringTokenizer(cookieStr, COOKIE_PREF_DELIM, false);
        while (toks.hasMoreTokens()) {
            String tok = toks.nextToken();
            int i = tok.indexOf('=');
            // A pair with no '=' or with an empty name (index 0) is dropped and marks the cookie
            // for rewriting.
            if (i < 1) {
                mChanged = true;
                continue;
            }
            String cname = tok.substring(0, i);
            int j = i + 1;
            // Everything after the first '=' is the value, so a value may itself contain '='.
            String val = tok.substring(j, tok.length());

            // The D entry only restores the timestamp; an unparsable number is logged and ignored
            // without marking a change.
            if (cname.equals(LAST_MODIFIED_KEY)) {
                try {
                    mLastModified = Long.valueOf(val);
                } catch (NumberFormatException e) {
                    Logs.APP_LOG.warn("funny date value: " + val);
                }

                continue;
            }
            String pname = cnameToPname(cname);
            // Cookie names absent from ALL_PREFS are dropped and mark the cookie changed, so the
            // rewritten cookie no longer carries them.
            if (pname == null) {
                mChanged = true;
                continue;
            }

            // setValueImpl stamps the current time, so the parsed timestamp is saved and restored
            // to keep D as read. A true result means the value equalled the default and was not
            // stored, which also marks the cookie for rewriting; stored and rejected values both
            // return false.
            Long parsedLastModified = mLastModified;
            if (setValueImpl(pname, val, false)) {
                mChanged = true;
            }
            mLastModified = parsedLastModified;
        }

        // Any dropped or default-valued entry replaces the parsed timestamp with the current time.
        if (mChanged) {
            mLastModified = System.currentTimeMillis();
        }
    }

    public CookiePreferences() {
    }

    /**
     * Lets a subclass cap JSON-valued preferences at a key count other than 20.
     */
    protected CookiePreferences(int maxPerRepoPrefs) {
        this.maxPerRepoPrefs = maxPerRepoPrefs;
    }


    /**
     * Writes only custom values, so a side-by-side diff mode alone gives "D=<now>;dm=y" before URL
     * encoding; defaults are left out and come back from DEFAULT_PREFS when parsed. The timestamp
     * written is the current time, not mLastModified.
     */
    public String asCookieValue() {
        StringBuffer buf = new StringBuffer();
        buf.append(LAST_MODIFIED_KEY).append("=").append(System.currentTimeMillis());
        if (mCustomPrefs != null) {
            String sep = COOKIE_PREF_DELIM;
            for (Map.Entry<String, String> pref : mCustomPrefs.entrySet()) {
                String pname = pref.getKey();
                String val = pref.getValue();
                String cname = pnameToCname(pname);
                buf.append(sep);
                buf.append(cname).append("=").append(val);
                sep = COOKIE_PREF_DELIM;
            }
        }
        return FishEyeURLEncoder.uriEncode(buf.toString());
    }

    /**
     * Builds defaults overlaid with custom values on first use and reuses that map until a
     * mutation clears mMapValue; names outside ALL_PREFS read as null.
     */
    public Map<String, String> getMap() {
        if (mMapValue == null) {
            if (mCustomPrefs == null) {
                mMapValue = new HashMap<String, String>(defaultPrefs);
            } else {
                mMapValue = new HashMap<String, String>(defaultPrefs);
                mMapValue.putAll(mCustomPrefs);
            }
        }
        return mMapValue;
    }

    public String getPreference(String name) {
        return getMap().get(name);
    }

    /**
     * Shared by parsing and all setters; val must be non-null. The old value is read before the
     * cache is cleared and the modification time is stamped. A val equal to the default removes
     * the custom entry and returns true; for a registered Pref whose allowed set contains val, the
     * value is stored or, with putValue on a JSON Pref, merged; unregistered names and disallowed
     * values store nothing and return false.
     */
    private boolean setValueImpl(String pname, String val, boolean putValue) {
        String oldVal = getPreference(pname);
        mMapValue = null;
        mLastModified = System.currentTimeMillis();
        String def = getDefault(pname);
        // For an unregistered name the default is "", so setting "" for it only removes any
        // existing entry.
        if (val.equals(def)) {
            if (mCustomPrefs != null) mCustomPrefs.remove(pname);
            return true;
        }
        if (mCustomPrefs == null) mCustomPrefs = new HashMap<String, String>();
        Pref pref = PREF_MAP.get(pname);

        if (pref == null) {
            return false;
        } else if (pref.isValidValue(val)) {
            if (putValue && pref.isJson) {

                try {
                    // A JSON error during the merge is logged before anything is written, so the
                    // stored value stays as it was.
                    putValueImpl(pname, oldVal, val);
                } catch (JSONException e) {
                    Logs.APP_LOG.warn("Failed to append cookie: " + oldVal + " @+ " + val);
                }

            } else {
                mCustomPrefs.put(pname, val);
            }
        }
        return false;
    }


    /**
     * Merges JSON object newVal into oldVal, where each top-level key maps to an object whose "i"
     * field gives its order from 0. The oldest old entries are dropped so old plus new count stays
     * within maxPerRepoPrefs, survivors are renumbered from 0, and new keys are appended or
     * overwrite a kept key in its existing slot.
     */
    private void putValueImpl(String pname, String oldVal, String newVal) throws JSONException {
        // An empty new value leaves the stored value as it was.
        if (StringUtil.nullOrEmpty(newVal)) {
            return;
        }
        JSONObject oldJson, newJson;
        try {
            oldJson = getJsonValue(oldVal);
        } catch (JSONException e) {
            Logs.APP_LOG.warn("Existing branch cookie was invalid: " + oldVal + ". Removing old cookie.");
            oldJson = new JSONObject();
        }
        try {
            newJson = getJsonValue(newVal);
        } catch (JSONException e) {
            Logs.APP_LOG.warn("New branch cookie was invalid: " + newVal + ". Ignoring.");
            mCustomPrefs.put(pname, oldJson.toString());
            return;
        }
        // Orders old keys by their "i" field, which requires each inner value to be an object
        // whose "i" lies in 0..length-1.
        String[] innerKeys = new String[oldJson.length()];
        try {
            for (Iterator it = oldJson.keys(); it.hasNext();) {
                String key = it.next().toString();
                JSONObject innerObject = (JSONObject) oldJson.get(key);
                innerKeys[innerObject.getInt("i")] = key;
            }
        } catch (Exception e) {
            putValueImpl(pname, null, newVal);
            return;
        }
        JSONObject returnedJson = new JSONObject();
        // With maxPerRepoPrefs 3, old {a:i0, b:i1, c:i2} plus new {d} gives startingIndex 1+3-3 =
        // 1, so a is dropped, b and c become i0 and i1, and d is added as i2.
        int startingIndex = newJson.length() + oldJson.length() - maxPerRepoPrefs;
        if (startingIndex < 0) {
            startingIndex = 0;
        }
        for (int i = startingIndex; i < oldJson.length(); i++) {
            String key = innerKeys[i];
            JSONObject innerObject = (JSONObject) oldJson.get(key);
            innerObject.put("i", i - startingIndex);
            returnedJson.put(key, innerObject);
        }
        for (Iterator it = newJson.keys(); it.hasNext();) {
            String key = it.next().toString();
            int i = returnedJson.length();
            // A new key already kept from the old value takes its existing index and replaces its
            // object; any other key gets the current size as its index.
            if (returnedJson.has(key)) {
                JSONObject existing = (JSONObject) returnedJson.get(key);
                i = existing.getInt("i");
            }
            JSONObject innerObject = (JSONObject) newJson.get(key);
            innerObject.put("i", i);
            returnedJson.put(key, innerObject);
        }
        mCustomPrefs.put(pname, returnedJson.toString());
    }

    /**
     * Treats null or empty as {}; malformed text throws JSONException to the caller.
     */
    private JSONObject getJsonValue(String val) throws JSONException {
        JSONObject json;
        if (!StringUtil.nullOrEmpty(val)) {
            json = new JSONObject(val);
        } else {
            json = new JSONObject();
        }
        return json;
    }

    /**
     * Marks the cookie changed even when the value was rejected or equal to the stored one.
     */
    public void setValue(String param, String val) {
        setValueImpl(param, val, false);
        mChanged = true;
    }

    /**
     * Like setValue, but JSON preferences are merged key by key through putValueImpl.
     */
    public void putValue(String param, String val) {
        setValueImpl(param, val, true);
        mChanged = true;
    }

    /**
     * The cookie name is translated through CNAME_TO_PNAME before the usual setter runs.
     */
    public void setValueUsingCookieName(String cookieName, String val) {
        setValue(CNAME_TO_PNAME.get(cookieName), val);
    }

    public void putValueUsingCookieName(String cookieName, String val) {
        putValue(CNAME_TO_PNAME.get(cookieName), val);
    }

    public void setValue(Pref pref, String val) {
        setValue(pref.name, val);
    }

    public boolean isChanged() {
        return mChanged;
    }


    /**
     * Diff getters compare the merged value with one option's constant, so anything else reads as
     * false; the default "u" makes isSideBySide false.
     */
    public boolean isSideBySide() {
        return DIFFMODE_SIDEBYSIDE.equals(getPreference(DIFFMODE));
    }

    public boolean isSoftWrap() {
        return DIFFWRAP_SOFT.equals(getPreference(DIFFWRAP));
    }

    public boolean isOldDiffColour() {
        return DIFFCOLOUR_OLD.equals(getPreference(DIFFCOLOUR));
    }

    /**
     * These getters are true only for "Y"; defaults come from ALL_PREFS, where hideDeletedFiles
     * defaults to "N" and showAuthorColumn to "Y".
     */
    public boolean isHideDeletedFiles() {
        return "Y".equals(getPreference(HIDE_DELETED.name));
    }

    public boolean isAlwaysExpandChangesets() {
        return "Y".equals(getPreference("alwaysExpandChangesets"));
    }

    public boolean isIncludeUserOnHome() {
        return "Y".equals(getPreference("includeUserOnHome"));
    }

    public boolean isShowEditModeHelp() {
        return "Y".equals(getPreference(SHOW_EDIT_MODE_HELP));
    }

    public boolean isShowAuthorColumn() {
        return "Y".equals(getPreference(SHOW_AUTHOR_COLUMN));
    }

    public boolean isShowRevisionColumn() {
        return "Y".equals(getPreference(SHOW_REVISION_COLUMN));
    }

    public boolean isShowLineNumColumn() {
        return "Y".equals(getPreference(SHOW_LINENUM_COLUMN));
    }

    public String getImplicitLines() {
        return getPreference(IMPLICIT_LINES);
    }

    public boolean isExpandChangesetHeader() {
        return "Y".equals(getPreference(EXPAND_CHANGESET_HEADER));
    }

    /**
     * The user's visualisation preference for the given repository.
     *
     * @param repName a repository name
     * @return the visualisation preference read from the cookie, or the default preference if the
     *         cookie values are invalid.
     */
    public VisualisationPref getVisualisationPref(String repName) {

        try {
            // Branch set and mode both come from the vbs object while the highlighter comes from
            // the separate vhl object; any exception, not only a JSON error, leads to the default.
            JSONObject branchPref = getJsonValue(getPreference(VIS_BRANCHSET));
            Set<String> branches = VisualisationPref.getVisualisationBranches(branchPref, repName);
            VisualisationPref.Mode mode = VisualisationPref.getVisualisationMode(branchPref, repName);

            JSONObject highlighterPref = getJsonValue(getPreference(VIS_HIGHLIGHTER));

            String highlighterName = VisualisationPref.getVisualisationHighlight(highlighterPref, repName);

            return VisualisationPref.newVisualisationPref(repName, branches, highlighterName, mode);

        } catch (Exception e){
            Logs.APP_LOG.debug(String.format("Invalid branchset cookie found for repo '%s': vbs=[%s],vhl=[%s]",
                    repName, getPreference(VIS_BRANCHSET), getPreference(VIS_HIGHLIGHTER)), e);
            return VisualisationPref.defaultVisualisationPref();
        }
    }

    public void removeBranchSelectorPrefs(){
        removeValue(LAST_SELECTED_BRANCH_OR_TAG);
    }

    public void removeVisualisationPrefs(){
        removeValue(VIS_BRANCHSET);
        removeValue(VIS_HIGHLIGHTER);
    }

    /**
     * Only a stored custom value counts, so removing a preference already at its default changes
     * nothing and leaves mChanged as it was.
     */
    public void removeValue(String pname){
        if(mCustomPrefs != null && mCustomPrefs.remove(pname) != null){
            mMapValue = null;
            mLastModified = System.currentTimeMillis();
            mChanged = true;
        }
    }

    /**
     * An unset preference parses as an empty object; text that is not valid JSON gives null.
     */
    public BranchSelectorPref getLastBranchPref() {
        try {
            String val = getPreference(LAST_SELECTED_BRANCH_OR_TAG);
            return new BranchSelectorPref(getJsonValue(val));
        } catch (JSONException e) {
            Logs.APP_LOG.debug("Invalid cookie found getting lastBranch cookie", e);
            return null;
        }
    }

    /**
     * Collects the top-level keys of the vbs JSON object; invalid JSON yields an empty set.
     */
    public Set<String> getVisualisationRepositories() {
        Set<String> keys = new HashSet<String>();
        try {
            JSONObject branchPref = getJsonValue(getPreference(VIS_BRANCHSET));
            for (Iterator it = branchPref.keys(); it.hasNext();) {
                keys.add(it.next().toString());
            }
        } catch (JSONException e) {
            Logs.APP_LOG.debug("Invalid cookie found getting list of repositories from visualisation cookie", e);
        }
        return keys;
    }

    /**
     * Unlike getLastBranchPref, invalid JSON is thrown to the caller.
     */
    public BranchSelectorPref.Branch getLastSelectedBranch(String repName) throws JSONException {
        String val = getPreference(LAST_SELECTED_BRANCH_OR_TAG);
        BranchSelectorPref pref = new BranchSelectorPref(getJsonValue(val));

        return pref.getSelectedBranchForRepository(repName);
    }

    public String getReviewHistoryTab() {
        return getPreference(REVIEW_HISTORY_TAB);
    }

    public String getSnippetSyntax() {
        return getPreference(SNIPPET_SYNTAX);
    }

    /**
     * Only an all-digit string is parsed, so the default "" or any other text gives null; a digit
     * string too large for an int makes parseInt throw.
     */
    public Integer getSnippetProjectId() {
        String pref = getPreference(SNIPPET_PROJECT);
        if (!StringUtil.nullOrEmpty(pref) && pref.matches("^[\\d]+$")) {
            return Integer.parseInt(pref, 10);
        }
        return null;
    }

    public String getPreference(Pref p) {
        return getPreference(p.name);
    }

    /**
     * Unregistered names default to the empty string.
     */
    private static String getDefault(String pname) {
        Pref pref = PREF_MAP.get(pname);
        if (pref != null) {
            return pref.defaultValue;
        }
        return "";
    }

    private static String cnameToPname(String cname) {
        return CNAME_TO_PNAME.get(cname);
    }

    /**
     * Unregistered names are written under the cookie name "UNKNOWN", which parsing then drops as
     * unrecognised.
     */
    private String pnameToCname(String pname) {
        Pref pref = PREF_MAP.get(pname);
        if (pref != null) {
            return pref.cookieName;
        }
        return "UNKNOWN";
    }

    /**
     * True only for "s", which is also the default for diffContextBar.
     */
    public boolean isDiffContextBarVisible() {
        return DIFFCONTEXTBAR_SHOW.equals(getPreference(DIFFCONTEXTBAR));
    }

}
