package com.atlassian.fisheye.quicknav;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.Deque;

import org.apache.lucene.analysis.TokenFilter;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.tokenattributes.PositionIncrementAttribute;
import org.apache.lucene.analysis.tokenattributes.TermAttribute;

/**
 * A filter that converts each incoming token into the stack of acceptable
 * incoming forms.
 */
final class PathComponentFilter extends TokenFilter
{
	private TermAttribute prototype;

	final TermAttribute result;
	final PositionIncrementAttribute positionIncrement;

	/**
	 * Holds the representations that are yet to be emitted
	 */
	private final Deque<String> matches = new ArrayDeque<String>();

	/**
	 * Constructs a filtered token stream
	 * @param input The input stream
	 */
	PathComponentFilter(final TokenStream input)
	{
		super(input);
		result = (TermAttribute) addAttribute(TermAttribute.class);
		prototype = (TermAttribute) input.addAttribute(TermAttribute.class);
		positionIncrement = (PositionIncrementAttribute) addAttribute(PositionIncrementAttribute.class);
	}

	/**
	 * @return <code>true</code> if a token was produced, otherwise <code>false</code>
	 * @throws java.io.IOException on error
	 */
	public boolean incrementToken() throws IOException
	{
		final boolean isFirstMatch;
		if (matches.isEmpty())
		{
			// A new input token is pulled only once every representation of the previous one has
			// been emitted.
			final boolean moreInput = input.incrementToken();
			if (!moreInput)
				return false;
			isFirstMatch = true;
			// The term is read before any representation is written to result.
			final String term = prototype.term();
			// The deque is used as a stack, so representations come out in reverse declaration
			// order, the last one first.
			for (final PathComponentRepresentation representation : PathComponentRepresentation.values())
				matches.push(representation.representationOf(term));
		}
		else
		{
			isFirstMatch = false;
		}
		result.setTermBuffer(matches.pop());
		// Further representations share the position of the first one
		if (!isFirstMatch)
			positionIncrement.setPositionIncrement(0);
		return true;
	}
}
