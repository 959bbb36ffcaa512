// Stand-in for the Localytics SDK (not served here; the analytics server is not rebuilt): keeps
// the session state, customer id, profile attributes, custom dimensions and queued events, logs
// each call, and upload logs the queue and empties it. Like the SDK, it calls the listener later
// on the main thread.
package com.localytics.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class Localytics
{
    private static final String TAG = "Localytics";

    private static String m_appKey = null;
    private static AnalyticsListener m_listener = null;
    private static boolean m_sessionOpen = false;
    private static boolean m_firstSession = true;
    private static String m_customerId = null;
    private static final Map<String, String> m_profileAttributes = new HashMap<String, String>();
    private static final String[] m_customDimensions = new String[20];
    private static final List<String> m_queue = new ArrayList<String>();

    private static void record(String entry)
    {
        Log.i(TAG, entry);
        m_queue.add(entry);
    }

    public static void integrate(Context context, String appKey)
    {
        m_appKey = appKey;
        Log.i(TAG, "integrate " + appKey);
    }

    /**
     * Logging stays on whatever is passed, whereas the SDK's setLoggingEnabled turns its log
     * output on or off.
     */
    public static void setLoggingEnabled(boolean enabled)
    {
        Log.i(TAG, "setLoggingEnabled " + enabled);
    }

    public static void setAnalyticsListener(AnalyticsListener listener)
    {
        m_listener = listener;
    }

    public static void openSession()
    {
        if (m_sessionOpen)
        {
            return;
        }
        m_sessionOpen = true;
        final boolean first = m_firstSession;
        m_firstSession = false;
        record("openSession " + m_appKey);
        final AnalyticsListener listener = m_listener;
        if (listener != null)
        {
            new Handler(Looper.getMainLooper()).post(new Runnable()
            {
                @Override
                public void run()
                {
                    // isUpgrade is always false and isResume is simply the opposite of isFirst, so
                    // every session after the first in this process is reported as a resume.
                    listener.localyticsSessionWillOpen(first, false, !first);
                    listener.localyticsSessionDidOpen(first, false, !first);
                }
            });
        }
    }

    public static void closeSession()
    {
        if (m_sessionOpen)
        {
            if (m_listener != null)
            {
                // Called at once on the caller's thread, not posted to the main thread as
                // openSession's callbacks are.
                m_listener.localyticsSessionWillClose();
            }
            m_sessionOpen = false;
            record("closeSession");
        }
    }

    public static void upload()
    {
        Log.i(TAG, "upload " + m_queue + " customer " + m_customerId + " profile " + m_profileAttributes
                + " dimensions " + Arrays.toString(m_customDimensions));
        m_queue.clear();
    }

    public static void onNewIntent(Activity activity, Intent intent)
    {
        Log.i(TAG, "onNewIntent " + intent);
    }

    public static void tagEvent(String eventName, Map<String, String> attributes, long customerValueIncrease)
    {
        record("tagEvent " + eventName + " " + attributes + " " + customerValueIncrease);
        if (m_listener != null)
        {
            // Also called at once on the caller's thread.
            m_listener.localyticsDidTagEvent(eventName, attributes, customerValueIncrease);
        }
    }

    public static void tagScreen(String screen)
    {
        record("tagScreen " + screen);
    }

    public static void setCustomerId(String customerId)
    {
        m_customerId = customerId;
        Log.i(TAG, "setCustomerId " + customerId);
    }

    public static void setProfileAttribute(String attribute, String value)
    {
        m_profileAttributes.put(attribute, value);
        Log.i(TAG, "setProfileAttribute " + attribute + " " + value);
    }

    public static void deleteProfileAttribute(String attribute)
    {
        m_profileAttributes.remove(attribute);
        Log.i(TAG, "deleteProfileAttribute " + attribute);
    }

    public static void setCustomDimension(int dimension, String value)
    {
        m_customDimensions[dimension] = value;
        Log.i(TAG, "setCustomDimension " + dimension + " " + value);
    }
}
