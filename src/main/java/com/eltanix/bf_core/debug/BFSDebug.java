/*
 * Logs errors under the tag BFS in Android's log, with an optional exception and its stack trace.
 */
package com.eltanix.bf_core.debug;

import android.util.Log;

public class BFSDebug
{
    private static final String TAG = "BFS";

    public static void e(String message)
    {
        Log.e(TAG, message);
    }

    public static void e(String message, Exception e)
    {
        Log.e(TAG, message, e);
    }
}
