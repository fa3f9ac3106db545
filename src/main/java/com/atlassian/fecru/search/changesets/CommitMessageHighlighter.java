package com.atlassian.fecru.search.changesets;

import com.atlassian.fecru.search.common.highlighting.WikiHighlighter;
import com.atlassian.fisheye.plugin.web.helpers.WikiRenderer;
import com.atlassian.renderer.RenderContext;
import com.atlassian.renderer.v2.components.HtmlEscaper;
import com.evbevex.fisheye.config.RootConfig;
import com.evbevex.fisheye.config1.CommitMessageSyntaxType;
import com.evbevex.fisheye.config1.RepositoryType;
import com.evbevex.fisheye.rep.RepositoryHandle;
import com.evbevex.fisheye.syntax.LinkerService;

import java.util.Date;
import java.util.Locale;

/**
 * Highlights the query words in commit messages and changeset ids found by the commit message
 * search. A message in wiki syntax is rendered first; any other is shown as escaped plain text.
 */
public class CommitMessageHighlighter extends WikiHighlighter {
    private static final String[] WRAPPER = {"<span class=\"matched-text\">", "</span>"};

    private final RootConfig rootConfig;

    /**
     * @param linkerService not used: links in wiki messages come from the renderer's context
     */
    public CommitMessageHighlighter(WikiRenderer wikiRenderer, LinkerService linkerService, RootConfig rootConfig) {
        super(wikiRenderer);
        this.rootConfig = rootConfig;
    }

    /**
     * @param repository the repository the text comes from
     * @param wikiSyntax whether the text is in wiki syntax
     * @return the text as HTML with the query words marked
     */
    public String highlight(String text, String query, String repository, boolean wikiSyntax) {
        if (wikiSyntax) {
            RenderContext context = wikiRenderer.setupRenderContextProperties(new RenderContext());
            return highlight(text, query, context, false);
        }
        return highlightPlain(text, query);
    }

    /**
     * @return whether a commit of the repository made at the date has a message in wiki syntax:
     *         the repository's commit message syntax (or the default of all repositories) is wiki,
     *         and the commit is not older than the date wiki syntax started to be used
     */
    public boolean isWikiSyntax(RepositoryHandle handle, Date date) {
        RepositoryType repositoryConfig = handle.getCfg().getRepositoryTypeConfig();
        CommitMessageSyntaxType syntax = repositoryConfig != null && repositoryConfig.isSetCommitMessageSyntax()
                ? repositoryConfig.getCommitMessageSyntax()
                : rootConfig.getConfig().getRepositoryDefaults().getCommitMessageSyntax();
        if (syntax == null || syntax.getSyntax() != CommitMessageSyntaxType.Syntax.WIKI) {
            return false;
        }
        return !syntax.isSetWikiSyntaxStartDate() || date == null
                || !date.before(syntax.getWikiSyntaxStartDate().getTime());
    }

    /**
     * Escapes the text and marks every case-insensitive occurrence of a query word.
     */
    private String highlightPlain(String text, String query) {
        String lower = text.toLowerCase(Locale.US);
        boolean[] marked = new boolean[text.length()];
        for (String word : query.toLowerCase(Locale.US).trim().split("\\s+")) {
            if (word.length() == 0) {
                continue;
            }
            for (int i = lower.indexOf(word); i >= 0; i = lower.indexOf(word, i + 1)) {
                for (int j = i; j < i + word.length(); j++) {
                    marked[j] = true;
                }
            }
        }
        StringBuilder sb = new StringBuilder();
        int i = 0;
        while (i < text.length()) {
            int j = i;
            while (j < text.length() && marked[j] == marked[i]) {
                j++;
            }
            String part = HtmlEscaper.escapeAll(text.substring(i, j), false);
            sb.append(marked[i] ? WRAPPER[0] + part + WRAPPER[1] : part);
            i = j;
        }
        return sb.toString();
    }
}
