/*
 * Merges the values of a numeric field by keeping the largest long seen over all addTexts calls.
 * It returns that value as a single text, or nothing if no text arrived.
 */
package com.atlassian.fisheye.quicknav;

import java.util.Collections;

final class MaximumLongCombiner implements DocumentFieldCombiner
{
	public static final Factory<DocumentFieldCombiner> FACTORY = new Factory<DocumentFieldCombiner>() {
		public final DocumentFieldCombiner newObject()
		{
			return new MaximumLongCombiner();
		}
	};

	private Long maximum;

	public final void addTexts(final String[] texts)
	{
		for (final String text : texts)
		{
			// Non-numeric text throws NumberFormatException; for example, "5", "12" and "7" leave
			// 12.
			final long number = Long.parseLong(text);
			if (maximum == null)
			{
				maximum = number;
			}
			else
			{
				maximum = Math.max(number, maximum);
			}
		}
	}

	@Override
	public final Iterable<String> getCombinedTexts()
	{
		return maximum == null ? Collections.<String>emptyList() : Collections.singleton(String.valueOf(maximum));
	}
}
