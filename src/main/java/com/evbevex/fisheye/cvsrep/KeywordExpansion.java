package com.evbevex.fisheye.cvsrep;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A CVS keyword expansion mode (the -k option): how $Id$, $Revision$ and the other RCS keywords
 * in a file's text are filled in when a revision is checked out.
 */
public final class KeywordExpansion {

    /** Keyword and value: $Revision: 1.2 $ (the default). */
    public static final KeywordExpansion KFLAG_KV = new KeywordExpansion("kv");
    /** As kv, with the locker's name when the revision is locked. */
    public static final KeywordExpansion KFLAG_KVL = new KeywordExpansion("kvl");
    /** Keyword only: $Revision$. */
    public static final KeywordExpansion KFLAG_K = new KeywordExpansion("k");
    /** The text as stored, keywords untouched. */
    public static final KeywordExpansion KFLAG_O = new KeywordExpansion("o");
    /** Binary: as o, and the file is not text. */
    public static final KeywordExpansion KFLAG_B = new KeywordExpansion("b");
    /** Value only: 1.2 in place of $Revision: 1.2 $. */
    public static final KeywordExpansion KFLAG_V = new KeywordExpansion("v");

    private static final KeywordExpansion[] ALL = {KFLAG_KV, KFLAG_KVL, KFLAG_K, KFLAG_O, KFLAG_B, KFLAG_V};

    private static final Pattern KEYWORD = Pattern.compile(
            "\\$(Author|Date|Header|CVSHeader|Id|Locker|Log|Name|RCSfile|Revision|Source|State)(:[^$\\n]*)?\\$");

    private final String name;

    private KeywordExpansion(String name) {
        this.name = name;
    }

    /**
     * The mode's letters, as given to -k.
     */
    public String getName() {
        return name;
    }

    /**
     * Reads a mode given as "kv", "-kkv" or "kkv"; an unknown mode is kv, as CVS treats it.
     */
    public static KeywordExpansion parse(String mode) {
        String m = mode.trim();
        if (m.startsWith("-k")) {
            m = m.substring(2);
        }
        for (KeywordExpansion expansion : ALL) {
            if (expansion.name.equals(m)) {
                return expansion;
            }
        }
        if (m.startsWith("k") && m.length() > 1) {
            return parse(m.substring(1));
        }
        return KFLAG_KV;
    }

    /**
     * Expands the keywords of one line of a revision's text.
     */
    public String expand(String line, KeywordExpansionInfo info) {
        if (this == KFLAG_O || this == KFLAG_B || line.indexOf('$') == -1) {
            return line;
        }
        Matcher matcher = KEYWORD.matcher(line);
        StringBuffer sb = new StringBuffer();
        while (matcher.find()) {
            String keyword = matcher.group(1);
            String value = info.getValue(keyword);
            String replacement;
            if (this == KFLAG_K || value == null) {
                replacement = "$" + keyword + "$";
            } else if (this == KFLAG_V) {
                replacement = value;
            } else {
                replacement = "$" + keyword + ": " + value + " $";
            }
            matcher.appendReplacement(sb, Matcher.quoteReplacement(replacement));
        }
        matcher.appendTail(sb);
        return sb.toString();
    }

    @Override
    public String toString() {
        return name;
    }

    /**
     * The facts about a revision that its keywords stand for.
     */
    public static class KeywordExpansionInfo {
        private final String rcsFileName;
        private final String repositoryFilePath;
        private final String revision;
        private final Date date;
        private final String author;
        private final String state;
        private final String locker;
        private final String symbolicName;

        /**
         * @param rcsFileName        the RCS file's name, e.g. "A.java,v"
         * @param repositoryFilePath the RCS file's full path in the repository
         * @param symbolicName       the tag the revision was asked for by, or null
         */
        public KeywordExpansionInfo(String rcsFileName, String repositoryFilePath, String revision, Date date,
                                    String author, String state, String locker, String symbolicName) {
            this.rcsFileName = rcsFileName;
            this.repositoryFilePath = repositoryFilePath;
            this.revision = revision;
            this.date = date;
            this.author = author;
            this.state = state;
            this.locker = locker;
            this.symbolicName = symbolicName;
        }

        String getValue(String keyword) {
            String dateText = formatDate(date);
            if ("Author".equals(keyword)) {
                return author;
            } else if ("Date".equals(keyword)) {
                return dateText;
            } else if ("Revision".equals(keyword)) {
                return revision;
            } else if ("RCSfile".equals(keyword)) {
                return rcsFileName;
            } else if ("Source".equals(keyword)) {
                return repositoryFilePath;
            } else if ("State".equals(keyword)) {
                return state;
            } else if ("Locker".equals(keyword)) {
                return locker == null ? "" : locker;
            } else if ("Name".equals(keyword)) {
                return symbolicName == null ? "" : symbolicName;
            } else if ("Id".equals(keyword)) {
                return rcsFileName + " " + revision + " " + dateText + " " + author + " " + state;
            } else if ("Header".equals(keyword) || "CVSHeader".equals(keyword)) {
                return repositoryFilePath + " " + revision + " " + dateText + " " + author + " " + state;
            }
            // $Log$ keeps its keyword: the log itself is not added to the text
            return null;
        }

        private static String formatDate(Date date) {
            if (date == null) {
                return "";
            }
            SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            return format.format(date);
        }
    }
}
