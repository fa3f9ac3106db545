/*
 * Merges field texts as a union, so a field gathers the values of every existing document and of
 * the new object.
 */
package com.atlassian.fisheye.quicknav;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Keeps every distinct text added, in the order first seen.
 */
final class SetCombiner implements DocumentFieldCombiner
{
	/**
	 * Each call returns a new combiner, because an instance holds the texts of one indexed object.
	 */
	public static final Factory<DocumentFieldCombiner> FACTORY = new Factory<DocumentFieldCombiner>() {
		public final DocumentFieldCombiner newObject()
		{
			return new SetCombiner();
		}
	};

	private final Set<String> texts = new LinkedHashSet<String>();

	public final void addTexts(final String[] texts)
	{
		this.texts.addAll(Arrays.asList(texts));
	}

	public final Iterable<String> getCombinedTexts()
	{
		// The live set is returned, so texts added later show through it.
		return texts;
	}
}
