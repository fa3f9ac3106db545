package com.atlassian.fisheye.quicknav;

import com.evbevex.fisheye.util.StringUtil;

/**
 * The forms of a path component that typed text is matched against. Since the lower-case form is
 * indexed too, text typed in lower case matches any case, while text with capitals matches only
 * components with those capitals.
 */
enum PathComponentRepresentation
{
	AS_WRITTEN
	{
		String representationOf(final String component)
		{
			return component;
		}
	},
	LOWER_CASE
	{
		String representationOf(final String component)
		{
			return StringUtil.toLower(component);
		}
	};

	abstract String representationOf(String component);
}
