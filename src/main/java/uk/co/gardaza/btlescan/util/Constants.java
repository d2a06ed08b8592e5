/*
 * Shares a date-time pattern and a formatter that prints at most two decimal places.
 */
package uk.co.gardaza.btlescan.util;

import java.text.DecimalFormat;

public class Constants {
    public static final String TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";
    public static final DecimalFormat DOUBLE_TWO_DIGIT_ACCURACY = new DecimalFormat("#.##");
}
