/*
 * Null-tolerant string helpers. nullStrToEmpty turns null into "" and anything else into its
 * toString(). isEquals treats two nulls as equal and null versus non-null as unequal.
 */
package com.norbelia.boc.util;

public class MyStringUtils {

    private MyStringUtils() {
        // prevent instantiation
        throw new AssertionError();
    }

    public static String nullStrToEmpty(Object obj) {
        return obj == null ? "" : obj.toString();
    }

    public static boolean isEquals(String actual, String expected) {
        return actual == null ? expected == null : actual.equals(expected);
    }
}
