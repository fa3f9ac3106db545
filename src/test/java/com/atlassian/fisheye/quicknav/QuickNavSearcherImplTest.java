/*
 * Builds QuickNavSearcherImpl over a default RootConfig and lambda match sources, with every other
 * collaborator null. It flattens the returned sections into a string of match texts. The tests
 * expect headings and their matches as alternating sections, projects sorted, and the query
 * trimmed before it reaches a source. A failing source and repository matches must be left out,
 * and a blank query must give no sections.
 */
package com.atlassian.fisheye.quicknav;

import com.evbevex.fisheye.config.RootConfig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

/**
 * The quick-nav box's sections, from the match sources (without a FishEye licence).
 */
public class QuickNavSearcherImplTest
{
	@Test
	public void groupsMatchesIntoSectionsWithHeadings() throws Exception
	{
		final QuickNavSearcher searcher = searcher(
			(engine, query) -> Arrays.asList(match("B", QuickNavMatchType.PROJECT), match("A", QuickNavMatchType.PROJECT)),
			(engine, query) -> Collections.singletonList(match(query, QuickNavMatchType.USER)));

		// The source returned B before A, but the section reads [A, B]. The user match echoes the
		// query as "ann", so the padding was removed. The list ends with an empty section.
		assertEquals("[[Projects], [A, B], [People], [ann], []]", texts(searcher.search(null, " ann ")));
	}

	@Test
	public void failingSourcesAndFishEyeOnlyMatchesAreLeftOut() throws Exception
	{
		final QuickNavSearcher searcher = searcher(
			(engine, query) -> { throw new IllegalStateException("source down"); },
			(engine, query) -> Collections.singletonList(match("repo1", QuickNavMatchType.REPOSITORY)));

		// The first source throws and the second gives only a repository match, so the only thing
		// left is the no-results heading.
		assertEquals("[[No Results Found], []]", texts(searcher.search(null, "repo")));
		assertEquals("[]", texts(searcher.search(null, "  ")));
	}

	private static QuickNavSearcher searcher(final QuickNavMatchSource... sources)
	{
		return new QuickNavSearcherImpl(new RootConfig(), Arrays.asList(sources), null, null, null, null);
	}

	private static QuickNavMatch match(final String text, final QuickNavMatchType type)
	{
		// The link is "x/" followed by the text, and the last two arguments are null.
		return QuickNavMatchPojo.make(text, "x/" + text, type, null, null);
	}

	private static String texts(final List<Set<QuickNavMatch>> sections)
	{
		final List<List<String>> texts = new ArrayList<List<String>>();
		for (final Set<QuickNavMatch> section : sections)
		{
			final List<String> sectionTexts = new ArrayList<String>();
			for (final QuickNavMatch match : section)
				sectionTexts.add(match.getText());
			texts.add(sectionTexts);
		}
		return texts.toString();
	}
}
