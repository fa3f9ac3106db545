/*
 * Holds the regular expressions for diff header and hunk lines and wraps their matches in Header
 * and Section objects. matchHeader parses a '---' or '+++' line into a Header with path, revision
 * and null-revision flag. matchSection parses an '@@ -a,b +c,d @@' descriptor into a Section whose
 * getters read capture groups from the stored matcher. The patterns are package-visible so the
 * DiffHeaderParser constants reuse them.
 */
package com.evbevex.crucible.revision.diff.unified;

import com.evbevex.fisheye.util.StringUtil;
import com.google.common.base.Strings;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;

public class DiffMatcher {
  //GIT
  protected static final Pattern GIT_CONTENT_HASH_HEADER = Pattern.compile("^index\\s+([a-f0-9]+)\\.\\.([a-f0-9]+)");


  //Hg
  protected static final Pattern HG_COMMIT_HASH_HEADER = Pattern.compile("^diff\\s-r\\s([a-f0-9]+)(?:\\s-r\\s([a-f0-9]+))?\\s(?:.*)");


  //CVS
  protected static final Pattern CVS_REV_HEADER = Pattern.compile("^retrieving revision (.*)");

  //P4List
  protected static final Pattern P4_HEADER = Pattern.compile("^==== ([^#]+)#([\\d]+).*");

  protected static final Pattern P4_NEW_HEADER_DEPOT_FILE = Pattern.compile("^\\.\\.\\. depotFile (.*)");
  protected static final Pattern P4_NEW_HEADER_CLIENT_FILE = Pattern.compile("^\\.\\.\\. clientFile (.*)");  
  protected static final Pattern P4_NEW_HEADER_REV = Pattern.compile("^\\.\\.\\. rev (.*)");
  protected static final Pattern P4_NEW_HEADER_TYPE = Pattern.compile("^\\.\\.\\. type (.*)");


  public static final String NO_REVISION = "(no revision)";

  protected static Pattern HG_COMMIT_HASH_PROG = Pattern.compile("^diff\\s-r\\s([^\\s]+)(?:\\s-r\\s([^\\s]+))?\\s(?:.*)"); //get the second match, which may be null
  private static final String HEADER_PATH_MATCH = "\\s([^\\t]+)";
  /**
   * Optional tail after the path: an optional '(...)' chunk, then a revision that may be bracketed
   * and prefixed with 'revision '. In the full pattern, group 1 is the path up to a tab and group
   * 3 the revision; for example '--- a.c\t(revision 12)' gives path 'a.c' and revision '12'.
   */
  private static final String HEADER_REV_MATCH =
          "(?:" +
                  "(?:" +
                  "\\s+" +//spaces
                  "\\(\\.\\.\\.[^)]*\\)" + //this bit is extra tail junk
                  ")?" +
                  "\\s+" +//space before revision
                  "\\(?" + //bracket before orig revision
                  "(revision\\s)?" + //optional "revision" prefix on peg
                  "([^\\n^\\)]*)?" + //peg revision
                  "\\)?" + //end bracket
                  ")?";
  protected static final Pattern FROM_HEADER = Pattern.compile(
          "^" +
          "[-]{3}" + //"---"
                  HEADER_PATH_MATCH +  //original file name
                  HEADER_REV_MATCH);

  protected static final Pattern TO_HEADER = Pattern.compile(
          "^" +
          "[+]{3}" +
                  HEADER_PATH_MATCH +  //new file name
                  HEADER_REV_MATCH);

  protected static final Pattern NULL_REVISION = Pattern.compile(
          "dev/null"
  );
  /**
   * The counts are optional: for '@@ -3 +3 @@' groups 2 and 4 are null.
   */
  protected static final Pattern SECTION_DESCRIPTION = Pattern.compile("@@\\s-(\\d+),?(\\d+)?\\s\\+(\\d+),?(\\d+)?\\s@@");


  /**
   * One side of a file pair: path, revision, hash match type, and whether the side is absent.
   */
  static class Header {
    Matcher matcher;
    private String path;
    private String revision;
    private HashMatchType matchType;
    private boolean nullRev;

    Header(Matcher matcher) {
      this.matcher = matcher;

      // The windows-style line ending requires the chomp
      this.path = StringUtils.chomp(matcher.group(1));
      Matcher nullRevMatcher = NULL_REVISION.matcher(getPath());
      // A side is a null revision when its path contains 'dev/null' or its revision is exactly
      // '0'. Such a header gets a null revision; otherwise group 3 is used with a trailing newline
      // chomped, or NO_REVISION when StringUtil.nullOrEmpty holds for it.
      nullRev = nullRevMatcher.find() || "0".equals(matcher.group(3));
      revision = isNullRev() ? null :
              StringUtil.nullOrEmpty(matcher.group(3)) ? NO_REVISION : StringUtils.chomp(matcher.group(3));
    }

    /**
     * Used for headers built by DiffHeaderParser; the hash match type stays null until set.
     */
    Header(String path, String revision, boolean nullRevision) {
      this.path = path;
      this.revision = revision;
      this.nullRev = nullRevision;
    }

    public String getPath() {
      return path;
    }

    public String getRevision() {
      return revision;
    }

    public boolean isNullRev() {
      return nullRev;
    }

    public HashMatchType getHashMatchType() {
      return matchType;
    }

    public void setRevision(String revision) {
      this.revision = revision;
    }

    public void setHashMatchType(HashMatchType matchType) {
      this.matchType = matchType;
    }

  }

  /**
   * The count getters fall back to "1" when a count is absent, as unified diff omits a count of
   * one, so they never return null.
   */
  protected static class Section {
    Matcher matcher;

    Section(Matcher matcher) {
      this.matcher = matcher;
    }

    public String getFromLine() {
      return matcher.group(1);
    }

    public String getNumberFromLines() {
      return Strings.emptyToNull(matcher.group(2)) == null ? "1" : matcher.group(2);
    }

    public String getToLine() {
      return matcher.group(3);
    }

    public String getNumberToLines() {
      return Strings.emptyToNull(matcher.group(4)) == null ? "1" : matcher.group(4);
    }

  }

  protected Matcher findMatch(Pattern pat, String string) {
    Matcher matcher = pat.matcher(string);
    if (matcher.find()) return matcher;
    return null;
  }


  /**
   * Headers from ---/+++ lines are always typed COMMIT here. DiffHeaderParser may overwrite the
   * type together with the revision.
   */
  protected Header matchHeader(boolean from, String line) {
    Matcher matcher = findMatch(from ? FROM_HEADER : TO_HEADER, line);
    if (matcher == null) return null;
    Header header = new Header(matcher);
    header.setHashMatchType(HashMatchType.COMMIT);
    return header;
  }

  protected Section matchSection(String line) {
    Matcher matcher = findMatch(SECTION_DESCRIPTION, line);
    if (matcher == null) return null;
    return new Section(matcher);
  }

  /**
   * True when any DiffHeaderParser pattern finds a match in the line; UnifiedDiffParser uses it to
   * detect the next file's start.
   */
  protected boolean matchesAnyHeader(String line) {
    for (DiffHeaderParser headerParser : DiffHeaderParser.values()) {
      if (headerParser.matches(line))  {
        return true;
      }
    }
    return false;
  }


}
