package com.evbevex.crucible.revision.diff.unified;

import com.evbevex.fisheye.Path;

/**
 * Told of the parts of one file's unified diff, in order: the from and to headers, then each hunk
 * (section) followed by its lines, without their leading ' ', '+' or '-'.
 */
public interface UnifiedDiffListener {
    void fromFile(Path path);

    void fromTimeStamp(String revision);

    void toFile(Path path);

    void toTimeStamp(String revision);

    void section(int fromLine, int numFromLines, int toLine, int numToLines);

    void contextLine(String line);

    void addLine(String line);

    void removeLine(String line);
}
