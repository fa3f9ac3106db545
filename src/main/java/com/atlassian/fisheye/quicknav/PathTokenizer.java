package com.atlassian.fisheye.quicknav;

import java.io.Reader;

import org.apache.lucene.analysis.CharTokenizer;

/**
 * Splits a path into its components: "a/b/c" gives a, b and c.
 */
final class PathTokenizer extends CharTokenizer
{
	PathTokenizer(final Reader input)
	{
		super(input);
	}

	@Override
	protected boolean isTokenChar(final char c)
	{
		return c != '/';
	}
}
