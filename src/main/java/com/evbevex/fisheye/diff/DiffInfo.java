package com.evbevex.fisheye.diff;

/**
 * What a diff is between: the source (repository) name, the file name and the path and revision
 * of each side. The from side is all null for a file without a previous revision.
 */
public class DiffInfo {
    private final String sourceName;
    private final String fromFileName;
    private final String fromPath;
    private final String fromRev;
    private final String toPath;
    private final String toRev;

    public DiffInfo(String sourceName, String fromFileName, String fromPath, String fromRev, String toPath, String toRev) {
        this.sourceName = sourceName;
        this.fromFileName = fromFileName;
        this.fromPath = fromPath;
        this.fromRev = fromRev;
        this.toPath = toPath;
        this.toRev = toRev;
    }

    public String getSourceName() {
        return sourceName;
    }

    public String getFromFileName() {
        return fromFileName;
    }

    public String getFromPath() {
        return fromPath;
    }

    public String getFromRev() {
        return fromRev;
    }

    public String getToPath() {
        return toPath;
    }

    public String getToRev() {
        return toRev;
    }
}
