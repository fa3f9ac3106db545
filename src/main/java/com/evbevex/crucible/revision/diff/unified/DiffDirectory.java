/*
 * Lists the per-file entries of a unified diff file. list() reads the file in the given charset
 * and tries each DiffHeaderParser, in declaration order, against every line. For the first parser
 * that matches, it reads the from/to headers and the first hunk descriptor. processMatches then
 * turns the two headers and that hunk's line counts into a DiffRevisionsInfo, and each entry gets
 * a running index in file order. The reader is closed in the finally block, whether parsing
 * completes or throws.
 */
package com.evbevex.crucible.revision.diff.unified;

import com.evbevex.crucible.revision.diff.DiffRevisionsInfo;
import com.evbevex.crucible.revision.diff.Directory;
import com.evbevex.crucible.revision.diff.patchDiff.PatchException;
import com.evbevex.fisheye.AppConfig;
import com.evbevex.fisheye.Path;
import com.evbevex.fisheye.io.IOHelper;
import com.evbevex.fisheye.io.LineReader;
import com.evbevex.fisheye.io.ReaderLineReader;
import com.evbevex.fisheye.logging.Logs;
import com.evbevex.fisheye.util.Pair;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.LinkedList;
import java.util.List;

public class DiffDirectory implements Directory {


  private final File file;
  private final String charset;
  private DiffMatcher diffMatcher = new DiffMatcher();

  public DiffDirectory(File file, final String charset) {
    this.file = file;
    this.charset = charset;
  }


  @Override
  public List<DiffRevisionsInfo> list() throws IOException, PatchException {
    ReaderLineReader lineReader = null;
    try {
      lineReader = new ReaderLineReader(
              LineReader.Mode.MODE_MIXED,
              new BufferedReader(new InputStreamReader(new FileInputStream(file), charset))
      );
      List<DiffRevisionsInfo> files = new LinkedList<DiffRevisionsInfo>();


      String line;
      // Position of each entry, counted from 0 in the order headers appear.
      // UnifiedDiffParser.findPath counts matching headers the same way when it looks an entry up
      // by index.
      int idx = 0;
      while ((line = lineReader.readLine()) != null) {
        // Only the first matching parser handles a line; the break at the end of the branch keeps
        // later parsers from seeing the same line.
        for (DiffHeaderParser parser : DiffHeaderParser.values()) {
          if (parser.matches(line)) {
            Pair<DiffMatcher.Header, DiffMatcher.Header> headers = parser.readHeaders(line, lineReader);
            //  @@ -1,2 +1,2 @@
            String nextLine = lineReader.readLine();
            if (nextLine == null) {
              //bail.  end of file.
              break;
            }
            DiffMatcher.Section section = diffMatcher.matchSection(nextLine);

            if (section == null) {
              //for P4, a file can be added or removed and then no diff marker is printed.
              //we don't want to throw an exception in this case, instead, push the next header back.
              if (parser == DiffHeaderParser.P4 && parser.matches(nextLine)) {
                Logs.APP_LOG.debug("Skipping empty p4 diff: " + line);
                // Pushing the header back lets the next outer iteration match it as a new entry.
                // This entry is still recorded, with a null section and so zero line counts.
                lineReader.pushLineBack(nextLine);
              } else if (AppConfig.Hacks.LENIENT_PATCHES && nextLine.startsWith("+")) {
                // Lenient mode with only '+' lines and no hunk descriptor: count the added lines
                // and build a descriptor such as '@@ -0,0 +1,3 @@' for three lines, giving 0 from
                // lines and 3 to lines.
                int lineCount = 0;
                while (nextLine != null && nextLine.startsWith("+")) {
                  lineCount++;
                  nextLine = lineReader.readLine();
                }
                // The first non-'+' line may be the next file's header, so it goes back to the
                // reader.
                if (nextLine != null) {
                  lineReader.pushLineBack(nextLine);
                }
                section = diffMatcher.matchSection("@@ -0,0 +1," + lineCount + " @@");
              } else if (AppConfig.Hacks.LENIENT_PATCHES) {
                // The section stays null, so the entry is still added with zero counts, and
                // nextLine is dropped.
                Logs.APP_LOG.debug("Lenient patches flag set, so ignoring non-matching line " + nextLine);
              }  else {
                throw new PatchException("Unrecognised diff format. Expected diff hunk descriptor but found: " + nextLine);
              }
            }

            DiffRevisionsInfo dri = processMatches(headers.getFirst(), headers.getSecond(), section);
            dri.setIndex(idx++);
            files.add(dri);

            break;
          }
        }
      }

      return files;
    } finally {
      IOHelper.close(lineReader);
    }

  }


  /**
   * A side counts as present when it is not a null revision and either the two revisions differ or
   * that side has lines. Example: both revisions 'r3' with '@@ -0,0 +1,4 @@' makes tooFrom false
   * (same revision, 0 lines) and tooTo true. That reaches the last branch: the path comes from the
   * to header, and no from path is set because fromLines is 0.
   */
  private DiffRevisionsInfo processMatches(DiffMatcher.Header fromHeader, DiffMatcher.Header toHeader,
                                           DiffMatcher.Section section) {
    DiffRevisionsInfo dri = new DiffRevisionsInfo();
    // Counts default to 0 only without a section. A descriptor like '@@ -3 +3 @@' yields 1 for
    // each side through Section's defaults.
    int fromLines = section != null && section.getNumberFromLines() != null ? Integer.parseInt(section.getNumberFromLines()) : 0;
    dri.setFromLines(fromLines);
    int toLines = section != null && section.getNumberToLines() != null ? Integer.parseInt(section.getNumberToLines()) : 0;
    dri.setToLines(toLines);

    boolean tooFrom = !fromHeader.isNullRev() && (
            !fromHeader.getRevision().equals(toHeader.getRevision()) ||
                    fromLines != 0);
    boolean tooTo = !toHeader.isNullRev() && (
            !fromHeader.getRevision().equals(toHeader.getRevision()) ||
                    toLines != 0);

    // Both sides are present, so this is a modification keyed by the from path and revision,
    // carrying the from header's hash match type.
    if (tooFrom && tooTo) {
      dri.setPath(new Path(fromHeader.getPath()));
      dri.setFromRevisionName(fromHeader.getRevision());
      dri.setFromRevisionType(fromHeader.getHashMatchType());

    } else if (tooFrom) {
      //file has been deleted but not added back
      dri.setPath(new Path(fromHeader.getPath()));
      dri.setFromRevisionName(fromHeader.getRevision());
      dri.setDeleted(true);
    } else {
      dri.setPath(new Path(toHeader.getPath()));
      //only record a from path when the from side has lines.
      if (fromLines > 0) {
       dri.setFromPath(new Path(fromHeader.getPath()));
       }
      dri.setFromRevisionName(null);
    }


    return dri;
  }

}
