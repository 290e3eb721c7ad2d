/*
 * Copies the map into a TreeMap, so iteration follows the natural String order of the keys.
 */
package com.renrovio.utility;

import java.util.Map;
import java.util.TreeMap;

public class SortUtility {
	// 按 key 排序
	public static Map<String, String> sortMapByKey(Map<String, String> map) {
		return new TreeMap<String, String>(map);
	}
}
