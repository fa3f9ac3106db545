/*
 * Marks the words of a file path query inside a found path. The constructor lower-cases the query
 * and splits it into words at runs of whitespace, slashes, asterisks and question marks. For each
 * word, highlight flags every character covered by any occurrence of it. Each run of flagged
 * characters is wrapped in one span, and every run, marked or not, is HTML-escaped.
 */
package com.atlassian.fecru.search.filepaths;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.lucene.search.highlight.SimpleHTMLEncoder;

/**
 * Marks the words of a file path search in the paths found, ignoring case.
 */
class FilePathHighlighter {
    private final List<String> words = new ArrayList<String>();

    FilePathHighlighter(String queryText) {
        for (String word : queryText.toLowerCase(Locale.US).split("[\\s/*?]+")) {
            // A leading separator makes split return an empty first word; for example "/src/foo*"
            // gives "", "src" and "foo", and the empty one is dropped here.
            if (word.length() > 0) {
                words.add(word);
            }
        }
    }

    /**
     * @return the path, HTML-escaped, with every occurrence of a query word marked
     */
    String highlight(String path) {
        String lower = path.toLowerCase(Locale.US);
        boolean[] marked = new boolean[path.length()];
        for (String word : words) {
            // Restarting the search at i + 1 also finds overlapping matches: for the word "aa" in
            // "aaa" it matches at 0 and 1, so all three characters are flagged.
            for (int i = lower.indexOf(word); i >= 0; i = lower.indexOf(word, i + 1)) {
                for (int j = i; j < i + word.length(); j++) {
                    marked[j] = true;
                }
            }
        }
        SimpleHTMLEncoder encoder = new SimpleHTMLEncoder();
        StringBuilder sb = new StringBuilder();
        int i = 0;
        // Walks the path in runs of equal flags. With the word "foo", "src/Foo.java" splits into
        // "src/", "Foo" and ".java", and only "Foo" is wrapped. Matches of different words that
        // touch or overlap merge into a single span.
        while (i < path.length()) {
            int j = i;
            while (j < path.length() && marked[j] == marked[i]) {
                j++;
            }
            String part = encoder.encodeText(path.substring(i, j));
            sb.append(marked[i] ? "<span class=\"matched-text\">" + part + "</span>" : part);
            i = j;
        }
        return sb.toString();
    }
}
