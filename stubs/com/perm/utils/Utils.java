/*
 * Stand-in for com.perm.utils.Utils of the Kate Mobile VK API sources (not served by any
 * registry), with only the member the app calls.
 */
package com.perm.utils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Utils {

	/** The first group of the first match of regex in s, or null when nothing matches. */
	public static String extractPattern(String s, String regex) {
		Matcher m = Pattern.compile(regex).matcher(s);
		if (!m.find())
			return null;
		return m.group(1);
	}
}
