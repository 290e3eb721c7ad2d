/*
 * Joins a map's entries into one key=value string, in the map's iteration order.
 */
package com.renrovio.utility;

import java.util.Map;

public class SignUtility {
	// 按 map 的顺序拼成 k1=v1&k2=v2
	public static String GetSignStr(Map<String, String> map) {
		StringBuilder sign = new StringBuilder();
		for (Map.Entry<String, String> entry : map.entrySet()) {
			// The separator goes before every entry but the first, so {a=1, b=2} gives a=1&b=2.
			if (sign.length() > 0) {
				sign.append("&");
			}
			sign.append(entry.getKey()).append("=").append(entry.getValue());
		}
		return sign.toString();
	}
}
