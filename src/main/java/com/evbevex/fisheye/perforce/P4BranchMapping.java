package com.evbevex.fisheye.perforce;

import com.evbevex.fisheye.perforce.client.P4ChangePath;

import java.util.regex.Pattern;

/**
 * One line of a p4 branch view: files under the "from" depot path are branched to the "to" path.
 * Paths use p4 wildcards: "..." for any text, "*" for any text without '/'.
 */
public class P4BranchMapping {

    private final String from;
    private final String to;
    private final Pattern toPattern;

    public P4BranchMapping(String from, String to) {
        this.from = from;
        this.to = to;
        this.toPattern = toRegex(to);
    }

    private static Pattern toRegex(String p4Path) {
        StringBuilder regex = new StringBuilder();
        int i = 0;
        while (i < p4Path.length()) {
            if (p4Path.startsWith("...", i)) {
                regex.append(".*");
                i += 3;
            } else if (p4Path.charAt(i) == '*') {
                regex.append("[^/]*");
                i++;
            } else if (p4Path.startsWith("%%", i) && i + 2 < p4Path.length()) {
                // %%1 positional wildcard
                regex.append("[^/]*");
                i += 3;
            } else {
                regex.append(Pattern.quote(String.valueOf(p4Path.charAt(i))));
                i++;
            }
        }
        return Pattern.compile(regex.toString());
    }

    public String getFrom() {
        return from;
    }

    public String getTo() {
        return to;
    }

    /**
     * The changed file lies in this mapping's target.
     */
    public boolean matches(P4ChangePath changePath) {
        return toPattern.matcher(changePath.getPath()).matches();
    }

    @Override
    public String toString() {
        return from + " " + to;
    }
}
