package com.evbevex.crucible.revision.diff;

import com.evbevex.crucible.revision.diff.patchDiff.PatchException;

import java.io.IOException;
import java.util.List;

/**
 * The files of a patch.
 */
public interface Directory {
    /**
     * @return one entry per file of the patch, numbered from 0 in patch order
     */
    List<DiffRevisionsInfo> list() throws IOException, PatchException;
}
