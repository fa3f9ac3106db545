package com.evbevex.fisheye.cvsrep;

import com.evbevex.fisheye.Path;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads an RCS file into a file history: one revision per delta, with its author, date, log
 * message, branch, tags, state and line counts.
 */
public class RcsFileHistoryFactory {

    /**
     * A file's history, and the tree that rebuilds the text of its revisions.
     */
    public static class Result {
        private final RcsFileHistory history;
        private final ChangeTree tree;

        public Result(RcsFileHistory history, ChangeTree tree) {
            this.history = history;
            this.tree = tree;
        }

        public RcsFileHistory getHistory() {
            return history;
        }

        public ChangeTree getTree() {
            return tree;
        }
    }

    private static final String TRUNK = "HEAD";

    private RcsFileHistoryFactory() {
    }

    /**
     * @param path    the file's path in the repository (without ",v" and "Attic")
     * @param rcsFile the RCS file
     */
    public static Result create(Path path, File rcsFile, Charset charset) throws IOException, RCSParser.ParseException {
        RCSParser.RcsFile parsed = RCSParser.parse(rcsFile, true);
        KeywordExpansion expand = parsed.getExpand() == null ? KeywordExpansion.KFLAG_KV : KeywordExpansion.parse(parsed.getExpand());
        String head = parsed.getHead();
        if (parsed.getBranch() != null) {
            // a vendor branch is the main branch: its newest revision is the head
            String latest = latestOnBranch(parsed, parsed.getBranch());
            if (latest != null) {
                head = latest;
            }
        }
        long headBytes = 0;
        if (parsed.getHead() != null && parsed.getDelta(parsed.getHead()).getText() != null) {
            headBytes = parsed.getDelta(parsed.getHead()).getText().length();
        }
        RcsFileHistory history = new RcsFileHistory(path, expand, head, parsed.getBranch(), headBytes);

        // branch numbers (1.2.2) to names, and revisions to their tags
        Map<String, String> branchNames = new HashMap<String, String>();
        Map<String, List<String>> tags = new HashMap<String, List<String>>();
        for (Map.Entry<String, String> symbol : parsed.getSymbols().entrySet()) {
            Revision rev = new Revision(symbol.getValue());
            if (rev.isBranch()) {
                branchNames.put(rev.toString(), symbol.getKey());
            } else {
                List<String> names = tags.get(rev.toString());
                if (names == null) {
                    names = new ArrayList<String>();
                    tags.put(rev.toString(), names);
                }
                names.add(symbol.getKey());
            }
        }

        Map<String, Integer> lineCounts = new HashMap<String, Integer>();
        for (RCSParser.Delta delta : parsed.getDeltas().values()) {
            RcsRevisionInfo info = new RcsRevisionInfo(history);
            Revision rev = new Revision(delta.getRevision());
            info.setPath(path);
            info.setRevision(delta.getRevision());
            info.setAuthor(delta.getAuthor());
            info.setDate(delta.getDate().getTime());
            info.setComment(delta.getLog());
            info.setFileType(1);
            info.setBinary(history.isBinary());
            Revision branch = rev.getBranch();
            String branchName = branch == null ? TRUNK : branchNames.get(branch.toString());
            info.addBranch(branchName == null ? branch.toString() : branchName);
            info.setTrunkLike(branch == null || branch.toString().equals(parsed.getBranch()));
            List<String> revTags = tags.get(delta.getRevision());
            if (revTags != null) {
                info.setTags(revTags);
            }
            RCSParser.Delta previous = previous(parsed, rev);
            info.setDead(delta.isDead());
            info.setAdded(!delta.isDead() && (previous == null || previous.isDead()));
            info.setModify(!delta.isDead() && !info.isAdded());
            countLines(parsed, delta, rev, info, lineCounts);
            history.addRevision(info);
        }
        return new Result(history, new ChangeTree(rcsFile, charset));
    }

    private static String latestOnBranch(RCSParser.RcsFile parsed, String branch) {
        Revision branchRev = new Revision(branch);
        String latest = null;
        for (String rev : parsed.getDeltas().keySet()) {
            Revision r = new Revision(rev);
            if (branchRev.equals(r.getBranch()) && (latest == null || r.compareTo(new Revision(latest)) > 0)) {
                latest = rev;
            }
        }
        return latest;
    }

    /**
     * The revision before this one on its line of development: the next older trunk revision, the
     * branch point for a branch's first revision.
     */
    private static RCSParser.Delta previous(RCSParser.RcsFile parsed, Revision rev) {
        if (rev.getBranchPoint() == null) {
            String next = parsed.getDelta(rev.toString()).getNext();
            return next == null ? null : parsed.getDelta(next);
        }
        return previousStored(parsed, rev);
    }

    /**
     * Trunk texts are stored backwards, so a trunk revision's own changes are the inverse of the
     * script stored at the revision before it; branch revisions store their own forward script.
     */
    private static void countLines(RCSParser.RcsFile parsed, RCSParser.Delta delta, Revision rev, RcsRevisionInfo info,
                                   Map<String, Integer> lineCounts) {
        if (delta.isDead()) {
            // a removed file loses all the lines it had
            RCSParser.Delta previous = previous(parsed, rev);
            info.setLinesRemoved(previous == null || previous.isDead() ? 0 : lineCount(parsed, new Revision(previous.getRevision()), lineCounts));
            info.setLineCount(0);
            return;
        }
        if (rev.getBranchPoint() != null) {
            int[] counts = count(delta.getText());
            info.setLinesAdded(counts[0]);
            info.setLinesRemoved(counts[1]);
        } else if (delta.getNext() == null) {
            // the first revision added all its lines
            info.setLinesAdded(lineCount(parsed, rev, lineCounts));
        } else {
            int[] counts = count(parsed.getDelta(delta.getNext()).getText());
            info.setLinesAdded(counts[1]);
            info.setLinesRemoved(counts[0]);
        }
        info.setLineCount(lineCount(parsed, rev, lineCounts));
    }

    /**
     * The number of lines of a revision: the head's are counted, the others follow from the edit
     * scripts leading to them.
     */
    private static int lineCount(RCSParser.RcsFile parsed, Revision rev, Map<String, Integer> lineCounts) {
        Integer known = lineCounts.get(rev.toString());
        if (known != null) {
            return known;
        }
        int result = 0;
        RCSParser.Delta delta = parsed.getDelta(rev.toString());
        if (delta != null && delta.getText() != null) {
            if (rev.toString().equals(parsed.getHead())) {
                result = lines(delta.getText());
            } else {
                RCSParser.Delta previous = previousStored(parsed, rev);
                if (previous != null) {
                    int[] counts = count(delta.getText());
                    result = lineCount(parsed, new Revision(previous.getRevision()), lineCounts) + counts[0] - counts[1];
                }
            }
        }
        lineCounts.put(rev.toString(), result);
        return result;
    }

    /**
     * The revision whose text this one's script is applied to: the newer trunk revision, or the
     * previous revision (or branch point) on a branch.
     */
    private static RCSParser.Delta previousStored(RCSParser.RcsFile parsed, Revision rev) {
        for (RCSParser.Delta delta : parsed.getDeltas().values()) {
            if (rev.toString().equals(delta.getNext()) || delta.getBranches().contains(rev.toString())) {
                return delta;
            }
        }
        return null;
    }

    private static int lines(String text) {
        int n = 0;
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) == '\n') {
                n++;
            }
        }
        return text.length() > 0 && text.charAt(text.length() - 1) != '\n' ? n + 1 : n;
    }

    /**
     * Lines added and deleted by an edit script.
     */
    private static int[] count(String script) {
        int added = 0;
        int deleted = 0;
        if (script == null) {
            return new int[] {0, 0};
        }
        String[] lines = script.split("\n", -1);
        int i = 0;
        while (i < lines.length) {
            String command = lines[i++];
            if (command.length() < 2 || (command.charAt(0) != 'a' && command.charAt(0) != 'd')) {
                continue;
            }
            String[] args = command.substring(1).trim().split(" ");
            int n;
            try {
                n = Integer.parseInt(args[1]);
            } catch (RuntimeException e) {
                continue;
            }
            if (command.charAt(0) == 'a') {
                added += n;
                i += n;
            } else {
                deleted += n;
            }
        }
        return new int[] {added, deleted};
    }
}
