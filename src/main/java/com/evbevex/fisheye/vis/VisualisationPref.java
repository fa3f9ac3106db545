package com.evbevex.fisheye.vis;

import java.util.LinkedHashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VisualisationPref {

  public enum Mode {
    ALL,
    CUSTOM;

    /**
     * Matches by prefix, so "A" gives ALL and "C" gives CUSTOM. A null value throws
     * NullPointerException.
     */
    public static Mode fromJSONString(final String value) {
      for (final Mode mode : Mode.values()) {
        if (mode.name().startsWith(value)) {
          return mode;
        }
      }
      throw new IllegalArgumentException("No Mode found for String: " + value);
    }

    public boolean isAll() {
      return ALL == this;
    }

    public boolean isCustom() {
      return CUSTOM == this;
    }
  }
  private final String repoName;
  /**
   * Stored as passed, with no copy, so the caller and this object share the same set.
   */
  private final Set<String> branches;
  private final Mode mode;
  private final String highlighterName;

  private VisualisationPref(final String name, final Set<String> demoBranches, final String highlighterName,
                            final Mode mode) {
    this.repoName = name;
    this.branches = demoBranches;
    this.highlighterName = highlighterName;
    this.mode = mode;
  }

  /**
   * Default is CUSTOM with no branch set, so callers fall back to their own branch choice.
   */
  private VisualisationPref() {
    this(null, null, null, Mode.CUSTOM);
  }

  public Set<String> getBranchSet() {
    return branches;
  }

  public String getRepoName() {
    return repoName;
  }

  public Mode getMode() {
    return mode;
  }

  public String getHighlighterName() {
    return highlighterName;
  }

  public static VisualisationPref defaultVisualisationPref() {
    return new VisualisationPref();
  }

  public static VisualisationPref newVisualisationPref(final String repName, final Set<String> branches,
                                                       final String highlighterName, final Mode mode) {
    return new VisualisationPref(repName, branches, highlighterName, mode);
  }

  /**
   * The branch set saved for a repository in the branch-set cookie, which maps each repository name
   * to {"i": age, "bs": [branch, ...], "m": mode}. Null when the repository has none saved.
   */
  public static Set<String> getVisualisationBranches(final JSONObject branchPref, final String repName)
      throws JSONException {
    final JSONObject repoPref = branchPref.optJSONObject(repName);
    if (repoPref == null || !repoPref.has("bs")) {
      return null;
    }
    final JSONArray names = repoPref.getJSONArray("bs");
    final Set<String> branches = new LinkedHashSet<String>();
    for (int i = 0; i < names.length(); i++) {
      branches.add(names.getString(i));
    }
    return branches;
  }

  /**
   * The mode saved for a repository in the branch-set cookie; CUSTOM when none is saved.
   */
  public static Mode getVisualisationMode(final JSONObject branchPref, final String repName) throws JSONException {
    final JSONObject repoPref = branchPref.optJSONObject(repName);
    if (repoPref == null || !repoPref.has("m")) {
      return Mode.CUSTOM;
    }
    return Mode.fromJSONString(repoPref.getString("m"));
  }

  /**
   * The highlighter saved for a repository in the highlighter cookie, which maps each repository
   * name to {"i": age, "h": highlighter name}. Null when none is saved.
   */
  public static String getVisualisationHighlight(final JSONObject highlighterPref, final String repName)
      throws JSONException {
    final JSONObject repoPref = highlighterPref.optJSONObject(repName);
    return repoPref == null || !repoPref.has("h") ? null : repoPref.getString("h");
  }
}
