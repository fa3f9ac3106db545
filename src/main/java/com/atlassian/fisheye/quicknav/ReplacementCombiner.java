package com.atlassian.fisheye.quicknav;

import java.util.Arrays;
import java.util.Collections;

/**
 * Keeps only the texts added last, so the newest object replaces what the index held.
 */
final class ReplacementCombiner implements DocumentFieldCombiner
{
	public static final Factory<DocumentFieldCombiner> FACTORY = new Factory<DocumentFieldCombiner>() {
		public final DocumentFieldCombiner newObject()
		{
			return new ReplacementCombiner();
		}
	};

	private Iterable<String> texts = Collections.emptyList();

	public final void addTexts(final String[] texts)
	{
		this.texts = Arrays.asList(texts);
	}

	public final Iterable<String> getCombinedTexts()
	{
		return texts;
	}
}
