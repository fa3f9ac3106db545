/*
 * Lays three fixed-size children out with ColumnLayout and checks the preferred size and the
 * bounds; the child added with "StretchyAndSquishy" takes the leftover width and the full inner
 * height.
 */
package com.evbevex.obfuscate.bbn9vw1p.gui;

import org.junit.Test;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Rectangle;

import static org.junit.Assert.assertEquals;

/**
 * Laying out children in a line, with a stretchy and a squishy child.
 */
public class ColumnLayoutTest {

    private static Component box(final int w, final int h) {
        return new Component() {
            public Dimension getPreferredSize() {
                return new Dimension(w, h);
            }
        };
    }

    @Test
    public void childrenAreLaidLeftToRightAndTheStretchyOneTakesTheRest() {
        Container parent = new Container();
        parent.setLayout(new ColumnLayout(5, 2));
        Component a = box(10, 8), b = box(20, 4), c = box(30, 6);
        parent.add(a);
        parent.add(b, "StretchyAndSquishy");
        parent.add(c);
        // Width is 10+20+30, plus two gaps of 5, plus 2 on each side, giving 74; height is the
        // tallest child, 8, plus 2+2, giving 12.
        assertEquals(new Dimension(74, 12), parent.getPreferredSize());

        parent.setSize(100, 20);
        parent.doLayout();
        assertEquals(new Rectangle(2, 2, 10, 8), a.getBounds());
        // Inside 100 wide, 100-4-10-40 leaves 46 for b, which starts at 2+10+5=17 and fills the
        // height 20-4=16.
        assertEquals(new Rectangle(17, 2, 46, 16), b.getBounds());
        assertEquals(new Rectangle(68, 2, 30, 6), c.getBounds());
    }
}
