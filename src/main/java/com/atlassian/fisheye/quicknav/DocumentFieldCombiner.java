package com.atlassian.fisheye.quicknav;

/**
 * Merges the texts a field holds in the index with the texts of a new object, giving the texts of
 * the field in the replacing document.
 */
interface DocumentFieldCombiner
{
	/**
	 * Called with the texts of the existing documents first and the new object's texts last.
	 */
	void addTexts(String[] texts);

	Iterable<String> getCombinedTexts();
}
