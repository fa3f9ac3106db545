package com.atlassian.fecru.search.common.highlighting;

import com.atlassian.fisheye.plugin.web.helpers.WikiRenderer;
import com.atlassian.renderer.RenderContext;
import com.atlassian.renderer.v2.components.HtmlEscaper;

import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Highlight query terms in wiki-rendered text by wrapping them in a "matched-text" span.
 *
 */
public class WikiHighlighter {
    private static final Pattern TAGS = Pattern.compile("<[^>]+?>");
    private static final Pattern ENTITIES = Pattern.compile("&#?[a-zA-Z0-9]+;");
    private static final Pattern TERM_SEPARATOR = Pattern.compile("\\s+");
    private static final String[] DEFAULT_HIGHLIGHT_WRAPPER = {"<span class=\"matched-text\">", "</span>"};

    protected final WikiRenderer wikiRenderer;

    protected WikiHighlighter(WikiRenderer wikiRenderer) {
        this.wikiRenderer = wikiRenderer;
    }

    /**
     * This method wiki-renders the given text and in the result wraps instances of the query terms
     * that lie outside HTML tags in highlight spans.
     *
     * @param text   comment or other free-form text
     * @param query          user query
     * @param context        RenderContext
     * @param returnNullIfNoHits whether to return null when no query term was found
     *
     * @return The wiki-rendered text where instances of the query terms have been highlighted,
     *         or null if text is null or if there are no hits and returnNullIfNoHits is set.
     */
    protected String highlight(String text, String query, RenderContext context, boolean returnNullIfNoHits) {
        if (text == null)
            return null;

        // All positions below index into the rendered HTML, not the raw text.
        String wikiRenderedText = wikiRenderer.render(text, context);
        List<int[]> tagsPos = getTagPositions(wikiRenderedText);
        List<int[]> matchesPos = getMatchPositions(wikiRenderedText, query);
        List<int[]> actualMatchesPos = getMatchOutsideTags(tagsPos, matchesPos);
        removeMatchesSplittingEntities(wikiRenderedText, actualMatchesPos);
        sortMatches(actualMatchesPos);
        removeOverlappingMatches(actualMatchesPos);

        return actualMatchesPos.isEmpty() && returnNullIfNoHits ? null : wrapMatch(wikiRenderedText, actualMatchesPos);
    }

    private List<int[]> getTagPositions(String wikiRenderedText) {
        Matcher matcher = TAGS.matcher(wikiRenderedText);
        LinkedList<int[]> pos = new LinkedList<int[]>();
        while (matcher.find()) {
            pos.add(new int[]{matcher.start(), matcher.end()});
        }
        return pos;
    }

    private List<int[]> getMatchPositions(String wikiRenderedText, String query) {
        String[] terms = getTerms(query);
        // Both sides are lower-cased, and terms are also HTML-escaped in getTerms, so a query
        // "a<b" matches rendered "a&lt;b".
        String text = wikiRenderedText.toLowerCase();
        LinkedList<int[]> pos = new LinkedList<int[]>();
        for (String term : terms) {
            // an empty term would match at the same position forever
            if (term.isEmpty()) {
                continue;
            }
            int start = 0;
            while ((start = text.indexOf(term, start)) != -1) {
                // The search resumes at the end of the match, so hits of one term never overlap,
                // but hits of different terms may.
                pos.add(new int[]{start, start += term.length()});
            }
        }
        return pos;
    }

    private List<int[]> getMatchOutsideTags(List<int[]> tagsPos, List<int[]> matchesPos) {
        Iterator<int[]> iterator = matchesPos.iterator();
        while (iterator.hasNext()) {
            int[] match = iterator.next();
            int startMatch = match[0];
            int endMatch = match[1];
            for (int[] tag : tagsPos) {
                int startTag = tag[0];
                int endTag = tag[1];
                // Intervals are half-open, so a match [5,8) next to a tag [8,12) is kept.
                if (startTag < endMatch && endTag > startMatch) {
                    // The match overlaps with a tag. Remove it from the matchesPos list.
                    iterator.remove();
                }
            }
        }
        return matchesPos;
    }

    private void removeMatchesSplittingEntities(String wikiRenderedText, List<int[]> matches) {
        Matcher matcher = ENTITIES.matcher(wikiRenderedText);
        while (matcher.find()) {
            Iterator<int[]> iterator = matches.iterator();
            while (iterator.hasNext()) {
                int[] match = iterator.next();
                // A match may contain a whole entity, but no match boundary may fall inside one.
                if ((match[0] > matcher.start() && match[0] < matcher.end())
                        || (match[1] > matcher.start() && match[1] < matcher.end())) {
                    iterator.remove();
                }
            }
        }
    }

    private void sortMatches(List<int[]> matches) {
        Collections.sort(matches, new Comparator<int[]>() {
            @Override
            public int compare(int[] o1, int[] o2) {
                // Orders by start only. Collections.sort is stable, so equal starts keep their
                // insertion order.
                if (o1[0] < o2[0])
                    return -1;
                else if (o1[0] == o2[0])
                    return 0;
                return 1;
            }
        });
    }

    /**
     * Requires matches sorted by start and merges overlaps into the earlier entry: [2,6) and [4,9)
     * become [2,9), while the touching pair [2,6) and [6,8) stay separate.
     */
    private void removeOverlappingMatches(List<int[]> matches) {
        ListIterator<int[]> iterator = matches.listIterator();
        while (iterator.hasNext()) {
            int[] match1 = iterator.next();
            while (iterator.hasNext()) {
                int[] match2 = iterator.next();
                int end1 = match1[1];
                int start2 = match2[0];
                int end2 = match2[1];
                if (end1 <= start2) {
                    // Step back so that match2 becomes the next match1.
                    iterator.previous();
                    break;
                }
                match1[1] = Math.max(end1, end2);
                iterator.remove();
            }
        }
    }

    private String wrapMatch(String wikiRenderedText, List<int[]> actualMatchesPos) {
        StringBuilder sb = new StringBuilder(wikiRenderedText);
        int matched = 0;
        // Each wrap adds 27 + 7 = 34 characters. With one match already wrapped, a match at
        // [10,14) gets its opening span at 44 and its closing span at 14+34+27 = 75. This requires
        // sorted, non-overlapping matches.
        int offset = DEFAULT_HIGHLIGHT_WRAPPER[0].length() + DEFAULT_HIGHLIGHT_WRAPPER[1].length();
        for (int[] match : actualMatchesPos) {
            int startMatch = match[0] + offset * matched;
            int endMatch = match[1] + offset * matched + DEFAULT_HIGHLIGHT_WRAPPER[0].length();
            sb.insert(startMatch, DEFAULT_HIGHLIGHT_WRAPPER[0]);
            sb.insert(endMatch, DEFAULT_HIGHLIGHT_WRAPPER[1]);
            matched++;
        }
        return sb.toString();
    }

    private String[] getTerms(String query) {
        String escapedQueryText = HtmlEscaper.escapeAll(query, false).toLowerCase();
        // Leading whitespace yields an empty first term, which getMatchPositions skips.
        return TERM_SEPARATOR.split(escapedQueryText);
    }
}
