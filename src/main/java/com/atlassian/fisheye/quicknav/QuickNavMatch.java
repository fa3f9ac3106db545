package com.atlassian.fisheye.quicknav;

/**
 * One line of the quick-nav box: a link (or a heading) of one {@link QuickNavMatchType}. Matches
 * sort by their order within a section, then by text.
 */
public interface QuickNavMatch extends Comparable<QuickNavMatch>
{
	String getText();

	/**
	 * @return the link relative to the context path, or null for headings and actions handled by the page
	 */
	String getUrl();

	QuickNavMatchType getType();

	String getTooltip();

	/**
	 * @return the repository the match belongs to, or null
	 */
	String getRepositoryName();
}
