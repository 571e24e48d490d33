/*
 * Wraps one private preferences file that holds a single boolean flag, and each call fetches the
 * preferences again from the context it is given.
 */
package com.dranevik.myradio.setting;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's settings, kept in its SharedPreferences.
 */
public class SettingManager
{
    private static final String PREFERENCE_NAME = "setting";
    private static final String KEY_ONLINE = "online";

    /** Whether MainActivity is open. */
    public static boolean getOnline(Context context)
    {
        // Gives false when the flag has never been written.
        return getPreferences(context).getBoolean(KEY_ONLINE, false);
    }

    public static void setOnline(Context context, boolean online)
    {
        // commit writes synchronously, so a getOnline call right after this one already sees the
        // new value.
        getPreferences(context).edit().putBoolean(KEY_ONLINE, online).commit();
    }

    private static SharedPreferences getPreferences(Context context)
    {
        return context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
    }
}
