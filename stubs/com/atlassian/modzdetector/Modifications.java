// Stand-in for the vendor's modification detector (com.atlassian.modzdetector): the files of an
// installation that differ from, or are missing against, the registry of shipped file hashes.
package com.atlassian.modzdetector;

import java.util.ArrayList;
import java.util.List;

public class Modifications
{
    public final List<String> modifiedFiles = new ArrayList<String>();
    public final List<String> removedFiles = new ArrayList<String>();
}
