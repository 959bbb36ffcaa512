// Stand-in for the Kochava tracker (not served here; the attribution server is not rebuilt):
// logs what it is given and keeps one device id made on first use.
package com.kochava.android.tracker;

import android.content.Context;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class Feature
{
    private static final String TAG = "Kochava";
    private static String m_deviceId = null;

    private final Object m_appId;

    public Feature(Context context, HashMap<String, Object> initParams)
    {
        m_appId = initParams.get("kochava_app_id");
        Log.i(TAG, "init " + initParams);
    }

    public void event(String eventName, String eventData)
    {
        Log.i(TAG, m_appId + " event " + eventName + " " + eventData);
    }

    public void linkIdentity(Map<String, String> identityLinks)
    {
        Log.i(TAG, m_appId + " linkIdentity " + identityLinks);
    }

    public static synchronized String getKochavaDeviceId()
    {
        if (m_deviceId == null)
        {
            // Held only in a static field, so each new process makes a new id.
            m_deviceId = "KA" + UUID.randomUUID().toString().replace("-", "");
        }
        return m_deviceId;
    }
}
