package com.evbevex.fisheye.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class BindTest {

    @Test
    public void hostAndPortComeFromTheBindOrTheDefaults() {
        Bind portOnly = Bind.parse(":8060", null, 80);
        assertNull(portOnly.getHost());
        assertEquals(8060, portOnly.getPort());
        Bind wildcard = Bind.parse("0.0.0.0:443", "fallback", -1);
        assertEquals("fallback", wildcard.getHost());
        assertEquals(443, wildcard.getPort());
        assertEquals(-1, Bind.parse("myhost", null, -1).getPort());
        assertEquals("myhost", Bind.parse("myhost", null, -1).getHost());
        assertEquals(8080, Bind.parse("8080", null, 80).getPort());
    }
}
