package com.evbevex.fisheye.svn.diff;

import com.evbevex.fisheye.Path;
import com.evbevex.fisheye.util.diff.SectionSpec;

/**
 * Told the parts of "svn diff" output as SvnDiffParser reads them: for each file its headers and
 * hunks, and for each path its property changes.
 */
public interface SvnDiffListener {

    /** An "Index:" block for the file starts. */
    void indexMark(Path path);

    void fromHeader(Path path, String header);

    void toHeader(Path path, String header);

    void section(Path path, SectionSpec spec, long revision);

    void addLine(Path path, String line);

    void removeLine(Path path, String line);

    void contextLine(Path path, String line);

    void endSection();

    /** The file's block has ended. */
    void endFile();

    /** A "Property changes on:" block for the path starts. */
    void propertyIndexMark(Path path);

    void updateProperty(Path path, String name, String value);

    void removeProperty(Path path, String name, String value);

    /** A value added to a property, such as merge info. */
    void appendProperty(Path path, String name, String value);
}
