/*
 * Pages are numbered from 1: page 3 of 104 items at 50 per page runs from 100 to 104, since (3 −
 * 1) × 50 = 100. Page 9 of 10 items at 30 per page is pulled back to page 1, covering 0 to 10.
 */
package com.evbevex.fisheye.web.paging;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PagingCalculatorTest {

    @Test
    public void lastPageEndsAtLastItem() {
        PagingCalculator p = PagingCalculator.getPagingCalculator(3, 104, 50);
        assertEquals(100, p.getCurrentPageStart());
        assertEquals(104, p.getCurrentPageEnd());
    }

    @Test
    public void pagePastTheEndShowsTheLastPage() {
        PagingCalculator p = PagingCalculator.getPagingCalculator(9, 10, 30);
        assertEquals(1, p.getPage());
        assertEquals(0, p.getCurrentPageStart());
        assertEquals(10, p.getCurrentPageEnd());
    }
}
