package com.evbevex.fisheye.cvsrep;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

/**
 * Reads an RCS file (the ",v" files of a CVS repository): the admin section (head, default
 * branch, symbols, keyword expansion), one delta per revision (date, author, state, branches,
 * next) and the log message and text of each revision. Texts are kept as ISO-8859-1 strings, one
 * char per byte, so no byte of the file is changed.
 */
public class RCSParser {

    /**
     * The file is not valid RCS.
     */
    public static class ParseException extends Exception {
        public ParseException(String message) {
            super(message);
        }
    }

    /**
     * One revision of the file.
     */
    public static class Delta {
        private final String revision;
        private Date date;
        private String author;
        private String state;
        private final List<String> branches = new ArrayList<String>();
        private String next;
        private String log;
        private String text;

        Delta(String revision) {
            this.revision = revision;
        }

        public String getRevision() {
            return revision;
        }

        public Date getDate() {
            return date;
        }

        public String getAuthor() {
            return author;
        }

        /**
         * "Exp" for a live revision, "dead" for a removed file.
         */
        public String getState() {
            return state;
        }

        /**
         * The first revision of each branch starting here.
         */
        public List<String> getBranches() {
            return branches;
        }

        /**
         * The next revision stored after this one: the older one on the trunk, the newer one on a
         * branch; null at the end.
         */
        public String getNext() {
            return next;
        }

        public String getLog() {
            return log;
        }

        /**
         * The full text for the head, otherwise the edit script ("aN M" / "dN M" lines) from the
         * revision stored before it; null when texts were not read.
         */
        public String getText() {
            return text;
        }

        public boolean isDead() {
            return "dead".equals(state);
        }
    }

    /**
     * A parsed RCS file.
     */
    public static class RcsFile {
        private String head;
        private String branch;
        private String expand;
        private final Map<String, String> symbols = new LinkedHashMap<String, String>();
        private final Map<String, Delta> deltas = new LinkedHashMap<String, Delta>();

        public String getHead() {
            return head;
        }

        /**
         * The default branch (set by a vendor import), null for the trunk.
         */
        public String getBranch() {
            return branch;
        }

        /**
         * The keyword expansion mode, null for the default (kv).
         */
        public String getExpand() {
            return expand;
        }

        /**
         * Tag and branch names to revision numbers, in file order.
         */
        public Map<String, String> getSymbols() {
            return symbols;
        }

        public Map<String, Delta> getDeltas() {
            return deltas;
        }

        public Delta getDelta(String revision) {
            return deltas.get(revision);
        }
    }

    private final String data;
    private int pos;

    private RCSParser(String data) {
        this.data = data;
    }

    public static RcsFile parse(File file, boolean readTexts) throws IOException, ParseException {
        InputStream in = new FileInputStream(file);
        try {
            return parse(in, readTexts);
        } finally {
            in.close();
        }
    }

    /**
     * @param readTexts false to skip the log messages and texts (they are not kept)
     */
    public static RcsFile parse(InputStream in, boolean readTexts) throws IOException, ParseException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buf = new byte[65536];
        int n;
        while ((n = in.read(buf)) != -1) {
            bytes.write(buf, 0, n);
        }
        return new RCSParser(bytes.toString("ISO-8859-1")).parseFile(readTexts);
    }

    private RcsFile parseFile(boolean readTexts) throws ParseException {
        RcsFile file = new RcsFile();
        // admin
        expectWord("head");
        file.head = optionalNum();
        expect(';');
        while (true) {
            String word = peekWord();
            if (word == null || isNum(word)) {
                break;
            }
            if ("desc".equals(word)) {
                break;
            }
            word();
            if ("branch".equals(word)) {
                file.branch = optionalNum();
                expect(';');
            } else if ("symbols".equals(word)) {
                while (!peek(';')) {
                    String name = word();
                    expect(':');
                    file.symbols.put(name, word());
                }
                expect(';');
            } else if ("expand".equals(word)) {
                file.expand = peek(';') ? null : string();
                expect(';');
            } else if ("comment".equals(word)) {
                if (!peek(';')) {
                    string();
                }
                expect(';');
            } else {
                // access, locks, strict and unknown phrases
                skipPhrase();
            }
        }
        // deltas
        while (true) {
            String word = peekWord();
            if (word == null || !isNum(word)) {
                break;
            }
            Delta delta = new Delta(word());
            expectWord("date");
            delta.date = parseDate(word());
            expect(';');
            expectWord("author");
            delta.author = word();
            expect(';');
            expectWord("state");
            delta.state = peek(';') ? null : word();
            expect(';');
            expectWord("branches");
            while (!peek(';')) {
                delta.branches.add(word());
            }
            expect(';');
            expectWord("next");
            delta.next = optionalNum();
            expect(';');
            while (true) {
                String phrase = peekWord();
                if (phrase == null || isNum(phrase) || "desc".equals(phrase)) {
                    break;
                }
                word();
                skipPhrase();
            }
            file.deltas.put(delta.revision, delta);
        }
        expectWord("desc");
        string();
        // delta texts
        while (true) {
            skipSpace();
            if (pos >= data.length()) {
                break;
            }
            String revision = word();
            Delta delta = file.deltas.get(revision);
            if (delta == null) {
                throw new ParseException("Text for unknown revision " + revision + " at offset " + pos);
            }
            while (true) {
                String phrase = word();
                if ("log".equals(phrase)) {
                    String log = string();
                    if (readTexts) {
                        delta.log = log;
                    }
                } else if ("text".equals(phrase)) {
                    String text = string();
                    if (readTexts) {
                        delta.text = text;
                    }
                    break;
                } else {
                    skipPhrase();
                }
            }
        }
        return file;
    }

    private static Date parseDate(String rcsDate) throws ParseException {
        // years before 2000 have two digits: 99.12.31.23.59.59
        String d = rcsDate.indexOf('.') == 2 ? "19" + rcsDate : rcsDate;
        SimpleDateFormat format = new SimpleDateFormat("yyyy.MM.dd.HH.mm.ss");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            return format.parse(d);
        } catch (java.text.ParseException e) {
            throw new ParseException("Bad date " + rcsDate);
        }
    }

    private static boolean isNum(String word) {
        return word.length() > 0 && (Character.isDigit(word.charAt(0)) || word.charAt(0) == '.');
    }

    private void skipSpace() {
        while (pos < data.length() && Character.isWhitespace(data.charAt(pos))) {
            pos++;
        }
    }

    private boolean peek(char c) {
        skipSpace();
        return pos < data.length() && data.charAt(pos) == c;
    }

    private void expect(char c) throws ParseException {
        if (!peek(c)) {
            throw new ParseException("Expected '" + c + "' at offset " + pos);
        }
        pos++;
    }

    private String peekWord() {
        int save = pos;
        skipSpace();
        if (pos >= data.length() || isSpecial(data.charAt(pos))) {
            pos = save;
            return null;
        }
        String word = readWord();
        pos = save;
        return word;
    }

    private String word() throws ParseException {
        skipSpace();
        if (pos >= data.length() || isSpecial(data.charAt(pos))) {
            throw new ParseException("Expected a word at offset " + pos);
        }
        return readWord();
    }

    private String readWord() {
        int start = pos;
        while (pos < data.length() && !Character.isWhitespace(data.charAt(pos)) && !isSpecial(data.charAt(pos))) {
            pos++;
        }
        return data.substring(start, pos);
    }

    private static boolean isSpecial(char c) {
        return c == ';' || c == ':' || c == '@' || c == '$' || c == ',';
    }

    private String optionalNum() throws ParseException {
        return peek(';') ? null : word();
    }

    private void expectWord(String expected) throws ParseException {
        String word = word();
        if (!expected.equals(word)) {
            throw new ParseException("Expected '" + expected + "' but found '" + word + "' at offset " + pos);
        }
    }

    /**
     * An @-quoted string, in which @@ stands for @.
     */
    private String string() throws ParseException {
        expect('@');
        StringBuilder sb = new StringBuilder();
        while (true) {
            int at = data.indexOf('@', pos);
            if (at == -1) {
                throw new ParseException("Unterminated string");
            }
            sb.append(data, pos, at);
            if (at + 1 < data.length() && data.charAt(at + 1) == '@') {
                sb.append('@');
                pos = at + 2;
            } else {
                pos = at + 1;
                return sb.toString();
            }
        }
    }

    /**
     * Skips the rest of a phrase up to and including its ';'.
     */
    private void skipPhrase() throws ParseException {
        while (true) {
            skipSpace();
            if (pos >= data.length()) {
                throw new ParseException("Unterminated phrase");
            }
            char c = data.charAt(pos);
            if (c == ';') {
                pos++;
                return;
            } else if (c == '@') {
                string();
            } else {
                pos++;
            }
        }
    }
}
