package com.evbevex.fisheye.syntax;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Text linkers turn issue keys and configured patterns into links, within findlinks
 * regions only.
 */
public class LinkerTest
{
    /** A definition in the form the linker factory generates for a linked JIRA project. */
    private static final String JIRA_DEF = "syntaxdef JiraProjectKeySyntaxDef {\n"
            + "/(?i)(?:[^-\\w]|^)((FOO)-\\d{1,9})/ : { region ${1}{\n"
            + "href=\"http://jira/browse/${1}\";\ntype=jiralink;\njiralink=\"${1}\";\n}}\n}\n";

    private static SyntaxDefinition parse(String def, List<String> errors)
    {
        return SyntaxDefinition.parse(new StringReader(def), errors);
    }

    private static List<Region> links(Linker linker, String text, Region findLinks)
    {
        RegionList regions = new RegionList();
        regions.add(findLinks);
        linker.insertLinks(text, regions);
        List<Region> result = new ArrayList<Region>();
        for (Region r : regions.asList())
        {
            if (r.getPropertyValue("href") != null)
            {
                result.add(r);
            }
        }
        return result;
    }

    @Test
    public void issueKeysInFindlinksRegionBecomeLinks()
    {
        List<String> errors = new ArrayList<String>();
        Linker linker = new Linker();
        linker.addHighlighter(parse(JIRA_DEF, errors));
        assertTrue(errors.toString(), errors.isEmpty());

        String text = "Fixes FOO-12, not xFOO-3 or BAR-4";
        List<Region> links = links(linker, text,
                new Region(0, text.length(), Collections.singletonMap(Linker.FINDLINKS_KEY, "true")));
        assertEquals(1, links.size());
        Region link = links.get(0);
        assertEquals("FOO-12", text.substring(link.getStart(), link.getEnd()));
        assertEquals("http://jira/browse/FOO-12", link.getPropertyValue("href"));
    }

    @Test
    public void textOutsideFindlinksRegionsIsNotLinked()
    {
        Linker linker = new Linker();
        linker.addHighlighter(parse(JIRA_DEF, new ArrayList<String>()));
        String text = "FOO-1 FOO-2";
        assertTrue(links(linker, text, new Region(0, text.length())).isEmpty());
    }

    @Test
    public void invalidDefinitionIsRejectedWithLineNumber()
    {
        List<String> errors = new ArrayList<String>();
        assertNull(parse("syntaxdef bad {\n/(unclosed/ : region { type=x; }\n}", errors));
        assertEquals(1, errors.size());
        assertTrue(errors.get(0), errors.get(0).startsWith("line 2:"));
    }

    @Test
    public void contextRegionSpansToItsExit()
    {
        SyntaxDefinition sd = parse("syntaxdef c {\n/\\/\\*/ : { region { type=comment; } context cmt }\n"
                + "context cmt { /\\*\\// : exit }\n}", new ArrayList<String>());
        String src = "a /* x\ny */ b";
        RegionList regions = new RegionList();
        sd.generateRegions(new InputState(src), regions);
        assertEquals(1, regions.size());
        Region comment = regions.asList().get(0);
        assertEquals("/* x\ny */", src.substring(comment.getStart(), comment.getEnd()));
    }
}
