/*
 * Rebuilds the lines of any revision of an RCS file and, optionally, the revision that last
 * changed each line. Trunk revisions are reached by walking back from the head and applying each
 * reverse edit script. A branch revision is built by first rebuilding its branch point and then
 * applying forward scripts along the branch. The parsed file is cached, loaded lazily by getTexts
 * and dropped by closeFileStream. Forward scripts tag the lines they add with their revision,
 * while trunk origins are found by tracking the target's lines through older scripts.
 */
package com.evbevex.fisheye.cvsrep;

import com.evbevex.fisheye.rep.DbException;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

/**
 * Builds the text of any revision of an RCS file from its deltas: the head's text is stored
 * whole, older trunk revisions by edit scripts back from the revision after them, and branch
 * revisions by edit scripts forward from the revision before them. The texts are read from the
 * file between initFileStream and closeFileStream.
 */
public class ChangeTree {

    private final File rcsFile;
    private final Charset charset;
    /**
     * The parsed file is null until first read and again after closeFileStream; every build goes
     * through getTexts, so a closed tree reloads on demand.
     */
    private RCSParser.RcsFile texts;

    public ChangeTree(File rcsFile, Charset charset) {
        this.rcsFile = rcsFile;
        this.charset = charset;
    }

    /**
     * Reads the file's texts, which the other methods need.
     */
    public void initFileStream() throws DbException {
        if (texts == null) {
            try {
                texts = RCSParser.parse(rcsFile, true);
            } catch (RCSParser.ParseException e) {
                throw new DbException("Could not parse " + rcsFile + ": " + e.getMessage(), e);
            } catch (IOException e) {
                throw new DbException("Could not read " + rcsFile, e);
            }
        }
    }

    /**
     * Lets go of the texts.
     */
    public void closeFileStream() {
        texts = null;
    }

    private RCSParser.RcsFile getTexts() throws DbException {
        if (texts == null) {
            initFileStream();
        }
        return texts;
    }

    /**
     * The head revision's text; null when the file has no revisions.
     */
    public Reader getHeadTextReader() {
        try {
            RCSParser.RcsFile file = getTexts();
            if (file.getHead() == null) {
                return null;
            }
            // The parsed text holds raw bytes as ISO-8859-1 chars. Encoding it back in ISO-8859-1
            // restores the exact bytes, which are then decoded in the file's charset.
            return new StringReader(new String(file.getDelta(file.getHead()).getText().getBytes("ISO-8859-1"), charset));
        } catch (IOException e) {
            throw new DbException("Could not read head revision of " + rcsFile, e);
        }
    }

    /**
     * The lines of a revision (each with its line end, raw bytes as ISO-8859-1 chars).
     */
    public List<String> getLines(Revision revision) throws IOException, RCSParser.ParseException {
        return build(revision, null);
    }

    /**
     * The lines of a revision and, for each line, the revision that last changed it.
     */
    public List<String> getLinesWithOrigins(Revision revision, List<String> origins) throws IOException, RCSParser.ParseException {
        return build(revision, origins);
    }

    private List<String> build(Revision target, List<String> origins) throws IOException, RCSParser.ParseException {
        RCSParser.RcsFile file = getTexts();
        // A revision with no branch point is on the trunk.
        Revision branchPoint = target.getBranchPoint();
        if (branchPoint == null) {
            return buildTrunk(file, target, origins);
        }
        // forward along the branch from its branch point
        List<String> lines = build(branchPoint, origins);
        RCSParser.Delta point = delta(file, branchPoint.toString());
        String rev = null;
        // The branch point's delta lists the first revision of each branch leaving it. The one on
        // the target's branch is where the forward walk starts, and if several match, the last one
        // wins.
        for (String start : point.getBranches()) {
            if (new Revision(start).isOnSameBranch(target)) {
                rev = start;
            }
        }
        // On a branch, getNext leads to the following revision, so scripts are applied in order
        // until the target is reached; running out of revisions means the target is not in the
        // file.
        while (rev != null) {
            RCSParser.Delta delta = delta(file, rev);
            lines = apply(lines, delta.getText(), origins, rev, true);
            if (rev.equals(target.toString())) {
                return lines;
            }
            rev = delta.getNext();
        }
        throw new RCSParser.ParseException("Revision " + target + " not found in " + rcsFile);
    }

    private List<String> buildTrunk(RCSParser.RcsFile file, Revision target, List<String> origins) throws RCSParser.ParseException {
        String rev = file.getHead();
        // The head's text is stored whole. On the trunk, getNext points to the older revision,
        // whose text is the script that turns the newer lines into its own.
        List<String> lines = split(delta(file, rev).getText());
        // find the target's text going back from the head
        while (!rev.equals(target.toString())) {
            RCSParser.Delta delta = delta(file, rev);
            if (delta.getNext() == null) {
                throw new RCSParser.ParseException("Revision " + target + " not found in " + rcsFile);
            }
            rev = delta.getNext();
            // Origins are not tracked on this walk, since it passes null and false; only the lines
            // matter here.
            lines = apply(lines, delta(file, rev).getText(), null, rev, false);
        }
        if (origins != null) {
            // going further back, the lines an older revision lacks were added by the newer one
            String[] owner = new String[lines.size()];
            List<Integer> positions = new ArrayList<Integer>(lines.size());
            for (int i = 0; i < lines.size(); i++) {
                positions.add(i);
            }
            String newer = rev;
            String older = delta(file, rev).getNext();
            // Each step compares newer with older: a target line that the older revision's script
            // deletes was added by newer. For example, with target lines A and B, an older script
            // "d2 1" marks B as added by the target.
            while (older != null) {
                positions = track(positions, delta(file, older).getText(), owner, newer);
                newer = older;
                older = delta(file, older).getNext();
            }
            // Lines never deleted going back existed in the oldest revision. After the loop, newer
            // holds that oldest revision, so those lines are given to it.
            for (int i = 0; i < owner.length; i++) {
                origins.add(owner[i] == null ? newer : owner[i]);
            }
        }
        return lines;
    }

    private RCSParser.Delta delta(RCSParser.RcsFile file, String rev) throws RCSParser.ParseException {
        RCSParser.Delta delta = file.getDelta(rev);
        // A missing delta, or one without text, is reported as a parse error rather than returned.
        if (delta == null || delta.getText() == null) {
            throw new RCSParser.ParseException("No text for revision " + rev + " in " + rcsFile);
        }
        return delta;
    }

    private static List<String> split(String text) {
        List<String> lines = new ArrayList<String>();
        int start = 0;
        // Each line keeps its '\n'. A last line without one is kept as it is, and empty text gives
        // no lines.
        while (start < text.length()) {
            int end = text.indexOf('\n', start);
            if (end == -1) {
                lines.add(text.substring(start));
                break;
            }
            lines.add(text.substring(start, end + 1));
            start = end + 1;
        }
        return lines;
    }

    /**
     * Applies an edit script. With origins, the script's added lines are owned by rev (forward
     * deltas along a branch) and deleted lines drop their owners.
     */
    private List<String> apply(List<String> lines, String script, List<String> origins, String rev, boolean forward) throws RCSParser.ParseException {
        List<String> commands = split(script);
        List<String> result = new ArrayList<String>(lines.size());
        // Origins are carried only through forward scripts; on the reverse trunk walk they are
        // left alone.
        List<String> resultOrigins = origins == null || !forward ? null : new ArrayList<String>(lines.size());
        int pos = 0;
        int i = 0;
        while (i < commands.size()) {
            // A command is "dL N", which deletes N lines from line L, or "aL N", which adds the
            // next N script lines after line L. L counts input lines from 1, and pos is how many
            // input lines have been consumed so far.
            String command = commands.get(i++).trim();
            if (command.length() == 0) {
                continue;
            }
            char op = command.charAt(0);
            String[] args = command.substring(1).split(" ");
            int line;
            int count;
            try {
                line = Integer.parseInt(args[0]);
                count = Integer.parseInt(args[1]);
            } catch (RuntimeException e) {
                throw new RCSParser.ParseException("Bad edit command '" + command + "' for revision " + rev);
            }
            // Worked example: with lines A, B, C and the script "d2 1", "a3 1", "X", the d copies
            // A and skips B (pos 2), then the a copies C (pos 3) and adds X, giving A, C, X.
            if (op == 'd') {
                pos = copy(lines, origins, result, resultOrigins, pos, line - 1);
                pos += count;
            } else if (op == 'a') {
                pos = copy(lines, origins, result, resultOrigins, pos, line);
                // Added lines are raw script lines that still end in '\n'; the bound on i stops at
                // a script that ends early.
                for (int k = 0; k < count && i < commands.size(); k++) {
                    result.add(commands.get(i++));
                    if (resultOrigins != null) {
                        resultOrigins.add(rev);
                    }
                }
            } else {
                throw new RCSParser.ParseException("Bad edit command '" + command + "' for revision " + rev);
            }
        }
        // The input lines after the last command are kept.
        copy(lines, origins, result, resultOrigins, pos, lines.size());
        if (resultOrigins != null) {
            // origins is replaced in place, so the caller's list matches the new lines.
            origins.clear();
            origins.addAll(resultOrigins);
        }
        return result;
    }

    private static int copy(List<String> lines, List<String> origins, List<String> result, List<String> resultOrigins, int from, int to) {
        // to is capped at the input's size, and returning the larger of from and end keeps pos
        // from moving back when a command points before it.
        int end = Math.min(to, lines.size());
        for (int k = from; k < end; k++) {
            result.add(lines.get(k));
            if (resultOrigins != null) {
                resultOrigins.add(origins.get(k));
            }
        }
        return Math.max(from, end);
    }

    /**
     * Follows the target's lines through a reverse (trunk) edit script: lines it deletes were
     * added by the newer revision.
     */
    private static List<Integer> track(List<Integer> positions, String script, String[] owner, String newer) throws RCSParser.ParseException {
        List<String> commands = split(script);
        List<Integer> result = new ArrayList<Integer>(positions.size());
        int pos = 0;
        int i = 0;
        while (i < commands.size()) {
            String command = commands.get(i++).trim();
            if (command.length() == 0) {
                continue;
            }
            String[] args = command.substring(1).split(" ");
            int line = Integer.parseInt(args[0]);
            int count = Integer.parseInt(args[1]);
            if (command.charAt(0) == 'd') {
                // This is the same walk as in apply, but over positions. Kept entries pass into
                // the older revision's list, and deleted ones mark their target line's owner
                // unless a newer step already did.
                for (; pos < line - 1 && pos < positions.size(); pos++) {
                    result.add(positions.get(pos));
                }
                for (int k = 0; k < count && pos < positions.size(); k++, pos++) {
                    Integer target = positions.get(pos);
                    if (target != null && owner[target] == null) {
                        owner[target] = newer;
                    }
                }
            } else {
                for (; pos < line && pos < positions.size(); pos++) {
                    result.add(positions.get(pos));
                }
                for (int k = 0; k < count && i < commands.size(); k++, i++) {
                    // Lines the older revision adds are not in the target, so their positions are
                    // null.
                    result.add(null);
                }
            }
        }
        for (; pos < positions.size(); pos++) {
            result.add(positions.get(pos));
        }
        return result;
    }

    public File getRcsFile() {
        return rcsFile;
    }

    public Charset getCharset() {
        return charset;
    }
}
