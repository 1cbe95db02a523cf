/*
 * ARGB colour constants, with a full and a light shade each of green, gray, yellow and blue.
 */
package zaltario.common.entity;

public class IndicatorColor {
    public static int GREEN = 0xFF84B000;
    public static int GREEN_LIGHT = 0xFFC5EC4F;
    public static int GRAY = 0xFF888888;
    public static int GRAY_LIGHT = 0xFFD6D6D6;
    public static int YELLOW = 0xFFFFBD21;
    public static int YELLOW_LIGHT = 0xFFFFD980;
    public static int BLUE = 0xFF33B5E5;
    public static int BLUE_LIGHT = 0xFF8AD5F0;

}
