package com.renrovio.utility;

public class ValueUtility {
	public static int GetIntValue(Object obj, int defaultvalue) {

		try {
			// Any value whose text is not an integer returns the default, and that includes null,
			// whose text is "null".
			Integer value = new Integer(String.valueOf(obj));
			return value;
		} catch (Exception e) {
			return defaultvalue;
		}
	}
	
	public static int formatDouble(double value){
        // Rounds to two decimals, then scales by 100 and rounds again, since 19.99 * 100 falls
        // just under 1999: 3.14159 gives "3.14", which becomes 314.
        Double doublevalue = Double.parseDouble(String.format("%.2f", value))*100; 
        return (int) Math.round(doublevalue);
    }
}
