/*
 * Recognises per-file header lines of several diff styles and turns them into a pair of from/to
 * Headers. Each constant supplies a pattern tested by matches(). readHeaders then builds the
 * headers in one of three ways: from the matched line alone (P4), through P4NEW's own override for
 * its multi-line record, or by scanning forward for the '---'/'+++' pair and overwriting its
 * revisions with those captured from the matched line. The get* hooks return null by default,
 * which keeps what the ---/+++ lines say. The reader passed in is advanced past every header line
 * consumed.
 */
package com.evbevex.crucible.revision.diff.unified;

import com.evbevex.fisheye.AppConfig;
import com.evbevex.fisheye.io.ReaderLineReader;
import com.evbevex.fisheye.util.Pair;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public enum DiffHeaderParser {

  /**
   * Matches 'index abc1..def2'; both hashes become the revisions, typed as content hashes.
   */
  GIT(DiffMatcher.GIT_CONTENT_HASH_HEADER, HashMatchType.CONTENT) {
    @Override
    String getFromRev(Matcher matcher) {
      return matcher.group(1);
    }

    @Override
    String getToRev(Matcher matcher) {
      return matcher.group(2);
    }

   
  },
  /**
   * Group 2 is optional, so for 'diff -r abc1 file' the to revision is null and the '+++' line's
   * revision is kept.
   */
  HG(DiffMatcher.HG_COMMIT_HASH_HEADER, HashMatchType.COMMIT) {
    @Override
    String getFromRev(Matcher matcher) {
      return matcher.group(1);
    }

    @Override
    String getToRev(Matcher matcher) {
      return matcher.group(2);
    }


  },
  /**
   * Only the from revision comes from 'retrieving revision 1.4'. With no hash match type, an
   * overridden revision gets a null type.
   */
  CVS(DiffMatcher.CVS_REV_HEADER) {
    @Override
    String getFromRev(Matcher matcher) {
      return matcher.group(1);
    }
  },
  /**
   * Single-line header: '==== //depot/a.c#3 - ...' gives path '//depot/a.c' on both sides, from
   * revision '3' and to revision 'working copy'; no ---/+++ pair is searched for.
   */
  P4(DiffMatcher.P4_HEADER, true) {

    @Override
    String getFromRev(Matcher matcher) {
      return matcher.group(2);
    }

    @Override
    String getToRev(Matcher matcher) {
      return "working copy";
    }

    @Override
    String getFromPath(Matcher matcher) {
      return matcher.group(1);
    }

    @Override
    String getToPath(Matcher matcher) {
      return getFromPath(matcher);
    }
  },
  P4NEW(DiffMatcher.P4_NEW_HEADER_DEPOT_FILE) {
    @Override
    public Pair<DiffMatcher.Header, DiffMatcher.Header> readHeaders(String line, ReaderLineReader lineReader) throws IOException {
      /*

      Update:
      ==== //depot/user/xml.c#1 - c:\p4clients\xml.c ====

      Add:
      ... depotFile //depot/user/xml.c
      ... clientFile c:\p4clients\xml.c
      ... rev 1
      ... type text

      Delete:
      ==== //depot/user/xml.c#6 - c:\p4clients\xml.c ====
      ... on delete

       */
      lineReader.pushLineBack(line);

      //Add if we are here.  Update and Delete start with ====
      Matcher depot = match(DiffMatcher.P4_NEW_HEADER_DEPOT_FILE, lineReader);                    
      Matcher client = match(DiffMatcher.P4_NEW_HEADER_CLIENT_FILE, lineReader);
      Matcher rev = match(DiffMatcher.P4_NEW_HEADER_REV, lineReader);
      Matcher type = match(DiffMatcher.P4_NEW_HEADER_TYPE, lineReader);
      //must throwaway one line
      lineReader.readLine();

      // Headers are built only when the four lines read match depotFile, clientFile, rev and type
      // in that order; otherwise null is returned. The path is the depot file on both sides and
      // the to revision is 'working copy'.
      if (depot.find() && client.find() && rev.find() && type.find()) {
        return Pair.newInstance(
                new DiffMatcher.Header(depot.group(1), rev.group(1), false),
                new DiffMatcher.Header(depot.group(1), "working copy", false));
      }
      return null;
    }

    // Reads one line and prepares a matcher for it; calling find() is left to the caller.
    private Matcher match(Pattern pattern, ReaderLineReader lineReader) throws IOException {
      String nextLine = lineReader.readLine();
      return nextLine != null ? pattern.matcher(nextLine) : null;
    }
  },
  /**
   * The pattern is the '---' header itself, so preLoop pushes that line back for the scan in
   * readHeaders to read it again as the from header.
   */
  SVN(DiffMatcher.FROM_HEADER, HashMatchType.COMMIT) {
    @Override
    protected void preLoop(String line, ReaderLineReader lineReader) {
      lineReader.pushLineBack(line);
    }

  }
  ;

  Pattern pattern;
  /**
   * When true, readHeaders builds both headers from the matched line alone.
   */
  private final boolean singleLineHeader;
  /**
   * Each constant has its own DiffMatcher for the ---/+++ lines.
   */
  private final DiffMatcher unifiedDiffMatcher = new DiffMatcher();
  /**
   * Type applied to revisions taken from the matched line; null for CVS, P4 and P4NEW.
   */
  private final HashMatchType hashMatchType;


  DiffHeaderParser(Pattern pattern) {
    this(pattern, false);
  }

  DiffHeaderParser(Pattern pattern, HashMatchType hashMatchType) {
    this(pattern, false, hashMatchType);
  }

  DiffHeaderParser(Pattern pattern, boolean singleLineHeader) {
    this(pattern, singleLineHeader, null);
  }

  DiffHeaderParser(Pattern pattern, boolean singleLineHeader, HashMatchType hashMatchType) {
    this.pattern = pattern;
    this.singleLineHeader = singleLineHeader;
    this.hashMatchType = hashMatchType;
  }

  public boolean matches(String line) {
    Matcher matcher = pattern.matcher(line);
    return matcher.find();
  }


  /**
   * The line is matched again here, so null is returned if it doesn't match. Null is also returned
   * if input ends before a ---/+++ pair is found.
   */
  public Pair<DiffMatcher.Header, DiffMatcher.Header> readHeaders(String line, ReaderLineReader lineReader) throws IOException {

    Matcher matcher = pattern.matcher(line);
    if (matcher.find()) {
      String fromRev = getFromRev(matcher);
      String toRev = getToRev(matcher);
      String fromPath = getFromPath(matcher);
      String toPath = getToPath(matcher);
      if (singleLineHeader) {

        DiffMatcher.Header from = new DiffMatcher.Header(fromPath, fromRev, false);
        DiffMatcher.Header to = new DiffMatcher.Header(toPath, toRev, false);
        // Only in lenient mode are ---/+++ lines after a single-line header skipped; the first
        // other line is pushed back so the caller sees the hunk descriptor next.
        if (AppConfig.Hacks.LENIENT_PATCHES) {
            //Now read until you find --- and +++ lines and then put the next line back on the stack
            while ((line = lineReader.readLine()) != null) {
                if (!line.startsWith("---") && !line.startsWith("+++")) break;
            }
            if (line != null)
                lineReader.pushLineBack(line);
        }
        return Pair.newInstance(from, to);
      }

      preLoop(line, lineReader);

      // Skips lines until a '---' line is directly followed by a '+++' line. A '---' whose next
      // line isn't '+++' is dropped together with that next line.
      while ((line = lineReader.readLine()) != null) {
        DiffMatcher.Header from = unifiedDiffMatcher.matchHeader(true, line);
        if (from == null) continue;
        line = lineReader.readLine();
        if (line == null) {
          return null;
        }
        DiffMatcher.Header to = unifiedDiffMatcher.matchHeader(false, line);
        if (to != null) {
          //revisions from the matched header line override those of the ---/+++ lines
          if (fromRev != null) {
            from.setRevision(fromRev);
            from.setHashMatchType(hashMatchType);
          }
          if (toRev != null) {
            to.setRevision(toRev);
            to.setHashMatchType(hashMatchType);
          }
          return Pair.newInstance(from, to);
        }
      }
    }
    return null;

  }

  /**
   * Hook run before the scan; only SVN overrides it.
   */
  protected void preLoop(String line, ReaderLineReader lineReader) {
  }

  /**
   * The default revision hooks return null, leaving the ---/+++ headers' revisions and types
   * untouched.
   */
  String getFromRev(Matcher matcher) {
    return null;
  }

  String getToRev(Matcher matcher) {
    return null;
  }

  /**
   * Paths from the matched line are used only for single-line headers.
   */
  String getFromPath(Matcher matcher) {
    return null;
  }

  String getToPath(Matcher matcher) {
    return null;
  }
}
