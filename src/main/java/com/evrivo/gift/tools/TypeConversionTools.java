package com.evrivo.gift.tools;

import java.math.BigDecimal;
import java.text.DecimalFormat;

public class TypeConversionTools {
    /**
     * 
     * @Title: StringToDouble
     * @Description: 礼物类型转换(小数点后两位)
     * @param vaule
     * @return double
     */
    public static double StringToDouble(String vaule) {

        // Throws NumberFormatException for non-numeric text and NullPointerException for null.
        BigDecimal b = new BigDecimal(vaule);
        // HALF_UP: "2.345" becomes 2.35, returned as the nearest double.
        return b.setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
    }

    /**
     * 
     * @Title: DoubleToStringSmart
     * @Description: 小数点后两位都为0，则删除
     * @param vauleT
     * @return String
     */
    public static String DoubleToStringSmart(Double vauleT) {
        String value = "";
        if (vauleT != null) {
            value = DoubleToString(vauleT);
            // Drops an all-zero fraction: 1234.0 formats as "1,234.00" and becomes "1,234", while
            // 1234.5 stays "1,234.50".
            String[] array = value.split("\\.");
            String zeroFraction = "00";
            if (array.length > 1 && zeroFraction.equals(array[1])) {
                value = array[0];
            }
        }
        return value;
    }

    /**
     * 
     * @Title: DoubleToString
     * @Description: 礼物类型转换
     * @param value
     * @return String
     */
    public static String DoubleToString(Double value) {

        String str = "";
        if (value != null) {
            // Groups thousands and always keeps two decimals; 0.5 gives "0.50". A null value gives
            // "".
            DecimalFormat df = new DecimalFormat("###,##0.00");
            str = df.format(value);
        }
        return str;
    }

    /**
     * 
     * @Title: IntegerToString
     * @Description: 礼物类型转换
     * @param value
     * @return String
     */

    public static String IntegerToString(Integer value) {
        // Unboxing a null value throws NullPointerException.
        return Integer.toString(value);   
    }
}
