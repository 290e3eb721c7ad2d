/*
 * Parses strings of the form a=1&b=2 into key-value maps and reads keys from them, returning an
 * empty string for absent keys or an empty map.
 */
package com.renrovio.utility;

import java.util.HashMap;
import java.util.Map;

public class ParaUtility {
	public static Map<String, String> GetParaMap(String DataString)
	{
		if (StringUtility.IsNullorEmpty(DataString))
		{
			return null;
		}
		String[] strs = DataString.split("&");
		Map<String, String> map = new HashMap<String, String>();
		for (String s : strs)
		{
			// Splitting at most once keeps later equals signs in the value, so k=a=b maps k to
			// a=b; a repeated key keeps its last value.
			String[] ms = s.split("=", 2);
            map.put(ms[0], ms[1]);
		}

		return map;
	}

	public static String GetPara(Map<String, String> map, String key)
	{
		if (map == null || map.size() == 0)
		{
			return "";
		}
		if (map.containsKey(key))
		{
			return map.get(key);
		}
		return "";
	}
	
	public static String GetParaStr(String DataString)
	{
		if (StringUtility.IsNullorEmpty(DataString))
		{
			return null;
		}
		String[] strs = DataString.split("&");
		Map<String, String> map = new HashMap<String, String>();
		String parastr = "";
		for (String s : strs)
		{
			String[] ms = s.split("=", 2);
            // Values are joined in order with no separator: a=1&b=2 gives 12.
            parastr += ms[1];
		}

		return parastr;
	}

	public static String GetParaFromStr(String DataString, String key)
	{
		return GetPara(GetParaMap(DataString), key);
	}

}
