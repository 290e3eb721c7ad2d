/*
 * Turns numbers into ints, either by rounding a value or by drawing one at random from a range.
 */
package com.renrovio.utility;

import java.text.DecimalFormat;

public class MathUtility {
    /**
     * 将浮点型转换成int
     */
    public static int float2int(Object v){
        int math=0;
        try {
            DecimalFormat df = new DecimalFormat("######0");
            String format = df.format(v);
            // DecimalFormat rounds half to even, so 2.5 gives 2; any failure returns 0.
            math = Integer.parseInt(format);
        } catch (Exception e) {
           e.printStackTrace();
        }
        return math;
    }
    
    public static int getrandint(int min,int max){
        // Both ends are included: min 1 and max 6 give 1 to 6.
        int len=min+(int)(Math.random()*(max-min+1));
        return len;
    }
}
