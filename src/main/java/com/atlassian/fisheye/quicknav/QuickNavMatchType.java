/*
 * Lists the kinds of quick-nav result. Each kind has an optional mnemonic, a CSS class used for
 * rendering, a heading flag and a flag saying whether it requires FishEye. A map built when the
 * class loads resolves mnemonics back to types.
 */
package com.atlassian.fisheye.quicknav;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public enum QuickNavMatchType
{
	DIRECTORY("D", "quick-search-dir", false, true),
	FILE("F", "quick-search-file", false, true),
	SEARCH(null, "quick-search-search", false, false),
	CHANGESET(null, "quick-search-cs", false, true),
	REVIEWID(null, "quick-search-review", false, false),
	PROJECT(null, "quick-search-project", false, false),
	USER(null, "quick-search-author", false, false),
	/**
	 * This shares the CSS class of PROJECT but, unlike PROJECT, requires FishEye.
	 */
	REPOSITORY(null, "quick-search-project", false, true),
	HEADING(null, "quick-search-heading", true, false),
	REDOLINK(null, "quick-search-search quick-search-redo", false, false),
	NO_RESULTS(null, "quick-search-no-results", true, false);

	/* Statics */
	private static final Map<String,QuickNavMatchType> mnemonicToType;
	static
	{
		final Map<String,QuickNavMatchType> map = new HashMap<String,QuickNavMatchType>(values().length);
		for (final QuickNavMatchType type : values())
		{
			final String mnemonic = type.getMnemonic();
			// Only DIRECTORY and FILE have mnemonics, so only "D" and "F" enter the map.
			if (mnemonic != null)
			{
				map.put(mnemonic,type);
			}
		}
		// The map is wrapped as unmodifiable, so lookups cannot change it after the class loads.
		mnemonicToType = Collections.unmodifiableMap(new ConcurrentHashMap<String, QuickNavMatchType>(map));
	}

	static QuickNavMatchType forMnemonic(final String mnemonic)
	{
		// An unknown mnemonic returns null.
		return mnemonicToType.get(mnemonic);
	}

	private final String mnemonic;
	private final String cssClass;
	private final boolean isHeading;
	private final boolean requiresFishEye;

	private QuickNavMatchType(final String mnemonic, final String cssClass, final boolean isHeading, final boolean requiresFishEye)
	{
		this.mnemonic = mnemonic;
		this.cssClass = cssClass;
		this.isHeading = isHeading;
		this.requiresFishEye = requiresFishEye;
	}

	final String getMnemonic()
	{
		return mnemonic;
	}

	/**
	 * @return the CSS class required for UI rendering
	 */
	public final String getCssClass()
	{
		return cssClass;
	}

	public boolean isHeading()
	{
		return isHeading;
	}

	public boolean isRequiresFishEye()
	{
		return requiresFishEye;
	}
}
