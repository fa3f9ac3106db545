/*
 * Pairs the rows of a diff with the comments that belong to them. It walks the printer's line
 * pairs in order and wraps each pair in a LineDO. Each LineDO receives the comments lying between
 * the previous pair's line numbers and its own. A null printer yields an empty list and a debug
 * log entry.
 */
package com.evbevex.crucible.view;

import com.evbevex.fisheye.diff.view.DiffPrinter;
import com.evbevex.fisheye.diff.view.LinePair;
import com.evbevex.fisheye.logging.Logs;

import java.util.Iterator;
import java.util.LinkedList;

public class DiffDO {
    private FRXDO frxDO;

    public DiffDO(FRXDO frxDO) {
        this.frxDO = frxDO;
    }

    public DiffPrinter getDiffPrinter() throws Exception {
        return frxDO.getDiffPrinter();
    }

    public LinkedList<LineDO> mapCommentsToDiff() throws Exception {
        LinkedList<LineDO> lines = new LinkedList<LineDO>();
        DiffPrinter printer = frxDO.getDiffPrinter();
        if (null != printer) {
            // Starting both counters at zero lets the first pair also collect comments that sit
            // before it.
            int lastToLine = 0;
            int lastFromLine = 0;
            for (Iterator<LinePair> iterator = printer.getLinePairIterator(); iterator.hasNext();) {
                LinePair linepair = iterator.next();
                LineDO line = new LineDO(linepair, frxDO);

                // One is added to the equivalent line numbers; a pair with to-equivalent 4 becomes
                // 5, and the next pair's range then starts from 5.
                int thisToLine = linepair.getToLineNumberEquiv() + 1;
                int thisFromLine = linepair.getFromLineNumberEquiv() + 1;

                // line offsets may not match the displayed line numbers, so every comment
                // between the previous and this line pair is attached to this line
                line.setInvisibleComments(frxDO.getAllCommentsBetweenLines(lastToLine, lastFromLine, thisToLine, thisFromLine));

                lines.add(line);

                // Carrying the bounds forward keeps the ranges contiguous, so a comment between
                // two pairs is matched to the later pair.
                lastToLine = thisToLine;
                lastFromLine = thisFromLine;
            }
        } else {
            Logs.APP_LOG.debug("got null printer, is this called for binary content perhaps? revs: " + frxDO.getFromRevision() + "..." + frxDO.getToRevision());
        }
        return lines;
    }
}
