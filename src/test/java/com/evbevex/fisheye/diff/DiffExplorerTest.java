/*
 * Drives DiffExplorer over two ten-line texts and checks the hunks it finds and the rows its
 * printer yields, in unified and side-by-side form. It also checks the effect of the context-line
 * and whitespace options, and how TetrisGrid maps old lines onto new ones from the hunk list. Each
 * test builds a fresh explorer through the explorer helper with the same diff info, so only the
 * line lists and options vary.
 */
package com.evbevex.fisheye.diff;

import com.evbevex.crucible.tetris.TetrisGrid;
import com.evbevex.crucible.tetris.TetrisLine;
import com.evbevex.fisheye.diff.view.DiffExplorer;
import com.evbevex.fisheye.diff.view.DiffPrinter;
import com.evbevex.fisheye.diff.view.LinePair;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class DiffExplorerTest {

    /**
     * Appends a newline to each string because the compared lines carry their terminators, as
     * expected texts such as c\n show.
     */
    private static List<String> lines(String... text) {
        List<String> lines = new ArrayList<String>();
        for (String t : text) {
            lines.add(t + "\n");
        }
        return lines;
    }

    private static final List<String> OLD = lines("a", "b", "c", "d", "e", "f", "g", "h", "i", "j");
    // c changed, x added after h, j removed
    private static final List<String> NEW = lines("a", "b", "C", "d", "e", "f", "g", "h", "x", "i");

    private static DiffExplorer explorer(List<String> from, List<String> to, DiffOpts opts) {
        return new DiffExplorer(from, to, new DiffInfo("rep", "f.txt", "f.txt", "1", "f.txt", "2"), opts);
    }

    @Test
    public void hunksOfAChangeAnAddAndADelete() {
        List<Hunk> hunks = explorer(OLD, NEW, new DiffOpts()).getHunkList().getHunks();
        assertEquals("[@@ -3,1 +3,1 @@, @@ -8,0 +9,1 @@, @@ -10,1 +10,0 @@]", hunks.toString());
    }

    @Test
    public void unifiedRowsWithOneContextLine() {
        DiffExplorer exp = explorer(OLD, NEW, new DiffOpts());
        // Row line numbers count from zero, so old c is 2. Each section has one context line on
        // either side, so a and e to g are left out, and the first row after each gap reports the
        // skip. i is 8 in the old text but 9 in the new one because x comes before it.
        exp.setContextLines(1);
        List<String> rows = new ArrayList<String>();
        for (Iterator<LinePair> it = exp.getPrinter().getLinePairIterator(); it.hasNext(); ) {
            LinePair p = it.next();
            rows.add(p.getType() + " " + (p.getFrom() == null ? "-" : p.getFrom().getLineNumber())
                    + " " + (p.getTo() == null ? "-" : p.getTo().getLineNumber())
                    + (p.isStartOfSection() && p.getSection().isSkippedPrevious() ? " skip" : ""));
        }
        assertEquals(Arrays.asList(
                "CONTEXT 1 1 skip", "REMOVED 2 -", "ADDED - 2", "CONTEXT 3 3",
                "CONTEXT 7 7 skip", "ADDED - 8", "CONTEXT 8 9", "REMOVED 9 -"), rows);
    }

    @Test
    public void sideBySidePairsAChangedLine() {
        DiffOpts opts = new DiffOpts();
        opts.setSideBySide(true);
        DiffPrinter printer = explorer(OLD, NEW, opts).getPrinter();
        assertTrue(printer.isSideBySide());
        Iterator<LinePair> it = printer.getLinePairIterator();
        LinePair p;
        do {
            p = it.next();
        } while (p.getType() == LinePair.Type.CONTEXT);
        assertEquals(LinePair.Type.CHANGED, p.getType());
        assertEquals("c\n", p.getFrom().getText());
        assertEquals("C\n", p.getTo().getText());
    }

    @Test
    public void wholeFileOfIdenticalTextsHasOneRowPerLine() {
        // Null options are passed here, and a negative context count makes the printer yield the
        // whole file: one row per line, with equal from and to positions counted from zero.
        DiffExplorer exp = explorer(OLD, OLD, null);
        exp.setContextLines(-1);
        int n = 0;
        for (Iterator<LinePair> it = exp.getPrinter().getLinePairIterator(); it.hasNext(); n++) {
            LinePair p = it.next();
            assertEquals(n, p.getToLineNumberEquiv());
            assertEquals(n, p.getFromLineNumberEquiv());
        }
        assertEquals(10, n);
        assertTrue(exp.getHunkList().getHunks().isEmpty());
    }

    @Test
    public void whitespaceAndBlankLineOptions() {
        List<String> from = lines("int a = 1;", "b();");
        List<String> to = lines("int  a = 1;  ", "", "b();");
        assertEquals("[@@ -1,1 +1,2 @@]", explorer(from, to, new DiffOpts()).getHunkList().getHunks().toString());
        assertEquals("[@@ -1,0 +2,1 @@]", explorer(from, to, new DiffOpts("b")).getHunkList().getHunks().toString());
        assertTrue(explorer(from, to, new DiffOpts("bB")).getHunkList().getHunks().isEmpty());
    }

    @Test
    public void tetrisMapsOldLinesOntoNewRevision() {
        TetrisGrid grid = new TetrisGrid();
        // The hunk list is stored under a null key and read back with get(null); the grid holds
        // one entry per old line, ten here.
        grid.setHunkList(null, explorer(OLD, NEW, new DiffOpts()).getHunkList());
        List<TetrisLine> tl = grid.getTetrisGrid().get(null);
        assertEquals(10, tl.size());
        assertTrue(tl.get(0).isEqual());
        assertFalse(tl.get(2).isEqual());           // c was changed into C
        assertEquals(2, tl.get(2).getStartLine());
        assertTrue(tl.get(8).isEqual());            // i moved down by the added x
        assertEquals(9, tl.get(8).getStartLine());
        assertFalse(tl.get(9).isEqual());           // j was removed after i
        assertEquals(9, tl.get(9).getEndLine());
    }

    @Test
    public void noHunkListLeavesLinesAsTheyAre() {
        TetrisGrid grid = new TetrisGrid();
        // A null hunk list still creates an empty entry for the key, whereas a grid never given a
        // list has no entry for it.
        grid.setHunkList(null, null);
        assertTrue(grid.getTetrisGrid().get(null).isEmpty());
        assertNull(new TetrisGrid().getTetrisGrid().get(null));
    }
}
