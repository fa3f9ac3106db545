/*
 * Checks how CommandString parses a comma-separated command and how it builds one from parameters.
 * The first token is the command word, and each later "key=value" token is a parameter; a key may
 * repeat.
 */
package com.evbevex.fisheye.web;

import static org.junit.Assert.assertEquals;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ListMultimap;

import java.util.Arrays;

import org.junit.Test;

public class CommandStringTest {

    @Test
    public void parsesCommandWordAndRepeatedParams() {
        CommandString cs = new CommandString("raw,r=1.2,r=1.3");
        assertEquals("raw", cs.getCommandWord());
        // With "r" given twice, the single-value getter returns the first value, "1.2".
        assertEquals("1.2", cs.getCommandParam("r"));
        assertEquals(Arrays.asList("1.2", "1.3"), cs.getCommandParams("r"));
    }

    @Test
    public void urlFormKeepsSeparatorsInsideValues() {
        ListMultimap<String, String> params = ArrayListMultimap.create();
        params.put("br", "feature,x=1");
        // The command word is null, and the value holds a comma and an equals sign. Parsing the
        // URL form gives back the whole value, so these separators must be encoded.
        String url = new CommandString(null, params).toUrlString();
        assertEquals("feature,x=1", new CommandString(url).getCommandParam("br"));
    }
}
