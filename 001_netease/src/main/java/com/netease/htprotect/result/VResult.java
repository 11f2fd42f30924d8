/*
 * Plain holder for a result: an integer code in ret, which starts at 0, and a text payload in res,
 * with named constants for codes 0 through 17. Nothing here sets or checks the fields.
 */
package com.netease.htprotect.result;

public class VResult {
    public static final int RESULT_0 = 0;
    public static final int RESULT_1 = 1;
    public static final int RESULT_2 = 2;
    public static final int RESULT_3 = 3;
    public static final int RESULT_4 = 4;
    public static final int RESULT_5 = 5;
    public static final int RESULT_6 = 6;
    public static final int RESULT_7 = 7;
    public static final int RESULT_8 = 8;
    public static final int RESULT_9 = 9;
    public static final int RESULT_10 = 10;
    public static final int RESULT_11 = 11;
    public static final int RESULT_12 = 12;
    public static final int RESULT_13 = 13;
    public static final int RESULT_14 = 14;
    public static final int RESULT_15 = 15;
    public static final int RESULT_16 = 16;
    public static final int RESULT_17 = 17;

    /**
     * Starts equal to RESULT_0 until a caller assigns another code.
     */
    public int ret = 0;
    public String res = "";
}
