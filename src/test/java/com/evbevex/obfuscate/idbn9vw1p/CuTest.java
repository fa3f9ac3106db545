package com.evbevex.obfuscate.idbn9vw1p;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The component encoding and the order of keys.
 */
public class CuTest {

    @Test
    public void componentsReadBackAndOrderByValue() {
        _Cu cu = _Cu.alloc().append(new _EntityClass(3)).append("a\u0000\u0001b").append(true)
                .append(-2.5d).append(-7L).append(new _Attribute(9));
        int off = cu.skipEntityClass(0);
        assertEquals("a\u0000\u0001b", cu.stringAt(off));
        off = cu.skipString(off);
        assertTrue(cu.booleanAt(off));
        off = cu.skipBoolean(off);
        assertEquals(-2.5d, ((Double) cu.componentAt(off)).doubleValue(), 0);
        off = cu.skipComponent(off);
        assertEquals(-7L, cu.longAt(off));
        assertEquals(_Cu.LONG, cu.typeAt(off));
        assertEquals(new _Attribute(9), cu.componentAt(cu.skipLong(off)));

        assertTrue(_Cu.alloc().append(-1L).compare(_Cu.alloc().append(0L)) < 0);
        assertTrue(_Cu.alloc().append(-1.5d).compare(_Cu.alloc().append(0.25d)) < 0);
        assertTrue(_Cu.alloc().append("ab").append(9L).compare(_Cu.alloc().append("abc")) < 0);
        assertTrue(_Cu.alloc().append("a\u0000").compare(_Cu.alloc().append("a\u0001")) < 0);
        assertTrue(_Cu.alloc().append(5L).append("zz").compare(_Cu.alloc().append(5L).appendInfinity()) < 0);
    }

    @Test
    public void incrementSuffixSkipsEverythingUnderAComponent() throws Exception {
        _VolatileItemSpace space = new _VolatileItemSpace();
        space.insert(_Cu.alloc().append("g1").append(1L));
        space.insert(_Cu.alloc().append("g1").append(2L));
        space.insert(_Cu.alloc().append("g2").append(1L));
        _Cu cu = _Cu.alloc();
        StringBuilder groups = new StringBuilder();
        while (space.next(cu, 0)) {
            groups.append(cu.stringAt(0)).append(' ');
            cu.setLength(cu.skipString(0));
            cu.incrementSuffix(0);
        }
        assertEquals("g1 g2 ", groups.toString());
    }
}
