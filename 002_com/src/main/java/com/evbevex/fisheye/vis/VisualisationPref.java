package com.evbevex.fisheye.vis;

import java.util.Set;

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
}
