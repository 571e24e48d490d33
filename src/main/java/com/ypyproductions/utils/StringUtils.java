/*
 * Treats null and a zero-length string alike, and counts whitespace as content.
 */
package com.ypyproductions.utils;

public class StringUtils
{
    public static boolean isEmptyString(String str)
    {
        return str == null || str.length() == 0;
    }
}
