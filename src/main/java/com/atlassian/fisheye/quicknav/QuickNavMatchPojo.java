package com.atlassian.fisheye.quicknav;

/**
 * A plain {@link QuickNavMatch}. Two matches are equal when they show the same text, link to the
 * same place and have the same type, whatever their order.
 */
public final class QuickNavMatchPojo implements QuickNavMatch
{
	private final String text;
	private final String url;
	private final QuickNavMatchType type;
	private final String tooltip;
	private final int order;
	private final String repositoryName;

	private QuickNavMatchPojo(String text, String url, QuickNavMatchType type, String tooltip, int order, String repositoryName)
	{
		this.text = text;
		this.url = url;
		this.type = type;
		this.tooltip = tooltip;
		this.order = order;
		this.repositoryName = repositoryName;
	}

	public static QuickNavMatch make(String text, String url, QuickNavMatchType type, String tooltip, String repositoryName)
	{
		return make(text, url, type, tooltip, 0, repositoryName);
	}

	/**
	 * @param order the rank of the match among the source's hits, 0 first
	 */
	public static QuickNavMatch make(String text, String url, QuickNavMatchType type, String tooltip, int order, String repositoryName)
	{
		return new QuickNavMatchPojo(text, url, type, tooltip, order, repositoryName);
	}

	public String getText()
	{
		return text;
	}

	public String getUrl()
	{
		return url;
	}

	public QuickNavMatchType getType()
	{
		return type;
	}

	public String getTooltip()
	{
		return tooltip;
	}

	public String getRepositoryName()
	{
		return repositoryName;
	}

	/**
	 * Only matches that are equal compare as 0 (given the same order), so sorted sets keep every
	 * distinct match.
	 */
	public int compareTo(QuickNavMatch other)
	{
		final int otherOrder = other instanceof QuickNavMatchPojo ? ((QuickNavMatchPojo) other).order : 0;
		if (order != otherOrder)
		{
			return order < otherOrder ? -1 : 1;
		}
		int result = compare(text, other.getText());
		if (result == 0)
		{
			result = compare(url, other.getUrl());
		}
		if (result == 0)
		{
			result = type.compareTo(other.getType());
		}
		return result;
	}

	private static int compare(String s1, String s2)
	{
		if (s1 == null || s2 == null)
		{
			return s1 == null ? (s2 == null ? 0 : -1) : 1;
		}
		final int result = s1.compareToIgnoreCase(s2);
		return result != 0 ? result : s1.compareTo(s2);
	}

	@Override
	public boolean equals(Object o)
	{
		if (this == o)
		{
			return true;
		}
		if (!(o instanceof QuickNavMatch))
		{
			return false;
		}
		final QuickNavMatch other = (QuickNavMatch) o;
		return type == other.getType() && equal(text, other.getText()) && equal(url, other.getUrl());
	}

	private static boolean equal(Object o1, Object o2)
	{
		return o1 == null ? o2 == null : o1.equals(o2);
	}

	@Override
	public int hashCode()
	{
		int result = text != null ? text.hashCode() : 0;
		result = 31 * result + (url != null ? url.hashCode() : 0);
		return 31 * result + type.hashCode();
	}
}
