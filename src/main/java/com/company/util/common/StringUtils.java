/*
 * Static helpers that give a fixed text for null and format an int as lowercase hex with a 0x
 * prefix.
 */
package com.company.util.common;

public final class StringUtils {
    private StringUtils() {
    }

    public static String getNullStringRepresentation() {
        return "null";
    }

    public static String toHexString(int value) {
        return "0x" + Integer.toHexString(value);
    }
}
