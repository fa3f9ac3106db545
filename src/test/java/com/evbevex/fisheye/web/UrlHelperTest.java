/*
 * Checks that UrlHelper builds a percent-encoded URL and query string, and that a clone gets its
 * own copy of the parameters.
 */
package com.evbevex.fisheye.web;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class UrlHelperTest {

    @Test
    public void buildsEncodedQueryLeavingOutNullValues() {
        UrlHelper url = new UrlHelper();
        url.setUrl("/fe/search/my repo/");
        url.putParam("ql", "select a & b");
        // A null value drops the parameter entirely.
        url.putParam("project", null);
        url.putMulti("r", "1");
        url.putMulti("r", "2");
        // A space becomes %20, not "+", and "&" in a value becomes %26. Repeated putMulti calls
        // keep each value in insertion order.
        assertEquals("/fe/search/my%20repo/?ql=select%20a%20%26%20b&r=1&r=2", url.toString());
    }

    @Test
    public void cloneDoesNotShareParameters() {
        UrlHelper base = new UrlHelper();
        base.putParam("ql", "x");
        UrlHelper page = base.getClone();
        // Adding a parameter to the clone must leave the original's parameters unchanged.
        page.putParam("page", 2);
        assertEquals("?ql=x", base.getParamString());
        assertEquals("?ql=x&page=2", page.getParamString());
    }
}
