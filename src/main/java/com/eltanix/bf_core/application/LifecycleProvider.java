/*
 * Keeps the registered lifecycle listeners and relays each activity callback to all of them in
 * registration order. MainActivity calls the activity callbacks; onPushTokenReceived reaches
 * listeners the same way from whoever calls it. Because the list is a CopyOnWriteArrayList, each
 * loop walks the array as it was when the loop began. A listener added during dispatch first hears
 * the next callback, and one removed during dispatch still hears the current one.
 */
package com.eltanix.bf_core.application;

import android.content.Intent;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Hands the main activity's lifecycle to the registered listeners. Dispatch walks a snapshot, so
 * listeners may add or remove themselves while being called.
 */
public class LifecycleProvider
{
    private final CopyOnWriteArrayList<LifecycleListener> m_listeners = new CopyOnWriteArrayList<LifecycleListener>();

    public void addLifecycleListener(LifecycleListener listener)
    {
        // Adding the same listener twice keeps one entry, so it is never called twice for one
        // event.
        m_listeners.addIfAbsent(listener);
    }

    public void removeLifecycleListener(LifecycleListener listener)
    {
        m_listeners.remove(listener);
    }

    public void onActivityCreate()
    {
        // An exception thrown by a listener ends the loop, so listeners after it miss this
        // callback.
        for (LifecycleListener listener : m_listeners)
            listener.onActivityCreate();
    }

    public void onActivityResume(boolean isInitialLaunch)
    {
        for (LifecycleListener listener : m_listeners)
            listener.onActivityResume(isInitialLaunch);
    }

    public void onActivityPause()
    {
        for (LifecycleListener listener : m_listeners)
            listener.onActivityPause();
    }

    public void onActivityStop()
    {
        for (LifecycleListener listener : m_listeners)
            listener.onActivityStop();
    }

    public void onActivityDestroy()
    {
        for (LifecycleListener listener : m_listeners)
            listener.onActivityDestroy();
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        for (LifecycleListener listener : m_listeners)
            listener.onActivityResult(requestCode, resultCode, data);
    }

    public void onHandleIntent(Intent intent)
    {
        for (LifecycleListener listener : m_listeners)
            listener.onHandleIntent(intent);
    }

    public void onPushTokenReceived(String token, String pushType)
    {
        for (LifecycleListener listener : m_listeners)
            listener.onPushTokenReceived(token, pushType);
    }
}
