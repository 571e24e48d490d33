/*
 * Passes debug messages straight on to android.util.Log without filtering.
 */
package com.ypyproductions.utils;

import android.util.Log;

public class DBLog
{
    public static void d(String tag, String msg)
    {
        Log.d(tag, msg);
    }
}
