package com.torrotix.commons.util;

/**
 * String utilities.
 */
public final class StringUtil {

    /**
     * @return true if the string is null or has no characters
     */
    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    private StringUtil() {
    }
}
