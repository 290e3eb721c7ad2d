/*
 * Checks a string for null or zero length; whitespace counts as content.
 */
package com.renrovio.utility;

public class StringUtility {
	public static boolean IsNullorEmpty(String str) {
		return str == null || str.isEmpty();
	}
}
