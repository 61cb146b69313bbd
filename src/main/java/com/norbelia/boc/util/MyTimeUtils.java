/*
 * Formats the current local time as a compact timestamp for file names.
 */
package com.norbelia.boc.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class MyTimeUtils {

    private MyTimeUtils() {
        // prevent instantiation
        throw new AssertionError();
    }

    /**
     * 当前本地时间，RFC 2445格式：yyyyMMdd'T'HHmmss
     */
    public static String getCurrentTimeInString2445() {
        // Locale.US keeps the digits ASCII whatever the device locale. The result is always 15
        // characters: eight date digits, "T", then six time digits.
        return new SimpleDateFormat("yyyyMMdd'T'HHmmss", Locale.US).format(new Date());
    }
}
