/*
 * Streams the hunks of one chosen file in a unified diff to a UnifiedDiffListener. processRevision
 * stores the reader and listener in fields, and findPath skips to the header pair with the
 * requested index and reports paths and revisions. Each hunk descriptor then goes to
 * processSection, which reports context, added and removed lines until a line outside the hunk
 * appears. Parsing stops at the next file's header or at end of input, and any exception is
 * wrapped in UnifiedDiffException. Per-call state lives in fields, so concurrent calls on one
 * instance would overwrite each other's reader and listener.
 */
package com.evbevex.crucible.revision.diff.unified;

import com.evbevex.fisheye.AppConfig;
import com.evbevex.fisheye.Path;
import com.evbevex.fisheye.io.ReaderLineReader;
import com.evbevex.fisheye.logging.Logs;
import com.evbevex.fisheye.util.Pair;

import java.io.IOException;
import java.util.LinkedList;

public class UnifiedDiffParser {
  private ReaderLineReader reader;
  private UnifiedDiffListener listener;
  private DiffMatcher diffMatcher = new DiffMatcher();

  /**
   * On the index-th header match the listener receives both headers and the reader is left just
   * after them. Returns false with a warning when input ends first.
   */
  private boolean findPath(int index) throws IOException {
    String line;
    int current = 0;
    while ((line = reader.readLine()) != null) {
      for (DiffHeaderParser parser : DiffHeaderParser.values()) {
        if (parser.matches(line)) {
          Pair<DiffMatcher.Header, DiffMatcher.Header> headers = parser.readHeaders(line, reader);
          if (current == index) {
            DiffMatcher.Header fromHeader = headers.getFirst();
            DiffMatcher.Header toHeader = headers.getSecond();
            processFromHeader(fromHeader);
            processToHeader(toHeader);
            return true;
          } else {
            current++;
            break;
          }
        }
      }
    }
    Logs.APP_LOG.warn(String.format("Failed to find requested diff %s", index));
    return false;
  }

  public void processRevision(ReaderLineReader reader, UnifiedDiffListener listener, int index) throws UnifiedDiffException {
    this.reader = reader;
    this.listener = listener;


    try {
      boolean found = findPath(index);
      String line;

      // found doubles as the loop flag and is cleared once the next file starts.
      while (found && (line = reader.readLine()) != null) {
        DiffMatcher.Section section = diffMatcher.matchSection(line);
        // We'll currently assume that files get added in their entirety.  Since the diff line in this case only contains the number of added
        // lines, we have to record the added lines and flush him as a patch when we run out of added lines.
        if (AppConfig.Hacks.LENIENT_PATCHES && section == null && line.startsWith("+")) {
          // The '+' line is pushed back so processAddedFile reads it as the first added line.
          reader.pushLineBack(line);
          line=processAddedFile();
        } else {
          // Each hunk returns the line that ended it; processing continues while that line is
          // another '@@' descriptor.
          while (line != null && (section = diffMatcher.matchSection(line)) != null) {
            line = processSection(section, diffMatcher);
          }
        }
        // A null line, a '---' line or any parser's header line ends this file's hunks.
        if (line == null || diffMatcher.matchHeader(true, line) != null || diffMatcher.matchesAnyHeader(line)) {
          //next diff please...
          found = false;
        }
      }
    }
    catch (Exception e) {
      throw new UnifiedDiffException("Problem reading diff", e);

    }
  }

  private void processFromHeader(DiffMatcher.Header header) {
    listener.fromFile(new Path(header.getPath()));
    listener.fromTimeStamp(header.getRevision());
  }

  private void processToHeader(DiffMatcher.Header header) {
    listener.toFile(new Path(header.getPath()));
    listener.toTimeStamp(header.getRevision());
  }

  /**
   * Reports the descriptor, then classifies each following line by its first character, treating
   * an empty line as empty context. Returns the first line outside the hunk (null at end of input)
   * for the caller to test.
   */
  private String processSection(DiffMatcher.Section section, DiffMatcher diffMatcher) throws IOException {

    int fromLine = Integer.parseInt(section.getFromLine());
    int numFromLines = section.getNumberFromLines() == null ? 0 : Integer.parseInt(section.getNumberFromLines());
    int toLine = Integer.parseInt(section.getToLine());
    int numToLines = section.getNumberToLines() == null ? 0 : Integer.parseInt(section.getNumberToLines());

    listener.section(fromLine, numFromLines, toLine, numToLines);

    String line;

    while ((line = reader.readLine()) != null) {
      // A '---' followed by '+++' starts the next file: the '+++' stays pushed back and the '---'
      // is returned. Otherwise the '---' is a removed line starting with '--' and falls through to
      // the switch.
      DiffMatcher.Header from = diffMatcher.matchHeader(true, line);
      if (from != null) {
        String nextLine = reader.readLine();
        if (nextLine != null) {
          reader.pushLineBack(nextLine);
          DiffMatcher.Header to = diffMatcher.matchHeader(false, nextLine);
          if (to != null) {
            //it's another diff! leave and return this line.
            return line;
          }
        }
      }

      if (line.length() == 0) {
        listener.contextLine("");
        continue;
      }

      switch (line.charAt(0)) {
        case ' ':
          listener.contextLine(line.substring(1));
          break;
        case '+':
          listener.addLine(line.substring(1));
          break;
        case '-':
          listener.removeLine(line.substring(1));
          break;
        // Lines starting with a backslash, such as '\ No newline at end of file', carry no
        // content.
        case '\\':
          // do nothing with me
          break;
        default:
            return line;
      }
    }

    return line;
  }

  /**
   * Buffers the run of '+' lines so the count can be reported first. Three lines give section(0,
   * 0, 1, 3) followed by three addLine calls with the '+' stripped. Returns the first non-'+'
   * line, or null.
   */
  private String processAddedFile() throws IOException {
    int lineCount = 0;
    LinkedList<String> lineBuffer = new LinkedList<String>();
    String line = reader.readLine();
    while (line != null && line.startsWith("+")) {
      lineBuffer.add(line);
      lineCount++;
      line = reader.readLine();
    }

    listener.section(0, 0 ,1, lineCount);
    while (!lineBuffer.isEmpty()) {
        listener.addLine(lineBuffer.removeFirst().substring(1));
    }

    return line;
  }

}
